/*
 * Base for cancel-payment validators. Subclasses map each entity by bill id with toIdEntityMap and
 * then pass that map to checkJournal. checkJournal asks JournalBookHelper which bills have a
 * reconciled journal and reports the message as an error on the matching entity.
 */
package kd.tmc.ifm.business.validator.transhandlebill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.ifm.helper.JournalBookHelper;

/**
 * 取消支付类校验的基类：按单据id找回校验实体，并校验日记账能否取消。
 */
public abstract class AbstractTransBillCancelPayValidator extends AbstractTmcBizOppValidator {

    /** 单据id到其校验实体的映射（同一id以后者为准）。 */
    protected Map<Long, ExtendedDataEntity> toIdEntityMap(ExtendedDataEntity[] dataEntities) {
        Map<Long, ExtendedDataEntity> map = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity entity : dataEntities) {
            // A later entity with the same id replaces the earlier one, so only the later one
            // receives the error.
            map.put(entity.getDataEntity().getLong("id"), entity);
        }
        return map;
    }

    /** 日记账取消前校验的每条消息作为错误报到其单据上；不在本批的id跳过。 */
    protected void checkJournal(Map<Long, ExtendedDataEntity> idEntityMap, String entityname, List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        JournalBookHelper.validateBeforeCancel(entityname, billIds).forEach((billId, msg) -> {
            ExtendedDataEntity entity = idEntityMap.get(billId);
            // Ids the map does not hold are skipped rather than reported.
            if (entity != null) {
                addErrorMessage(entity, msg);
            }
        });
    }
}
