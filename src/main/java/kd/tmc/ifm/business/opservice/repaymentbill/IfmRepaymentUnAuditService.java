/*
 * Undoes the audit of repayment bills in three phases. beforeProcess handles each loan entry
 * marked interest-only: it updates the matching interest bill's settle status and bank check flag,
 * then deletes that bill's inner settlement records. process deletes each repayment bill's own
 * inner settlement records, runs cancelconfirm on it and deletes its batch interest bills.
 * beforeCommit writes back the loan bills, then asynchronously deletes receipt and payment info
 * for all the bills.
 */
package kd.tmc.ifm.business.opservice.repaymentbill;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.ifm.helper.BizDealHelper;
import kd.tmc.ifm.helper.IfmLoanWriteBackHelper;

/**
 * 还款单撤销审核
 */
public class IfmRepaymentUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("loans");
        selector.add("e_ispayinst");//是否仅付息
        selector.add("e_loanbill");
        selector.add("datasource");
        selector.add("bankcheckflag");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject repay = dataEntity.getDataEntity();
            for(DynamicObject entry : repay.getDynamicObjectCollection("loans")){
                // 判断是否为仅付息;仅付息需要回写状态
                boolean isPayInst = entry.getBoolean("e_ispayinst");
                if(isPayInst){
                    // Matching on both the source loan bill and this repayment's key leaves
                    // untouched any interest bill created by another repayment of the same loan.
                    QFilter intFilter = new QFilter("sourcebillid", "=", entry.getDynamicObject("e_loanbill").getPkValue())
                            .and(new QFilter("repaymentid", "=", repay.getPkValue()));
                    // The interest bill returned here is what the next line uses to remove its
                    // inner settlement records.
                    DynamicObject intBill = BizDealHelper.updateSrcBillInfo("cfm_interestbill","settlestatus,bankcheckflag",intFilter);
                    BizDealHelper.deleteInnerSettlePayRec(intBill, "ifm_transhandlebill");
                }
            }
        }
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for(DynamicObject repayBill: dynamicObjects){
            BizDealHelper.deleteInnerSettlePayRec(repayBill, "ifm_transhandlebill");
            //撤销审核时自动调用一次【撤销确认】操作
            TmcOperateServiceHelper.execOperate("cancelconfirm", "ifm_repaymentbill",
                    new Object[] { repayBill.getLong("id") }, OperateOption.create());
            BizDealHelper.deleteBatchIntBill(repayBill,"ifm_intbill_batch_loan");
        }
    }

    /**
     * 回写贷款单并删除收付款信息
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException{
        for(DynamicObject repayBill: dataEntities){
            // Loan write-back runs per bill before the receipt and payment deletion, which gathers
            // all primary keys into a single call.
            IfmLoanWriteBackHelper.writeBack(repayBill);
        }
        deleteRecInfo(dataEntities);

    }

    private void deleteRecInfo(DynamicObject[] dataEntities) {
        Object[] ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        BizDealHelper.asyncDelRecPayInfo(ids, true);
    }
}
