/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/**
 * Saves records to the store.
 */
public class SaveServiceHelper {

    /** Stores copies of the records; new records and entry rows get their ids on the objects given. */
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record);
        }
        return records;
    }
}
