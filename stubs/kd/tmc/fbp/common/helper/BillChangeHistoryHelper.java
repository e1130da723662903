/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The history versions of records, newest first.
 */
public class BillChangeHistoryHelper {

    private static final Map<String, Deque<DynamicObject>> HISTORY = new HashMap<>();

    /** Keeps the record as its newest history version (the apply bill it came from is not needed here). */
    public static synchronized void addChangeHistory(Long applyId, String applyEntity, String applyBillNo,
            String remark, String changeType, DynamicObject version) {
        HISTORY.computeIfAbsent(key(version.getDynamicObjectType().getName(), version.getPkValue()), k -> new ArrayDeque<>())
                .push(version);
    }

    /** Removes the newest history version of the record and returns it; null when there is none. */
    public static synchronized DynamicObject genDelChangeHistory(Long id, String entityName) {
        Deque<DynamicObject> versions = HISTORY.get(key(entityName, id));
        return versions == null ? null : versions.poll();
    }

    private static String key(String entityName, Object id) {
        return entityName + "#" + id;
    }
}
