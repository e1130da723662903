/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The voucher white list: bills of an operation whose vouchers are generated for their organisation.
 */
public class VoucherHelper {

    /** Adds the bills to the white list (tmc_voucherwhitelist records), or removes them when add is false. */
    public static void voucherWhiteListOpe(String entityName, String operation, List<Long> billIds,
            Map<Long, Long> billIdToOrgMap, boolean add) {
        if (billIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("tmc_voucherwhitelist", new QFilter("billtype", "=", entityName)
                .and("billid", "in", billIds).toArray());
        if (!add) {
            return;
        }
        for (Long billId : billIds) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("tmc_voucherwhitelist");
            entry.set("billtype", entityName);
            entry.set("operation", operation);
            entry.set("billid", billId);
            entry.set("org", billIdToOrgMap.get(billId));
            SaveServiceHelper.save(new DynamicObject[] {entry});
        }
    }
}
