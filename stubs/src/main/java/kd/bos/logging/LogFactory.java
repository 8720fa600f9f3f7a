// Stand-in for the platform's kd.bos.logging.LogFactory: warnings and errors go to standard error.
package kd.bos.logging;

public final class LogFactory {

    /**
     * Info, like debug, prints only when the standin.debug system property is true, so info
     * messages are dropped by default, unlike the platform log, whose levels come from its logging
     * configuration.
     */
    private static final boolean DEBUG = Boolean.getBoolean("standin.debug");

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                print(DEBUG, "DEBUG", message, args);
            }

            @Override
            public void info(String message, Object... args) {
                print(DEBUG, "INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                print(true, "WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                print(true, "ERROR", message, args);
            }

            @Override
            public void error(Object message) {
                print(true, "ERROR", String.valueOf(message));
            }

            @Override
            public void error(String message, Throwable e) {
                print(true, "ERROR", message, e);
            }

            @Override
            public void info(String message, Throwable e) {
                print(DEBUG, "INFO", message, e);
            }

            @Override
            public void warn(String message, Throwable e) {
                print(true, "WARN", message, e);
            }

            private void print(boolean on, String level, String message, Object... args) {
                if (!on) {
                    return;
                }
                StringBuilder text = new StringBuilder(String.valueOf(message));
                for (Object arg : args) {
                    int at = text.indexOf("{}");
                    if (arg instanceof Throwable || at < 0) {
                        text.append(' ').append(arg);
                    } else {
                        text.replace(at, at + 2, String.valueOf(arg));
                    }
                }
                System.err.println(level + " " + name + " " + text);
            }
        };
    }
}
