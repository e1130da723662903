/*
 * Revokes received-transaction bills one at a time. For each bill it reverts the transaction
 * details the bill produced. If the bill is an inner fund collection, it also cancels the bill's
 * journal entries. Finally it runs the delete operation on the bill in ifm_rectransbill. A failed
 * journal cancellation throws before the delete is issued for that bill.
 */
package kd.tmc.ifm.business.opservice.rectransbill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.TransTypeEnum;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.mservice.transdetail.TransDetailService;

public class RecTransRevokeService extends AbstractTmcBizOppService {


    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("transtype");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject transBill : dataEntities) {
            // The list holds this one bill's id and is built just to pass it to execOperate as an
            // array.
            List<Long> ids = new ArrayList<>(4);
            ids.add(transBill.getLong("id"));
            TransDetailService.revertTransDetail(transBill);
            cancelJournal(transBill);
            TmcOperateServiceHelper.execOperate("delete", "ifm_rectransbill", ids.toArray(),
                    OperateOption.create());
        }

    }
    //往来单位账务特殊处理逻辑
     private void cancelJournal(DynamicObject transBill) {
        // Bills of any other transaction type skip journal cancellation and return without
        // touching the journal.
        String transType = transBill.getString("transtype");
        if (!transType.equals(TransTypeEnum.INNER_FUND_COLLECTION.getValue())) {
            return;
        }
          //取消账务
        Long transId = transBill.getLong("id");
        Map<Long, String> failedMap = JournalBookHelper.cancelJournal(transBill.getDataEntityType().getName(),
                Collections.singletonList(transId));
        // The helper returns a map from bill id to failure message. A null map, or an empty
        // message for this bill, counts as success. Otherwise the revoke is aborted with that
        // message.
        if (failedMap != null && EmptyUtil.isNoEmpty(failedMap.get(transId))) {
            throw new KDBizException(failedMap.get(transId));
        }
    }
}
