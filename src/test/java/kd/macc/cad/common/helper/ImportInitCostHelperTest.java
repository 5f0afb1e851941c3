/*
 * Checks two parts of initial cost import against an in-memory store. First, cost records are
 * looked up by the source bill's entry id, and only one of two records comes back. Second, a
 * completed output bill dated in March gets cost rows built from its material's standard cost. For
 * that, the test seeds the chain from accounting org through cost account, accounting policy,
 * currency and period type to the period, plus a start-standard-cost setting and a cost type
 * linked to the org. The standard cost is also read back directly by material, date and cost type.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class ImportInitCostHelperTest {

    private static final Date JAN = new Date(1735689600000L);      // 2025-01-01
    private static final Date MAR = new Date(1740787200000L);      // 2025-03-01
    private static final Date MAR_END = new Date(1743379200000L);  // 2025-03-31
    private static final Date END = new Date(4102444800000L);      // 2100-01-01

    /** Audited cost records by source entry, and the cost rows of a completed bill from the material's standard cost. */
    @Test
    public void costRowsOfCompletedOutputFromStandardCost() {
        MemoryStore.clear();
        // Two records point at the same source entry 501, one with status C and one with status A.
        for (String status : new String[]{"C", "A"}) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
            record.set("billstatus", status);
            record.getDynamicObjectCollection("entry").addNew().set("bizbillentryid", 501L);
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
        DynamicObject source = BusinessDataServiceHelper.newDynamicObject("im_mdc_mftmanuinbill");
        source.set("entryId", 501L);
        Map<Long, List<DynamicObject>> records = ImportInitCostHelper.getCostRecordMap(new DynamicObject[]{source});
        // Only one of the two is returned, so the status A record is left out.
        assertEquals(1, records.get(501L).size());

        // The org is only a fresh id; no org record is saved for these lookups.
        long org = MemoryStore.nextId();
        // assertEquals on BigDecimal also compares scale, so the amount checked below must come
        // out with exactly two decimals, which matches this precision.
        DynamicObject currency = save("bd_currency", "amtprecision", 2);
        DynamicObject periodType = save("bd_periodtype", "number", "M");
        // The period covers March, so the bill dated MAR has to resolve to this period.
        DynamicObject period = save("bd_period", "periodtype", periodType, "begindate", MAR, "enddate", MAR_END);
        DynamicObject policy = save("cal_bd_calpolicy", "currency", currency, "periodtype", periodType);
        DynamicObject account = save("cal_bd_costaccount", "calpolicy", policy, "calorg", org);
        DynamicObject startCost = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        startCost.set("org", org);
        startCost.set("appnum", "sca");
        DynamicObject accountRow = startCost.getDynamicObjectCollection("entryentity").addNew();
        accountRow.set("costaccount", account);
        // An enabled account row ties the org's start-standard-cost setting for app sca to the
        // cost account.
        accountRow.set("isenabled", true);
        SaveServiceHelper.save(new DynamicObject[]{startCost});
        DynamicObject costType = save("cad_costtype", "number", "STD");
        // Business status 1 and an effective span from JAN to END link the cost type to the org
        // and account on the bill date.
        save("cal_bd_costtypeorg", "calorg", org, "costaccount", account, "costtype", costType, "bizstatus", "1",
                "effectdate", JAN, "invaliddate", END);
        DynamicObject material = save("bd_material", "number", "M1");
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("cad_matcostinfo");
        info.set("costtype", costType);
        info.set("material", material);
        info.set("effectdate", JAN);
        info.set("expdate", END);
        // Each row is element, subelement and a multiplier of 1.115, so the standard costs are
        // 3.345 for subelement 111 and 2.230 for subelement 121.
        long[][] elementSubAndCost = {{11L, 111L, 3}, {12L, 121L, 2}};
        for (long[] row : elementSubAndCost) {
            DynamicObject entry = info.getDynamicObjectCollection("entryentity").addNew();
            entry.set("element", row[0]);
            entry.set("subelement", row[1]);
            entry.set("standardcost", new BigDecimal("1.115").multiply(BigDecimal.valueOf(row[2])));
        }
        SaveServiceHelper.save(new DynamicObject[]{info});
        DynamicObject costObject = save("cad_costobject", "material", material);

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
        bill.set("org", org);
        bill.set("material", material);
        bill.set("bizdate", MAR);
        bill.set("completeqty", new BigDecimal("2"));
        // The single entry references the cost object saved for the same material.
        bill.getDynamicObjectCollection("entryentity").addNew().set("costobject", costObject.getLong("id"));
        DynamicObject syncInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
        List<DynamicObject> syncInfos = new ArrayList<>(Collections.singletonList(syncInfo));
        // The three maps are passed in fresh and empty; the call fills the bill's entrycost
        // collection with one row per standard-cost row.
        ImportInitCostHelper.createEntryCost(bill, syncInfos, new HashMap<>(), new HashMap<>(), new HashMap<>());

        DynamicObjectCollection costs = bill.getDynamicObjectCollection("entrycost");
        assertEquals(2, costs.size());
        assertEquals(121L, costs.get(1).getLong("subelement"));
        // Row 1 comes from subelement 121: a standard cost of 2.230 times a complete quantity of 2
        // gives 4.460, held as 4.46.
        assertEquals(new BigDecimal("4.46"), costs.get(1).getBigDecimal("amount"));
        // period.id reads the id of the period reference, which must be the March period found
        // from the bill date.
        assertEquals(period.getLong("id"), costs.get(1).getLong("period.id"));
        // Each cost row keeps the id of the standard cost record it was built from.
        assertEquals(info.getLong("id"), costs.get(1).getLong("matcostid"));

        Map<Object, Object[]> byElement = ImportInitCostHelper.loadMatCostResult(material.getLong("id"), MAR, costType);
        // Index 1 of the value array holds the unit standard cost, unrounded at 3.345 for
        // subelement 111.
        assertEquals(new BigDecimal("3.345"), byElement.get(111L)[1]);
        // At END, which equals the record's expiry date, no cost is found, so the expiry date
        // itself lies outside the valid span.
        assertEquals(0, ImportInitCostHelper.loadMatCostResult(material.getLong("id"), END, costType).size());
    }
}
