// Stand-in for the host platform (kd.bos): plain in-memory error level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
