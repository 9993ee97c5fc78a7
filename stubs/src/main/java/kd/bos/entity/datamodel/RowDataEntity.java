// Stand-in for the host platform (kd.bos), plain and in memory: an added row and its index.
package kd.bos.entity.datamodel;

public class RowDataEntity {
    private final int rowIndex;
    public RowDataEntity(int rowIndex) { this.rowIndex = rowIndex; }
    public int getRowIndex() { return rowIndex; }
}
