// Stand-in for the host platform's Log: a logger with the levels the code calls.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String format, Object... args);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    void error(String format, Object... args);
}
