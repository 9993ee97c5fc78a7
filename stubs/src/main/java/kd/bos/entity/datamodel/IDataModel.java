// Stand-in for the host platform (kd.bos), plain and in memory: data model of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares only part of the platform's IDataModel; calls such as createNewData are not declared in
 * this stub.
 */
public interface IDataModel {
    Object getValue(String name);
    Object getValue(String name, int row);
    void setValue(String name, Object value);
    void setValue(String name, Object value, int row);
    DynamicObject getDataEntity();
    DynamicObject getDataEntity(boolean includeEntries);
    DynamicObjectCollection getEntryEntity(String entryKey);
    DynamicObject getEntryRowEntity(String entryKey, int row);
    int getEntryRowCount(String entryKey);
    int getEntryCurrentRowIndex(String entryKey);
    void setEntryCurrentRowIndex(String entryKey, int row);
    int createNewEntryRow(String entryKey);
    int[] batchCreateNewEntryRow(String entryKey, int count);
    void deleteEntryRow(String entryKey, int row);
    void deleteEntryData(String entryKey);
    void beginInit();
    void endInit();
    void setDataChanged(boolean changed);
    boolean getDataChanged();
    MainEntityType getDataEntityType();
    IDataEntityProperty getProperty(String name);
}
