/*
 * Sends account acceptance bills back. Each bill loses its bank account number and account name
 * and is marked backed, and its source application is set to back status. The source id is tried
 * as an open, a close and a change application, so whichever kind holds that id is updated.
 * Backing close applications also returns the linked bank accounts and inner accounts to normal
 * status, and so does backing change applications, each limited to bills of the matching business
 * type.
 */
package kd.tmc.ifm.business.opservice.accountacceptance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.enums.BankOpenStatusEnum;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.enums.InnerAcctAcceptStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AccountAcceptanceBackService extends AbstractTmcBizOppService {

	@Override
	public void process(DynamicObject[] dynamicObjects) throws KDException {
		Arrays.stream(dynamicObjects).forEach(d -> {
			d.set("bankaccountnumber", null);
			d.set("acctname", null);
			d.set("businessstatus", InnerAcctAcceptStatusEnum.BACKED.getValue());
		});

		// Source ids keep bill order. backReasons maps each source id to its bill's back reason,
		// and a later bill overwrites an earlier one with the same id.
		Long[] sourceIds = Arrays.stream(dynamicObjects).map(d -> d.getLong("sourceid")).toArray(Long[]::new);
		Map<Long, Object> backReasons = new HashMap<>(dynamicObjects.length);
		Arrays.stream(dynamicObjects).forEach(d -> backReasons.put(d.getLong("sourceid"), d.get("backreason")));

		// The same ids are queried against all three application entities, and an id is updated
		// only in the entity that holds a record with it.
		DynamicObject[] openApplyBills = BusinessDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType("am_accopenbill"));
		DynamicObject[] closeApplyBills = BusinessDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType("am_acctclosebill"));
		DynamicObject[] changeApplyBills = BusinessDataServiceHelper.load(sourceIds, EntityMetadataCache.getDataEntityType("am_changeapply"));
		for(DynamicObject openApplyBill: openApplyBills){
			// 开户申请单置为退回，并回写退回原因
			openApplyBill.set("billstatus", BankOpenStatusEnum.BACK.getValue());
			// A loaded record's id equals a source id, so its back reason is found by its own id.
			openApplyBill.set("backreason", backReasons.get(openApplyBill.getLong("id")));
		}
		for(DynamicObject closeApplyBill: closeApplyBills){
			closeApplyBill.set("billstatus", BankCloseStatusEnum.BACK.getValue());
			closeApplyBill.set("backreason", backReasons.get(closeApplyBill.getLong("id")));
		}
		for(DynamicObject changeApplyBill: changeApplyBills){
			// Change applications get the back status but no back reason.
			changeApplyBill.set("billstatus", BankCloseStatusEnum.BACK.getValue());
		}
		if(openApplyBills.length > 0){
			// Each kind of application is saved only when at least one record of it was loaded.
			TmcOperateServiceHelper.execOperate("innersave", "am_accopenbill", openApplyBills, OperateOption.create(),true);
		}
		if (closeApplyBills.length > 0){
			// Backing a close application also releases the status of both the bank account and
			// its inner account, for bills whose business type is close.
			TmcOperateServiceHelper.execOperate("save", "am_acctclosebill", closeApplyBills, OperateOption.create(),true);
			// All loaded close applications are saved, but only bills whose business type is close
			// release their bank and inner accounts.
			DynamicObject[] closeBills = Arrays.stream(dynamicObjects)
					.filter(r -> StringUtils.equals(BusinessTypeEnum.CLOSE.getValue(), r.getString("businesstype")))
					.toArray(DynamicObject[]::new);
			// 释放银行账户状态
			updateBankAccountsStatus(closeBills);
			// 释放内部账户状态
			updateInnerAcctStatus(closeBills);
		}
		if (changeApplyBills.length > 0){
			TmcOperateServiceHelper.execOperate("save", "am_changeapply", changeApplyBills, OperateOption.create(),true);
			// 释放银行账户状态
			updateBankAcctStatus(dynamicObjects);
		}
	}

	private void updateBankAccountsStatus(DynamicObject[] dynamicObjects) {
		// Every bill passed here must have a bank account. Its key feeds an id-in filter on
		// bd_accountbanks that loads only id, acctstatus and inneracct.
		Object[] bdBankAccountIds = Arrays.stream(dynamicObjects).map(d -> d.getDynamicObject("accountbank").getPkValue()).toArray(Object[]::new);
		DynamicObject[] bdAccountBanks = BusinessDataServiceHelper.load("bd_accountbanks",
			"id,acctstatus,inneracct", new QFilter[]{new QFilter("id", "in", bdBankAccountIds)});
		for(DynamicObject bankAccount : bdAccountBanks){
			bankAccount.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
		}
		// 退回账户受理单则更新银行账户状态
		TXHandle tx = TX.requiresNew();
		// The save runs inside a new transaction, and the finally block closes it whether or not
		// the save throws.
		try {
			SaveServiceHelper.save(bdAccountBanks);
		} finally {
			tx.close();
		}
	}

	private void updateInnerAcctStatus(DynamicObject[] dynamicObjects) {
		// Bills whose bank account has no inner account are dropped, and the Set merges an inner
		// account shared by several bills into one id.
		Set<Long> innerAcctIds = Arrays.stream(dynamicObjects).map(r -> r.getDynamicObject("accountbank"))
				.map(r -> r.getDynamicObject("inneracct")).filter(EmptyUtil::isNoEmpty).map(r -> r.getLong("id")).collect(Collectors.toSet());
		// An empty id set returns at once, so no query or save is issued.
		if(EmptyUtil.isEmpty(innerAcctIds)){
			return;
		}
		DynamicObject[] innerAccts = TmcDataServiceHelper.load("ifm_inneracct", "id,acctstatus",
				new QFilter[]{new QFilter("id", "in", innerAcctIds)});
		for(DynamicObject innerAcct : innerAccts){
			innerAcct.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
		}
		// 退回账户受理单则更新内部账户状态
		SaveServiceHelper.save(innerAccts);
	}

	private void updateBankAcctStatus(DynamicObject[] dynamicObjects) {
		//退回内部账户
		DynamicObject[] changeBills = Arrays.stream(dynamicObjects)
				.filter(r -> StringUtils.equals(BusinessTypeEnum.CHANGE.getValue(), r.getString("businesstype")))
				.toArray(DynamicObject[]::new);
		// Change bills release inner accounts first and bank accounts second, the reverse of the
		// order used for close bills.
		updateInnerAcctStatus(changeBills);
		//退回银行账户
		updateBankAccountsStatus(changeBills);
	}

}
