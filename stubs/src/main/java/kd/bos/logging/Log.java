// Stand-in for the host platform (kd.bos): plain in-memory log.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(Throwable e);

    void error(Throwable e);
}
