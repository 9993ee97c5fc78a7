// Stand-in for the host platform (kd.bos): plain in-memory DataSet over a list of arrays.
package kd.bos.stub;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public Object get(String field) {
                int i = meta.getFieldIndex(field);
                if (i < 0) {
                    throw new IllegalArgumentException("No column " + field);
                }
                return values[i];
            }

            @Override
            public Long getLong(String field) {
                Object v = get(field);
                return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString());
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
