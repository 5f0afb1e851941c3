// Stand-in for the host platform's API (kd.bos.unifiedthreadpool.api): the settings of a pool and its registered task types.
package kd.bos.unifiedthreadpool.api;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.unifiedthreadpool.tasktype.TaskType;

public class ThreadPoolStrategy {

    private int maxThreadNum;
    private int idleMinutes = 1;
    private final Map<String, TaskType> taskTypes = new LinkedHashMap<>();

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public void setMinThreadNum(int minThreadNum) {
    }

    public void setOverflowThreadNum(int overflowThreadNum) {
    }

    public void setThreadIdeMinutes(int minutes) {
        this.idleMinutes = minutes;
    }

    public void register(TaskType taskType) {
        taskTypes.put(taskType.getName(), taskType);
    }

    int getMaxThreadNum() {
        return maxThreadNum;
    }

    int getIdleMinutes() {
        return idleMinutes;
    }

    Map<String, TaskType> getTaskTypes() {
        return taskTypes;
    }
}
