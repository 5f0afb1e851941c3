// Stand-in for the host platform's API (kd.bos.logging): logs to the console, "{}" placeholders filled in order.
package kd.bos.logging;

import java.util.Arrays;

/**
 * Prints every level to standard output, filling each "{}" with the next argument; extra
 * placeholders stay as written. A final Throwable that no placeholder took has its stack trace
 * printed. isDebugEnabled returns false, yet debug still prints.
 */
public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new ConsoleLog(cls.getName());
    }

    private static class ConsoleLog implements Log {
        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private void write(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int from = 0;
            int used = 0;
            int at;
            while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
                Object arg = args[used++];
                sb.append(text, from, at).append(arg instanceof Object[] ? Arrays.deepToString((Object[]) arg) : arg);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.out.println(level + " " + name + " - " + sb);
            // A trailing Throwable without a placeholder is printed.
            if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(System.out);
            }
        }

        public void info(String msg) {
            write("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        public void debug(String format, Object... args) {
            write("DEBUG", format, args);
        }

        public boolean isDebugEnabled() {
            return false;
        }

        public void error(String msg) {
            write("ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            write("ERROR", msg, new Object[] {t});
        }

        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }
    }
}
