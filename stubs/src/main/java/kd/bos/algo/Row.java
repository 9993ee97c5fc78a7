// Stand-in for the host platform (kd.bos): plain in-memory DataSet row.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    /** The value as a Long, null when unset. */
    Long getLong(String field);
}
