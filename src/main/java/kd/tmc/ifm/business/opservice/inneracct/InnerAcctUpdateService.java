/*
 * Handles changes to internal accounts that already exist in the database; new entities are
 * skipped. For each stored account, a history version is recorded when called for, the entity and
 * operation variables go to InnerAcctHelper.updateBankAcct, and, when isdrawobject is set, the
 * account's name and number are copied onto the ifm_intobject record linked to it.
 * dealHistoryVersion picks one of three paths from the operation variables. On the default path,
 * isHasColumnChanged compares the entity field by field with its stored copy to decide whether a
 * history snapshot is written. setChangeInfo stamps the current user and time on a snapshot before
 * it is archived.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * @Description: 内部账户变更操作的服务
 */
public class InnerAcctUpdateService extends AbstractTmcBizOppService {

    /**
     * Audit fields left out of change detection, so an edit that touches only these never creates
     * a history version.
     */
    private static final List<String> IGNORE_FIELDS = Arrays.asList("creator", "createtime", "modifier", "modifytime");

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // Only entities already stored are handled; unsaved ones get no history, bank update
            // or interest object sync.
            boolean isFromDb = TmcDataServiceHelper.isFromDatabase(dataEntity);
            boolean isdrawobject = dataEntity.getBoolean("isdrawobject");
            if (isFromDb) {
                dealHistoryVersion(dataEntity);
                InnerAcctHelper.updateBankAcct(dataEntity, getOperationVariable());
                if (isdrawobject) {
                    // The interest object is found by its intobject field holding this account's
                    // primary key.
                    QFilter qFilter = new QFilter("intobject", "=", dataEntity.getPkValue());
                    DynamicObject intobject = BusinessDataServiceHelper.loadSingle("ifm_intobject", String.join(",", "id", "name", "number"), qFilter.toArray());
                    // With no linked interest object, the name and number sync is skipped.
                    if (EmptyUtil.isNoEmpty(intobject)) {
                        intobject.set("name", dataEntity.getString("name"));
                        intobject.set("number", dataEntity.getString("number"));
                        SaveServiceHelper.save(new DynamicObject[]{intobject});
                    }
                }
            }
        }
    }


    /**
     * Walks every field in the ifm_inneracct metadata and returns true at the first one that
     * differs between the entity and the stored copy. Each property kind has its own comparison
     * rule; false means no compared field changed.
     */
    private boolean isHasColumnChanged(DynamicObject dataEntity, DynamicObject oldInnerAcct) {
        boolean isChange = false;
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("ifm_inneracct").getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            String field = entry.getKey();

            IDataEntityProperty prop = entry.getValue();
            // Names of the properties on the entity's own type. Metadata fields missing from it
            // are not compared.
            DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
            Set<String> fieldSet = properties.stream().map(r -> r.getName()).collect(Collectors.toSet());
            //自定义字段不存在源单据上，则跳过
            if (!fieldSet.contains(field)) {
                continue;
            }
            //忽略创建人/创建时间/修改人/修改时间字段的比较
            if (IGNORE_FIELDS.contains(field)) {
                continue;
            }
            // Null is read as an empty string, so null versus "" is not a change.
            if (prop instanceof ComboProp || prop instanceof TextProp) {
                // 字符类型
                String oldVal = Optional.ofNullable(oldInnerAcct.getString(field)).orElse("");
                String newVal = Optional.ofNullable(dataEntity.getString(field)).orElse("");
                if (!oldVal.equals(newVal)) {
                    isChange = true;
                    break;
                }
            } else if (prop instanceof MulBasedataProp) {

                DynamicObjectCollection oldCols = oldInnerAcct.getDynamicObjectCollection(field);
                DynamicObjectCollection newCols = dataEntity.getDynamicObjectCollection(field);

                // Compares the ids of the referenced base data in each multi-value row. Sorting
                // makes row order irrelevant: old ids "12","34" and new "34","12" sort to the same
                // list, so no change is reported.
                List<String> oldList = oldCols.stream().map(r -> r.getDynamicObject("fbasedataid")).map(r -> r.getString("id")).collect(Collectors.toList());
                List<String> newList = newCols.stream().map(r -> r.getDynamicObject("fbasedataid")).map(r -> r.getString("id")).collect(Collectors.toList());

                oldList.sort(Comparator.comparing(String::hashCode));
                newList.sort(Comparator.comparing(String::hashCode));
                if (!oldList.toString().equals(newList.toString())) {
                    isChange = true;
                    break;
                }

            } else if (prop instanceof DateProp) {
                Date oldDate = oldInnerAcct.getDate(field);
                Date newDate = dataEntity.getDate(field);

                // A change is either one side empty while the other is set, or both set with
                // different times. Both empty is no change.
                if (
                        (EmptyUtil.isEmpty(oldDate) && EmptyUtil.isNoEmpty(newDate)) ||
                                (EmptyUtil.isEmpty(newDate) && EmptyUtil.isNoEmpty(oldDate)) ||
                                (EmptyUtil.isNoEmpty(oldDate) && EmptyUtil.isNoEmpty(newDate) && oldDate.compareTo(newDate) != 0)) {
                    isChange = true;
                    break;
                }

            } else if (prop instanceof BasedataProp) {
                // A missing reference reads as id 0, so two empty references are equal.
                long oldId = Optional.ofNullable(oldInnerAcct.getDynamicObject(field)).map(r -> r.getLong("id")).orElse(0L);

                long newId = Optional.ofNullable(dataEntity.getDynamicObject(field)).map(r -> r.getLong("id")).orElse(0L);
                if (oldId != newId) {
                    isChange = true;
                    break;
                }

            } else if (prop instanceof DecimalProp) {
                // String forms are compared. Values that differ only in scale, such as 1.0 and
                // 1.00 held as BigDecimal, therefore count as a change.
                String oldVal = Optional.ofNullable(oldInnerAcct.get(field)).map(r -> String.valueOf(r)).orElse("");

                String newVal = Optional.ofNullable(dataEntity.get(field)).map(r -> String.valueOf(r)).orElse("");
                if (!oldVal.equals(newVal)) {
                    isChange = true;
                    break;
                }

            } else {
                // Any other property kind uses null-safe equals on the raw values.
                if (!Objects.equals(dataEntity.get(field), oldInnerAcct.get(field))) {
                    isChange = true;
                    break;
                }
            }

        }

        return isChange;
    }

    /**
     * 处理历史版本
     */
    private void dealHistoryVersion(DynamicObject dataEntity) {
        Map<String, String> variableMap = this.getOperationVariable();
        // Checked in order: isNeedInsertHistory wins over applyid. That path only marks the
        // account as changing and writes no snapshot.
        if (variableMap.containsKey("isNeedInsertHistory")) {
            // 直接进内部账户变更的
            // 更新账号状态为变更中
            dataEntity.set("acctstatus", InnerAcctStatusEnum.CHANGING.getValue());

        } else if (variableMap.containsKey("applyid")) {
            // 从账户受理单过来的
            DynamicObject oldInnerAcct = TmcDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
            // 历史版本的账户状态记为正常
            oldInnerAcct.set("acctstatus", InnerAcctStatusEnum.NORMAL.getValue());
            setChangeInfo(oldInnerAcct);
            // applyid must parse as a long; the bill number comes from applybillno.
            BillChangeHistoryHelper.addChangeHistory(Long.valueOf(variableMap.get("applyid")), "ifm_accountacceptancebill",
                    variableMap.get("applybillno"), "", "IN", oldInnerAcct);

        } else {
            // Default path: the stored copy is archived only if some compared field differs, and
            // no source bill is linked.
            DynamicObject oldInnerAcct = TmcDataServiceHelper.loadSingle(dataEntity.getPkValue(), dataEntity.getDynamicObjectType().getName());
            if (isHasColumnChanged(dataEntity, oldInnerAcct)) {
                setChangeInfo(oldInnerAcct);
                BillChangeHistoryHelper.addChangeHistory(null, "", "", "", "IN", oldInnerAcct);

            }
        }

    }

    /**
     * The current user is read from the cached bos_user records, and the change time is the
     * current moment.
     */
    private void setChangeInfo(DynamicObject innerAcct) {
        // 变更人
        DynamicObject user = TmcDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user");
        innerAcct.set("changeuser", user);
        //变更时间
        innerAcct.set("changedate", new Date());
    }


}
