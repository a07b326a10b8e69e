/* Stand-in for the host platform's log factory: writes to stderr, "{}" placeholders filled in order. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        // Each logger here prints to standard error, with debug output only when the kd.log.debug
        // system property is true; the host's loggers follow its logging configuration instead.
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
                if (isDebugEnabled()) {
                    write("DEBUG", message, args);
                }
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable throwable) {
                write("ERROR", String.valueOf(throwable));
            }

            @Override
            public boolean isDebugEnabled() {
                return Boolean.getBoolean("kd.log.debug");
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            private void write(String level, String message, Object... args) {
                StringBuilder text = new StringBuilder(level).append(' ').append(name).append(": ");
                String rest = String.valueOf(message);
                int next = 0;
                int at;
                while (args != null && next < args.length && (at = rest.indexOf("{}")) >= 0) {
                    text.append(rest, 0, at).append(args[next++]);
                    rest = rest.substring(at + 2);
                }
                text.append(rest);
                if (args != null && next < args.length && args[args.length - 1] instanceof Throwable) {
                    text.append(" ").append(args[args.length - 1]);
                }
                System.err.println(text);
            }
        };
    }
}
