/*
 * Undoes an account close: each internal account's status is reset, and its close date and Chinese
 * close reasons are emptied. Its interest objects are re-enabled, and the same resets go to every
 * bank account record linked to it through inneracct. When the operation variables contain the key
 * "fromacceptance", whatever its value, the status becomes the bank account CLOSING value instead
 * of the internal account NORMAL value. The bank account records are saved in their own new
 * transaction.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * @Description: 内部账户取消关闭操作
 */
public class InnerAcctUnCloseService  extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's selector list rather than building a new one, so the parent's
        // fields stay loaded.
        List<String> selector = super.getSelector();
        selector.add("acctstatus");
        selector.add("closedate");
        selector.add("closereason");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> operationVariable = getOperationVariable();
        // Only the key's presence counts; a value of "false" still selects the CLOSING status.
        boolean fromAcceptance = operationVariable.containsKey("fromacceptance");
        for(DynamicObject dataEntity: dataEntities){
            dataEntity.set("acctstatus", fromAcceptance ? BankAcctStatusEnum.CLOSING.getValue() : InnerAcctStatusEnum.NORMAL.getValue());
            dataEntity.set("closedate", "");
            // The existing locale string is cleared in place and set back, so only the simplified
            // and traditional Chinese values are emptied and other languages keep their text.
            ILocaleString localeString = dataEntity.getLocaleString("closereason");
            clearLocaleString(localeString);
            dataEntity.set("closereason", localeString);
        }
        updateBankAccount(dataEntities);

    }

    private void updateBankAccount(DynamicObject[] dataEntities) {

        //取消关闭时重新启用计息对象
        List<Long> pkValues = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        InnerAcctHelper.updateIntObjectStatus(pkValues, BaseEnableEnum.ENABLE);
        // Loads full records with just the fields written here plus issetbankinterface and
        // inneracct, since they are saved back below.
        DynamicObject[] accountBanks = BusinessDataServiceHelper.load("am_accountbank", String.join(",", "id", "acctstatus", "closedate", "closereason",
                        "issetbankinterface", "inneracct"),
                new QFilter("inneracct", "in", pkValues).toArray());
        Map<String, String> operationVariable = getOperationVariable();
        // Same key-presence rule as in process, so internal and bank accounts get the same status.
        boolean fromAcceptance = operationVariable.containsKey("fromacceptance");
        for (DynamicObject accountBank :
                accountBanks) {
            accountBank.set("acctstatus", fromAcceptance ? BankAcctStatusEnum.CLOSING.getValue() : InnerAcctStatusEnum.NORMAL.getValue());
            accountBank.set("closedate", "");
            ILocaleString localeString = accountBank.getLocaleString("closereason");
            clearLocaleString(localeString);
            accountBank.set("closereason", localeString);
        }
        // requiresNew opens a separate transaction named "accountbank.save" for this save. Its
        // outcome does not depend on the transaction of the calling operation.
        try (TXHandle tx = TX.requiresNew("accountbank.save")) {
            SaveServiceHelper.save(accountBanks);
        }
    }

    /**
     * Empties only the zh_CN and zh_TW values.
     */
    private void clearLocaleString(ILocaleString iLocaleString){
        iLocaleString.setLocaleValue_zh_CN("");
        iLocaleString.setLocaleValue_zh_TW("");
    }



}
