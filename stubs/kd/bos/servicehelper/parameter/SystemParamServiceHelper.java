// Stand-in for the host platform's API (kd.bos.servicehelper.parameter): parameters are records in
// the store. An app parameter is a "bos_sysparameter" record with "app", "org", "paramkey" and
// "paramvalue"; a bill-type parameter is the record of the parameter form whose "billtype" is the
// bill type.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {

    /** The value set for the app, org and key; null when none is set. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctBookId, String key) {
        QFilter filter = new QFilter("app", "=", appId);
        filter.and("org", "=", orgId);
        filter.and("paramkey", "=", key);
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "paramvalue", new QFilter[] {filter});
        return row == null ? null : row.get("paramvalue");
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        if (paramFormId == null) {
            return null; // the bill has no parameter form
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(paramFormId, "id",
                new QFilter[] {new QFilter("billtype", "=", billTypeId)});
        return rows.length == 0 ? null : rows[0];
    }
}
