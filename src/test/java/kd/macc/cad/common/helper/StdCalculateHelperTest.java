/*
 * Exercises StdCalculateHelper against records saved through the service helpers. It covers BOM
 * trees with their calc records, price schemes and parameters, and the sales-order path:
 * configured BOM expansion, calc-log status updates, status repair while a lock is held, and
 * transmit-time lookup from manufacturing orders. `obj` saves any entity from name and value
 * pairs. `bom` links a cost BOM with one child keycol to a bomsetting of the cost type, and
 * `record` saves a calc record with one simulation result. `statuses` reads one log field ordered
 * by salorderentryid, and each test starts from an empty MemoryStore.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

/**
 * Needed for the deprecated Date(year, month, day) constructor used for fixed times, which counts
 * years from 1900 and months from 0.
 */
@SuppressWarnings("deprecation")
public class StdCalculateHelperTest {

    private static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject bom(long costType, String keycol, String childKeycol) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("cad_costbom");
        bom.set("keycol", keycol);
        // The BOM's keycol is the parent and its single entry's entrykeycol the child, so chained
        // calls build a tree level by level.
        bom.getDynamicObjectCollection("entry").addNew().set("entrykeycol", childKeycol);
        SaveServiceHelper.save(new DynamicObject[]{bom});
        return obj("cad_bomsetting", "costtype", costType, "bom", bom.getLong("id"), "keycol", keycol);
    }

    private static long record(long costType, String name, String keycol) {
        long id = obj("cad_stdcalcrecord", "costtype", costType, "name", name, "keycol", keycol).getLong("id");
        // Each record gets one simulation result, so a deletion can be checked in both tables.
        obj("cad_calcsimulationresult", "costtype", costType, "calcrecord", id);
        return id;
    }

    private static List<String> statuses(String field) {
        List<String> result = new java.util.ArrayList<>();
        for (DynamicObject log : QueryServiceHelper.query("sca_salorderstdcalclog", field,
                new QFilter[0], "salorderentryid")) {
            result.add(log.getString(field));
        }
        return result;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Deleting a calc record takes its namesakes over the whole BOM tree; default price scheme; parameter. */
    @Test
    public void deletesRecordsOfBomTreeAndReadsSettings() {
        long ct = MemoryStore.nextId();
        // The two BOMs form the chain TOP to MID to LOW under cost type ct.
        bom(ct, "TOP", "MID");
        bom(ct, "MID", "LOW");
        // Three records named R sit on the tree, "other" sits on it under another name, and the R
        // on ELSE sits off the tree.
        long mid = record(ct, "R", "MID");
        record(ct, "R", "TOP");
        record(ct, "R", "LOW");
        long kept = record(ct, "other", "LOW");
        long unrelated = record(ct, "R", "ELSE");
        // Starting from MID, the walk reaches both its parent and its child.
        assertEquals(new HashSet<>(Arrays.asList("TOP", "MID", "LOW")),
                StdCalculateHelper.getBomTreeKeycols(ct, Collections.singleton("MID")));
        // Deleting MID's record also removes the R records of TOP and LOW, which gives 3. The
        // records "other" and R on ELSE remain, along with their two simulation results.
        assertEquals(3, StdCalculateHelper.deleteResultRecordDatas(new Object[]{mid}));
        assertEquals(new HashSet<>(Arrays.asList(kept, unrelated)), new HashSet<>(
                QueryServiceHelper.queryPrimaryKeys("cad_stdcalcrecord", new QFilter[0], null, -1)));
        assertEquals(2, QueryServiceHelper.query("cad_calcsimulationresult", "id", new QFilter[0]).size());

        // Only the plan flagged default is returned. A cost type without any plan gives 0, not
        // null.
        obj("cad_calcruleplan", "costtype", ct, "default", false, "enable", "1");
        long plan = obj("cad_calcruleplan", "costtype", ct, "default", true, "enable", "1").getLong("id");
        assertEquals(Long.valueOf(plan), StdCalculateHelper.getPriceSchemeId(ct));
        assertEquals(Long.valueOf(0L), StdCalculateHelper.getPriceSchemeId(MemoryStore.nextId()));
        // A cad_bgparam value is read by key, and an unknown key gives null.
        obj("cad_bgparam", "key", "stdcalc", "value", "true");
        assertEquals("true", StdCalculateHelper.getParamValue("stdcalc"));
        assertNull(StdCalculateHelper.getParamValue("missing"));
    }

    /** Sales-order calc: configured BOMs through the selection service, then the calc logs. */
    @Test
    public void salesOrderConfigBomsAndCalcLogs() {
        long manuOrg = MemoryStore.nextId();
        long material = MemoryStore.nextId();
        long failedMaterial = MemoryStore.nextId();
        long child = MemoryStore.nextId();
        // CC1 has a manufacturing BOM of manuOrg and CC2 has none, so CC2's material is the one
        // expected in failMatIds.
        long code = obj("bd_configuredcode", "number", "CC1", "material", material).getLong("id");
        long noBom = obj("bd_configuredcode", "number", "CC2", "material", failedMaterial).getLong("id");
        DynamicObject mftBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        mftBom.set("configuredcode", code);
        mftBom.set("createorg", manuOrg);
        mftBom.getDynamicObjectCollection("entry").addNew().set("entrymaterial", child);
        SaveServiceHelper.save(new DynamicObject[]{mftBom});
        Set<Long> failMatIds = new HashSet<>();
        // The one JSON string keys the expanded BOM by CC1's id, and each entry carries a child
        // material.
        List<String> result = StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, Arrays.asList(code, noBom),
                new Date(), false, failMatIds);
        assertEquals(1, result.size());
        JSONObject expanded = JSON.parseObject(result.get(0)).getJSONObject(String.valueOf(code));
        assertEquals(child, expanded.getJSONArray("entry").getJSONObject(0).getLongValue("material"));
        assertEquals(Collections.singleton(failedMaterial), failMatIds);

        long ct = MemoryStore.nextId();
        long track = MemoryStore.nextId();
        // All three logs start at status 01, with their last run two hours earlier (7,200,000 ms).
        Date old = new Date(System.currentTimeMillis() - 7200_000L);
        for (long entry = 1; entry <= 3; entry++) {
            obj("sca_salorderstdcalclog", "salorderentryid", entry, "costtype", ct, "manuorg", manuOrg,
                    "material", material, "configuredcode", code, "tracknumber", entry, "status", "01",
                    "lastexecdate", old);
        }
        // The key joins material, 0, code and track number with @, and only entry 1's track number
        // matches it. Entry 1 becomes 02 with a blank log, entry 2 becomes 03 with the message,
        // and entry 3 stays untouched.
        StdCalculateHelper.updateSalOrderLogs(Arrays.asList(1L, 2L), Collections.singletonList(
                material + "@0@" + code + "@1"), null, true, "no bom", 9L);
        assertEquals(Arrays.asList("02", "03", "01"), statuses("status"));
        assertEquals(Arrays.asList(" ", "no bom", ""), statuses("execlog"));
        // Entry 2's updatestatu becomes F, and, as the checks show, its execlog is reset to a
        // blank.
        StdCalculateHelper.updateLogStatusInfo(Collections.singletonList(2L), "F", null, false);
        assertEquals(Arrays.asList("", "F", ""), statuses("updatestatu"));
        assertEquals(Arrays.asList(" ", " ", ""), statuses("execlog"));

        // The calculate lock on ct is held when updateDataStatus runs. Entry 3 moves from 01 to
        // 03, and the later release call returns false.
        MutexHelper.require("cad_stdcalcnew", ct, "calculate", true, new StringBuilder());
        StdCalculateHelper.updateDataStatus();
        assertEquals(Arrays.asList("02", "03", "03"), statuses("status"));
        assertFalse(MutexHelper.release("cad_stdcalcnew", "calculate", String.valueOf(ct)));

        Date transmitted = new Date(125, 0, 5);
        // This order line has the same manufacturing org, material, code and track number as log
        // 4, so its transmittime is the one copied.
        order("pom_mftorder", manuOrg, material, code, track, transmitted);
        long org = MemoryStore.nextId();
        obj("sca_salorderstdcalclog", "salorderentryid", 4L, "org", org, "manuorg", manuOrg, "material", material,
                "configuredcode", code, "tracknumber", track);
        // The first argument is null, so logs are picked by org.
        StdCalculateHelper.updateSalOrderLogTime(null, Collections.singletonList(org));
        DynamicObject log = QueryServiceHelper.queryOne("sca_salorderstdcalclog", "transmittime",
                new QFilter[]{new QFilter("salorderentryid", "=", 4L)});
        assertEquals(transmitted, log.getDate("transmittime"));
    }

    /** A log gets the earliest transmit time of its orders, whichever order table it is in. */
    @Test
    public void salesOrderLogTakesEarliestTransmitTime() {
        long manuOrg = MemoryStore.nextId();
        long material = MemoryStore.nextId();
        long code = MemoryStore.nextId();
        long track = MemoryStore.nextId();
        Date[] times = {new Date(125, 0, 5), new Date(125, 0, 2)};
        String[] entities = {"pom_mftorder", "om_mftorder"};
        for (int i = 0; i < 2; i++) {
            // One order goes into each order table with the same keys, and the om_mftorder one
            // carries the earlier time.
            order(entities[i], manuOrg, material, code, track, times[i]);
        }
        long org = MemoryStore.nextId();
        long log = obj("sca_salorderstdcalclog", "org", org, "manuorg", manuOrg, "material", material,
                "configuredcode", code, "tracknumber", track).getLong("id");
        // The org list is null, so the log is picked by id. The result is the earliest
        // transmittime across both tables.
        StdCalculateHelper.updateSalOrderLogTime(Collections.singletonList(log), null);
        assertEquals(times[1], QueryServiceHelper.queryOne("sca_salorderstdcalclog", "transmittime",
                new QFilter[]{new QFilter("id", "=", log)}).getDate("transmittime"));
    }

    /** An order of the manufacturing org with one line of the material, configured code and track number. */
    private static void order(String entity, long manuOrg, long material, long code, long track, Date transmitted) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        order.set("org", manuOrg);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        // The line's material is a bd_materialmftinfo record whose masterid is the material id,
        // not the material id itself.
        row.set("material", obj("bd_materialmftinfo", "masterid", material));
        row.set("configuredcode", code);
        row.set("tracknumber", track);
        row.set("transmittime", transmitted);
        SaveServiceHelper.save(new DynamicObject[]{order});
    }
}
