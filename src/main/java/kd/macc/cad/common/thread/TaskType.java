/*
 * Declares the task types of the shared "macc" thread pool, each with a pool name, thread cap,
 * limit model, priority and queue size. ThreadHelper calls build on every constant while setting
 * up the pool. Callers then pick a constant to route work through execute or submit, which hand
 * only getName to the pool.
 */
package kd.macc.cad.common.thread;

import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

public enum TaskType {

	/**
	 * Arguments in order are the task name sent to the pool, the maximum threads, the limit model,
	 * the priority and the maximum queued tasks; for example CAD_SETTLE runs at most 4 threads
	 * with up to 500 queued.
	 */
	CAD_COSTUPDATE("macc.cad.costupdate", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 1000),
	CAD_COSTUPDATE_PROCESS("macc.cad.costupdate.process", 5, ThreadLimitedModel.NUMBER, Priority.ONE, 1000),

	CAD_PROCESS("macc.cad.process", 15, ThreadLimitedModel.NUMBER, Priority.ONE, 500),

	CAD_SETTLE("macc.cad.settle", 4, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
	CAD_SETTLE_PROCESS("macc.cad.settle.process", 2, ThreadLimitedModel.NUMBER, Priority.ONE, 500),

	SCA_PROCESS("macc.sca.process", 10, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
	SCA_DIFF_PROCESS("macc.sca.diff.process", 3, ThreadLimitedModel.NUMBER, Priority.ONE, 300),
	SCA_CALC_PROCESS("macc.sca.calc.process", 3, ThreadLimitedModel.NUMBER, Priority.ONE, 300),

	SCA_CALCHECK("macc.sca.calcheck", 3, ThreadLimitedModel.NUMBER, Priority.ONE, 300),

	ACA_PROCESS("macc.aca.process", 10, ThreadLimitedModel.NUMBER, Priority.ONE, 500),
	ACA_CALC_PROCESS("macc.aca.calc.process", 3, ThreadLimitedModel.NUMBER, Priority.ONE, 300),;

	private final String name;
	private final Priority priority;
	private final int taskQueueMaxSize;

	private final int maxThreadNum;
	private ThreadLimitedModel threadLimitedModel;

	TaskType(String name, int maxThreadNum, ThreadLimitedModel threadLimitedModel, Priority priority,
			int taskQueueMaxSize) {
		this.name = name;
		this.maxThreadNum = maxThreadNum;
		this.threadLimitedModel = threadLimitedModel;
		this.priority = priority;
		this.taskQueueMaxSize = taskQueueMaxSize;
	}

	/**
	 * Converts the constant into the platform's task type, passing ThreadLimitedModel.NUMBER
	 * directly, which matches every constant listed here.
	 */
	kd.bos.unifiedthreadpool.tasktype.TaskType build() {
		return new kd.bos.unifiedthreadpool.tasktype.TaskType(this.getName(), this.getPriority(),
				ThreadLimitedModel.NUMBER, this.getMaxThreadNum(), this.getTaskQueueMaxSize());
	}

	public String getName() {
		return name;
	}

	Priority getPriority() {
		return priority;
	}

	int getMaxThreadNum() {
		return maxThreadNum;
	}

	int getTaskQueueMaxSize() {
		return taskQueueMaxSize;
	}

	ThreadLimitedModel getThreadLimitedModel() {
		return threadLimitedModel;
	}
}
