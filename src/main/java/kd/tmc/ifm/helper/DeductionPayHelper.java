/*
 * Copies pay status from deduction entries back to the matching entries of each deduction's source
 * bill. Each source bill is loaded once per type and id into an ordered cache. Every deduction
 * that points at that bill updates the cached copy. All cached sources are saved together at the
 * end in one call.
 */
package kd.tmc.ifm.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 扣款单支付状态工具
 */
public class DeductionPayHelper {

    /**
     * 扣款单分录的支付状态写回来源单据的对应分录（sourceentryid）并保存来源单据；无来源的扣款单跳过
     */
    public static void payStatusWriteBack(DynamicObject[] deductions) {
        // Keyed by type and id, so deductions from one source share one loaded copy and later
        // deductions build on earlier updates.
        Map<String, DynamicObject> sources = new LinkedHashMap<>();
        for (DynamicObject deduction : deductions) {
            String srcType = deduction.getString("sourcebilltype");
            long srcId = deduction.getLong("sourcebillid");
            if (StringUtils.isEmpty(srcType) || srcId == 0L) {
                continue;
            }
            // For example, type ifm_payacceptancebill and id 1001 give the key
            // "ifm_payacceptancebill#1001".
            String key = srcType + "#" + srcId;
            DynamicObject source = sources.get(key);
            if (source == null) {
                source = BusinessDataServiceHelper.loadSingle(srcType, "id,entryentity,paystatus",
                        new QFilter("id", "=", srcId).toArray());
                // A source that cannot be loaded is skipped and not cached, so the next deduction
                // pointing at it loads it again.
                if (source == null) {
                    continue;
                }
                sources.put(key, source);
            }
            for (DynamicObject row : deduction.getDynamicObjectCollection("entryentity")) {
                long srcEntryId = row.getLong("sourceentryid");
                for (DynamicObject srcRow : source.getDynamicObjectCollection("entryentity")) {
                    // Entries with sourceentryid 0 are never matched. If two deduction entries
                    // point at one source entry, the later one wins.
                    if (srcEntryId != 0L && srcRow.getLong("id") == srcEntryId) {
                        srcRow.set("paystatus", row.get("paystatus"));
                    }
                }
            }
        }
        // Nothing is saved when no deduction had a loadable source.
        if (!sources.isEmpty()) {
            SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        }
    }
}
