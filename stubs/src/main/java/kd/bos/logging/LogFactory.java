// Stand-in for the host platform's LogFactory: warnings and errors go to standard error,
// info and debug only when the system property standin.log is "info".
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void print(String level, String msg, Throwable e) {
            if (("INFO".equals(level) || "DEBUG".equals(level)) && !"info".equals(System.getProperty("standin.log"))) {
                return;
            }
            System.err.println(level + " " + name + ": " + msg);
            if (e != null) {
                e.printStackTrace();
            }
        }

        private static String format(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (Object arg : args) {
                int at = format.indexOf("{}", from);
                if (at < 0) {
                    break;
                }
                sb.append(format, from, at).append(arg);
                from = at + 2;
            }
            return sb.append(format.substring(from)).toString();
        }

        private static Throwable last(Object... args) {
            return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        }

        public void info(String msg) {
            print("INFO", msg, null);
        }

        public void info(String format, Object... args) {
            print("INFO", format(format, args), null);
        }

        public void warn(String msg) {
            print("WARN", msg, null);
        }

        public void warn(String format, Object... args) {
            print("WARN", format(format, args), last(args));
        }

        public void error(String msg) {
            print("ERROR", msg, null);
        }

        public void error(Throwable e) {
            print("ERROR", String.valueOf(e), e);
        }

        public void error(String msg, Throwable e) {
            print("ERROR", msg, e);
        }

        public void error(String format, Object... args) {
            print("ERROR", format(format, args), last(args));
        }
    }
}
