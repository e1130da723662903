/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A typed field of an entity.
 */
public class FieldProp implements IDataEntityProperty {

    private String name;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
