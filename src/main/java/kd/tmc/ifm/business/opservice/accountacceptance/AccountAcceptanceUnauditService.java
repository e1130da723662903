/*
 * Reverses inner-account acceptance bills when they are un-audited. process sorts the bills by
 * business type into open, close and change groups and handles them in that order; bills with any
 * other type are not touched. Each handler sets the bill's business status back to waiting and
 * undoes the inner-account action: it deletes the pushed account, reopens the closed one, or
 * restores changed fields from change history. It then returns the bank-account application named
 * by each bill's sourceid to its in-progress status.
 */
package kd.tmc.ifm.business.opservice.accountacceptance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankChangeStatusEnum;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.enums.BankOpenStatusEnum;
import kd.tmc.fbp.common.enums.BusinessTypeEnum;
import kd.tmc.fbp.common.enums.InnerAcctAcceptStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * 内部账户验收单-反审核-逆向操作Servcie
 * 
 *
 */
public class AccountAcceptanceUnauditService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		// Extends the parent field list, because updateAccountBankApply and the change handler
		// read sourceid and the modify-entry columns from the loaded bills.
		List<String> selector = super.getSelector();
		selector.add("sourceid");//单据来源
		selector.add("modifyentry");
		selector.add("modifyentry.e_changefield");
		selector.add("modifyentry.e_afterchange");
		selector.add("modifyentry.e_basedata");
		selector.add("modifyentry.e_currency");
		selector.add("modifyentry.e_settlementtype");
		return selector;
	}

	private static final Log logger = LogFactory.getLog(AccountAcceptanceUnauditService.class);

	@Override
	public void process(DynamicObject[] bills) throws KDException {

		List<DynamicObject> openBills = new ArrayList<>(bills.length);
		List<DynamicObject> closeBills = new ArrayList<>(bills.length);
		List<DynamicObject> changeBills = new ArrayList<>(bills.length);
		// A null or unknown businesstype matches none of the branches, so that bill gets no status
		// reset and no reversal.
		for (DynamicObject billDO : bills) {
			String biztype = billDO.getString("businesstype");
			if (BusinessTypeEnum.OPEN.getValue().equals(biztype)) {
				openBills.add(billDO);
			} else if (BusinessTypeEnum.CLOSE.getValue().equals(biztype)) {
				closeBills.add(billDO);
			} else if (BusinessTypeEnum.CHANGE.getValue().equals(biztype)) {
				changeBills.add(billDO);
			}
		}
		handleOpenBills(openBills);
		handleCloseBills(closeBills);
		handleChangeBills(changeBills);
	}

	/**
	 * 逆向操作：开户
	 * 
	 * @param openBills
	 */
	private void handleOpenBills(List<DynamicObject> openBills) {
		// The pushed inner account is found through the conversion link from this acceptance bill;
		// if nothing was pushed, only the status is reset.
		for (DynamicObject billDO : openBills) {
			// 操作：删除内部账户
			DynamicObject pushedAcct = TmcBotpHelper.getTargetBill("ifm_accountacceptancebill", billDO.getPkValue(),
					"ifm_inneracct");
			if (pushedAcct != null) {
				TmcOperateServiceHelper.execOperate("delete", "ifm_inneracct",
						new Object[] { pushedAcct.getPkValue() }, OperateOption.create());
			}
			// 设置单据状态
			billDO.set("businessstatus", InnerAcctAcceptStatusEnum.WAIT.getValue());
		}
		updateAccountBankApply(openBills, "am_accopenbill",
				BankOpenStatusEnum.OPEN_DOING.getValue());
	}

	/**
	 * 逆向操作：关户
	 * 
	 * @param closeBills
	 */
	private void handleCloseBills(List<DynamicObject> closeBills) {
		// The status is set before the inner-account check, so a bill skipped by the continue
		// below is still reset to waiting.
		for (DynamicObject billDO : closeBills) {
			// 设置单据状态
			billDO.set("businessstatus", InnerAcctAcceptStatusEnum.WAIT.getValue());
			// 操作：内部账户重新启用
			DynamicObject accountBank = billDO.getDynamicObject("accountbank");
			// Close bills must have accountbank set. A bank account without an inner account has
			// none to reopen.
			DynamicObject innerAcct = accountBank.getDynamicObject("inneracct");
			if (EmptyUtil.isEmpty(innerAcct)) {
				continue;
			}
			OperateOption option = OperateOption.create();
			option.setVariableValue("fromacceptance", "Y");
			TmcOperateServiceHelper.execOperate("unclose", "ifm_inneracct",
					new Object[] { innerAcct.getPkValue() }, option);
		}
		updateAccountBankApply(closeBills, "am_acctclosebill",
				BankCloseStatusEnum.CLOSE_DOING.getValue());
	}

	/**
	 * Loads only the billstatus field of the applications, overwrites it with the given status,
	 * and saves them. An empty bill list returns before any query.
	 */
	private void updateAccountBankApply(List<DynamicObject> bills, String applyEntryName, String billStatus) {
		if (EmptyUtil.isEmpty(bills)) {
			return;
		}
		// 银行账户申请单ID集合
		Set<Long> acctBankApplyIds = bills.stream().map(d -> d.getLong("sourceid")).collect(Collectors.toSet());
		DynamicObject[] applyBills = BusinessDataServiceHelper.load(applyEntryName, "billstatus",
				new QFilter[] {new QFilter("id", "in", acctBankApplyIds)});
		for (DynamicObject applyBill : applyBills) {
			applyBill.set("billstatus", billStatus);
		}
		// requiresNew runs the save in its own transaction; on failure it is marked for rollback
		// and the exception is rethrown to the caller.
		try (TXHandle tx = TX.requiresNew("updateAccountBankApply")) {
			try {
				SaveServiceHelper.save(applyBills);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 逆向操作：变更
	 * 
	 * @param changeBills
	 */
	private void handleChangeBills(List<DynamicObject> changeBills) {
		List<DynamicObject> innerAccts = new ArrayList<>(changeBills.size());
		for (DynamicObject billDO : changeBills) {
			// 设置单据状态
			billDO.set("businessstatus", InnerAcctAcceptStatusEnum.WAIT.getValue());
			// 1.通过转换历史的撤销操作，，取获取变更撤销后的变更历史记录

			Optional<Object> innerAcctOptional = Optional.ofNullable(billDO.getDynamicObject("accountbank"))
					.map(r -> r.getDynamicObject("inneracct")).map(r -> r.getPkValue());
			if (!innerAcctOptional.isPresent()) {
				continue;
			}

			// Restored values are read from this history-derived object, while the account loaded
			// below is what gets updated, so only the fields listed in the modify entry change.
			DynamicObject latestInnerAcct = BillChangeHistoryHelper.genDelChangeHistory((Long) innerAcctOptional.get(), "ifm_inneracct");
			// 2.取查核心库中数据
			DynamicObject dataBaseAcct = TmcDataServiceHelper.loadSingle(innerAcctOptional.get(), "ifm_inneracct");
			// 3.对变更字段进行还原
			DynamicObjectCollection modifyEntry = billDO.getDynamicObjectCollection("modifyentry");
			Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType("ifm_inneracct").getAllFields();
			// Each modify row names one changed field, mapped to an inner-account property name;
			// names not on ifm_inneracct are skipped. For example, with two rows of which one maps
			// to an unknown name, only one field is copied.
			for (DynamicObject row : modifyEntry) {
				String changeField = row.getString("e_changefield");
				changeField = InnerAcctHelper.switchProperty(changeField);
				if (!allFields.containsKey(changeField)) {
					continue;
				}
				dataBaseAcct.set(changeField, latestInnerAcct.get(changeField));

			}
			innerAccts.add(dataBaseAcct);
		}
		// 更新 内部账户
		OperateOption option = OperateOption.create();
		option.setVariableValue("isNeedInsertHistory", " false");
		// All restored accounts are updated in one call after the loop.
		TmcOperateServiceHelper.execOperate("update", "ifm_inneracct",
				innerAccts.toArray(new DynamicObject[0]), option, true);
		// A change bill's sourceid is the id of its am_changeapply, which is loaded with full
		// metadata and saved through the save operation to change-doing status.
		List<Long> srcBillIds = changeBills.stream().map(r -> r.getLong("sourceid")).collect(Collectors.toList());
		// 单据状态修改为：执行中
		DynamicObject[] changeApplyBills = BusinessDataServiceHelper.load(srcBillIds.toArray(), EntityMetadataCache.getDataEntityType("am_changeapply"));
		for (DynamicObject changeApply : changeApplyBills) {
			changeApply.set("billstatus", BankChangeStatusEnum.CHANGE_DOING.getValue());
		}
		TmcOperateServiceHelper.execOperate("save", "am_changeapply", changeApplyBills, OperateOption.create(),
				true);
	}

}
