// Stand-in for the host platform (kd.bos), plain and in memory: before batch fill: a predicate over the rows to fill.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
    /** One row the batch fill would write. */
    public static class RowItem {
        private final int row;
        private final IDataEntityProperty selProp;
        public RowItem(int row, IDataEntityProperty selProp) { this.row = row; this.selProp = selProp; }
        public int getRow() { return row; }
        public IDataEntityProperty getSelProp() { return selProp; }
    }
    private Predicate<RowItem> predicate = r -> true;
    public Predicate<RowItem> getPredicate() { return predicate; }
    public void setPredicate(Predicate<RowItem> predicate) { this.predicate = predicate; }
}
