/*
 * During save of transfer handling bills, each bill that is not yet paid and either has an
 * auto-pay transfer type or is a passive transfer is marked paid and audited, given a bank check
 * flag if it has none, and turned into transaction details. Inner fund transfers and passive
 * transfers among those bills also get journal entries, booked in one batch at the end of process.
 * process fills three instance collections that afterProcess reads in a background task, so both
 * must run on the same instance with process first. If the operation fails, handlerException
 * cancels the journals of inner-transfer and passive-transfer bills.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.helper.GenBankcheckCode;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.ifm.bean.JournalInfo;
import kd.tmc.ifm.business.opservice.helper.TransBillBusHelper;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.enums.TransSourceTypeEnum;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 划转处理单保存
 *
**/
public class TransHandleBillSaveService extends AbstractTmcBizOppService {

    /**
     * Maps a bill id to the detail ids created for it, filled only for bills sourced from payment
     * acceptance bills; afterProcess looks it up with the same bill id as
     * payBillIdBankCheckFlagMap.
     */
    private Map<Long, List<Long>> transDetailIdMap = new HashMap<>();
    private Map<Long, Pair<Long, String>> payBillIdBankCheckFlagMap = new HashMap<Long, Pair<Long, String>>(10); // 划转处理单id -> (付款单id, 对账标识)，保存后用于同步付款单的银企联状态

    /**
     * Detail ids of auto-paid bills whose source is neither a payment acceptance bill nor a
     * deduction; afterProcess matches them to bills by bank check flag.
     */
    private List<Long> transPayDetails = new ArrayList<>();

