/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks: null, an empty string, collection, map or array are empty.
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value == null || value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
