/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The properties of an entity type.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
