/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes records from the store.
 */
public class DeleteServiceHelper {

    /** Deletes the records of the entity that the filters find, and returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }
}
