// Stand-in for the platform's kd.bos.logging.Log.
package kd.bos.logging;

public interface Log {

    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Object message);

    void error(String message, Throwable e);

    void info(String message, Throwable e);

    void warn(String message, Throwable e);
}
