/*
 * Applies the change lines of each account acceptance bill to the inner account bound to its bank
 * account, then marks the source bank account change applications completed. In beforeCommit, each
 * bill's bank account leads to an inner account. That inner account is reloaded, set to normal
 * status, stamped with the current user and time, and updated field by field. How each value is
 * copied depends on the metadata type of the target field. The inner account then goes through the
 * update operation. afterProcess loads the change applications by each bill's sourceid and saves
 * them with completed status.
 */
package kd.tmc.ifm.business.opservice.accountacceptance;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * 按变更明细更新内部账户，并将银行账户变更申请的状态更新为已完成
 */
public class AccountAcceptChangeHandleService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) {
        super.beforeCommit(dataEntities);
        // The inner account field map is read once and shared by all bills, and each changed field
        // key is looked up in it to pick how its value is copied.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("ifm_inneracct")
                .getAllFields();
        for(DynamicObject bizDeal: dataEntities){
            // A bill with no bank account, or whose bank account has no bound inner account,
            // leaves the Optional empty and is skipped.
            Optional<Object> innerAcctOptional = Optional.ofNullable(bizDeal.getDynamicObject("accountbank"))
                    .map(r -> r.getDynamicObject("inneracct")).map(r -> r.getPkValue());
            if(innerAcctOptional.isPresent()){
                // The inner account is reloaded in full by its primary key instead of using the
                // reference held on the bank account.
                DynamicObject innerAccount = BusinessDataServiceHelper.loadSingle(innerAcctOptional.get(), EntityMetadataCache.getDataEntityType("ifm_inneracct"));
                DynamicObjectCollection modifyEntry = bizDeal.getDynamicObjectCollection("modifyentry");
                // 变更单提交后，内部账户的账户状态为正常
                innerAccount.set("acctstatus", InnerAcctStatusEnum.NORMAL.getValue());
                innerAccount.set("changeuser", RequestContext.get().getCurrUserId());
                innerAccount.set("changedate", new Date());
                for (DynamicObject modify: modifyEntry){
                    String changeField = modify.getString("e_changefield");
                    // The stored key is mapped through InnerAcctHelper.switchProperty before
                    // lookup. A key missing from allFields gives a null prop, matches no branch
                    // below and is ignored.
                    changeField = InnerAcctHelper.switchProperty(changeField);
                    IDataEntityProperty prop = allFields.get(changeField);
                    if(prop instanceof BasedataProp){
                        innerAccount.set(changeField, modify.get("e_basedata"));
                    } else if (prop instanceof MulBasedataProp){
                        DynamicObjectCollection changeFieldValue = null;
                        // Only currency and settlementtype have their own multi-select source
                        // columns on the change line. Any other multi-basedata field leaves
                        // changeFieldValue null and is not changed.
                        if(StringUtils.equals("currency", changeField)){
                            changeFieldValue = modify.getDynamicObjectCollection("e_currency");
                        } else if(StringUtils.equals("settlementtype", changeField)){
                            changeFieldValue = modify.getDynamicObjectCollection("e_settlementtype");
                        }
                        if(changeFieldValue != null){
                            // Each source row holds its base data under fbasedataid. These are
                            // unwrapped and passed to generateMultiPropValue to build the value
                            // for the inner account's field.
                            DynamicObject[] collArray = changeFieldValue.stream()
                                    .map(row -> row.getDynamicObject("fbasedataid")).toArray(DynamicObject[]::new);
                            DynamicObjectCollection collMulti = TmcDataServiceHelper.generateMultiPropValue(innerAccount, changeField, collArray);
                            innerAccount.set(changeField, collMulti);
                        }
                    }else if (prop instanceof DateProp){
                        Object changeFieldValue = modify.get("e_afterchange");
                        // Date fields arrive as text in e_afterchange and must be in yyyy-MM-dd
                        // form to be parsed.
                        innerAccount.set(changeField, DateUtils.stringToDate(changeFieldValue.toString(), "yyyy-MM-dd"));
                    }else if (prop instanceof ComboProp || prop instanceof AmountProp
                            || prop instanceof TextProp || prop instanceof IntegerProp){
                        // Combo, amount, text and integer fields take the after-change value
                        // unchanged.
                        Object changeFieldValue = modify.get("e_afterchange");
                        innerAccount.set(changeField, changeFieldValue);
                    }
                }

                OperateOption option = OperateOption.create();
                // The acceptance bill's id and number go to the update operation as the option
                // variables applyid and applybillno.
                option.setVariableValue("applyid", bizDeal.getPkValue().toString());
                option.setVariableValue("applybillno", bizDeal.getString("billno"));
                // The update operation runs once per bill inside the loop, each time on a single
                // inner account.
                TmcOperateServiceHelper.execOperate("update", "ifm_inneracct",
                        new DynamicObject[]{innerAccount}, option);
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Each acceptance bill's sourceid is used as the id of its bank account change
        // application.
        Object[] sourceIds = Arrays.stream(dataEntities).map(r -> r.getLong("sourceid")).toArray();
        DynamicObject[] changeApplyBills = BusinessDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType("am_changeapply"));
        for(DynamicObject changeApplyBill: changeApplyBills){
            changeApplyBill.set("billstatus", BankCloseStatusEnum.COMPLETED.getValue());
        }
        //更新银行账户变更状态为已完成
        TmcOperateServiceHelper.execOperate("save", "am_changeapply", changeApplyBills, OperateOption.create());
    }
}
