/*
 * Every getter goes through opt(), which walks the path one map level at a time, and then converts
 * what it found. getMap and getList use a type check, and optString uses toText. optBoolean takes
 * a Boolean or the case-insensitive text "true"/"false", while optInteger and optFloat go through
 * optNumber, which also parses strings.
 */
package net.vallara.ads.common.utils;

import java.util.List;
import java.util.Map;

/**
 * Reads values from nested config maps by a path of keys. A null map, a missing key or a value of
 * the wrong type gives the default (null for getMap and getList). Numbers and booleans may also
 * arrive as strings, and numbers as any Number type.
 */
public class AcbMapUtils {

    /**
     * The value at the path, or null when a step is missing or not a map. An empty path gives
     * the map itself.
     */
    private static Object opt(Map<String, ?> map, String... path) {
        Object value = map;
        for (String key : path) {
            // Example: path ("a","b") on {a=5} stops at 5, which is not a map, and gives null; a
            // null map fails here on the first key.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ?> getMap(Map<String, ?> map, String... path) {
        Object value = opt(map, path);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, ?> map, String... path) {
        Object value = opt(map, path);
        // The cast is unchecked, so element types are not verified; a wrong element type shows up
        // only when an element is used.
        return value instanceof List ? (List<T>) value : null;
    }

    public static String optString(Map<String, ?> map, String defaultValue, String... path) {
        return toText(opt(map, path), defaultValue);
    }

    /** A config value as text: strings as they are, numbers and booleans written out, else defaultValue. */
    public static String toText(Object value, String defaultValue) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number) {
            // A whole number read as a double (e.g. 1001.0 from JSON) keeps its integer form "1001".
            double d = ((Number) value).doubleValue();
            // 1.5 stays "1.5"; NaN fails the rint test and prints "NaN"; an Integer 7 becomes "7".
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : value.toString();
        }
        return value instanceof Boolean ? value.toString() : defaultValue;
    }

    public static boolean optBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        Object value = opt(map, path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Case-insensitive: "TRUE" gives true, while "yes" or "1" fall back to the default.
            if ("true".equalsIgnoreCase((String) value)) {
                return true;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return false;
            }
        }
        return defaultValue;
    }

    public static int optInteger(Map<String, ?> map, int defaultValue, String... path) {
        Number number = optNumber(opt(map, path));
        // intValue truncates toward zero: "3.9" gives 3 and "-2.5" gives -2.
        return number != null ? number.intValue() : defaultValue;
    }

    public static float optFloat(Map<String, ?> map, float defaultValue, String... path) {
        Number number = optNumber(opt(map, path));
        return number != null ? number.floatValue() : defaultValue;
    }

    private static Number optNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                // trim() lets " 12 " parse; "abc" or "" throws and gives null, so the caller's
                // default applies.
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
