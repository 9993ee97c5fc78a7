// Stand-in for the host platform (kd.bos), plain and in memory: base of the form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter vs);

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }
}
