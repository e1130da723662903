/* Replacement of the treasury base library (not served by any registry): only what this module calls. */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the operation services: maps the host's events onto beforeProcess, process,
 * beforeCommit, afterProcess and handlerException.
 */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    /** The fields the service reads; a new list each call. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    /** The variables the operation runs with. */
    public Map<String, String> getOperationVariable() {
        return getOption().getVariables();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) {
    }

    public abstract void process(DynamicObject[] dataEntities);

    public void beforeCommit(DynamicObject[] dataEntities) {
    }

    public void afterProcess(DynamicObject[] dataEntities) {
    }

    public void handlerException(DynamicObject[] dataEntities) {
    }

    @Override
    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
        beforeProcess(dataEntities);
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }

    @Override
    public void rollbackOperation(DynamicObject[] dataEntities) {
        handlerException(dataEntities);
    }
}
