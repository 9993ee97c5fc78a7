// Stand-in for the host platform (kd.bos), plain and in memory: grid control: cell styles, focus and selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private String focusField;
    public AbstractGrid(String key, IFormView view) { super(key, view); }
    public void setCellStyle(List<CellStyle> styles) { cellStyles.addAll(styles); }
    public List<CellStyle> getCellStyles() { return cellStyles; }
    public void focusCell(int row, String fieldKey) { focusRow = row; focusField = fieldKey; }
    public int getFocusRow() { return focusRow; }
    public String getFocusField() { return focusField; }
    /** Selects the row and makes it the entry's current row. */
    public void selectRows(int row) {
        selectRows = row < 0 ? new int[0] : new int[] { row };
        if (row >= 0 && view.getModel() != null) {
            view.getModel().setEntryCurrentRowIndex(key, row);
        }
    }
    public void selectRows(int row, boolean focus) { selectRows(row); }
    /** Selects several rows (the first becomes the current row). */
    public void selectRows(int[] rows) {
        selectRows(rows.length == 0 ? -1 : rows[0]);
        selectRows = rows.clone();
    }
    public int[] getSelectRows() { return selectRows.clone(); }
}
