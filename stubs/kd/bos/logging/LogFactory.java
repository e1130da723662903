/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.logging;

/**
 * Gives the log of a class.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
