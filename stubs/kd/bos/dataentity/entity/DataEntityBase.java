/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.entity;

/**
 * A data entity with a primary key.
 */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
