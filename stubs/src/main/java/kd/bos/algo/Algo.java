// Stand-in for the host platform (kd.bos): plain in-memory maker of DataSets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.stub.ListDataSet;

public class Algo {
    public static Algo create(String name) {
        return new Algo();
    }

    /** A DataSet of the iterator's arrays, columns in RowMeta order. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return new ListDataSet(meta, list);
    }
}
