/*
 * Builds one process-wide thread pool named "macc" in a static initializer and exposes it for
 * running work under a TaskType. The strategy is sized first, then every TaskType is registered,
 * and only then is the pool created, so the per-type limits are part of the strategy the pool is
 * made from. Callers use execute for Runnables with no result and submit for Callables whose
 * result comes back as a Future; both route work by taskType.getName().
 */
package kd.macc.cad.common.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;

/**
 * 线程池帮助类
 */
public class ThreadHelper {

	private static final ThreadExecutorService THREAD_EXECUTOR;

	static {
		// 构建线程池信息
		ThreadPoolStrategy threadPoolStrategy = ThreadPoolStrategyFactory.create();
		// These bounds apply to the pool as a whole, shared by all task types: 150 threads at
		// most, a minimum of 50, 20 overflow threads, and idle threads timed out after one minute.
		threadPoolStrategy.setMaxThreadNum(150);
		threadPoolStrategy.setMinThreadNum(50);
		threadPoolStrategy.setOverflowThreadNum(20);
		threadPoolStrategy.setThreadIdeMinutes(1);

		// 构建每个不同的task type
		for (TaskType taskType : TaskType.values()) {
			threadPoolStrategy.register(taskType.build());
		}
		THREAD_EXECUTOR = ThreadPoolFactory.create("macc", "macc-threadpool", threadPoolStrategy);
	}

	public static ThreadExecutorService getThreadExecutor() {
		return THREAD_EXECUTOR;
	}

	/**
	 * 执行单元操作
	 * @param command 执行runnable的方法，建议使用lambda
	 */
	public static void execute(Runnable command, TaskType taskType) {
		execute(command, taskType, null);
	}

	private static void execute(Runnable command, TaskType taskType, RequestContext requestContext) {
		execute(command, taskType, requestContext, null);
	}

	private static void execute(Runnable command, TaskType taskType, RequestContext requestContext,
			OperationContext operationContext) {
		// The request and operation contexts are not forwarded here; the executor always receives
		// null for both.
		THREAD_EXECUTOR.execute(command, taskType.getName(), null, null);
	}

	/**
	 * 执行单元操作
	 * @param task 执行callable的方法，建议使用lambda
	 */
	public static <T> Future<T> submit(Callable<T> task, TaskType taskType) {
		return submit(task, taskType, null);
	}

	private static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext requestContext) {
		return submit(task, taskType, requestContext, null);
	}

	private static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext requestContext,
			OperationContext operationContext) {
		// Unlike execute, this passes the contexts through, though the public submit overload
		// supplies null for both.
		return THREAD_EXECUTOR.submit(task, taskType.getName(), requestContext, operationContext);
	}

}
