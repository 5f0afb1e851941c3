/*
 * Tests the key-column helper against the in-memory store and the SQL database reached through
 * route "cal". Each test gets a fresh org id and a saved cost account, and accountParam stores
 * that account's cad_sysparam row with its key fields. The first test reads key column sets per
 * app and their cost object field map. The second recalculates cost object keys, has wip and
 * half-product keys written to SQL tables, and sets a key on an alloc bill. Expected ids come from
 * keyId, which finds or creates the key through CalcKeyHelper.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class CalcKeycolHelperTest {

    /**
     * Set fresh in setUp before each test; accountParam and both tests read them.
     */
    private long org;
    private long account;

    private static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static Map<String, Object> values(Object... pairs) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * Returns the id of the key for the given dimension pairs, creating it if absent, so it
     * matches the key the helper under test found or created for the same values.
     */
    private static long keyId(Object... pairs) {
        return CalcKeyHelper.getCalcKey(values(pairs), Collections.<String>emptyList(), true).getId();
    }

    /**
     * Inserts one row holding just the id into the given table and column on route cal. The
     * helpers write keys into rows by these ids, so the rows must exist before the helpers run.
     */
    private static void insert(String tableAndKey, long id) {
        DB.executeBatch(DBRoute.of("cal"), "insert into " + tableAndKey + " values (?)",
                Collections.singletonList(new Object[]{id}));
    }

    /**
     * Maps the first column, read as a long, to the second column's object; if the first column
     * repeats, the last row wins.
     */
    private static Map<Long, Object> readH2(String sql) {
        return DB.query(DBRoute.of("cal"), sql, rs -> {
            Map<Long, Object> rows = new HashMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), rs.getObject(2));
            }
            return rows;
        });
    }

    /**
     * Saves a costaccounttabpage parameter for the test's org and account with reductrestorekeycol
     * set; calckeyfield is a comma list of key field names.
     */
    private void accountParam(String appnum, String calckeyfield) {
        DynamicObject param = newObj("cad_sysparam");
        param.set("org", org);
        param.set("costaccount", account);
        param.set("tab", "costaccounttabpage");
        param.set("appnum", appnum);
        param.set("calckeyfield", calckeyfield);
        param.set("reductrestorekeycol", true);
        save(param);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The SQL side is reset along with the store and the key cache, since the second test
        // writes to both.
        DB.reset();
        CalcKeyHelper.accountKeycolLocalCache.clear();
        // The org is only an id; no org record is saved.
        org = MemoryStore.nextId();
        account = save(newObj("cal_bd_costaccount")).getLong("id");
    }

    /** Key columns of an account per app, and the cost object fields they map to. */
    @Test
    public void keyColumnsOfAccount() {
        // This bos_sysparameter row for the org holds diffalloccols, whose comma list
        // getDiffMaterialCalcDim is expected to return as a set.
        DynamicObject sysParam = newObj("bos_sysparameter");
        sysParam.set("app", "/KIUHEXROK3D");
        sysParam.set("org", org);
        sysParam.set("paramkey", "diffalloccols");
        sysParam.set("paramvalue", "calorg,material,assist,lot");
        save(sysParam);
        accountParam("aca", "material,project,lot");
        // This sca_startstdcost row names the account with appnum aca, which getCostaccountAppnum
        // is expected to return.
        DynamicObject start = newObj("sca_startstdcost");
        start.set("appnum", "aca");
        start.getDynamicObjectCollection("entryentity").addNew().set("costaccount", account);
        save(start);
        DynamicObject costObject = newObj("cad_costobject");
        costObject.set("material", MemoryStore.nextId());
        costObject.set("projectnumber", "P1");
        costObject.set("lot", "L1");
        save(costObject);

        // No sca parameter is saved, yet the sca set is expected to be auxpty, lot and material.
        // For aca, the stored calckeyfield list is returned as a set.
        assertEquals(new TreeSet<>(Arrays.asList("auxpty", "lot", "material")), CalcKeycolHelper.getCostaccountKeyCols(org, account, "sca"));
        assertEquals(new TreeSet<>(Arrays.asList("lot", "material", "project")), CalcKeycolHelper.getCostaccountKeyCols(org, account, "aca"));
        assertEquals(new HashSet<>(Arrays.asList("calorg", "material", "assist", "lot")), CalcKeycolHelper.getDiffMaterialCalcDim(org));
        // Although reductrestorekeycol is true, null is expected for the reduct key columns.
        assertNull(CalcKeycolHelper.getCostaccountReductKeyCols(org, account, "aca"));
        assertEquals("aca", CalcKeycolHelper.getCostaccountAppnum(account));
        // The cost object has material, projectnumber and lot, but only material and lot are
        // expected as keys of the field map.
        assertEquals(new HashSet<>(Arrays.asList("material", "lot")),
                CalcKeycolHelper.getCostObjectKeyColFieldMap(org, account, true).keySet());
    }

    /**
     * Keys of the period's aca cost objects (through the cost calculation service), of wip and
     * half-product rows are written by the given SQL; an alloc bill gets its key on the object.
     */
    @Test
    public void writesKeysOfCostObjectsWipRowsAndHalfProducts() {
        accountParam("aca", "material,lot");
        long period = save(newObj("bd_period")).getLong("id");
        // The control entry sets the account's current period to the one the results below use.
        DynamicObject ctrl = newObj("cal_sysctrlentity");
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", account);
        entry.set("currentperiod", period);
        save(ctrl);
        long mat = MemoryStore.nextId();
        long[] objects = new long[3];
        // Object 0 starts with keycolfield lot and is expected to end with material,lot and the
        // key of material plus L0. Object 1 starts with material and keeps it, keyed on material
        // alone. Object 2 has no calc result and keeps calckeycol 0.
        String[] keycolfields = {"lot", "material", "lot"};
        for (int i = 0; i < objects.length; i++) {
            DynamicObject costObject = newObj("cad_costobject");
            costObject.set("material", mat);
            costObject.set("lot", "L" + i);
            costObject.set("keycolfield", keycolfields[i]);
            objects[i] = save(costObject).getLong("id");
            // Only the first two cost objects get a calc result in the period, so only they are
            // recalculated.
            if (i < 2) {
                DynamicObject result = newObj("sca_calcresult");
                result.set("org", org);
                result.set("costaccount", account);
                result.set("period", period);
                result.set("costobject", objects[i]);
                save(result);
            }
        }

        CalcKeycolHelper.costobjectRecalKeycol(org, account, null, "aca");

        DynamicObject written = BusinessDataServiceHelper.loadSingle(objects[0], "cad_costobject");
        assertEquals(keyId("material", mat, "lot", "L0"), written.getLong("calckeycol"));
        assertEquals("material,lot", written.getString("keycolfield"));
        assertEquals(keyId("material", mat), BusinessDataServiceHelper.loadSingle(objects[1], "cad_costobject").getLong("calckeycol"));
        assertEquals("material", BusinessDataServiceHelper.loadSingle(objects[1], "cad_costobject").getString("keycolfield"));
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(objects[2], "cad_costobject").getLong("calckeycol"));

        // The key column set passed to both generators below and to the alloc bill.
        Set<String> keys = new TreeSet<>(Arrays.asList("material", "lot"));
        DynamicObject wip = newObj("aca_ewipenter");
        DynamicObject sub = wip.getDynamicObjectCollection("entryentity").addNew()
                .getDynamicObjectCollection("subentryentity").addNew();
        sub.set("submateriel", mat);
        sub.set("lot", "W");
        sub.set("calckeycol", 0L);
        long wipId = save(wip).getLong("id");
        // The nested entry id is read back from the store, since it is assigned on save.
        long detail = MemoryStore.get("aca_ewipenter", wipId).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity").get(0).getLong("id");
        DynamicObject element = newObj("cad_subelement");
        element.set("type", "001");
        DynamicObject half = newObj("sca_halfprdstructure");
        half.set("material", mat);
        half.set("lot", "H");
        half.set("calckeycol", 0L);
        DynamicObject child = half.getDynamicObjectCollection("entryentity").addNew();
        child.set("submaterial", mat);
        child.set("sublot", "C");
        child.set("subelement", save(element));
        child.set("subcalckeycol", 0L);
        long halfId = save(half).getLong("id");
        long childId = half.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        // The wip detail row and the half-product child row must exist in their SQL tables before
        // the generators run, since the keys of these rows are read back from there and not from
        // the store.
        insert("t_aca_ewipentersubentry (fdetailid)", detail);
        insert("t_sca_halfprdstructentry (fentryid)", childId);

        CalcKeycolHelper.wipEntryGenKeycol(org, account, Collections.singletonList(wipId), keys);
        CalcKeycolHelper.halfPrdStructGenKeycol(org, account, Collections.singletonList(halfId), "sca", keys);

        // The wip row is keyed on material and lot W. The half-product header key is checked on
        // the stored object, and the child key, with lot C from sublot, in the SQL table.
        assertEquals(keyId("material", mat, "lot", "W"), readH2("select fdetailid, fcalckeycolid from t_aca_ewipentersubentry").get(detail));
        assertEquals(keyId("material", mat, "lot", "H"), BusinessDataServiceHelper.loadSingle(halfId, "sca_halfprdstructure").getLong("calckeycol"));
        assertEquals(keyId("material", mat, "lot", "C"), readH2("select fentryid, fsubcalckeycolid from t_sca_halfprdstructentry").get(childId));

        // lotcoderule A is expected to give the lot part of the key, so the alloc bill ends with
        // keycolfield material,lot and the matching key id set on the object itself.
        DynamicObject alloc = newObj("aca_matalloc");
        alloc.set("material", mat);
        alloc.set("lotcoderule", "A");
        CalcKeycolHelper.genMatAllocCalcKey(keys, "lot", null, alloc, newObj("sca_matusecollect"), "aca");
        assertEquals("material,lot", alloc.getString("keycolfield"));
        assertEquals(keyId("material", mat, "lot", "A"), alloc.getLong("calckeycol"));
    }
}
