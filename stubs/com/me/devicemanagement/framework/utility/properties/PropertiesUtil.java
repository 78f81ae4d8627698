// Stand-in for the host framework's properties mapper: public fields <-> java.util.Properties by field name, through reflection.
package com.me.devicemanagement.framework.utility.properties;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Maps an object's public, non-static, non-final fields not marked {@link PropertiesIgnore}; the
 * property key is the field name. Values: String, int/Integer, long/Long, double/Double,
 * boolean/Boolean ("true"/"false"), enums by constant name, Optional of any of these (absent or
 * empty text = Optional.empty()), and types with a {@link PropertiesCreator} static (String)
 * factory and a {@link PropertiesValue} instance method. Null fields and empty Optionals are not
 * written; blank text gives null for boxed types.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    public static Propertiex mapToProperty(Object source) throws InvocationTargetException, IllegalAccessException {
        Propertiex properties = new Propertiex();
        for (Field field : mappedFields(source.getClass())) {
            String text = toText(field.get(source));
            if (text != null) {
                properties.setProperty(field.getName(), text);
            }
        }
        return properties;
    }

    static List<Field> mappedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isAnnotationPresent(PropertiesIgnore.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    static String toText(Object value) throws InvocationTargetException, IllegalAccessException {
        if (value instanceof Optional) {
            value = ((Optional<?>) value).orElse(null);
        }
        if (value == null) {
            return null;
        }
        Method valueMethod = annotated(value.getClass(), PropertiesValue.class, false);
        if (valueMethod != null) {
            return (String) valueMethod.invoke(value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return String.valueOf(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromText(String text, Type type) throws InvocationTargetException, IllegalAccessException {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == Optional.class) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            return text.isBlank() ? Optional.empty() : Optional.ofNullable(fromText(text, element));
        }
        Method creator = annotated(raw, PropertiesCreator.class, true);
        if (creator != null) {
            return creator.invoke(null, text);
        }
        if (raw == String.class) {
            return text;
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty() && !raw.isPrimitive()) {
            return null;
        }
        if (raw == int.class || raw == Integer.class) {
            return Integer.valueOf(trimmed);
        }
        if (raw == long.class || raw == Long.class) {
            return Long.valueOf(trimmed);
        }
        if (raw == double.class || raw == Double.class) {
            return Double.valueOf(trimmed);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (!trimmed.equalsIgnoreCase("true") && !trimmed.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean : " + trimmed);
            }
            return Boolean.valueOf(trimmed);
        }
        if (raw.isEnum()) {
            return Enum.valueOf((Class<? extends Enum>) raw, trimmed);
        }
        throw new IllegalArgumentException("Unsupported property type : " + type.getTypeName());
    }

    private static Method annotated(Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation, boolean isStaticFactory) {
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(annotation) && Modifier.isStatic(method.getModifiers()) == isStaticFactory
                    && (isStaticFactory ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == String.class : method.getParameterCount() == 0)) {
                return method;
            }
        }
        return null;
    }
}
