// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getAlias();

    LocaleString getDisplayName();
}
