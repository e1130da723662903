/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole records from the store (the selected field list is not needed in memory).
 */
public class BusinessDataServiceHelper {

    /** A new record of the entity, with no id yet. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Arrays.stream(ids).map(id -> DataStore.get(type.getName(), id)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.get(type.getName(), pk);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.select(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    /** The first record the filters find, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.select(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }
}
