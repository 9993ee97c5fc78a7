// Replacement for the shared supply-chain library (kd.scm.common): splits an entry row into copies and runs the split-row plug-in the schema registers for that entry.
package kd.scm.common.splitrow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class SplitRowServiceHelper {

    /** Inserts rowCount-1 copies after the selected row (every createType copies it); on failure the copies are removed again. */
    public static void spiltEntryRow(String billKey, String entryKey, Integer selectRowIndex, String createType, Integer rowCount,
            DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        DynamicObject src = rows.get(selectRowIndex);
        List<Integer> newRows = new ArrayList<>();
        DynamicObject before = new DynamicObject(rows.getDynamicObjectType());
        copy(src, before);
        for (int k = 1; k < rowCount; k++) {
            DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
            copy(src, copy);
            rows.add(selectRowIndex + k, copy);
            newRows.add(selectRowIndex + k);
        }
        renumber(rows);
        try {
            String plugin = EntityMetadataCache.getDataEntityType(billKey).getSplitRowPlugins().get(entryKey);
            AbstractSplitRowParamServiceImplPlugin impl = (AbstractSplitRowParamServiceImplPlugin) Class.forName(plugin).newInstance();
            impl.run(new SplitRowParamDTO(bill, entryKey, selectRowIndex, newRows));
        } catch (RuntimeException | ReflectiveOperationException e) {
            for (int k = newRows.size() - 1; k >= 0; k--) {
                rows.remove((int) newRows.get(k));
            }
            copy(before, src);
            renumber(rows);
            throw e instanceof RuntimeException ? (RuntimeException) e : new KDBizException(e.getMessage());
        }
    }

    /** Every field but the pk, seq and sub-entries. */
    private static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                to.set(p.getName(), from.get(p.getName()));
            }
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }
}
