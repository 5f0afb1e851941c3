// Stand-in for the host platform's API (kd.bos...): in-memory, only the members this library calls.
package kd.bos.metadata.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * Design metadata described from the store: a form is known by its bos_formmeta record (number,
 * billtypepara), which makes it a bill, or once objects of it are saved.
 */
public class MetadataDao {
    /** The metadata id of an entity (its number), or null when the store knows none of it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return formMeta(number) == null && MemoryStore.list(number).isEmpty() ? null : number;
    }

    private static DynamicObject formMeta(String number) {
        return QueryServiceHelper.queryOne("bos_formmeta", "billtypepara",
                new QFilter[] {new QFilter("number", "=", number)});
    }

    /** A form with a bos_formmeta record, or whose objects carry a bill status, is a bill. */
    public static Object readMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        DynamicObject form = formMeta(id);
        if (form != null) {
            return new EntityMetadata(new BillEntity(form.getString("billtypepara")));
        }
        List<DynamicObject> objects = MemoryStore.list(id);
        if (objects.isEmpty()) {
            return null;
        }
        boolean bill = objects.get(0).containsProperty("billstatus");
        return new EntityMetadata(bill ? new BillEntity(null) : new MainEntity());
    }
}
