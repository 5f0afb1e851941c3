/*
 * Follows one collection report through a run: saved once after its base info is logged, then
 * given cost centers, work centers, steps and an error and saved again, after which the reloaded
 * cad_colreport record is checked field by field.
 */
package kd.macc.cad.common.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.base.CollectReportContext;
import kd.macc.cad.common.enums.CollectObjectEnum;
import kd.macc.cad.common.enums.CollectStatus;

public class CollectReportTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** A run logs its steps and an error, then saves the report once more at its end. */
    @Test
    public void collectionReportIsSavedWithItsStepsAndConfig() {
        CollectReport report = new CollectReportContext().getCollectReport();
        report.logBaseInfo(7001L, CollectObjectEnum.MAT_USE, "sca");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(Boolean.TRUE)});

        // Cost center 7101 becomes the single config row; its work centers come from the map
        // logged next.
        report.setReProCostCenters(new ArrayList<>(Collections.singletonList(7101L)));
        report.logWorkCenterMap(Collections.singletonMap(7101L, Arrays.asList(7201L, 7202L)));
        // Step rows: step one ends with logStatusChange SUCCESS and tip done, then step two ends
        // with logError, giving a FAILURE row whose tip is failed.
        report.logReportDetail("step one");
        report.logStatusChange(CollectStatus.SUCCESS, "done");
        report.logReportDetail("step two");
        report.logError(new IllegalStateException("boom"), "failed");
        SaveServiceHelper.save(new DynamicObject[]{report.transfer2Dynamic(Boolean.FALSE)});

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(report.getId(), "cad_colreport");
        assertEquals(7001L, saved.getLong("org"));
        // MAT_USE is stored as mat in colobj.
        assertEquals("mat", saved.getString("colobj"));
        // logError is what sets the report's error flag.
        assertTrue(saved.getBoolean("error"));
        DynamicObjectCollection steps = saved.getDynamicObjectCollection("entryentity");
        assertEquals(2, steps.size());
        assertEquals(CollectStatus.SUCCESS.getKey(), steps.get(0).getString("result"));
        assertEquals("done", steps.get(0).getString("tip"));
        assertEquals(CollectStatus.FAILURE.getKey(), steps.get(1).getString("result"));
        assertEquals("failed", steps.get(1).getString("tip"));
        DynamicObjectCollection configs = saved.getDynamicObjectCollection("configentry");
        assertEquals(1, configs.size());
        assertEquals(7101L, configs.get(0).getLong("costcenter"));
        // The config row's calculation method is expected to read 工单法.
        assertEquals("工单法", configs.get(0).getString("calmethod"));
        List<Long> workCenters = new ArrayList<>();
        // srcworkcenter is a multi-value field whose rows each hold one work center in
        // fbasedataid, in the order logged.
        configs.get(0).getDynamicObjectCollection("srcworkcenter").forEach(r -> workCenters.add(r.getLong("fbasedataid")));
        assertEquals(Arrays.asList(7201L, 7202L), workCenters);
    }
}
