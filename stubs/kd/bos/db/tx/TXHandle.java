/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

/**
 * A new transaction scope of the store: closed, its writes commit on their own and stay even if
 * the surrounding operation fails; marked for rollback, closing undoes them.
 */
public class TXHandle implements AutoCloseable {

    private final int mark = DataStore.begin();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DataStore.end(mark, rollback, true);
    }
}
