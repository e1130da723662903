/*
 * Books and cancels cash journal entries in cas_bankjournal for bills, linking each entry to its
 * bill by source bill type and id. createJournalInfo turns a transaction bill into a JournalInfo,
 * and ifmBookJournal saves one unreconciled journal per info. cancelJournal first runs
 * validateBeforeCancel, then deletes journals only for bills with no reconciled entry. The
 * type-and-id pair is the only link between booking and cancelling, so both sides must use the
 * same entity name.
 */
package kd.tmc.ifm.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.ifm.bean.JournalInfo;

/**
 * 日记账记账/取消记账：记在现金日记账 cas_bankjournal 上，已对账的日记账不能取消
 */
public class JournalBookHelper {
    /**
     * Entity name used for every query, save and delete in this class.
     */
    private static final String JOURNAL = "cas_bankjournal";

    /**
     * 交易处理单付款方的日记账：付款账户（及其公司）、币种、实付金额、付款日期
     */
    public static JournalInfo createJournalInfo(DynamicObject transBill) {
        JournalInfo info = new JournalInfo();
        info.setBillId(transBill.getLong("id"));
        info.setEntityName(transBill.getDataEntityType().getName());
        DynamicObject acct = transBill.getDynamicObject("payacctbank");
        // Without a pay account, the account and company ids stay null on the info.
        if (acct != null) {
            info.setAccountBankId(acct.getLong("id"));
            info.setCompanyId(acct.getLong("company"));
        }
        info.setCurrencyId(transBill.getLong("currency"));
        // The booked amount is the actual paid amount, and the booking date is the pay date.
        info.setAmount(transBill.getBigDecimal("actpayamt"));
        // Always the pay side, so ifmBookJournal puts the amount in creditamount.
        info.setPay(true);
        info.setBookDate(transBill.getDate("paydate"));
        return info;
    }

    /**
     * 每条信息保存一条未对账的日记账：付出记贷方金额，收入记借方金额
     */
    public static void ifmBookJournal(List<JournalInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }
        List<DynamicObject> journals = new ArrayList<>(infos.size());
        for (JournalInfo info : infos) {
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(JOURNAL);
            journal.set("sourcebilltype", info.getEntityName());
            journal.set("sourcebillid", info.getBillId());
            journal.set("company", info.getCompanyId());
            journal.set("accountbank", info.getAccountBankId());
            journal.set("currency", info.getCurrencyId());
            // A null amount is booked as zero rather than left empty.
            BigDecimal amount = info.getAmount() == null ? BigDecimal.ZERO : info.getAmount();
            // Exactly one side carries the amount. A payment of 100 gives debit 0 and credit 100;
            // a receipt of 100 gives debit 100 and credit 0.
            journal.set("debitamount", info.isPay() ? BigDecimal.ZERO : amount);
            journal.set("creditamount", info.isPay() ? amount : BigDecimal.ZERO);
            journal.set("bookdate", info.getBookDate());
            // New entries start unreconciled, so validateBeforeCancel does not refuse them while
            // ischeck stays false.
            journal.set("ischeck", Boolean.FALSE);
            journals.add(journal);
        }
        // All journals of the batch go in one save call.
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    /**
     * 取消记账前校验：单据已有对账的日记账时，返回该单据不能取消记账的提示
     */
    public static Map<Long, String> validateBeforeCancel(String entityName, List<Long> billIds) {
        Map<Long, String> result = new HashMap<>();
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        // Only journals whose source type equals entityName are checked, so the same id under
        // another bill type is ignored.
        DynamicObjectCollection journals = QueryServiceHelper.query(JOURNAL, "sourcebillid,ischeck",
                new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", billIds).toArray());
        for (DynamicObject journal : journals) {
            // One reconciled journal is enough to refuse the bill, even if its other journals are
            // unreconciled. More reconciled journals only rewrite the same message.
            if (journal.getBoolean("ischeck")) {
                result.put(journal.getLong("sourcebillid"), ResManager.loadKDString("日记账已对账，不能取消记账。",
                        "JournalBookHelper_0", "tmc-ifm-business"));
            }
        }
        return result;
    }

    /**
     * 删除可取消单据的日记账，返回不能取消的单据及其提示（全部取消时为空）
     */
    public static Map<Long, String> cancelJournal(String entityName, List<Long> billIds) {
        // The check runs before the delete, so a bill with any reconciled journal keeps all of its
        // journals.
        Map<Long, String> refused = validateBeforeCancel(entityName, billIds);
        List<Long> cancelIds = new ArrayList<>();
        // A null id list gives an empty refused map and deletes nothing.
        if (billIds != null) {
            for (Long billId : billIds) {
                if (!refused.containsKey(billId)) {
                    cancelIds.add(billId);
                }
            }
        }
        // For ids 1, 2 and 3 with only 2 reconciled, the journals of 1 and 3 are deleted and the
        // returned map holds 2 with its message.
        if (!cancelIds.isEmpty()) {
            DeleteServiceHelper.delete(JOURNAL,
                    new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", cancelIds).toArray());
        }
        return refused;
    }
}
