/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.servicehelper.operation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * The operation engine: runs an operation of an entity on bills as the host does when a user
 * clicks its button. New bills get their ids; the validators registered on the operation run
 * (unless the option says isneedvalidate=false) and their errors drop their bills; then the
 * services' events run, the bills are saved (deleted by "delete", closed by "closeacct", left as
 * they are by an operation of type "donothing"; submit, audit and unaudit set billstatus B, C, A
 * first), and the after event runs. The operation is one transaction of the store: a failure
 * runs the rollback event, undoes all the writes, those of the operations it ran included, and is
 * returned in the result; an inner operation that succeeds belongs to the outer one.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return executeOperate(operationKey, entityName,
                BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName)), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] bills,
            OperateOption option) {
        OperationResult result = new OperationResult();
        Arrays.stream(bills).forEach(DataStore::assignIds);
        int mark = DataStore.begin();
        boolean done = false;
        try {
            done = run(operationKey, entityName, bills, option, result);
        } finally {
            DataStore.end(mark, !done, false);
        }
        return result;
    }

    /** Runs the operation; false when it failed and its writes are to be undone. */
    private static boolean run(String operationKey, String entityName, DynamicObject[] bills, OperateOption option,
            OperationResult result) {
        List<AbstractValidator> validators = new ArrayList<>();
        List<AbstractOperationServicePlugIn> services = new ArrayList<>();
        for (String className : EntityMetadataCache.getOperationPlugIns(entityName, operationKey)) {
            Object plugIn = newInstance(className);
            if (plugIn instanceof AbstractValidator) {
                validators.add((AbstractValidator) plugIn);
            } else {
                services.add((AbstractOperationServicePlugIn) plugIn);
            }
        }
        if (!"false".equals(option.getVariableValue("isneedvalidate"))) {
            try {
                for (AbstractValidator validator : validators) {
                    validator.initialize(toExtended(bills).toArray(new ExtendedDataEntity[0]), option, result);
                    validator.validate();
                }
            } catch (RuntimeException e) {
                result.setMessage(e.getMessage());
                return false;
            }
            Set<Object> failed = result.getAllErrorOrValidateInfo().stream().filter(i -> "Error".equals(i.getLevel()))
                    .map(IOperateInfo::getPkValue).collect(Collectors.toSet());
            bills = Arrays.stream(bills).filter(b -> !failed.contains(b.getPkValue())).toArray(DynamicObject[]::new);
        }
        if (bills.length == 0) {
            return true;
        }
        services.forEach(s -> s.initialize(option));
        try {
            for (AbstractOperationServicePlugIn service : services) {
                service.beforeExecuteOperationTransaction(toExtended(bills));
            }
            for (AbstractOperationServicePlugIn service : services) {
                service.beginOperationTransaction(bills);
            }
            for (AbstractOperationServicePlugIn service : services) {
                service.endOperationTransaction(bills);
            }
            finish(operationKey, entityName, bills, option);
            for (AbstractOperationServicePlugIn service : services) {
                service.afterExecuteOperationTransaction(bills);
            }
        } catch (RuntimeException e) {
            for (AbstractOperationServicePlugIn service : services) {
                service.rollbackOperation(bills);
            }
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes, closes (status closed; close date and reason from the option where given) or saves,
     * after submit, audit and unaudit set the bill status.
     */
    private static void finish(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        if ("donothing".equals(EntityMetadataCache.getOperationType(entityName, operationKey))) {
            return;
        }
        if ("delete".equals(operationKey)) {
            List<Object> ids = Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
            DataStore.delete(entityName, new QFilter("id", "in", ids).toArray());
            return;
        }
        if ("closeacct".equals(operationKey)) {
            for (DynamicObject bill : bills) {
                bill.set("acctstatus", BankAcctStatusEnum.CLOSED.getValue());
                if (option.getVariableValue("closedate") != null) {
                    bill.set("closedate", parse(option.getVariableValue("closedate")));
                }
                if (option.getVariableValue("closereason") != null) {
                    bill.set("closereason", option.getVariableValue("closereason"));
                }
            }
        }
        String status = "submit".equals(operationKey) ? "B" : "audit".equals(operationKey) ? "C"
                : "unaudit".equals(operationKey) ? "A" : null;
        if (status != null) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", status);
            }
        }
        SaveServiceHelper.save(bills);
    }

    private static java.util.Date parse(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    private static List<ExtendedDataEntity> toExtended(DynamicObject[] bills) {
        return Arrays.stream(bills).map(ExtendedDataEntity::new).collect(Collectors.toList());
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
