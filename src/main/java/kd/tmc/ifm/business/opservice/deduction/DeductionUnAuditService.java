/*
 * Reverses the downstream effects of deduction bills when they are un-audited. process sets every
 * entry row's pay status to waiting. For auto-paid bills or center-refund deductions it also
 * zeroes realamount and collects the linked transfer bills that were not refused, through
 * getBillIds. It then cancels payment on those transfer bills in one batch per entity, cancels
 * journal entries for auto-paid passive bank payments, and finally writes the pay status back to
 * the source bills.
 */
package kd.tmc.ifm.business.opservice.deduction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.DeductionTypeEnum;
import kd.tmc.ifm.enums.PayStatusEnum;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.DeductionPayHelper;
import kd.tmc.ifm.helper.JournalBookHelper;
import kd.tmc.ifm.helper.TransBillHelper;

/**
 * 类型名称: 扣款单反审核逆操作
 */
public class DeductionUnAuditService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		// Builds its own list rather than extending the parent selector, naming the fields read by
		// the write-back, transfer-cancel and bill-generation steps.
		List<String> selector = new ArrayList<>(16);
		selector.add("entryentity");
		// 回写单据反审核处理
		selector.add("sourcebillid");
		selector.add("sourcebilltype");
		selector.add("paystatus");
		selector.add("sourceentryid");
		// 划转流水反审核处理
		selector.add("receiveamount");
		selector.add("payamount");
		selector.add("returncomment");
		selector.add("realamount");
		selector.add("deductiontype");
		// 反审核的生单处理
		selector.add("payeetype");
		selector.add("paybankaccount");
		selector.add("paybank");
		selector.add("scorg");
		selector.add("receivecompany");
		selector.add("receiveaccount");
		selector.add("center");
		selector.add("payee");
		selector.add("payeeaccountbank");
		selector.add("payeename");
		selector.add("payeebanknum");
		selector.add("paymentidentify");
		return selector;
	}

	@Override
	public void process(DynamicObject[] bills) throws KDException {
		// 反审核下游的处理：划转流水
		List<Long> ids = new ArrayList<>(bills.length);
		List<Object> tranBillIds  = new ArrayList<>(bills.length);
		List<Object> recTranBillIds  = new ArrayList<>(bills.length);
		for (DynamicObject bill : bills) {
			String type = bill.getString("deductiontype");
			boolean isBank = TransBillHelper.isPassivePay(bill.getDynamicObject("paymentidentify"), type);
			//处理改变明细状态
			DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : entryEntity) {
				row.set("paystatus", PayStatusEnum.WAIT.getValue());
			}

			// A bill that is both auto-paid and a center refund adds ids to both transfer lists.
			if (TransBillHelper.isAutoPaid(bill)) {
				bill.set("realamount", BigDecimal.ZERO);
				// 获取未被拒绝的流水单
				tranBillIds.addAll(getBillIds("ifm_transhandlebill", bill.getPkValue()));
				// 处理被动付款划转流水-流水日记账处理
				if(isBank) {
					// Journal cancellation is collected only for bills that are auto-paid and also
					// recognised as passive payments.
					ids.add(bill.getLong("id"));
				}
			}

			if (DeductionTypeEnum.CENTER_REFUND.getValue().equals(type)) {
				bill.set("realamount", BigDecimal.ZERO);
				// 获取未被拒绝的流水单
				recTranBillIds.addAll(getBillIds("ifm_rectransbill", bill.getPkValue()));
			}
		}

		// Each batch operation runs only when its id list is non-empty.
		if (EmptyUtil.isNoEmpty(tranBillIds)) {
			TmcOperateServiceHelper.execOperate("canclepay", "ifm_transhandlebill", tranBillIds.toArray(),
					OperateOption.create());
		}

		if (EmptyUtil.isNoEmpty(recTranBillIds)) {
			TmcOperateServiceHelper.execOperate("canclepay", "ifm_rectransbill", recTranBillIds.toArray(),
					OperateOption.create());
		}

		if (ids.size() > 0) {
			JournalBookHelper.cancelJournal("ifm_deduction", ids);
		}
		// 回写操作
		DeductionPayHelper.payStatusWriteBack(bills);

	}

	/**
	 * Loads only the ids of bills of the given entity whose source is this deduction and whose
	 * paidstatus is not REFUSED. For example, three linked bills with one refused return two ids;
	 * none found gives an empty list.
	 */
	private List<Object> getBillIds(String entryName, Object id){
		DynamicObject[] transhandleBills = TmcDataServiceHelper.load(entryName, "id", new QFilter[] {
				new QFilter("sourcebilltype", "=", "ifm_deduction"),
				new QFilter("sourcebillid", "=", id),
				new QFilter("paidstatus", "!=", TransBillPaidStatusEnum.REFUSED.getValue())
		});
		return Arrays.stream(transhandleBills).map(DataEntityBase::getPkValue).collect(Collectors.toList());
	}
}
