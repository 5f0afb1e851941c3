// Stand-in replacement for another application's service (macc/cad RecordCalcDataChangeService), written
// from its caller CostBomRouteRefreshHelper.recordChangedData. Not part of this project: it works on the
// host stand-in's store.
package kd.bos.stub.bizservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * recordCalcChangedData(entity, pks, opKey): writes one change record (entity "cad_calcdatachange":
 * entity, dataid, opkey, changetime) for each of the pks that is a stored object of the entity, and
 * returns the number of records written (an Integer, as the caller casts it to int).
 */
public class RecordCalcDataChangeService {

    public static Integer recordCalcChangedData(String entity, List<Object> pks, String opKey) {
        List<DynamicObject> records = new ArrayList<>(pks.size());
        Date now = new Date();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("id", "in", pks)})) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_calcdatachange");
            record.set("entity", entity);
            record.set("dataid", row.getLong("id"));
            record.set("opkey", opKey);
            record.set("changetime", now);
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return records.size();
    }
}
