package kd.tmc.ifm.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.ifm.enums.InnerAcctStatusEnum;

/**
 * The start: does the host's part. It puts an inner account in normal status, its bank account and
 * its interest object into the host stand-in's store, runs the "close" operation of ifm_inneracct
 * with a close reason (as a user's click would), and prints what the module changed.
 */
public class CloseInnerAccountExample {

    public static void main(String[] args) {
        DynamicObject company = save(BusinessDataServiceHelper.newDynamicObject("bos_org"), "name", "Member company");
        DynamicObject innerAcct = save(BusinessDataServiceHelper.newDynamicObject("ifm_inneracct"), "number", "IA-001",
                "name", "Member company inner account", "acctstatus", InnerAcctStatusEnum.NORMAL.getValue());
        DynamicObject bankAcct = save(BusinessDataServiceHelper.newDynamicObject("am_accountbank"), "bankaccountnumber", "IA-001",
                "acctstatus", BankAcctStatusEnum.NORMAL.getValue(), "inneracct", innerAcct, "company", company);
        save(BusinessDataServiceHelper.newDynamicObject("ifm_intobject"), "intobject", innerAcct.getPkValue(),
                "enable", BaseEnableEnum.ENABLE.getValue());

        OperateOption option = OperateOption.create();
        option.setVariableValue("closereason", "Member company merged");
        OperationResult result = OperationServiceHelper.executeOperate("close", "ifm_inneracct",
                new Object[] {innerAcct.getPkValue()}, option);
        System.out.println("close succeeded: " + result.isSuccess() + (result.isSuccess() ? "" : " (" + result.getMessage() + ")"));

        print("inner account", BusinessDataServiceHelper.loadSingle("ifm_inneracct", "acctstatus,closedate,closereason",
                new QFilter("id", "=", innerAcct.getPkValue()).toArray()));
        print("bank account ", BusinessDataServiceHelper.loadSingle("am_accountbank", "acctstatus,closedate,closereason",
                new QFilter("id", "=", bankAcct.getPkValue()).toArray()));
    }

    /** Sets the name/value pairs on the record and saves it. */
    private static DynamicObject save(DynamicObject record, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    private static void print(String label, DynamicObject account) {
        System.out.println(label + ": status=" + account.getString("acctstatus") + ", close date="
                + account.getDate("closedate") + ", close reason=" + account.getString("closereason"));
    }
}
