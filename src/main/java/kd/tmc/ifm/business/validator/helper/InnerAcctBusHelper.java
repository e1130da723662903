/*
 * Backs the inner account close checks: one method lists related bill numbers for a bank account,
 * and the other tells whether all of its currency balances are zero. Each acts only when the
 * close-check parameter string contains its item key.
 */
package kd.tmc.ifm.business.validator.helper;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctHelper;

public class InnerAcctBusHelper {

	
	/**
	 * The key is matched as a substring. Bills with an empty number are dropped, so bills numbered
	 * A and B plus one blank give A,B.
	 */
	public static String getValidataMsg(String entityName, long bankAcctId, String checkBillParams , String key) {
        String billNums = "";
        if (!checkBillParams.contains(key)) {
            return billNums;
        }
        // 销户校验：是否存在相关单据，返回以逗号分隔的单据编号
        DynamicObjectCollection bills = InnerAcctHelper.loadRelBills(entityName, bankAcctId);
        if (EmptyUtil.isNoEmpty(bills)) {
            billNums = bills.stream().filter(o -> EmptyUtil.isNoEmpty(o.getString("billno"))).map(o -> o.getString("billno")).collect(Collectors.joining(","));
        }
        return billNums;
    }
	
	
	 /**
	  * Returns true when the cashmgtinit item is absent or the account has no currencies.
	  * Otherwise it stops at the first currency whose company-and-account balance is not zero;
	  * compareTo treats 0.00 as zero.
	  */
	 public static boolean validataBalance(DynamicObject bankAcct, String checkBillParams) {
	        // 销户校验：账户各币别余额是否均为0
	        DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
	        if (checkBillParams.contains("cashmgtinit")
	                && !EmptyUtil.isEmpty(currencys)) {
	            for (int i = 0; i < currencys.size(); i++) {
	                DynamicObject currency = currencys.get(i);
	                BigDecimal balance = CasBusinessHelper.getBalance(bankAcct.getDynamicObject("company").getLong("id"),
	                        bankAcct.getLong("id"), currency.getDynamicObject("fbasedataid").getLong("id"));
	                if (balance.compareTo(BigDecimal.ZERO) != 0) {
	                	return false;
	                }
	            }
	            return true;
	        }
	        return true;
	 } 
}
