/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries giving flat rows keyed by the selected names, with references as their ids.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    /** The first top rows (all when top is negative) in the order given. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName));
        List<DynamicObject> found = DataStore.select(entityName, filters, orderBy);
        for (DynamicObject record : found.subList(0, top < 0 ? found.size() : Math.min(top, found.size()))) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = record.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters, null).isEmpty();
    }
}
