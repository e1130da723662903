/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * An operation plug-in. The engine calls its events in this order: before the transaction, its
 * beginning, its end (the bills are saved right after), after the transaction; and the rollback
 * event when one of them fails.
 */
public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    /** Called by the operation engine before the events. */
    public void initialize(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void rollbackOperation(DynamicObject[] dataEntities) {
    }
}
