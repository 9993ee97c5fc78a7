// Stand-in for the host platform (kd.bos), plain and in memory: the grid of an entry: listeners, selection, data.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    public final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    public final List<CellClickListener> cellClickListeners = new ArrayList<>();
    public final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    public final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();
    private EntryGridSetRowDataConfig setRowDataConfig;
    public EntryGrid(String key, IFormView view) { super(key, view); }
    public void addHyperClickListener(HyperLinkClickListener l) { hyperClickListeners.add(l); }
    public void addCellClickListener(CellClickListener l) { cellClickListeners.add(l); }
    public void addRowClickListener(RowClickEventListener l) { rowClickListeners.add(l); }
    public void addSetRowDataListener(EntryGridSetRowDataListener l) { setRowDataListeners.add(l); }
    public EntryGridSetRowDataConfig getSetRowDataConfig() { return setRowDataConfig; }
    public void setSetRowDataConfig(EntryGridSetRowDataConfig config) { this.setRowDataConfig = config; }
    public String getEntryKey() { return key; }
    public IDataModel getModel() { return view.getModel(); }
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(key);
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }
    /** Totals are drawn by the client; there is nothing to keep in memory. */
    public void summary() { }
}
