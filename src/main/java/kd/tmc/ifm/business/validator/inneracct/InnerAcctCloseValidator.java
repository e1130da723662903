/*
 * Checks each inner account picked for closing: it must be in normal status and have a linked bank
 * account. When the owning company enables the close-control parameter, the enabled check items
 * decide the further tests. Related pay, receive and agent-pay bills become errors that list their
 * numbers. Nonzero balances and unreconciled journals only raise warnings, and those two checks
 * run only when the operation carries a close reason.
 */
package kd.tmc.ifm.business.validator.inneracct;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.helper.InnerAcctBusHelper;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * @Description 内部户账户销户校验器；
 */
public class InnerAcctCloseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // acctstatus is added so validate can read the status from the loaded entity.
        List<String> selector = super.getSelector();
        selector.add("acctstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        IfmBizResource ifmBizResource = new IfmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            // 账户状态须为正常
            DynamicObject innerAcct = data.getDataEntity();
            // A status failure skips all later checks for this entity, while the other entities
            // are still checked.
            if (!InnerAcctStatusEnum.isNormal(innerAcct.getString("acctstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只有正常状态的账户可以销户。", "InnerAcctPreCloseValidator_1", "tmc-ifm-business", new Object[0]));
                continue;
            }

            // The bank account record is found through its link to this inner account. Only id,
            // currency and company are loaded, which is what the balance and parameter lookups
            // read.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("am_accountbank", "id,currency,company", new QFilter("inneracct.id", "=", innerAcct.getLong("id")).toArray());
            if (bankAcct == null) {
                addErrorMessage(data, ifmBizResource.checkBankAcctNull());
                continue;
            }

            long companyId = bankAcct.getDynamicObject("company").getLong("id");
            // Parameters are read for the company of the bank account, so two accounts in one
            // batch can be checked under different settings.
            boolean isNeedCheck = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrl");
            if (!isNeedCheck) {
                continue;
            }

            String checkBillParams = TmcParameterHelper.getAppStringParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrlitem");
            
            long bankAcctId = bankAcct.getLong("id");
            // The three bill checks are independent, so one account can collect up to three
            // errors. Each error puts the comma-joined bill numbers between a prefix text and a
            // suffix text.
            String validataMsg = InnerAcctBusHelper.getValidataMsg("cas_paybill", bankAcctId, checkBillParams, "pay");
            if (EmptyUtil.isNoEmpty(validataMsg)) {
            	this.addErrorMessage(data, ifmBizResource.getCloseacctExistpbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
            }

            validataMsg = InnerAcctBusHelper.getValidataMsg("cas_recbill", bankAcctId, checkBillParams, "rec");
            if (EmptyUtil.isNoEmpty(validataMsg)) {
            	this.addErrorMessage(data, ifmBizResource.getCloseacctExistrbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
            }

            validataMsg = InnerAcctBusHelper.getValidataMsg("cas_agentpaybill", bankAcctId, checkBillParams, "agent");
            if (EmptyUtil.isNoEmpty(validataMsg)) {
            	this.addErrorMessage(data, ifmBizResource.getCloseacctExistagentpbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
            }

            Map<String, String> operationVariable =this.getOption().getVariables();
            // The balance and journal checks run only when the operation variables hold
            // closereason, and their failures are added as warnings rather than errors.
            if (operationVariable.containsKey("closereason")) {
            	boolean isValidata = InnerAcctBusHelper.validataBalance(bankAcct, checkBillParams);
            	if(!isValidata) {
            		this.addWarningMessage(data, ifmBizResource.getTipCasamt());
            	}

                 //现金日记账是否已对账
                if (checkBillParams.contains("journalcheck")) {
                    boolean journalIsCheck = CasBusinessHelper.journalIsCheck(bankAcct);
                    if(!journalIsCheck) {
                    	this.addWarningMessage(data, ifmBizResource.getTipCascheck());
                    }
                }
            }
        }


    }
}
