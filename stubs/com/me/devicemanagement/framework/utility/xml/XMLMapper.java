// Stand-in for the host framework's XML-to-object mapper, built on the JDK DOM parser and reflection.
//
// Mapping rules (what an XML file must look like for a model class):
// - The root element's name must equal the model class's @Tag value (any name when it has none).
// - Attributes: each public field marked @Attr reads the attribute named by @Attr's value, else by
//   the field name (attribute "connectionPerAgent" -> field connectionPerAgent; use
//   @Attr("default") / @Attr("class") for names that are Java keywords). An absent attribute
//   leaves the field as initialised. Types: String, int/Integer, long/Long, double/Double,
//   boolean/Boolean ("true"/"false" only), enums by exact constant name, Class<?> (Class.forName),
//   else the type's public static convert(String) (XMLCustomDataType subclasses), else public
//   static valueOf(String), else a public (String) constructor, else a public (double)
//   constructor (e.g. Percentage_0_100, text parsed as a double).
// - Child elements: each public field without @Attr whose type, or array component type, is an
//   XMLTag subclass or carries @Tag. The element name is the field's @Tag value, else the class's
//   @Tag value (e.g. "public Method[] methods;" with "@Tag("method") class Method" reads every
//   <method> child). Arrays take all such children in document order (empty array when none); a
//   single field takes the one child (null when absent, an error when repeated). Only direct
//   children count.
// - Attributes or child elements that no field maps are errors; text content and comments are
//   ignored.
// - Tag classes are created through their no-arg constructor (any access). A non-static inner tag
//   class (e.g. Clazz.Method) gets the nearest enclosing element's object of its outer class.
// - Each tag's attributes are set first, then its children (each filled and validated), then its
//   own validate() runs; a failed Validation throws InvalidXmlException with the location.
// - XMLTag.getLocation() is "<file name>:/root/child[i]/grandchild" (1-based [i] for array items).
// Every mapping error is an (unchecked) InvalidXmlException naming the location.
package com.me.devicemanagement.framework.utility.xml;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class XMLMapper {

    private XMLMapper() {
    }

    /** Parses the file and fills the given model by the rules above; returns the model. */
    public static <T> T map(LoggerX logger, FileX file, T model) throws IOException {
        Element root = parse(file.requiresExist()).getDocumentElement();
        String expected = tagName(model.getClass());
        if (expected != null && !expected.equals(root.getTagName())) {
            throw new InvalidXmlException(file.getName() + ": root element is <" + root.getTagName() + ">, expected <" + expected + ">");
        }
        fill(model, root, file.getName() + ":/" + root.getTagName(), new ArrayDeque<>());
        Logger.getLogger(logger.getName()).fine(() -> "Mapped " + file + " onto " + model.getClass().getName());
        return model;
    }

    private static Document parse(FileX file) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(file.toFile());
        } catch (SAXException | ParserConfigurationException ex) {
            throw new InvalidXmlException(file.getName() + ": not well-formed XML : " + ex.getMessage(), ex);
        }
    }

    private static void fill(Object tag, Element element, String location, Deque<Object> ancestors) {
        if (tag instanceof XMLTag) {
            ((XMLTag) tag).setLocation(location);
        }
        List<Field> childFields = new ArrayList<>();
        Set<String> attributes = new HashSet<>();
        for (Field field : tag.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Attr attr = field.getAnnotation(Attr.class);
            if (attr == null) {
                childFields.add(field);
                continue;
            }
            String name = attr.value().isEmpty() ? field.getName() : attr.value();
            attributes.add(name);
            if (element.hasAttribute(name)) {
                set(field, tag, convert(element.getAttribute(name), field.getType(), location + "@" + name), location);
            }
        }
        NamedNodeMap present = element.getAttributes();
        for (int i = 0; i < present.getLength(); i++) {
            String name = present.item(i).getNodeName();
            if (!attributes.contains(name)) {
                throw new InvalidXmlException(location + ": unknown attribute '" + name + "'");
            }
        }

        Set<String> children = new HashSet<>();
        ancestors.push(tag);
        for (Field field : childFields) {
            Class<?> type = field.getType().isArray() ? field.getType().getComponentType() : field.getType();
            if (!XMLTag.class.isAssignableFrom(type) && !type.isAnnotationPresent(Tag.class)) {
                continue;
            }
            Tag fieldTag = field.getAnnotation(Tag.class);
            String name = fieldTag != null ? fieldTag.value() : tagName(type);
            if (name == null) {
                throw new InvalidXmlException(location + ": no @Tag names the elements of field " + field.getName());
            }
            if (!children.add(name)) {
                throw new InvalidXmlException(location + ": element <" + name + "> is mapped by two fields");
            }
            List<Element> matched = childElements(element, name);
            if (field.getType().isArray()) {
                Object items = Array.newInstance(type, matched.size());
                for (int i = 0; i < matched.size(); i++) {
                    Object child = create(type, ancestors, location);
                    fill(child, matched.get(i), location + "/" + name + "[" + (i + 1) + "]", ancestors);
                    Array.set(items, i, child);
                }
                set(field, tag, items, location);
            } else if (matched.size() > 1) {
                throw new InvalidXmlException(location + ": element <" + name + "> may appear only once");
            } else if (matched.size() == 1) {
                Object child = create(type, ancestors, location);
                fill(child, matched.get(0), location + "/" + name, ancestors);
                set(field, tag, child, location);
            }
        }
        ancestors.pop();
        for (Element child : childElements(element, null)) {
            if (!children.contains(child.getTagName())) {
                throw new InvalidXmlException(location + ": unknown element <" + child.getTagName() + ">");
            }
        }

        if (tag instanceof XMLTag) {
            Validation validation = ((XMLTag) tag).validate();
            if (validation != null && validation.isFailed()) {
                throw new InvalidXmlException("Invalid [" + location + "] : " + validation.getMessage());
            }
        }
    }

    private static List<Element> childElements(Element element, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(node.getNodeName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static String tagName(Class<?> type) {
        Tag tag = type.getAnnotation(Tag.class);
        return tag == null ? null : tag.value();
    }

    private static Object create(Class<?> type, Deque<Object> ancestors, String location) {
        try {
            if (type.isMemberClass() && !Modifier.isStatic(type.getModifiers())) {
                Class<?> outer = type.getEnclosingClass();
                Object enclosing = ancestors.stream().filter(outer::isInstance).findFirst()
                        .orElseThrow(() -> new InvalidXmlException(location + ": " + type.getName() + " must be nested in an element of " + outer.getName()));
                Constructor<?> constructor = type.getDeclaredConstructor(outer);
                constructor.setAccessible(true);
                return constructor.newInstance(enclosing);
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException ex) {
            throw new InvalidXmlException(location + ": cannot create " + type.getName() + " : " + ex.getCause(), ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new InvalidXmlException(location + ": cannot create " + type.getName() + " : " + ex, ex);
        }
    }

    private static void set(Field field, Object target, Object value, String location) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            throw new InvalidXmlException(location + ": cannot set field " + field.getName() + " : " + ex, ex);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(String text, Class<?> type, String location) {
        try {
            String trimmed = text.trim();
            if (type == String.class) {
                return text;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(trimmed);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(trimmed);
            } else if (type == double.class || type == Double.class) {
                return Double.valueOf(trimmed);
            } else if (type == boolean.class || type == Boolean.class) {
                if (!trimmed.equals("true") && !trimmed.equals("false")) {
                    throw new IllegalArgumentException("expected true or false");
                }
                return Boolean.valueOf(trimmed);
            } else if (type.isEnum()) {
                return Enum.valueOf((Class<? extends Enum>) type, trimmed);
            } else if (type == Class.class) {
                return Class.forName(trimmed);
            }
            for (String factory : new String[]{"convert", "valueOf"}) {
                Method method = staticFactory(type, factory);
                if (method != null) {
                    return method.invoke(null, text);
                }
            }
            try {
                return type.getConstructor(String.class).newInstance(text);
            } catch (NoSuchMethodException ex) {
                return type.getConstructor(double.class).newInstance(Double.parseDouble(trimmed));
            }
        } catch (InvocationTargetException ex) {
            throw new InvalidXmlException(location + ": invalid value '" + text + "' : " + ex.getCause().getMessage(), ex.getCause());
        } catch (NoSuchMethodException ex) {
            throw new InvalidXmlException(location + ": unsupported attribute type " + type.getName(), ex);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw new InvalidXmlException(location + ": invalid value '" + text + "' : " + ex, ex);
        }
    }

    private static Method staticFactory(Class<?> type, String name) {
        try {
            Method method = type.getMethod(name, String.class);
            return Modifier.isStatic(method.getModifiers()) && type.isAssignableFrom(method.getReturnType()) ? method : null;
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
