/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.db.tx;

/**
 * A transaction scope. The in-memory store writes at once, so closing commits nothing more and a
 * rollback mark changes nothing.
 */
public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
