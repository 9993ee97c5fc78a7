// Stand-in for the host platform (kd.bos): plain in-memory style of one grid cell.
package kd.bos.entity.report;

public class CellStyle {
    private String backColor;
    private String fieldKey;
    private int row;

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
