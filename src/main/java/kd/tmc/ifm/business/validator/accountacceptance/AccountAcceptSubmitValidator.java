/*
 * On submit of fund account acceptance bills, close requests are checked for unsettled payment,
 * receipt and agent payment bills on the bank account, each found source adding an error, while a
 * failed balance check or an unchecked journal only adds a warning. The account banks of all rows
 * are loaded from cache in one batch first, because the company on the cached copy decides through
 * AM parameters whether the checks run and which items they cover. Rows of other business types
 * pass without checks.
 */
package kd.tmc.ifm.business.validator.accountacceptance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.business.validator.helper.InnerAcctBusHelper;
import kd.tmc.ifm.resource.IfmBizResource;

/**
 * @Description 资金账户业务受理提交检查
 *
 */
public class AccountAcceptSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the business type and account bank so each row carries them when validate reads
        // them.
        List<String> selector = super.getSelector();
        selector.add("businesstype");
        selector.add("accountbank");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        IfmBizResource ifmBizResource = new IfmBizResource();
        // Starts empty so later lookups find nothing when no row has an account bank.
        Map<Object, DynamicObject> acctBankMaps = new HashMap<>(dataEntity.length);
        // Collects the distinct ids of rows that have an account bank; duplicates across rows
        // collapse into one id.
        Set<Long> acctIds = Arrays.stream(dataEntity).filter(o ->EmptyUtil.isNoEmpty(o.getDataEntity().getDynamicObject("accountbank")) )
                .map( o ->  o.getDataEntity().getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());
        if ( EmptyUtil.isNoEmpty(acctIds) ) {
            // Loads only id, currency and company; the result is looked up by the Long account id.
            acctBankMaps = TmcDataServiceHelper.loadFromCache("am_accountbank","id,currency,company"
                    ,new QFilter("id","in",acctIds).toArray());
        }

        for(ExtendedDataEntity entity :dataEntity) {
            DynamicObject data = entity.getDataEntity();
            if (BusinessTypeEnum.CLOSE.getValue().equals(data.getString("businesstype"))) {
                DynamicObject accountBank = data.getDynamicObject("accountbank");
                // Swapped for the cached copy, which carries company. Rows without an account bank,
                // or that the cache does not return, are skipped.
                if (EmptyUtil.isEmpty(accountBank)) { continue;}
                accountBank = acctBankMaps.get(accountBank.getLong("id"));
                if (EmptyUtil.isEmpty(accountBank) ) { continue;}
                long companyId = accountBank.getDynamicObject("company").getLong("id");
                // When the company's close-control parameter is off, the row skips every check
                // below.
                boolean isNeedCheck = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrl");
                if (!isNeedCheck) { continue; }
                // This item string is passed to each helper and searched for journalcheck, so it
                // selects which checks apply.
                String checkBillParams = TmcParameterHelper.getAppStringParameter(TmcAppEnum.AM.getId(), companyId, "bankacctclosectrlitem");
                // 账户未结清单据校验
                // 付款单校验
                long bankAcctId = accountBank.getLong("id");
                // Each of the three bill sources adds its own error, so one row can collect up to
                // three errors plus two warnings.
                String validataMsg = InnerAcctBusHelper.getValidataMsg("cas_paybill", bankAcctId, checkBillParams, "pay");
                if (EmptyUtil.isNoEmpty(validataMsg)) {
                    addErrorMessage(entity, ifmBizResource.getCloseacctExistpbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
                }
                // 收款单校验
                validataMsg = InnerAcctBusHelper.getValidataMsg("cas_recbill",  bankAcctId, checkBillParams, "rec");
                if (EmptyUtil.isNoEmpty(validataMsg)) {
                    addErrorMessage(entity, ifmBizResource.getCloseacctExistrbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
                }
                // 代理付款校验
                validataMsg = InnerAcctBusHelper.getValidataMsg("cas_agentpaybill",  bankAcctId, checkBillParams, "agent");
                if (EmptyUtil.isNoEmpty(validataMsg)) {
                    addErrorMessage(entity, ifmBizResource.getCloseacctExistagentpbill() + validataMsg + ifmBizResource.getCloseacctOpperror());
                }

                // 账户余额校验
                boolean isValidata = InnerAcctBusHelper.validataBalance(accountBank, checkBillParams);
                if (!isValidata) {
                    addWarningMessage(entity, ifmBizResource.getTipCasamt());
                }

                // 日记账复核
                if (checkBillParams.contains("journalcheck")) {
                    boolean journalIsCheck = CasBusinessHelper.journalIsCheck(accountBank);
                    if (!journalIsCheck) {
                        addWarningMessage(entity, ifmBizResource.getTipCascheck());
                    }
                }
            }

        }

    }

}
