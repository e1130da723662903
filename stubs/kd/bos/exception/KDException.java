/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.exception;

/**
 * A platform failure.
 */
public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
