/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry (or of a multi-value field, or of a query).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Adds a new empty row and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
