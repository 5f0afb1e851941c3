// Stand-in for the host platform's API (kd.bos.logging): only the members this library calls.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void debug(String format, Object... args);

    boolean isDebugEnabled();

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
