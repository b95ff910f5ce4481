/** Stand-in of the platform class kd.bos.logging.LogFactory: loggers that print to stderr at or above a level (default WARN; system property "kd.log.level"). */
package kd.bos.logging;

import java.io.PrintStream;

public class LogFactory {

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;

    private static volatile int level = parseLevel(System.getProperty("kd.log.level", "WARN"));

    public static Log getLog(Class<?> clazz) {
        return new SimpleLog(clazz == null ? "" : clazz.getSimpleName());
    }

    private static int parseLevel(String name) {
        switch (name.trim().toUpperCase()) {
            case "DEBUG":
                return DEBUG;
            case "INFO":
                return INFO;
            case "ERROR":
                return ERROR;
            default:
                return WARN;
        }
    }

    private static final class SimpleLog implements Log {
        private final String name;

        SimpleLog(String name) {
            this.name = name;
        }

        private void print(int lvl, String tag, String msg, Throwable t) {
            if (lvl < level) {
                return;
            }
            PrintStream out = System.err;
            out.println("[" + tag + "] " + name + " - " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        }

        private static String format(String msg, Object... args) {
            if (args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            String text = String.valueOf(msg);
            while (argIndex < args.length) {
                int at = text.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(text, from, at).append(args[argIndex++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            while (argIndex < args.length) {
                sb.append(' ').append(args[argIndex++]);
            }
            return sb.toString();
        }

        @Override
        public void info(String msg) {
            print(INFO, "INFO", msg, null);
        }

        @Override
        public void info(String msg, Object... args) {
            if (INFO >= level) {
                print(INFO, "INFO", format(msg, args), null);
            }
        }

        @Override
        public void info(String msg, Throwable t) {
            print(INFO, "INFO", msg, t);
        }

        @Override
        public void warn(String msg) {
            print(WARN, "WARN", msg, null);
        }

        @Override
        public void error(Throwable t) {
            print(ERROR, "ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            print(ERROR, "ERROR", msg, t);
        }
    }
}
