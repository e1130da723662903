/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Entity metadata.
 */
public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
