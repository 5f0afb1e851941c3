/*
 * Copies every property of one DynamicObject onto another except the id, descending into entry
 * collections by adding a new target row per source row and copying into it recursively.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体对象工具类
 */
public class EntityUtil {

    private static final String ID = "id";

    /**
     * 把源对象的属性（含分录，逐行新建）复制到目标对象，不复制 id
     */
    public static void copyPropertiesWithOutId(DynamicObject target, DynamicObject source) {
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            // The case-insensitive skip applies at every nesting level, so copied entry rows never
            // take the source rows' ids.
            if (ID.equalsIgnoreCase(name)) {
                continue;
            }
            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    // Rows are appended; rows already in the target collection are kept.
                    copyPropertiesWithOutId(targetRows.addNew(), sourceRow);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
