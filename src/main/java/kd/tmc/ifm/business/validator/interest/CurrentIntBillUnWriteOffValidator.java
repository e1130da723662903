/*
 * Guards reversing the write-off of current interest bills. Each bill first needs its settlement
 * center's accrual method set to the full write-off method. Only then are its status and its place
 * in the order checked, and both of those run, so a bill can get two errors. The order check
 * allows reversal only for the written-off bill with the latest begin date among bills of the same
 * interest object and business type.
 */
package kd.tmc.ifm.business.validator.interest;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.BillStatusEnum;
import kd.tmc.ifm.enums.PreIntWayEnum;
import kd.tmc.ifm.enums.WriteOffStatusEnum;
import kd.tmc.ifm.helper.SettleIntWriteOffHelper;

/**
 * 活期计息单反冲销校验。
 * 1.未审核过的，不允许反冲销。2.单据必须按照前后顺序来冲，否则不允许。
 */
public class CurrentIntBillUnWriteOffValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The checks read these fields: settlecenter for the accrual method, and intobject and
        // biztype for the order query.
        List<String> selector = super.getSelector();
        selector.add("settlecenter");
        selector.add("intobject");
        selector.add("writeoffstatus");
        selector.add("billstatus");
        selector.add("biztype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // 1.校验是否满足业务操作的先决条件(结算中心预提方法是否为全额冲销法).
            if (this.validateWriteOffParam(extendedDataEntity)) {
                // 2.校验是否满足业务操作的状态.
                this.validateStatus(extendedDataEntity);
                // 3.校验处理顺序
                this.validateOrder(extendedDataEntity);
            }
        }
    }

    /**
     * 校验是否满足业务操作的先决条件
     */
    private boolean validateWriteOffParam(ExtendedDataEntity extendedDataEntity) {
        DynamicObject currentInt = extendedDataEntity.getDataEntity();
        DynamicObject settleCenter = currentInt.getDynamicObject("settlecenter");
        // An empty method and a method other than full write-off give different messages, and
        // either one skips the status and order checks.
        String preIntWay = SettleIntWriteOffHelper.getPreIntWay(settleCenter);
        //请先设置结算中心预提方法
        if (EmptyUtil.isEmpty(preIntWay)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请先设置结算中心预提方法", "CurrentPreIntBillRedWriteOffValidate_0", "tmc-ifm-business", new Object[0]));
            return false;
        }
        //请设置预提方法为全额冲销法
        if (!StringUtils.equals(PreIntWayEnum.QECXF.getValue(), preIntWay)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请设置结算中心预提方法为：“全额冲销法”", "CurrentIntBillWriteOffValidate_0", "tmc-ifm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验是否满足业务操作的状态
     */
    private void validateStatus(ExtendedDataEntity extendedDataEntity) {
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        String billStatus = interestBill.getString("billstatus");
        String writeOffStatus = interestBill.getString("writeoffstatus");

        // Both conditions must hold, so an audited bill that is not written off, or a written-off
        // bill that is not audited, is rejected.
        if(!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())
                || !StringUtils.equals(writeOffStatus, WriteOffStatusEnum.WRITEOFF.getValue()))  {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已审核且已冲销单据允许反冲销。", "CurrentIntBillUnWriteOffValidator_1", "tmc-ifm-business", new Object[0]));
        }
    }

    /**
     * 校验处理顺序
     */
    private void validateOrder(ExtendedDataEntity extendedDataEntity) {
        DynamicObject interestBill = extendedDataEntity.getDataEntity();
        DynamicObject intObject = interestBill.getDynamicObject("intobject");
        // Without an interest object there is nothing to group by, so the order check is skipped.
        if (null == intObject) {
            return;
        }
        QFilter filter = new QFilter("intobject", "=", intObject.getPkValue());
        filter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.WRITEOFF.getValue()));
        filter.and(new QFilter("biztype", "=", interestBill.getString("biztype")));
        // Sorting by begindate descending puts the most recent written-off bill first. Only ids
        // are loaded, since only keys are compared.
        DynamicObject[] writeOffedBills = TmcDataServiceHelper.load("ifm_currentintbill", "id", filter.toArray(), "begindate desc");
        //选取的是，没有冲销过的单据 或第一个冲销单，则不进行校验
        if (EmptyUtil.isNoEmpty(writeOffedBills) && !writeOffedBills[0].getPkValue().equals(interestBill.getPkValue())) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按照顺序反冲销。", "CurrentIntBillUnWriteOffValidator_0", "tmc-ifm-business", new Object[0]));
        }
    }
}
