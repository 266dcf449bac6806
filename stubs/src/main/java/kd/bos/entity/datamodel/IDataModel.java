// Stand-in for the host platform's IDataModel: the data of an open form (header and entry rows);
// setValue fires propertyChanged on the form's plug-ins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    IDataEntityProperty getProperty(String key);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void initValue(String key, Object value);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);

    void updateCache();

    void updateEntryCache(DynamicObjectCollection rows);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();

    void beginInit();

    void endInit();

    void setEntryRowTop(String entryKey, int[] rows);

    void setItemValueByID(String key, Object id, int row);
}
