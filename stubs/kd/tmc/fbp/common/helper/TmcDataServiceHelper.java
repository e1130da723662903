/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads records of the store.
 */
public class TmcDataServiceHelper {

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(ids, type);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /** The records the filters find, in the order given ("field [asc|desc], ..."). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.select(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    /** As loadSingle; the stand-in store needs no cache. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The records the filters find, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        Arrays.stream(load(entityName, selectFields, filters)).forEach(r -> byId.put(r.getPkValue(), r));
        return byId;
    }

    /** Whether the record is already stored. */
    public static boolean isFromDatabase(DynamicObject record) {
        return DataStore.contains(record.getDynamicObjectType().getName(), record.getPkValue());
    }

    /** The rows of a multi-value field of the record, one per value, each holding it as fbasedataid. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject record, String field, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(record.getDynamicObjectCollection(field).getDynamicObjectType());
        for (DynamicObject value : values) {
            rows.addNew().set("fbasedataid", value);
        }
        return rows;
    }
}
