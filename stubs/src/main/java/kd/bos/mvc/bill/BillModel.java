// Stand-in for the host platform (kd.bos), plain and in memory: model serving every form: the data entity, current row per entry, changed flag, init depth.
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {
    private final MainEntityType type;
    private final Map<String, String> parents = new HashMap<>(); // entry key -> parent entry key (null: header)
    private final Map<String, Integer> current = new HashMap<>();
    private DynamicObject data;
    private Consumer<Consumer<AbstractFormPlugin>> dispatcher = e -> { };
    private boolean changed;
    private int initDepth;

    public BillModel(String entity, DynamicObject data) {
        this.type = (MainEntityType) EntityMetadataCache.getDataEntityType(entity);
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            String p = ((DynamicObjectType) e.getValue().getParent()).getName();
            parents.put(e.getKey(), type.getName().equals(p) ? null : p);
        }
        this.data = data;
    }

    /** Loads a stored bill of the entity by pk (null when absent). */
    public static DynamicObject loadBill(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** The view's way of firing an event on each of its plug-ins. */
    public void setDispatcher(Consumer<Consumer<AbstractFormPlugin>> dispatcher) { this.dispatcher = dispatcher; }

    public Object getPKValue() { return data.getPkValue(); }

    /** Reloads the bill from the store, dropping unsaved edits. */
    public void load(Object pk) {
        DynamicObject obj = loadBill(type.getName(), pk);
        if (obj != null) {
            data = obj;
            current.clear();
            changed = false;
        }
    }

    /** The entry holding the field, or null for a header field. */
    public String entryOf(String field) {
        if (type.getProperty(field) != null) {
            return null;
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue().getProperty(field) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        dispatcher.accept(event);
    }

    private EntryProp entryProp(String entryKey) {
        return (EntryProp) type.findProperty(entryKey);
    }

    public Object getValue(String name) {
        String ek = entryOf(name);
        return getValue(name, ek == null ? 0 : getEntryCurrentRowIndex(ek));
    }

    public Object getValue(String name, int row) {
        String ek = entryOf(name);
        DynamicObject obj = ek == null ? data : getEntryRowEntity(ek, row);
        return obj == null ? null : obj.get(name);
    }

    public void setValue(String name, Object value) {
        String ek = entryOf(name);
        setValue(name, value, ek == null ? 0 : getEntryCurrentRowIndex(ek));
    }

    public void setValue(String name, Object value, int row) {
        String ek = entryOf(name);
        DynamicObject obj = ek == null ? data : getEntryRowEntity(ek, row);
        if (obj == null) {
            return;
        }
        IDataEntityProperty prop = obj.getDataEntityType().getProperty(name);
        Object old = obj.get(name);
        obj.set(name, value);
        Object nv = obj.get(name);
        changed = true;
        if (initDepth == 0 && !Objects.equals(old, nv)) {
            PropertyChangedArgs args = new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(row, old, nv, obj) });
            fire(p -> p.propertyChanged(args));
        }
    }

    public DynamicObject getDataEntity() { return data; }

    public DynamicObject getDataEntity(boolean includeEntries) { return data; }

    /** The rows of an entry; for a sub-entry the rows under the parent's current row (null without one). */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parents.get(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject prow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return prow == null ? null : prow.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = current.get(entryKey);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(entryKey, row);
    }

    private int[] addRows(String entryKey, int count, TableValueSetter vs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            if (vs != null) {
                for (Map.Entry<String, Object> v : vs.getRow(i).entrySet()) {
                    row.set(v.getKey(), v.getValue());
                }
            }
            idx[i] = rows.size() - 1;
            added[i] = new RowDataEntity(idx[i]);
        }
        changed = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        fire(p -> p.afterAddRow(args));
        return idx;
    }

    public int createNewEntryRow(String entryKey) { return addRows(entryKey, 1, null)[0]; }

    public int[] batchCreateNewEntryRow(String entryKey, int count) { return addRows(entryKey, count, null); }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs) { return addRows(entryKey, vs.getCount(), vs); }

    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows == null || row < 0 || row >= rows.size()) {
            return;
        }
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            current.put(entryKey, Math.max(0, rows.size() - 1));
        }
        changed = true;
        // The event carries neither the entry nor the deleted row indexes in this stub, unlike the
        // host's, which names both.
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs();
        fire(p -> p.afterDeleteRow(args));
    }

    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rows != null) {
            rows.clear();
        }
        current.remove(entryKey);
        changed = true;
    }

    public void beginInit() { initDepth++; }

    public void endInit() { initDepth = Math.max(0, initDepth - 1); }

    /** Each client request starts outside init, as on the host (a plug-in may return between begin and end). */
    public void resetInit() { initDepth = 0; }

    public void setDataChanged(boolean changed) { this.changed = changed; }

    public boolean getDataChanged() { return changed; }

    public MainEntityType getDataEntityType() { return type; }

    public IDataEntityProperty getProperty(String name) { return (IDataEntityProperty) type.findProperty(name); }
}
