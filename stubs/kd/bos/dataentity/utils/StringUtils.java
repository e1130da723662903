/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.utils;

/**
 * String checks.
 */
public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
