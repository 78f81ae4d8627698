// Stand-in for the host framework's Properties subtype that maps onto objects and writes itself to a file.
package com.me.devicemanagement.framework.utility.properties;

import com.me.devicemanagement.framework.utility.file.FileX;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class Propertiex extends Properties {

    /**
     * Fills the target's mapped public fields (see {@link PropertiesUtil}) from the properties whose
     * keys are the field names; fields without a property keep their values. Returns the target.
     * A value that does not convert throws IllegalArgumentException naming the key.
     */
    public <T> T map(T target) throws InvocationTargetException, IllegalAccessException {
        for (Field field : PropertiesUtil.mappedFields(target.getClass())) {
            String text = getProperty(field.getName());
            if (text == null) {
                continue;
            }
            Object value;
            try {
                value = PropertiesUtil.fromText(text, field.getGenericType());
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException("Invalid value for property " + field.getName() + " : " + text, ex);
            }
            field.set(target, value);
        }
        return target;
    }

    /** Overwrites the file (created when absent) with these properties, sorted by key. */
    public void writeToFile(FileX file) throws IOException {
        Properties sorted = new Properties() {
            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                Set<Map.Entry<Object, Object>> entries = new TreeSet<>(Comparator.comparing(e -> String.valueOf(e.getKey())));
                entries.addAll(super.entrySet());
                return Collections.unmodifiableSet(entries);
            }
        };
        sorted.putAll(this);
        StringWriter out = new StringWriter();
        sorted.store(out, null);
        file.write(out.toString());
    }
}
