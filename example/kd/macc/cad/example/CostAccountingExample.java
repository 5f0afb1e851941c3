/*
 * Creates a minimal set of base records, sets the request context's user and org, then calls three
 * library jobs and prints what they return. The records are an organization, a monthly period, a
 * calculation policy, a cost account with its system control entry, two materials and a cost type.
 * Each record is saved before any later record or the context refers to it, so those references
 * point to saved rows that have ids. The three jobs read the cost account's current period, count
 * the materials of the cost type, and write a collection report.
 */
package kd.macc.cad.example;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.dto.CollectReport;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * Does the host's part and no more: sets the request context, saves a few records into the host
 * stand-in, calls three jobs of the library and prints what they return.
 */
public class CostAccountingExample {

    public static void main(String[] args) {
        DynamicObject org = save("bos_org", "number", "ORG01", "name", "Example org");
        // masterid is set to the record's own id, which is read only after the first save, so the
        // org has to be saved a second time to keep it.
        org.set("masterid", org.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{org});
        // The org id comes from the saved org record, so the context is filled only after that
        // record exists.
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId("1001");
        context.setOrgId(org.getLong("id"));

        DynamicObject periodType = save("bd_periodtype", "number", "MONTH");
        DynamicObject period = save("bd_period", "periodtype", periodType, "number", "2026-12",
                "periodyear", 2026, "periodnumber", 12, "begindate", new Date(), "enddate", new Date(),
                "isadjustperiod", false);
        DynamicObject policy = save("cal_bd_calpolicy", "periodtype", periodType);
        DynamicObject costAccount = save("cal_bd_costaccount", "number", "CA01", "calorg", org, "calpolicy", policy);
        // Built by hand rather than through save because the cost account and current period go on
        // a row of the "entry" collection, which save's flat name and value pairs cannot reach.
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject ctrlEntry = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlEntry.set("costaccount", costAccount);
        ctrlEntry.set("currentperiod", period);
        SaveServiceHelper.save(new DynamicObject[]{ctrl});
        for (String number : new String[]{"MAT01", "MAT02"}) {
            DynamicObject material = save("bd_material", "number", number, "enable", true);
            // Same two-step save as the org: the id read from the first save becomes the
            // material's own masterid.
            material.set("masterid", material.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{material});
        }
        DynamicObject costType = save("cad_costtype", "number", "CT01", "createorg", org, "ctrlstrategy", "7");

        DynamicObject current = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
        System.out.println("Current period of cost account CA01: " + current.getString("number"));

        System.out.println("Materials of cost type CT01: "
                + CostTypeHelper.getMaterialByCostType(costType.getLong("id")).size());

        // The report is saved once right after its base info is logged, and again after a step
        // detail and a SUCCESS status are logged.
        CollectReport report = new CollectReportContext().getCollectReport();
        report.logBaseInfo(org.getLong("id"), CollectObjectEnum.MAT_USE, "sca");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(Boolean.TRUE)});
        report.logReportDetail("collect material use");
        report.logStatusChange(CollectStatus.SUCCESS, "done");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(Boolean.FALSE)});
        // get(0) needs at least one row in entryentity, or it throws IndexOutOfBoundsException.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_colreport");
        System.out.println("Collection report steps saved: "
                + saved.getDynamicObjectCollection("entryentity").size() + ", first tip: "
                + saved.getDynamicObjectCollection("entryentity").get(0).getString("tip"));
    }

    /**
     * fields holds alternating name and value pairs, so save("bd_periodtype", "number", "MONTH")
     * sets number to "MONTH". An odd count throws ArrayIndexOutOfBoundsException at fields[i + 1],
     * and a name that is not a String throws ClassCastException. The object is returned after
     * saving so callers can read its id.
     */
    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            obj.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }
}
