/* Stand-in for the host platform (plain, in memory): only what this module calls. */
package kd.bos.threads;

/**
 * Thread pools; the stand-in runs the task at once on the calling thread, in its request context.
 */
public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
