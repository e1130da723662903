package kd.tmc.ifm;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts records into the host stand-in's store and runs operations as the host does.
 */
public final class Fixture {

    private Fixture() {
    }

    /** A new record of the entity with the name/value pairs, not yet saved. */
    public static DynamicObject record(String entityName, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    /** A record of the entity with the name/value pairs, saved. */
    public static DynamicObject save(String entityName, Object... namesAndValues) {
        DynamicObject record = record(entityName, namesAndValues);
        SaveServiceHelper.save(new DynamicObject[] {record});
        return record;
    }

    /** Adds an entry row with the name/value pairs to the record. */
    public static DynamicObject row(DynamicObject record, String entry, Object... namesAndValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /** The stored record, read again. */
    public static DynamicObject load(String entityName, DynamicObject record) {
        return BusinessDataServiceHelper.loadSingle(record.getPkValue(), EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Runs the operation on the stored bills, with the variables given as name/value pairs. */
    public static OperationResult run(String operationKey, String entityName, DynamicObject[] bills, String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            ids[i] = bills[i].getPkValue();
        }
        return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
    }

    /** Runs the operation on one stored bill. */
    public static OperationResult run(String operationKey, String entityName, DynamicObject bill, String... variables) {
        return run(operationKey, entityName, new DynamicObject[] {bill}, variables);
    }
}
