/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Links between a source bill and the bills pushed from it.
 */
public class TmcBotpHelper {

    /** The bill of the target entity whose source is the given bill, or null. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourceId, String targetEntity) {
        return BusinessDataServiceHelper.loadSingle(targetEntity, "id", new QFilter("sourcebilltype", "=", sourceEntity)
                .and("sourcebillid", "=", sourceId).toArray());
    }
}
