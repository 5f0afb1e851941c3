// Stand-in for the host platform's API (kd.bos.unifiedthreadpool.tasktype): only the constants this library uses.
package kd.bos.unifiedthreadpool.tasktype;

public enum Priority {
    ONE
}
