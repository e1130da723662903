/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.exception;

/**
 * A business failure whose message is shown to the user.
 */
public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message);
    }
}
