/*
 * Blocks unauditing of deduction bills whose linked payment, receipt or journal records can't be
 * reversed. The loop sorts bill ids by deduction type: non-passive center-agent bills get local
 * checks first, center-refund bills go to the receipt list, all other bills go to the payment
 * list, and passive-pay bills are also queued for the journal check. After the loop each non-empty
 * list is checked in one batch: linked paid transaction bills are queried, their validatecancel
 * operation is run, and each returned error is mapped back to the deduction through sourcebillid
 * and idEntityMap.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.transhandlebill.AbstractTransBillCancelPayValidator;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PayStatusEnum;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;

public class DeductionUnAuditValidator extends AbstractTransBillCancelPayValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("paystatus");
        selector.add("deductiontype");
        selector.add("paymentidentify");
        selector.add("realamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each list is sized to the batch, the most it can ever hold.
        List<Long> checkJournalBillIds = new ArrayList<>(extendedDataEntities.length);
        Map<Long, ExtendedDataEntity> idEntityMap = toIdEntityMap(extendedDataEntities);

        List<Long> checkTransBills = new ArrayList<>(extendedDataEntities.length);
        List<Long> checkRecTransBills = new ArrayList<>(extendedDataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject deduction = extendedDataEntity.getDataEntity();
            String deductionType = deduction.getString("deductiontype");
            // 是否被动支付
            boolean isPassivePay = TransBillHelper.isPassivePay(deduction.getDynamicObject("paymentidentify"), deduction.getString("deductiontype"));
            // 是中心代付且不是被动支付的
            if (DeductionTypeEnum.CENTER_AGENT.getValue().equals(deductionType) && !isPassivePay) {
                // 判断代付的付款状态
                DynamicObjectCollection entry = deduction.getDynamicObjectCollection("entryentity");
                // Collects the status of every entry row that isn't FAILED; statuses [FAILED,
                // PAID] leave [PAID], which blocks the unaudit, while an empty entry collection
                // leaves nothing and passes.
                List<Object> notFailedPayStatusList = entry.stream()
                        .map(row -> row.get("paystatus"))
                        .filter(status -> !PayStatusEnum.FAILED.getValue().equals(status))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(notFailedPayStatusList)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在关联的业务单据，不允许反审核，请从付款交易处理做退单处理",
                            "DeductionUnAuditValidator_0", "tmc-ifm-business"));
                }
                // Any positive realamount fails, independent of the status check above, so one
                // bill can get both messages.
                if (deduction.getBigDecimal("realamount").compareTo(BigDecimal.ZERO) > 0) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("实际扣款金额为0时才可以反审核",
                            "DeductionUnAuditValidator_1", "tmc-ifm-business"));
                }
                // The id is queued even after a local error, so the linked payment bills are still
                // checked and their errors are added too.
                checkTransBills.add(deduction.getLong("id"));
            } else if (DeductionTypeEnum.CENTER_REFUND.getValue().equals(deductionType)) {
                // 是中心退票的, 校验收款状态
                checkRecTransBills.add(deduction.getLong("id"));
            } else {
                // 其他类型（含被动支付的中心代付）
                checkTransBills.add(deduction.getLong("id"));
            }
            // Checked apart from the type branches, so a passive-pay bill of any type, including
            // center refund, is also journal-checked.
            if (isPassivePay) {
                // 同时需校验日记账
                checkJournalBillIds.add(deduction.getLong("id"));
            }
        }
        if (checkTransBills.size() > 0) {
            this.checkTranBills(checkTransBills, idEntityMap);
        }
        if (checkRecTransBills.size() > 0) {
            this.checkRecTranBills(checkRecTransBills, idEntityMap);
        }
        if (!checkJournalBillIds.isEmpty()) {
            this.checkJournal(idEntityMap, "ifm_deduction", checkJournalBillIds);
        }
    }

    private void checkTranBills(List<Long> checkTransBills, Map<Long, ExtendedDataEntity> idEntityMap) {
        // Only transaction handling bills created from these deductions that are already PAID are
        // fetched; unpaid ones are not validated here.
        DynamicObjectCollection transBills = QueryServiceHelper.query("ifm_transhandlebill", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", checkTransBills), new QFilter("sourcebilltype","=","ifm_deduction"), new QFilter("paidstatus", "=", TransBillPaidStatusEnum.PAID.getValue())});
        // No paid bills means nothing to reverse, so no error is added.
        if (EmptyUtil.isEmpty(transBills)) {
            return;
        }
        // Maps transaction bill id to its deduction id so errors, which carry the transaction
        // bill's pk, can be reported on the deduction; on a duplicate id the later row wins.
        Map<Long, Long> transToDeductionMap = transBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), v -> v.getLong("sourcebillid"), (k1, k2) -> k2));
        // Runs validatecancel on all fetched bills in one call; its error and validation infos are
        // read back below.
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel", "ifm_transhandlebill",
                transBills.stream().map(o -> o.getLong("id")).toArray(),
                OperateOption.create());
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorInfos) {
            Long deductionId = transToDeductionMap.get(errorInfo.getPkValue());
            ExtendedDataEntity dataEntity = idEntityMap.get(deductionId);
            // Errors whose bill can't be traced back to a deduction in this batch are skipped.
            if (EmptyUtil.isEmpty(dataEntity)) {
                continue;
            }
            // The related bill's message is wrapped in this validator's localized text and added
            // to the deduction.
            this.addErrorMessage(dataEntity, ResManager.loadKDString("关联的付款交易处理单%s", "DeductionUnAuditValidator_2", "tmc-ifm-business", errorInfo.getMessage()));
        }
    }

    private void checkRecTranBills(List<Long> checkRecTransBills, Map<Long, ExtendedDataEntity> idEntityMap) {
        // Same flow as checkTranBills, but for ifm_rectransbill rows in the receipt paid status.
        DynamicObjectCollection transBills = QueryServiceHelper.query("ifm_rectransbill", "id,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "in", checkRecTransBills), new QFilter("sourcebilltype", "=","ifm_deduction"),
                        new QFilter("paidstatus", "=", RecTransPayStatusEnum.PAID.getValue())});
        if (EmptyUtil.isEmpty(transBills)) {
            return;
        }
        Map<Long, Long> transToDeductionMap = transBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), v -> v.getLong("sourcebillid"), (k1, k2) -> k2));
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel", "ifm_rectransbill",
                transBills.stream().map(o -> o.getLong("id")).toArray(),
                OperateOption.create());
        List<IOperateInfo> errorInfos = result.getAllErrorOrValidateInfo();
        for (IOperateInfo errorInfo : errorInfos) {
            Long deductionId = transToDeductionMap.get(errorInfo.getPkValue());
            this.addErrorMessage(idEntityMap.get(deductionId),
                    ResManager.loadKDString("关联的收款记账中心%s", "DeductionUnAuditValidator_3", "tmc-ifm-business", errorInfo.getMessage()));
        }
    }

    @Override
    protected void checkJournal(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIdsForCheckJournal) {
        if(!billIdsForCheckJournal.isEmpty()) {
            // JournalBookHelper.validateBeforeCancel gives a message per bill id; each is added
            // unchanged to that bill's row, and ids not in idEntityMap are skipped.
            Map<Long, String> invalidMap = JournalBookHelper.validateBeforeCancel(entityname, billIdsForCheckJournal);

            for(Map.Entry<Long, String> entry: invalidMap.entrySet()) {
                ExtendedDataEntity dataEntity = idEntityMap.get(entry.getKey());
                if (EmptyUtil.isEmpty(dataEntity)) {
                    continue;
                }
                this.addErrorMessage(dataEntity, entry.getValue());
            }

        }
    }
}
