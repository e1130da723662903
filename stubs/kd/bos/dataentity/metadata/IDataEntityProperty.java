/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.metadata;

/**
 * A property (field) of an entity type.
 */
public interface IDataEntityProperty {

    String getName();
}
