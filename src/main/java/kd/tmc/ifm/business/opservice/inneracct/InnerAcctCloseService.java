/*
 * Closes internal accounts: each selected account is set to closed with the reason and date from
 * the operation variables, and its related account is cleared. Then the interest objects of those
 * accounts are disabled, and the "closeacct" operation runs on every bank account record whose
 * inneracct points at one of them. The close date is parsed from a "yyyy-MM-dd HH:mm:ss" string.
 * When no date is given, null is stored on the internal account, but the current time is passed to
 * the bank account operation.
 */
package kd.tmc.ifm.business.opservice.inneracct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;
import kd.tmc.ifm.helper.InnerAcctHelper;

/**
 * @Description: 内部账户关闭操作处理
 */
public class InnerAcctCloseService extends AbstractTmcBizOppService {

    /**
     * Fields loaded onto the entities, covering the four that process writes.
     */
    @Override
    public List<String> getSelector() {
        List<String> list = new ArrayList<>();
        list.add("acctstatus");
        list.add("closereason");
        list.add("closedate");
        list.add("relationacc");
        return list;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> operationVariable = getOperationVariable();
        String closeReason = operationVariable.get("closereason");
        Date closeDate = null;
        // Without a closedate variable, closeDate stays null and each account's close date is
        // stored as null.
        if (operationVariable.get("closedate") != null) {
            closeDate = DateUtils.stringToDate(operationVariable.get("closedate"), "yyyy-MM-dd HH:mm:ss");
        }
        // 修改内部账户状态
        for (DynamicObject data : dataEntities) {
            data.set("acctstatus", InnerAcctStatusEnum.CLOSED.getValue());
            data.set("closereason", closeReason);
            data.set("closedate", closeDate);
            data.set("relationacc", null);
        }
        //关闭对应的银行账号
        closeBankAccount(dataEntities,closeReason,closeDate);
    }


    /**
     * 关闭生成的银行账号
     */
    private void closeBankAccount(DynamicObject[] dataEntities,String closeReason,Date closeDate){
        // Primary keys are cast to Long, so entities must carry Long keys.
        List<Long> pkValues = Arrays.stream(dataEntities).map(d -> (Long) d.getPkValue()).collect(Collectors.toList());
        InnerAcctHelper.updateIntObjectStatus(pkValues, BaseEnableEnum.DISABLE);
        // Only ids are read, since the bank accounts are closed by running an operation on their
        // ids.
        DynamicObjectCollection accountBanks = QueryServiceHelper.query("am_accountbank", "id", new QFilter("inneracct", "in", pkValues).toArray());
        // No linked bank accounts: the method returns after the interest objects have been
        // disabled.
        if (EmptyUtil.isEmpty(accountBanks)) return;
        OperateOption option = OperateOption.create();
        // The option carries isneedvalidate set to false, plus the close reason and date, into the
        // closeacct operation.
        option.setVariableValue("isneedvalidate", "false");
        //关闭原因
        option.setVariableValue("closereason",closeReason);
        //关闭时间 如果为空 则使用当前时间
        if(EmptyUtil.isEmpty(closeDate)){
           closeDate = DateUtils.getCurrentTime();
        }
        // Formatted with the same pattern process uses for parsing, so a supplied date such as
        // 2000-01-31 08:00:00 reaches the bank accounts unchanged.
        option.setVariableValue("closedate",DateUtils.formatString(closeDate,"yyyy-MM-dd HH:mm:ss"));
        TmcOperateServiceHelper.execOperate("closeacct", "am_accountbank", accountBanks.stream().map(o -> o.getLong("id")).toArray(), option,true);
    }


}
