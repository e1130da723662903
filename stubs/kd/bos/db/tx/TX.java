/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.db.tx;

/**
 * Opens transaction scopes (see TXHandle).
 */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
