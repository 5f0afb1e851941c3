/*
 * Tests the cost update helper end to end against the in-memory store and a stub database. It
 * covers: the settings read from the system parameter, the periods from a cost account's current
 * period, the keys related to an update bill, the report link parameters, opening the update
 * wizard, and the size limit read from a database parameter. Four monthly periods are built around
 * the current month. A cost type is tied to an org and cost account, and the start period and
 * current period are recorded on separate bills. Later checks reuse the bill built in the
 * related-keys part, so the order of steps matters.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.DataModelStub;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormViewStub;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.StorageInfoRptParam;

public class CostUpdateHelperTest {

    /**
     * Converts a calendar day to a Date at midnight in the system time zone.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The month period of the type, monthOffset months from today's month. */
    private static long period(DynamicObject type, int monthOffset) {
        // Offset -1 gives the first day of last month and offset 2 the first day of the month
        // after next. Each period ends one second before the next month's first day.
        LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(monthOffset);
        return save("bd_period", "periodtype", type, "periodyear", first.getYear(), "periodnumber",
                first.getMonthValue(), "begindate", date(first), "enddate", new Date(date(first.plusMonths(1)).getTime() - 1000L),
                "isadjustperiod", false).getLong("id");
    }

    /**
     * Collects the ids matching the filters, ordered by id.
     */
    private static List<Long> ids(String entity, QFilter... filters) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", filters, "id").forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** Settings, periods, related keys, report link, wizard and size limit of a cost update. */
    @Test
    public void costUpdateOfTargetCostType() {
        MemoryStore.clear();
        long org = MemoryStore.nextId();
        DynamicObject type = save("bd_periodtype", "number", "M");
        // The four periods follow one another: start is last month, current is this month, then
        // next and later.
        long start = period(type, -1);
        long current = period(type, 0);
        long next = period(type, 1);
        long later = period(type, 2);
        DynamicObject account = save("cal_bd_costaccount", "enable", true,
                "calpolicy", save("cal_bd_calpolicy", "periodtype", type));
        long costType = save("cad_costtype", "number", "T").getLong("id");
        // The assignment runs over a very wide validity window, so it is current whenever the test
        // runs.
        save("cal_bd_costtypeorg", "costtype", costType, "calorg", org, "costaccount", account, "bizstatus", "1",
                "effectdate", date(LocalDate.of(2020, 1, 1)), "invaliddate", date(LocalDate.of(2100, 1, 1)));
        // The org's parameter turns update by period on and full update off.
        save("cad_sysparam", "org", org, "costaccount", account, "tab", "costaccounttabpage", "appnum", "sca",
                "isupdatebyperiod", true, "isallupdate", false);
        DynamicObject startCost = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        startCost.set("org", org);
        startCost.set("appnum", "sca");
        DynamicObject row = startCost.getDynamicObjectCollection("entryentity").addNew();
        row.set("costaccount", account);
        row.set("isenabled", true);
        row.set("calpolicy", account.get("calpolicy"));
        row.set("startperiod", start);
        SaveServiceHelper.save(new DynamicObject[]{startCost});
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", org);
        DynamicObject ctrlRow = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", account);
        ctrlRow.set("startperiod", start);
        ctrlRow.set("currentperiod", current);
        // The control row marks current as the current period and start as the start period of the
        // cost account.
        SaveServiceHelper.save(new DynamicObject[]{ctrl});

        assertTrue(CostUpdateHelper.isUpdateByPeriod(costType));
        assertFalse(CostUpdateHelper.getIsAllUpdate(costType));
        // The expected period list begins at the control row's current period and stops at next.
        // Neither start nor later appears, whether the lookup goes through the cost type or
        // through the org and account.
        assertEquals(Arrays.asList(current, next), CostUpdateHelper.getPeriodIds(costType));
        assertEquals(Arrays.asList(current, next), CostUpdateHelper.getPeriodIds(org, account.getLong("id")));
        // The report filter covers all four periods, start included.
        assertEquals(Arrays.asList(start, current, next, later),
                ids("bd_period", CostUpdateHelper.getRptPeriodQFilter(costType)));

        // related keys: the bill's material key, and the keys sharing its root node in the source cost type
        long srcType = save("cad_costtype", "number", "S").getLong("id");
        DynamicObject material = save("bd_material", "number", "M1");
        Map<String, Object> values = new HashMap<>();
        values.put("material", material.getLong("id"));
        // The calculation key is built from the material alone.
        long matKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getId();
        // Result 901 holds the material's key as a sub key under root R1. Result 902 shares root
        // R1, and 903 has root R2, so 903 must not be returned.
        DynamicObject parent = save("cad_calcsimulationresult", "costtype", srcType, "keycolid", 901L, "rootnode", "R1");
        parent.getDynamicObjectCollection("entryentity").addNew().set("subkeycolid", matKey);
        SaveServiceHelper.save(new DynamicObject[]{parent});
        save("cad_calcsimulationresult", "costtype", srcType, "keycolid", 902L, "rootnode", "R1");
        save("cad_calcsimulationresult", "costtype", srcType, "keycolid", 903L, "rootnode", "R2");
        DynamicObject bill = save("cad_costupdatenew", "srccosttype", srcType, "targetcosttype", costType,
                "updatetime", new Date(), "iscalccurlevel", false);
        bill.getDynamicObjectCollection("entryentity").addNew().set("material", material);
        Map<Long, String> expected = new HashMap<>();
        expected.put(matKey, "1");
        expected.put(901L, "2");
        expected.put(902L, "2");
        // The material's own key is marked "1", and keys reached through its root node are marked
        // "2".
        assertEquals(expected, CostUpdateHelper.getRelatedKeyCols(bill));

        // The report parameter must start at the current period and carry the org.
        ReportShowParameter report = CostUpdateHelper.getReportShowParameter("storageinforpt", bill.getLong("id"));
        assertEquals("cad_storageinforpt", report.getFormId());
        StorageInfoRptParam param = SerializationUtils.fromJsonString(
                report.getCustomParam(StorageInfoRptParam.class.getName()), StorageInfoRptParam.class);
        assertEquals(Long.valueOf(current), param.getStartPeriodId());
        assertEquals(Long.valueOf(org), param.getOrgId());

        FormViewStub view = new FormViewStub("cad_costupdatenew", new DataModelStub(bill, "entryentity"));
        // The passed map holds costupdateid 1L, yet the shown wizard must carry the bill's id and
        // have the view's page as its parent.
        CostUpdateHelper.showUpdateWizard(view, Collections.singletonMap("costupdateid", 1L), bill.getLong("id"));
        FormShowParameter wizard = view.getShownForms().get(0);
        assertEquals("cad_updatewizard", wizard.getFormId());
        assertEquals(bill.getLong("id"), ((Number) wizard.getCustomParam("costupdateid")).longValue());
        assertEquals(view.getPageId(), wizard.getParentPageId());

        // The table is reset first, so only the four inserted rows count: three for id 7 and one
        // for id 8.
        DB.reset();
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_costupestbish_cost (fid) values (?)",
                Arrays.asList(new Object[]{7L}, new Object[]{7L}, new Object[]{7L}, new Object[]{8L}));
        save("im_invdbparam", "key", "costupdate_maxsize", "value", "2");
        // With the limit at 2, id 7 with three rows is expected to be enabled, and id 8 with one
        // row is not.
        assertTrue(CostUpdateHelper.isEnabledUpdate(7L));
        assertFalse(CostUpdateHelper.isEnabledUpdate(8L));
    }
}
