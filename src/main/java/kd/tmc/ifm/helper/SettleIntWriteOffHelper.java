/*
 * Looks up a settlement center's accrual method from its settlement center setting, never
 * returning null.
 */
package kd.tmc.ifm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计息冲销用到的结算中心参数。
 */
public class SettleIntWriteOffHelper {

    /** 结算中心设置的预提方法；结算中心为空或没有设置时为 ""。 */
    public static String getPreIntWay(DynamicObject settleCenter) {
        if (settleCenter == null) {
            return "";
        }
        // queryOne gives a single setting row for the center, or null when there is none.
        DynamicObject setting = QueryServiceHelper.queryOne("ifm_settcentersetting", "preintway",
                new QFilter("settlecenter", "=", settleCenter.getPkValue()).toArray());
        String preIntWay = setting == null ? null : setting.getString("preintway");
        // A missing setting and a setting with a null method both give "".
        return preIntWay == null ? "" : preIntWay;
    }
}
