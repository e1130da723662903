/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.entity.operate.result;

/**
 * A message of an operation about one bill.
 */
public interface IOperateInfo {

    Object getPkValue();

    String getMessage();

    /** "Error" or "Warning". */
    String getLevel();
}
