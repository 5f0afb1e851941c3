// Stand-in for the host platform's API (kd.bos.unifiedthreadpool.api).
package kd.bos.unifiedthreadpool.api;

public class ThreadPoolStrategyFactory {

    public static ThreadPoolStrategy create() {
        return new ThreadPoolStrategy();
    }
}
