// Stand-in for the host platform (kd.bos): plain in-memory logs written to stderr.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, Object what) {
                System.err.println(level + " " + name + " " + what);
                if (what instanceof Throwable) {
                    ((Throwable) what).printStackTrace();
                }
            }

            public void info(String message) {
                write("INFO", message);
            }

            public void warn(Throwable e) {
                write("WARN", e);
            }

            public void error(Throwable e) {
                write("ERROR", e);
            }
        };
    }
}
