/*
 * Cancels payment for each transaction bill or receipt booking bill in the operation. It moves the
 * bill's pay status back to paying, reverts its transaction detail through TransDetailService, and
 * deletes its journal entries through JournalBookHelper.cancelJournal. Bills are handled one at a
 * time in array order. A bill with a reconciled journal throws, which ends the loop and leaves the
 * bills after it unprocessed.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.RecTransPayStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

/**
 * 交易处理单/收款记账单取消支付：支付状态退回支付前，撤销交易流水并取消日记账。
 */
public class TransBillCancelPayService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // paidstatus must be loaded because process writes it.
        selector.add("paidstatus");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject transBill : dataEntities) {
            String entityName = transBill.getDataEntityType().getName();
            // Both enums hold "paying", but the receipt booking bill is set through its own enum.
            transBill.set("paidstatus", "ifm_rectransbill".equals(entityName) ? RecTransPayStatusEnum.PAYING.getValue()
                    : TransBillPaidStatusEnum.PAYING.getValue());
            TransDetailService.revertTransDetail(transBill);
            // 日记账不能取消时以其提示中止操作
            Long transId = transBill.getLong("id");
            // Cancelling one id at a time lets the returned map be checked for just this bill. An
            // empty map means its journal entries were deleted.
            Map<Long, String> failedMap = JournalBookHelper.cancelJournal(entityName, Collections.singletonList(transId));
            if (EmptyUtil.isNoEmpty(failedMap.get(transId))) {
                throw new KDBizException(failedMap.get(transId));
            }
        }
    }
}
