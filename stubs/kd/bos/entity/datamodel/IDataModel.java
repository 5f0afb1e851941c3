// Stand-in for the host platform's API (kd.bos.entity.datamodel.IDataModel): only the members this library calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    int getEntryRowCount(String entryName);

    int getEntryCurrentRowIndex(String entryName);

    void beginInit();

    void endInit();
}
