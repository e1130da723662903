/*
 * Reports an error on every bill in the batch whose journal entries are already reconciled, using
 * the base-class lookup.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 交易处理单/收款记账单取消支付校验：日记账不能取消的单据报错。
 */
public class TransBillCancelPayValidator extends AbstractTransBillCancelPayValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        // An empty batch returns early; dataEntities[0] below needs at least one entity.
        if (dataEntities.length == 0) {
            return;
        }
        Map<Long, ExtendedDataEntity> idEntityMap = toIdEntityMap(dataEntities);
        List<Long> billIds = new ArrayList<>(idEntityMap.keySet());
        // The first entity's type name is used for the whole batch, so all entities are taken to
        // be one bill type.
        checkJournal(idEntityMap, dataEntities[0].getDataEntity().getDataEntityType().getName(), billIds);
    }
}
