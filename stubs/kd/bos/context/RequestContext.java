/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.context;

/**
 * The context of the current request: who the user is.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
