// Stand-in for the host framework's usage-tracking JSON encoder (version 1 of its format), built on org.json.
package com.me.devicemanagement.framework.utility.track;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class TrackerUtilV1 {

    public static final Encoder ENCODER = new Encoder();

    private TrackerUtilV1() {
    }

    /**
     * Encodes objects through their public non-static fields (a TrackerData also gets "version").
     * Strings, numbers and booleans stay as they are; ContainsId values (enums included) become
     * their id, other enums their name; maps become objects whose keys are encoded the same way
     * (as text); collections and arrays become arrays; Optional is its content; any other object
     * is encoded field by field. With omitNull, null fields and null map values are left out;
     * otherwise they are written as JSON null.
     */
    public static class Encoder {

        public JSONObject encode(Object data, boolean omitNull) {
            JSONObject json = new JSONObject();
            if (data instanceof TrackerData) {
                json.put("version", ((TrackerData) data).getVersion());
            }
            for (Field field : data.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value;
                try {
                    value = field.get(data);
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException("Cannot read tracker field " + field, ex);
                }
                put(json, field.getName(), value, omitNull);
            }
            return json;
        }

        private void put(JSONObject json, String key, Object value, boolean omitNull) {
            Object encoded = value(value, omitNull);
            if (encoded != JSONObject.NULL || !omitNull) {
                json.put(key, encoded);
            }
        }

        private Object value(Object value, boolean omitNull) {
            if (value instanceof Optional) {
                value = ((Optional<?>) value).orElse(null);
            }
            if (value == null) {
                return JSONObject.NULL;
            }
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                return value;
            }
            if (value instanceof ContainsId) {
                return ((ContainsId) value).getId();
            }
            if (value instanceof Enum) {
                return ((Enum<?>) value).name();
            }
            if (value instanceof Character) {
                return value.toString();
            }
            if (value instanceof Map) {
                JSONObject json = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    put(json, String.valueOf(value(entry.getKey(), omitNull)), entry.getValue(), omitNull);
                }
                return json;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                ((Collection<?>) value).forEach(element -> array.put(value(element, omitNull)));
                return array;
            }
            if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < Array.getLength(value); i++) {
                    array.put(value(Array.get(value, i), omitNull));
                }
                return array;
            }
            return encode(value, omitNull);
        }
    }
}
