/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A log, written through java.util.logging.
 */
public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        logger.log(Level.FINE, message, args);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
}
