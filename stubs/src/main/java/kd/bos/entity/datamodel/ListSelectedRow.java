// Stand-in for the host platform (kd.bos), plain and in memory: a selected list row.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;
    private String billNo;
    private boolean selected = true;
    public ListSelectedRow() { }
    public ListSelectedRow(Object pk) { this.primaryKeyValue = pk; }
    public Object getPrimaryKeyValue() { return primaryKeyValue; }
    public void setPrimaryKeyValue(Object pk) { this.primaryKeyValue = pk; }
    public Object getEntryPrimaryKeyValue() { return entryPrimaryKeyValue; }
    public void setEntryPrimaryKeyValue(Object pk) { this.entryPrimaryKeyValue = pk; }
    public void setEntryEntityKey(String key) { this.entryEntityKey = key; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
