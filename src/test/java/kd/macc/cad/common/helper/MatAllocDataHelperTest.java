/*
 * Checks the material allocation helpers on an in-memory store. getImportData and
 * getImportDataToList pick the material-use bill entries of a cost account and period that still
 * need allocating. getCalCostRecord groups cost record sub-entries by bill and entry. getMatCost
 * finds a material's standard cost through the cost type linked to an org and cost account.
 * setMatAllocStdNull fills allocation records from their own org's allocation standard.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.id;
import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;

public class MatAllocDataHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Use rows not yet allocated, their cost records, and the material's standard cost. */
    @Test
    @SuppressWarnings("deprecation")
    public void importDataCostRecordsAndMatCost() {
        long org = MemoryStore.nextId();
        long account = id(save("cal_bd_costaccount", "number", "CA"));
        // The period covers one month. The first bill's book date falls inside it and the second
        // bill's falls in the following month, so only the first bill's three entries are in play.
        long period = id(save("bd_period", "begindate", new Date(125, 0, 1), "enddate", new Date(125, 0, 31)));
        DynamicObject m1 = save("bd_material", "number", "M1");
        DynamicObject m2 = save("bd_material", "number", "M2");
        Date audit = new Date(125, 0, 20);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matusecollect");
        DynamicObject e1 = bill.getDynamicObjectCollection("entryentity").addNew();
        e1.set("material", m1);
        DynamicObject e2 = bill.getDynamicObjectCollection("entryentity").addNew();
        e2.set("material", m2);
        DynamicObject e3 = bill.getDynamicObjectCollection("entryentity").addNew();
        e3.set("material", m2);
        // The bill's audit date, held in audit, is what the allocation records' nsrcauditdate is
        // compared against below.
        save(bill, "billstatus", "C", "org", org, "manuorg", 0L, "appnum", "sca", "bookdate", new Date(125, 0, 10),
                "auditdate", audit);
        save("sca_matusecollect", "billstatus", "C", "org", org, "appnum", "sca", "bookdate", new Date(125, 1, 10));
        Object[] alloc = {"org", org, "costaccount", account, "period", period, "appnum", "sca"};
        // e1 is allocated with a source audit date earlier than the bill's, and e3 with the bill's
        // own audit date; e2 has no allocation record.
        save(save("sca_matalloc", alloc), "matcollect", id(e1), "nsrcauditdate", new Date(125, 0, 5));
        save(save("sca_matalloc", alloc), "matcollect", id(e3), "nsrcauditdate", audit);
        // The helpers read the org, manufacturing org, cost account and period from these keys.
        Map<String, Object> map = new HashMap<>();
        map.put("org", org);
        map.put("manuorg", 0L);
        map.put("costaccountId", account);
        map.put("currentperiodId", period);

        DynamicObjectCollection rows = MatAllocDataHelper.getImportData(map, "sca");
        // Only e2, with material M2, comes back; e3 is left out, its allocation carrying the
        // bill's current audit date.
        assertEquals(1, rows.size());
        assertEquals(id(e2), rows.get(0).getLong("entryid"));
        assertEquals(id(m2), rows.get(0).getLong("material"));
        // The list form also returns e1, whose allocation carries an earlier audit date.
        // Afterwards a single allocation record remains, which fits e1's record being removed
        // while e3's is kept.
        assertEquals(Arrays.asList(id(e1), id(e2)), MatAllocDataHelper.getImportDataToList(map, "sca"));
        assertEquals(1, QueryServiceHelper.query("sca_matalloc", "matcollect", null).size());

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        DynamicObject re = record.getDynamicObjectCollection("entry").addNew();
        re.set("bizbillentryid", id(e1));
        // Two cost element rows under e1's entry give the two records expected below.
        re.getDynamicObjectCollection("subentrycostelement").addNew().set("sub_actualcost", BigDecimal.ONE);
        re.getDynamicObjectCollection("subentrycostelement").addNew().set("sub_actualcost", BigDecimal.TEN);
        save(record, "bizbillid", id(bill), "costaccount", account, "billstatus", "C");
        // The result is keyed by bill id, then by bill entry id. e1 maps to both sub-entry rows,
        // and e2 has no cost record.
        Map<Long, Map<Long, List<DynamicObject>>> costs = MatAllocDataHelper.getCalCostRecord(account,
                Arrays.asList(id(e1), id(e2)));
        assertEquals(2, costs.get(id(bill)).get(id(e1)).size());

        long costType = id(save("cad_costtype", "number", "CT"));
        // The link with bizstatus "1" ties the org and cost account to cost type CT, whose
        // cad_matcostinfo holds M1's standard cost of 2.5.
        save("cal_bd_costtypeorg", "calorg", org, "costaccount", account, "costtype", costType, "bizstatus", "1");
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        info.getDynamicObjectCollection("entryentity").addNew().set("standardcost", new BigDecimal("2.5"));
        save(info, "costtype", costType, "material", m1);
        Map<String, Object> param = new HashMap<>();
        param.put("uniqueID", "k1");
        param.put("material", id(m1));
        // The argument array holds the list of request maps followed by the org. The answer is
        // keyed by each map's uniqueID and reports the cost account found along with the cost info
        // rows.
        Map<String, List<Map<String, Object>>> cost = MatAllocDataHelper.getMatCost(
                new Object[]{Collections.singletonList(param), org});
        Map<String, Object> answer = cost.get("k1").get(0);
        assertEquals(account, answer.get("costaccount"));
        assertEquals(new BigDecimal("2.5"), ((List<Map<String, Object>>) answer.get("matcostinfo")).get(0).get("standardcost"));
    }

    /** Records of two orgs each get their own org's allocation standard. */
    @Test
    @SuppressWarnings("deprecation")
    public void matAllocStdForEveryOrg() {
        long orgA = MemoryStore.nextId();
        long orgB = MemoryStore.nextId();
        long material = id(save("bd_material", "number", "M1"));
        for (long org : new long[]{orgA, orgB}) {
            DynamicObject std = BusinessDataServiceHelper.newDynamicObject("sca_matallocstd");
            // Each org's standard gets cost driver org + 1000, so the two expected drivers differ
            // and show which standard each record took.
            std.getDynamicObjectCollection("allocentry").addNew().set("costdriver", org + 1000);
            // The expiry date lies far ahead, so both standards are in force.
            save(std, "billstatus", "C", "org", org, "appnum", "sca", "expdate", new Date(200, 0, 1));
        }
        long a = id(save("sca_matalloc", "org", orgA, "material", material, "allocstatus", "0", "costdriver", 0L));
        // Both records start with cost driver 0 and allocation status "0" for the same material.
        long b = id(save("sca_matalloc", "org", orgB, "material", material, "allocstatus", "0", "costdriver", 0L));

        MatAllocDataHelper.setMatAllocStdNull(new HashSet<>(Arrays.asList(a, b)));

        // Record a takes orgA's driver and record b takes orgB's, rather than one standard serving
        // both.
        assertEquals(orgA + 1000, BusinessDataServiceHelper.loadSingle(a, "sca_matalloc").getLong("costdriver"));
        assertEquals(orgB + 1000, BusinessDataServiceHelper.loadSingle(b, "sca_matalloc").getLong("costdriver"));
    }
}
