/*
 * Accepts bank account close requests. process marks the acceptance bills accepted. beforeCommit
 * sets the inner accounts bound to the closed bank accounts to closed, with a close date.
 * afterProcess runs closeAccounts in a requiresNew transaction, which closes the bank accounts and
 * marks their source close applications completed. If that throws, rollbackData returns the bills
 * to waiting and the inner accounts to closing with no close date, and the exception is rethrown.
 * Bank account ids tie each bill to its inner account and close date.
 */
package kd.tmc.ifm.business.opservice.accountacceptance;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.enums.InnerAcctAcceptStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;

/**
 * 更新账户受理单的状态为已受理
 * 更新银行账户的状态为已关闭
 */
public class AccountAcceptCloseHandleService extends AbstractTmcBizOppService {

	/**
	 * Records the exception raised while closing accounts in afterProcess.
	 */
	private static final Log logger = LogFactory.getLog(AccountAcceptCloseHandleService.class);

	@Override
	public void process(DynamicObject[] dataEntities) {
		// 1. 更新账户受理单的状态为已受理
		for(DynamicObject dynamicObject: dataEntities){
			// Only the in-memory bill is changed here, and this method issues no save.
			dynamicObject.set("businessstatus", InnerAcctAcceptStatusEnum.ACCEPTED.getValue());
		}
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) {
		// The maps below key close dates by bank account id, skipping bills with no bank account
		// or no close date. When two bills name the same bank account, the later bill's date wins:
		// dates d1 then d2 for account 7 leave 7 mapped to d2. The second map goes from inner
		// account id to bank account id and also keeps the last entry on duplicates.
		super.beforeCommit(dataEntities);
		// 2. 更新当前账户关联的内部账户的状态为已关闭
		Map<Long, Date> accountBankDateMap = Arrays.stream(dataEntities)
			.filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("accountbank"))) // 关闭的银行账户不为空
			.filter(o -> EmptyUtil.isNoEmpty(o.getDate("closedate"))) // 关闭日期不为空
			.collect(Collectors.toMap(o -> o.getDynamicObject("accountbank").getLong("id"), o -> o.getDate("closedate"), (v1, v2) -> v2));
		// 关闭的银行账户
		DynamicObject[] accountBanks = convertFieldDynamicObjectArray(dataEntities, "accountbank");
		// 银行账户绑定的内部账户
		Map<Long, Long> innerAccountIdToBankMap = Arrays.stream(accountBanks)
			.filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("inneracct"))) // 银行账户的内部账户不为空
			.collect(Collectors.toMap(o -> o.getDynamicObject("inneracct").getLong("id"), o -> o.getLong("id"), (v1, v2) -> v2));  // 内部账户对应的账号
		// The inner account references on the bank accounts that have one are used for their ids,
		// and the full records are then reloaded before being changed and saved.
		DynamicObject[] innerAccounts = Arrays.stream(convertFieldDynamicObjectArray(accountBanks, "inneracct"))
			.filter(EmptyUtil::isNoEmpty).toArray(DynamicObject[]::new);
		// mapPkValues casts each primary key to Long, so inner account keys must be Long.
		innerAccounts = BusinessDataServiceHelper.load(mapPkValues(innerAccounts),
			EntityMetadataCache.getDataEntityType("ifm_inneracct"));
		for(DynamicObject innerAccount: innerAccounts) {
			innerAccount.set("acctstatus", InnerAcctStatusEnum.CLOSED.getValue());
			Long bankAccountId = innerAccountIdToBankMap.get(innerAccount.getLong("id"));
			// The current date is the default. It is replaced only when the inner account maps
			// back to a bank account whose bill gave a close date. Example: inner account 5, bound
			// to bank account 7 whose bill closes on date d, gets d. An inner account whose bank
			// account's bill had no close date gets today.
			Date closeDate = DateUtils.getCurrentDate(); // 关闭日期
			if (EmptyUtil.isNoEmpty(bankAccountId) && EmptyUtil.isNoEmpty(accountBankDateMap.get(bankAccountId))) {
				closeDate = accountBankDateMap.get(bankAccountId);
			}
			innerAccount.set("closedate", closeDate);
		}
		// All inner accounts are written in one save operation.
		TmcOperateServiceHelper.execOperate("save", "ifm_inneracct", innerAccounts, OperateOption.create());
	}

	/**
	 * 取出每条数据中指定字段的数据包
	 *
	 * @param dataEntities 数据包
	 * @param field 字段标识
	 * @return 字段值数组
	 */
	private DynamicObject[] convertFieldDynamicObjectArray(DynamicObject[] dataEntities, String field) {
		// The result keeps the input's length and order, and an empty reference leaves a null slot
		// that callers filter out.
		DynamicObject[] dynamicObject = new DynamicObject[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			dynamicObject[i] = dataEntities[i].getDynamicObject(field);
		}
		return dynamicObject;
	}

	/**
	 * 取出每条数据中指定字段的长整型值
	 *
	 * @param dataEntities 数据包
	 * @param field 字段标识
	 * @return 字段值数组
	 */
	private Long[] convertFieldLongArray(DynamicObject[] dataEntities, String field) {
		// Values come back in input order, one per record.
		Long[] longs = new Long[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			longs[i] = dataEntities[i].getLong(field);
		}
		return longs;
	}

	/**
	 * 执行单据所有操作后处理
	 *
	 * @param dataEntities 单据数据包
	 */
	@Override
	public void afterProcess(DynamicObject[] dataEntities) {
		super.afterProcess(dataEntities);
		// TX.requiresNew opens a transaction separate from the operation's own, so the bank
		// account closing can be rolled back by itself.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 3. 更新当前账户关联的银行账户的状态为已关闭
			closeAccounts(dataEntities);
		} catch (Exception e) {
			logger.error(e);
			// Marking rollback reverses only writes made in the new transaction. The bill and
			// inner account changes made earlier are reversed by the saves in rollbackData.
			txHandle.markRollback();
			// 如果异常，需要回滚数据
			rollbackData(dataEntities);
			// The original exception is rethrown after the reversing saves, so the caller still
			// sees the failure.
			throw e;
		} finally {
			// Closing the handle ends the new transaction on both the success and failure paths.
			txHandle.close();
		}
	}

	private void rollbackData(DynamicObject[] dataEntities) {
		// 1. 将账户受理单的状态更新为待受理
		for(DynamicObject dynamicObject: dataEntities){
			// WAIT undoes the accepted status that process set.
			dynamicObject.set("businessstatus", InnerAcctAcceptStatusEnum.WAIT.getValue());
		}
		TmcOperateServiceHelper.execOperate("save", "ifm_accountacceptancebill", dataEntities,
			OperateOption.create(),true);
		DynamicObject[] accountBanks = convertFieldDynamicObjectArray(dataEntities, "accountbank");
		// 2. 当前账户关联的内部账户的状态更新为最初状态“关闭中”
		DynamicObject[] innerAccounts = Arrays.stream(convertFieldDynamicObjectArray(accountBanks, "inneracct"))
			.filter(EmptyUtil::isNoEmpty).toArray(DynamicObject[]::new);
		innerAccounts = BusinessDataServiceHelper.load(mapPkValues(innerAccounts),
			EntityMetadataCache.getDataEntityType("ifm_inneracct"));
		for(DynamicObject innerAccount : innerAccounts) {
			// Inner accounts go back to closing and lose the close date set in beforeCommit.
			innerAccount.set("acctstatus", InnerAcctStatusEnum.CLOSING.getValue());
			innerAccount.set("closedate", null);
		}
		TmcOperateServiceHelper.execOperate("save", "ifm_inneracct", innerAccounts,
			OperateOption.create(),true);
	}

	private void closeAccounts(DynamicObject[] dynamicObjects) {
		// Close date and reason are keyed by bank account primary key. Unlike beforeCommit, this
		// requires every bill to have a bank account, and a later bill for the same bank account
		// overwrites an earlier one.
		Map<Long, Map<String, Object>> map = new HashMap<>(dynamicObjects.length);
		for (DynamicObject dynamicObject : dynamicObjects) {
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("closedate", dynamicObject.getDate("closedate"));
			paramMap.put("closereason", dynamicObject.getString("closereason"));
			map.put((Long) dynamicObject.getDynamicObject("accountbank").getPkValue(), paramMap);
		}
		DynamicObject[] accountBanks = convertFieldDynamicObjectArray(dynamicObjects, "accountbank");
		// 查询银行账户数据包
		accountBanks = TmcDataServiceHelper.load(mapPkValues(accountBanks),
			EntityMetadataCache.getDataEntityType("am_accountbank"));
		for (DynamicObject accountBank : accountBanks) {
			// Each bank account gets the NORMAL status value plus its bill's close date and reason
			// before the closeacct operation runs on the whole batch.
			accountBank.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
			// The loaded record's Long key matches the map keys built from the bills.
			Map<String, Object> paramMap = map.get(accountBank.getPkValue());
			accountBank.set("closedate", paramMap.get("closedate"));
			accountBank.set("closereason", paramMap.get("closereason"));
		}
		OperateOption option = OperateOption.create();
		// 销户操作不再执行校验
		option.setVariableValue("isneedvalidate", "false");
		TmcOperateServiceHelper.execOperate("closeacct", "am_accountbank", accountBanks, option);

		// Each bill's sourceid is the id of its close application, which is marked completed and
		// saved with innersave.
		Long[] closeApplyBillIds = convertFieldLongArray(dynamicObjects, "sourceid");
		DynamicObject[] closeApplyBills = BusinessDataServiceHelper.load(closeApplyBillIds, EntityMetadataCache.getDataEntityType("am_acctclosebill"));
		for(DynamicObject closeApplyBill: closeApplyBills){
			closeApplyBill.set("billstatus", BankCloseStatusEnum.COMPLETED.getValue());
		}
		TmcOperateServiceHelper.execOperate("innersave", "am_acctclosebill", closeApplyBills, OperateOption.create());
	}

	private Long[] mapPkValues(DynamicObject[] dataEntities) {
		Long[] pkValues = new Long[dataEntities.length];
		for (int i = 0; i < dataEntities.length; i++) {
			// The cast requires Long primary keys, and any other key type throws
			// ClassCastException.
			pkValues[i] = (Long) dataEntities[i].getPkValue();
		}
		return pkValues;
	}

}