    @Override
    public List<String> getSelector() {
        // Adds the transfer-type and fee fields to the parent's selection so the bill objects
        // carry them when process and its helpers read them.
        List<String> selector = super.getSelector();
        selector.add("transtype");
        selector.add("settletype");
        selector.add("feepayer");
        selector.add("feeactbank");
        selector.add("feecurrency");
        selector.add("singlestream");
        selector.add("iscrosspay");
        selector.add("fee");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Bill id to settlement org id, only for bills auto-paid in this save that have a
        // settlement org; it feeds the voucher whitelist call.
        Map<Long, Long> billIdToSorgMap = new HashMap<>(dataEntities.length);
        List<JournalInfo> journals = new ArrayList<>();
        for (DynamicObject transBill : dataEntities) {
            String matchFlag = transBill.getString("matchflag");
            // Unmatched bills count nothing as matched, so for actpayamt 100 the unmatched amount
            // becomes 100; a matched bill with matchamountpay 40 gets 100 - 40 = 60.
            if (MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchFlag)) {
                transBill.set("matchamountpay", BigDecimal.ZERO);
            }
            transBill.set("unmatchamountpay", transBill.getBigDecimal("actpayamt").subtract(transBill.getBigDecimal("matchamountpay")));
            TransBillBusHelper.setTransFee(transBill);
            // autoSetPaidStatus only decides; createTransDetail is what changes the status, so
            // bills that are already paid get no new details, journals or whitelist entries.
            if (autoSetPaidStatus(transBill)) {
                // 已支付
                createTransDetail(transBill);
                String sourceBillType = (String) transBill.get("sourcebilltype");
                if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
                    // 来源于付款受理单：记录对应付款单及对账标识，保存后同步状态
                    Long payacceptBillId = (Long) transBill.get("sourcebillid");
                    DynamicObject payacceptBill = QueryServiceHelper.queryOne("ifm_payacceptancebill", "sourcebillid", new QFilter("id", "=", payacceptBillId).toArray());
                    Long payBillId = payacceptBill.getLong("sourcebillid");
                    // Read after createTransDetail, so this is either the bill's existing flag or
                    // the one generated there.
                    String bankCheckFlag = transBill.getString("bankcheckflag");
                    payBillIdBankCheckFlagMap.put(transBill.getLong("id"), Pair.of(payBillId, bankCheckFlag));
                }

                // The else-if adds at most one journal per bill even if it is both an inner
                // transfer and a passive transfer.
                if (TransTypeEnum.isInnerFundTransfer(transBill.getString("transtype"))) {
                    //内部资金划转
                    journals.add(JournalBookHelper.createJournalInfo(transBill));
                }else if (TransBillHelper.isTranPassivePay(transBill)) {//被动划款
                    journals.add(JournalBookHelper.createJournalInfo(transBill));
                }

                // 记录结算组织，用于凭证白名单
                DynamicObject scorg = transBill.getDynamicObject("scorg");
                if (EmptyUtil.isNoEmpty(scorg)) {
                    billIdToSorgMap.put(transBill.getLong("id"), scorg.getLong("id"));
                }
            }
        }
        if (journals.size() > 0) {
            JournalBookHelper.ifmBookJournal(journals);
        }
        // Called even when the map is empty; the key list and the map carry the same bill ids.
        VoucherHelper.voucherWhiteListOpe("ifm_transhandlebill", "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // The task reads the instance collections filled by process, keyed by transfer bill id.
        ThreadPools.executeOnceIncludeRequestContext("writebackCASPaybill_save", () -> {
            for (Map.Entry<Long, Pair<Long, String>> entry : payBillIdBankCheckFlagMap.entrySet()){
                // Key is the transfer bill id; the pair holds the payment bill id on the left and
                // the bank check flag on the right.
                SyncStatusInfo syncStatusInfo =  BankBillSyncStatusHelper.getSyncStatusInfo(entry.getKey(), entry.getValue().getKey(), entry.getValue().getRight());
                // Passes the details created for this same bill, recorded in createTransDetail.
                BankBillSyncStatusHelper.syncPaymentBill(syncStatusInfo, null, transDetailIdMap.get(entry.getKey()), true);
            }
            // Skips the matching call when no bill of another source produced details.
            if (transPayDetails.size() > 0) {
                TransDetailHelper.matchBillByBankCheckFlag(transPayDetails, true);
            }
        });
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        //内部资金划转/被动划款流水 作废 取消日记账
        List<Long> cancelPks = new ArrayList<>(dataEntities.length);
        // Uses the same two type conditions as journal creation in process, but without the paid
        // check, so every inner-transfer or passive bill in the batch is cancelled.
        for (DynamicObject dt : dataEntities) {
            String transType = dt.getString("transtype");
            if (transType.equals(TransTypeEnum.INNER_FUND_TRANSFER.getValue())) {
                cancelPks.add((Long) dt.getPkValue());
            }else if(TransBillHelper.isTranPassivePay(dt)){
                cancelPks.add((Long) dt.getPkValue());
            }
        }
        // The entity type name of the first bill identifies the bill type whose journals are
        // cancelled.
        JournalBookHelper.cancelJournal(dataEntities[0].getDataEntityType().getName(), cancelPks);
    }

    /**
     * 生成流水
     *
     * @param transBill
     */
    private void createTransDetail(DynamicObject transBill) {
        // Status, pay date (today when empty) and audit state are set before details are created,
        // so the detail service reads an already paid and audited bill.
        transBill.set("paidstatus", TransBillPaidStatusEnum.PAID.getValue());

        if (EmptyUtil.isEmpty(transBill.getDate("paydate"))) {
            transBill.set("paydate", DateUtils.getCurrentDate());
        }
        transBill.set("billstatus", BillStatusEnum.AUDIT.getValue());

        //没有对账标识时生成
        if(EmptyUtil.isEmpty(transBill.get("bankcheckflag"))){
            transBill.set("bankcheckflag", GenBankcheckCode.genCode());
        }

        DynamicObject[] transDetails = TransDetailService.createTransDetail(transBill);

        String sourceBillType = transBill.getString("sourcebilltype");
        // Acceptance-sourced details are taken in the pay direction and synced later per bill;
        // deduction-sourced bills add nothing to either collection.
        if (TransSourceTypeEnum.isIfmPayacceptancebill(sourceBillType)) {
            //付款受理单下推生成的流水在保存后做银企联状态同步
            List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, true);
            transDetailIdMap.put(transBill.getLong("id"), transDetailIds);
        } else if (!TransSourceTypeEnum.isIfmDeduction(sourceBillType)) {
            // Release-type transfers take details in the non-pay direction; all other types use
            // the pay direction.
            boolean isPay = !TransTypeEnum.isRelease(transBill.getString("transtype"));
            List<Long> transDetailIds = TransDetailHelper.getTransDetails(transDetails, isPay);
            //其余非扣款来源的流水在保存后按对账标识匹配单据
            transPayDetails.addAll(transDetailIds);
        }
    }

    /**
     * 未支付且划转类型为自动支付类型或被动划款时，自动设置为已支付
     */
    private boolean autoSetPaidStatus(DynamicObject transBill) {
        // A bill already marked paid is never auto-paid again, so re-saving it creates no
        // duplicate details.
        if (TransBillPaidStatusEnum.isPaid(transBill.getString("paidstatus"))) {
            return false;
        }
        return TransTypeEnum.isAutoPayType(transBill.getString("transtype")) || TransBillHelper.isTranPassivePay(transBill);
    }
}
