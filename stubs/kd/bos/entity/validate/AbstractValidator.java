/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/**
 * A validator registered on an operation: it checks the bills before the operation runs, and its
 * errors drop their bills from the operation.
 */
public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private OperationResult result;

    /** Called by the operation engine before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        result.addInfo(dataEntity == null ? null : dataEntity.getDataEntity().getPkValue(), message, "Error");
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        result.addInfo(dataEntity == null ? null : dataEntity.getDataEntity().getPkValue(), message, "Warning");
    }
}
