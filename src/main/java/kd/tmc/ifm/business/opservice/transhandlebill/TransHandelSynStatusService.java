/*
 * Keeps transaction handling bills in step with bank-side and cashier payment states. Some bills
 * were committed to the bank and still have paying status. For these, the bank pay bill sourced
 * from the handling bill is read and its state is pushed into the handling bill through
 * TransBillSyncStatusService. Other bills are paid and were sourced from a payment acceptance
 * bill. For these, the acceptance status is written back and the linked cas_paybill is checked. If
 * that bill is in progress, it is synced using the handling bill's bank check flags and its
 * pending details are matched. If it is already paid, only the pending details are matched.
 */
package kd.tmc.ifm.business.opservice.transhandlebill;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.ifm.enums.TransBillPaidStatusEnum;
import kd.tmc.ifm.helper.TransBillHelper;
import kd.tmc.ifm.helper.TransDetailHelper;
import kd.tmc.ifm.mservice.ebservice.sync.BankBillSyncStatusHelper;
import kd.tmc.ifm.mservice.ebservice.sync.TransBillSyncStatusService;

/**
 *处理服务，用于同步资金结算处理单对应的银行付款单及付款单的状态
 */
public class TransHandelSynStatusService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TransHandelSynStatusService.class);
    public TransHandelSynStatusService(){
    }


    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject transBill : dataEntities){
            boolean isCommitbe = transBill.getBoolean("iscommitbe");
            String paidStatus = transBill.getString("paidstatus");
            boolean isPay = TransBillPaidStatusEnum.PAID.getValue().equals(paidStatus);
            // Only committed bills whose paid status equals PAYING take this branch; a PAID bill
            // skips it and may take the acceptance branch below.
            if(!isPay && isCommitbe && (TransBillPaidStatusEnum.PAYING.getValue().equals(paidStatus))){
                // The bank pay bill is located by its source bill id, which is this handling
                // bill's primary key.
                DynamicObject bankpayBill = QueryServiceHelper.queryOne("bei_bankpaybill", "id,bankpaystate,sourcebillid,statementrefno,bankreturnmsg", new QFilter[]{
                        new QFilter("sourcebillid", "=", transBill.getPkValue())
                });
                logger.info("cas update");
                synTransBillStatus(bankpayBill, transBill.getDate("commitbetime"));
            }
            if(isPay && "ifm_payacceptancebill".equals(transBill.getString("sourcebilltype"))){
                TransBillHelper.writePayAccStatus(transBill);
                long casPayBillId = BankBillSyncStatusHelper.getCasPayBillId(transBill);
                DynamicObject casPayBill = QueryServiceHelper.queryOne("cas_paybill", "id,billstatus", new QFilter[]{
                        new QFilter("id", "=", casPayBillId)
                });
                // A missing cashier payment bill is logged and the loop moves to the next handling
                // bill, keeping the acceptance write-back already done.
                if(EmptyUtil.isEmpty(casPayBill)){
                    logger.info("casPayBill is empty, casPayBillId:{}", casPayBillId);
                    continue;
                }
                // Cashier bills in any status other than in progress or paid receive only the
                // acceptance write-back above.
                if(BillStatusEnum.BEING.getValue().equals(casPayBill.getString("billstatus"))){
                    //回写被支付方银行记录标志
                    String bankCheckBei = TransBillHelper.getBankCheckFlag(transBill.getString("transtype"), transBill.getString("beibankcheckflag"), false);
                    String bankCheckFlagToCas = TransBillHelper.getBankCheckFlagToCas(transBill, transBill.getString("bankcheckflag"), bankCheckBei);
                    logger.info("cas update being");
                    // The sync info is keyed by the handling bill and cashier bill ids and carries
                    // the handling bill's commit time, so the cashier bill reflects when the
                    // handling bill was committed to the bank.
                    SyncStatusInfo info = BankBillSyncStatusHelper.getSyncStatusInfo(transBill.getLong("id"), casPayBill.getLong("id"), bankCheckFlagToCas);
                    info.setCommitBe(true);
                    info.setCommitBeTime(transBill.getDate("commitbetime"));
                    BankBillSyncStatusHelper.syncBankBill(info);
                    detailMatch(transBill.getLong("id"));
                }
                else if(BillStatusEnum.PAYED.getValue().equals(casPayBill.getString("billstatus"))){
                    logger.info("match details");
                    detailMatch(transBill.getLong("id"));
                }

            }

        }
    }

    /**
     * Only details sourced from this bill whose received-record type is pending are matched; when
     * none are pending the matching helper is not called.
     */
    private void detailMatch(Long tranBillId) {
        DynamicObjectCollection details = QueryServiceHelper.query("ifm_transdetail", "id", new QFilter[]{
                new QFilter("sourcebillid", "=", tranBillId), new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue())
        });
        if(EmptyUtil.isNoEmpty(details)){
            TransDetailHelper.matchBillByBankCheckFlag(details.stream().map(o -> o.getLong("id")).collect(Collectors.toList()), true);
        }
    }

    private void synTransBillStatus(DynamicObject bankpayBill, Date commitbeTime){
        // 同步银行付款单状态到交易处理单
        SyncStatusInfo info = getSyncStatusInfo(bankpayBill);
        // The commit time comes from the handling bill rather than from the bank pay bill.
        info.setCommitBeTime(commitbeTime);
        new TransBillSyncStatusService().syncStatus(info);
    }

    /**
     * Builds a success result from the stored bank pay bill. Its id, pay state and source bill id
     * fill the header, and its statement reference number and bank return message form the single
     * detail row. The entity type points the sync at ifm_transhandlebill.
     */
    private SyncStatusInfo getSyncStatusInfo(DynamicObject bankpayBill) {
        SyncStatusInfo info = new SyncStatusInfo();
        info.setCommitBe(true);
        info.setBankBillId(bankpayBill.getLong("id"));
        info.setBankPayStatus(bankpayBill.getString("bankpaystate"));
        info.setPayBillId(bankpayBill.getLong("sourcebillid"));
        info.setStatusCode(EBResultStatusCode.SUCCESS);
        info.setEntityType("ifm_transhandlebill");
        // 设置业务受理交易状态信息
        SyncStatusDetail detail = new SyncStatusDetail();
        detail.setBankDetailSeqId(bankpayBill.getString("statementrefno"));
        detail.setEbStatusMsg(bankpayBill.getString("bankreturnmsg"));
        info.setDetailList(Collections.singletonList(detail));
        return info;
    }
}
