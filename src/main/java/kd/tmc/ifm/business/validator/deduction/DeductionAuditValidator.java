/*
 * Rejects auditing of deduction bills that have nothing left to deduct or no entry that can still
 * be paid. Each bill gets two independent checks, so one bill can carry both messages: realamount
 * must be below receiveamount, and at least one entryentity row must be in WAIT or FAILED pay
 * status. The selector lists the fields to load for these bills.
 */
package kd.tmc.ifm.business.validator.deduction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.enums.PayStatusEnum;

public class DeductionAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("entryentity");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");

        selector.add("paystatus");
        selector.add("sourceentryid");
        selector.add("receiveamount");

        selector.add("payamount");
        selector.add("returncomment");
        selector.add("realamount");

        selector.add("receivecurrency");
        selector.add("bizdate");
        selector.add("comment");
        selector.add("billno");
        selector.add("beibankcheckflag");
        selector.add("scorg");

        selector.add("paybankaccount");
        selector.add("payeename");
        selector.add("payeebanknum");
        selector.add("payeebank");
        selector.add("createtime");
        selector.add("creator");
        selector.add("deductiontype");
        selector.add("payeetype");
        selector.add("paybank");
        selector.add("payee");
        selector.add("payeeaccountbank");
        selector.add("receivecompany");
        selector.add("receiveaccount");
        selector.add("payeebankname");
        selector.add("center");
        selector.add("paymentidentify");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity:dataEntitys){
            DynamicObject data = dataEntity.getDataEntity();
            BigDecimal realAmt = data.getBigDecimal("realamount");
            BigDecimal receiveAmount = data.getBigDecimal("receiveamount");
            DynamicObject currency = data.getDynamicObject("receivecurrency");
            // Fails when the deducted amount has reached or passed the amount to receive:
            // receiveamount 1000 with realamount 1000 gives compareTo 0 and an error, while
            // realamount 400 gives -1 and passes.
            if (realAmt.compareTo(receiveAmount)>=0){
                // The amount shown is rounded half-up to the receiving currency's amtprecision, so
                // 12.345 with precision 2 reads 12.35.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("实际扣款金额为[%s]，未扣款金额为0",
                        "DeductionAuditValidator_0","tmc-ifm-business", realAmt.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP)));

            }
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // Counts rows whose paystatus equals the WAIT or FAILED value; rows with any other
            // status, including null, are not counted.
            long count = entrys.stream().filter(o -> PayStatusEnum.WAIT.getValue().equals(o.getString("paystatus"))
                    || PayStatusEnum.FAILED.getValue().equals(o.getString("paystatus"))).count();
            // An empty entry collection also yields zero and so fails.
            if (count == 0){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("扣款明细中不存在待付款或付款失败状态的分录","DeductionAuditValidator_1","tmc-ifm-business"));
            }
        }
    }
}
