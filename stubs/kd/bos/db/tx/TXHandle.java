/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.db.tx;

/**
 * A transaction scope. The in-memory store writes at once, so closing commits nothing more and a
 * rollback mark is only kept.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
