// Stand-in for the host platform's API (kd.bos.unifiedthreadpool.api): one Java executor per registered task
// type (its thread limit and queue size); the task runs with the caller's request context.
package kd.bos.unifiedthreadpool.api;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadExecutorService {

    private final String poolName;
    private final ThreadPoolStrategy strategy;
    private final Map<String, ThreadPoolExecutor> executors = new ConcurrentHashMap<>();
    private final AtomicInteger threadNo = new AtomicInteger();

    ThreadExecutorService(String poolName, ThreadPoolStrategy strategy) {
        this.poolName = poolName;
        this.strategy = strategy;
    }

    public void execute(Runnable command, String taskTypeName, RequestContext requestContext,
            OperationContext operationContext) {
        RequestContext ctx = requestContext != null ? requestContext : RequestContext.get();
        executor(taskTypeName).execute(() -> {
            RequestContext.set(ctx);
            try {
                command.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task, String taskTypeName, RequestContext requestContext,
            OperationContext operationContext) {
        RequestContext ctx = requestContext != null ? requestContext : RequestContext.get();
        return executor(taskTypeName).submit(() -> runAs(ctx, task));
    }

    private static <T> T runAs(RequestContext ctx, Callable<T> task) throws Exception {
        RequestContext.set(ctx);
        try {
            return task.call();
        } finally {
            RequestContext.set(null);
        }
    }

    private ThreadPoolExecutor executor(String taskTypeName) {
        TaskType type = strategy.getTaskTypes().get(taskTypeName);
        if (type == null) {
            throw new RejectedExecutionException("task type not registered: " + taskTypeName);
        }
        return executors.computeIfAbsent(taskTypeName, k -> {
            int threads = Math.max(1, Math.min(type.getMaxThreadNum(), strategy.getMaxThreadNum()));
            ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, strategy.getIdleMinutes(),
                    TimeUnit.MINUTES, new LinkedBlockingQueue<>(Math.max(1, type.getTaskQueueMaxSize())), r -> {
                        Thread t = new Thread(r, poolName + "-" + k + "-" + threadNo.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
            executor.allowCoreThreadTimeOut(true);
            return executor;
        });
    }
}
