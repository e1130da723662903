/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.resource;

/**
 * Localised texts; the stand-in has one locale, the text given.
 */
public class ResManager {

    /** The text, with its %s arguments formatted when any are given. */
    public static String loadKDString(String text, String key, String app, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
