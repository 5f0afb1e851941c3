/*
 * Looks up the entity's metadata in the cache, finds the property with the given entry key, and
 * collects the property names of that entry's row type.
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体属性帮助类
 */
public class EntityPropertyHelper {

    /**
     * 取实体指定分录的属性名，实体没有该分录时返回空集合
     */
    public static Set<String> getEntryPropertys(String entity, String entryKey) {
        Set<String> propertys = new HashSet<>(16);
        IDataEntityProperty entry = EntityMetadataCache.getDataEntityType(entity).getProperties().get(entryKey);
        // instanceof is false both when the key is missing (null) and when the property is not a
        // collection, so both cases return the empty set.
        if (entry instanceof ICollectionProperty) {
            for (IDataEntityProperty property : ((ICollectionProperty) entry).getItemType().getProperties()) {
                propertys.add(property.getName());
            }
        }
        return propertys;
    }
}
