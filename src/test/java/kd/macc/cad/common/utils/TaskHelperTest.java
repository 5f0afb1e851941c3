/*
 * Checks two TaskHelper builders. initTaskRecord copies a task configuration and its entries into
 * a saved task record, and initRedutCalcReport turns a calculation parameter object into a saved
 * report. Each returns an id, which the test loads back to inspect. The executing user comes from
 * RequestContext, set before and cleared after each test.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

import net.sf.json.JSONObject;

public class TaskHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // User "42" is expected back as the record's executor, 42L.
        RequestContext.get().setUserId("42");
    }

    @After
    public void clearContext() {
        RequestContext.set(null);
    }

    /** A task record copies its configuration and sub-tasks; a reduction report keeps the other accounts. */
    @Test
    public void taskRecordAndReductionReportAreSaved() {
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("sca_taskconfig");
        config.set("name", "calc");
        // Two config entries, check then calculate, in that order.
        for (String sub : new String[]{"check", "calculate"}) {
            DynamicObject entry = config.getDynamicObjectCollection("entryentity").addNew();
            entry.set("subnextentity", "sca_" + sub);
        }
        SaveServiceHelper.save(new DynamicObject[]{config});

        // initTaskRecord returns the new record's id, which is loaded from sca_taskrecord.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(TaskHelper.initTaskRecord(config.getLong("id")), "sca_taskrecord");
        assertEquals("calc", record.getString("taskname"));
        assertEquals(config.getLong("id"), record.getLong("taskconfig"));
        assertEquals(42L, record.getLong("executor"));
        DynamicObjectCollection subs = record.getDynamicObjectCollection("entryentity");
        assertEquals(2, subs.size());
        DynamicObjectCollection configEntries = config.getDynamicObjectCollection("entryentity");
        // Each sub-task points to its config entry through detailconfig. seq counts from 1, so the
        // second sub-task has seq 2.
        assertEquals(configEntries.get(1).getPkValue(), subs.get(1).get("detailconfig"));
        assertEquals("sca_calculate", subs.get(1).getString("subnextentity"));
        assertEquals(2, subs.get(1).getInt("seq"));
        // Only the first sub-task gets a start time; the second is still unset.
        assertNotNull(subs.get(0).getDate("substarttime"));
        assertNull(subs.get(1).getDate("substarttime"));

        JSONObject calcParam = new JSONObject();
        calcParam.put("currencyId", 7401L);
        calcParam.put("calOrgId", 7001L);
        calcParam.put("costAccountId", 7101L);
        calcParam.put("periodId", 7301L);
        // The related accounts include the report's own account, 7101.
        calcParam.put("relationCostAccountIds", Arrays.asList(7101L, 7102L));
        Date start = new Date();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(
                TaskHelper.initRedutCalcReport(config.getLong("id"), calcParam, start, "reduct"), "sca_reductreport");
        // costaccount comes from costAccountId. calcParam has no production-org entry, and prdorg
        // is expected null.
        assertEquals(7101L, report.getLong("costaccount"));
        assertEquals(start, report.getDate("starttime"));
        assertNull(report.get("prdorg"));
        DynamicObjectCollection related = report.getDynamicObjectCollection("relacostaccount");
        // Of 7101 and 7102, only 7102 is kept in relacostaccount, so the report's own account is
        // left out.
        assertEquals(1, related.size());
        assertEquals(7102L, related.get(0).getLong("fbasedataid"));
    }
}
