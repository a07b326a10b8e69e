/* Stand-in for the host platform's thread pools: the task runs at once on the calling thread, so its work is done before the launcher saves. */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
