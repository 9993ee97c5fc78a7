// Stand-in for the host platform (kd.bos): plain in-memory single-pass result set: an iterator, an iterable (itself) and closeable.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
