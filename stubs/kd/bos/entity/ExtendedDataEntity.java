/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A bill as a validator or an operation sees it.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
