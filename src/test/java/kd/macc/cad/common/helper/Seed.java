/*
 * Builds and saves DynamicObject test records. `save` copies alternating field name and value
 * pairs onto an object, saves it through SaveServiceHelper and returns that same object. `id`
 * reads the record's primary key back as a long.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves records into the host stand-in for the tests of this package. */
final class Seed {

    private Seed() {
    }

    static DynamicObject save(DynamicObject obj, Object... props) {
        // `props` must alternate a String name with its value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < props.length; i += 2) {
            obj.set((String) props[i], props[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static DynamicObject save(String entity, Object... props) {
        return save(BusinessDataServiceHelper.newDynamicObject(entity), props);
    }

    static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }
}
