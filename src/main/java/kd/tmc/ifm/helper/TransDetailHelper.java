/*
 * Reads and links transaction details of ifm_transdetail. getTransDetails filters an in-memory
 * array by its direction field into a list of ids. matchBillByBankCheckFlag reloads rows by such
 * ids. For each Pending row with a bank check flag, it looks up a bill carrying the same flag:
 * cas_paybill for the pay direction, cas_recbill otherwise. A found bill is written into the row's
 * matchbilltype and matchbillid, and the row becomes Recognized.
 */
package kd.tmc.ifm.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 交易流水工具：按方向取流水，按对账标识把待识别流水关联到付款单/收款单
 */
public class TransDetailHelper {

    /**
     * 付款方向（true）或收款方向（false）流水的 id
     */
    public static List<Long> getTransDetails(DynamicObject[] transDetails, boolean isPay) {
        // A null array yields an empty list rather than null, so the result can be passed on
        // without a null check.
        List<Long> ids = new ArrayList<>();
        if (transDetails == null) {
            return ids;
        }
        String direction = isPay ? "pay" : "rec";
        for (DynamicObject detail : transDetails) {
            // A row whose direction is neither pay nor rec, or is null, lands in neither list,
            // since equals on the constant side is false for both.
            if (direction.equals(detail.getString("direction"))) {
                ids.add(detail.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 待识别的流水按相同的非空对账标识关联付款单（pay）或收款单（rec）并置为已识别，找不到的仍待识别；save 为 true 时保存
     */
    public static void matchBillByBankCheckFlag(List<Long> detailIds, boolean save) {
        if (detailIds == null || detailIds.isEmpty()) {
            return;
        }
        DynamicObject[] details = BusinessDataServiceHelper.load("ifm_transdetail",
                "id,direction,bankcheckflag,receredtype,matchbilltype,matchbillid", new QFilter("id", "in", detailIds).toArray());
        List<DynamicObject> matched = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            String flag = detail.getString("bankcheckflag");
            // Rows that are not Pending, or that have a null or empty flag, are skipped and keep
            // their state.
            if (!ReceredtypeEnum.Pending.getValue().equals(detail.getString("receredtype")) || StringUtils.isEmpty(flag)) {
                continue;
            }
            // Any direction other than pay, including a missing one, is looked up among receipt
            // bills.
            String billType = "pay".equals(detail.getString("direction")) ? "cas_paybill" : "cas_recbill";
            DynamicObject bill = QueryServiceHelper.queryOne(billType, "id", new QFilter("bankcheckflag", "=", flag).toArray());
            // No bill with this flag leaves the row Pending, so a later call can try it again.
            if (bill == null) {
                continue;
            }
            detail.set("matchbilltype", billType);
            detail.set("matchbillid", bill.getLong("id"));
            detail.set("receredtype", ReceredtypeEnum.Recognized.getValue());
            matched.add(detail);
        }
        // Only rows that changed are saved, and nothing is saved when none matched or save is
        // false.
        if (save && !matched.isEmpty()) {
            SaveServiceHelper.save(matched.toArray(new DynamicObject[0]));
        }
    }
}
