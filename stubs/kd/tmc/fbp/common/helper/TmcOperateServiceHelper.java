/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations through the host; execOperate throws the messages of a failed operation.
 */
public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        return check(OperationServiceHelper.executeOperate(operationKey, entityName, bills, option));
    }

    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return check(OperationServiceHelper.executeOperate(operationKey, entityName, ids, option));
    }

    /** As execOperate; with ignoreValidation the operation's validators do not run. */
    public static OperationResult execOperate(String operationKey, String entityName, DynamicObject[] bills,
            OperateOption option, boolean ignoreValidation) {
        return execOperate(operationKey, entityName, bills, ignore(option, ignoreValidation));
    }

    public static OperationResult execOperate(String operationKey, String entityName, Object[] ids,
            OperateOption option, boolean ignoreValidation) {
        return execOperate(operationKey, entityName, ids, ignore(option, ignoreValidation));
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityName, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityName, ids, option);
    }

    private static OperateOption ignore(OperateOption option, boolean ignoreValidation) {
        if (ignoreValidation) {
            option.setVariableValue("isneedvalidate", "false");
        }
        return option;
    }

    private static OperationResult check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
