/*
 * Reads each settlement center's accept date from its settlement center setting in one query.
 */
package kd.tmc.ifm.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算中心设置的读取。
 */
public class IfmSettleCenterHelper {

    /** 结算中心id -> 其结算中心设置的受理日期；空列表给空表。 */
    public static Map<Long, Date> getAcceptDateMap(List<Long> settleCenterIds) {
        Map<Long, Date> acceptDates = new HashMap<>();
        if (settleCenterIds == null || settleCenterIds.isEmpty()) {
            return acceptDates;
        }
        for (DynamicObject row : QueryServiceHelper.query("ifm_settcentersetting", "settlecenter,acceptdate",
                new QFilter("settlecenter", "in", settleCenterIds).toArray())) {
            // If a center has several setting rows, the first row returned is kept. Centers with
            // no setting are absent from the map.
            acceptDates.putIfAbsent(row.getLong("settlecenter"), row.getDate("acceptdate"));
        }
        return acceptDates;
    }
}
