/*
 * Validates each bank-interest bill in the batch with
 * PushRecBillVerifyHelper.verifyCurrentBankIntBill and records any message it returns as an error
 * on that bill's row; billstatus is appended to the parent's selector so it is loaded with the
 * bills.
 */
package kd.tmc.ifm.business.validator.bankint.settle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.PushRecBillVerifyHelper;

public class BankIntPushRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject bankIntBill = extData.getDataEntity();
            String errMsg = PushRecBillVerifyHelper.verifyCurrentBankIntBill(bankIntBill);
            // A null or empty message means the bill passed; a failure doesn't stop the loop, so
            // every bill in the batch is checked.
            if(EmptyUtil.isNoEmpty(errMsg)){
                this.addErrorMessage(extData, errMsg);
            }
        }
    }
}
