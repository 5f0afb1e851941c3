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

/** Design metadata described from the store: an entity is known once objects of it are saved. */
public class MetadataDao {
    /** The metadata id of an entity (its number), or null when the store holds none of it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return MemoryStore.list(number).isEmpty() ? null : number;
    }

    /** An entity whose objects carry a bill status is a bill; its bos_formmeta record (number) names its billtypepara. */
    public static Object readMeta(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        List<DynamicObject> objects = MemoryStore.list(id);
        if (objects.isEmpty()) {
            return null;
        }
        if (!objects.get(0).containsProperty("billstatus")) {
            return new EntityMetadata(new MainEntity());
        }
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "billtypepara",
                new QFilter[] {new QFilter("number", "=", id)});
        return new EntityMetadata(new BillEntity(form == null ? null : form.getString("billtypepara")));
    }
}
