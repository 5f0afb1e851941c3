// Stand-in for the host platform's API (kd.bos.unifiedthreadpool.api).
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolFactory {

    public static ThreadExecutorService create(String appName, String poolName, ThreadPoolStrategy strategy) {
        return new ThreadExecutorService(poolName, strategy);
    }
}
