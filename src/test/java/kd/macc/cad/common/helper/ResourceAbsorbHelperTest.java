/*
 * Follows ResourceAbsorbHelper through one resource absorb run. buildCostAndPeriod fills a
 * ResourceAbsorbParam with the org's cost accounts, their currencies and current periods. Next
 * come the lookups of the cost type and calc rule plan, then resource rates are matched to
 * resource use bills by price rule. Finally, delOrRevertEntity deletes source bills whose absorb
 * bill has no voucher, and it reverses the one that has a voucher. The steps reuse ids saved
 * earlier, and the bills priced in the middle are the ones deleted or reversed at the end, so
 * their order matters.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.ResourceAbsorbParam;

@SuppressWarnings("deprecation")
public class ResourceAbsorbHelperTest {

    /**
     * Every rate is in effect from JAN1 to FEB1 unless changed afterwards.
     */
    private static final Date JAN1 = new Date(125, 0, 1);
    private static final Date FEB1 = new Date(125, 1, 1);

    /**
     * Builds an entity from alternating field names and values and saves it, so that it has an id.
     */
    private static DynamicObject obj(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(obj);
    }

    /**
     * Saves the rate once for an id, then sets the cost type, resource, audited status C and the
     * JAN1–FEB1 window and saves it again.
     */
    private static DynamicObject rate(String entity, long costType, long resource, Object... fieldValues) {
        DynamicObject rate = obj(entity, fieldValues);
        rate.set("costtype", costType);
        rate.set("resource", resource);
        rate.set("billstatus", "C");
        rate.set("effectdate", JAN1);
        rate.set("expdate", FEB1);
        return save(rate);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Account context, cost type and rule plan, prices by rule, then a re-run drops or reverses the sources. */
    @Test
    public void pricesSourceBillsAndRevertsVoucheredOnes() {
        long org = MemoryStore.nextId();
        DynamicObject currency = obj("bd_currency", "amtprecision", 2, "priceprecision", 4);
        DynamicObject account = obj("cal_bd_costaccount", "enable", true);
        // The sca start record enables the account for the org and links it to a calc policy whose
        // currency has price precision 4.
        DynamicObject startCost = BusinessDataServiceHelper.newDynamicObject("sca_startstdcost");
        startCost.set("appnum", "sca");
        startCost.set("org", org);
        DynamicObject row = startCost.getDynamicObjectCollection("entryentity").addNew();
        row.set("costaccount", account);
        row.set("isenabled", true);
        row.set("isinit", true);
        row.set("calpolicy", obj("cal_bd_calpolicy", "currency", currency));
        save(startCost);
        DynamicObject period = obj("bd_period", "begindate", JAN1);
        // System control record giving the account's current period, January 2025.
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        ctrl.set("org", org);
        DynamicObject ctrlRow = ctrl.getDynamicObjectCollection("entry").addNew();
        ctrlRow.set("costaccount", account);
        ctrlRow.set("currentperiod", period);
        save(ctrl);

        ResourceAbsorbParam param = new ResourceAbsorbParam();
        // Fills the param's maps: account set, account to currency, currency to record, account to
        // period, and period to begin date.
        ResourceAbsorbHelper.buildCostAndPeriod(org, param);
        long accountId = account.getLong("id");
        assertEquals(Collections.singleton(accountId), param.getCostAccountSet());
        assertEquals(Long.valueOf(currency.getLong("id")), param.getCostActCurrMap().get(accountId));
        assertEquals(4, param.getCurreyMap().get(currency.getLong("id")).getInt("priceprecision"));
        assertEquals(Long.valueOf(period.getLong("id")), param.getCostAccountPeriodMap().get(accountId));
        assertEquals(JAN1, param.getPeriodTimeMap().get(period.getLong("id")));

        // sub is listed in main's entries with attribute 1. sub's cost type org record expired on
        // 2025-01-02, while main's runs to 2100, and the lookup with 0 returns main.
        DynamicObject sub = obj("cad_costtype", "type", "0", "name", "std", "enable", true);
        DynamicObject costType = obj("cad_costtype", "type", "0", "name", "main", "enable", true);
        DynamicObject subRow = costType.getDynamicObjectCollection("costtypeentry").addNew();
        subRow.set("costtype", sub);
        subRow.set("costtypeattr", "1");
        save(costType);
        long ct = costType.getLong("id");
        obj("cal_bd_costtypeorg", "costtype", sub, "calorg", org, "bizstatus", "1", "effectdate", JAN1,
                "invaliddate", new Date(125, 0, 2));
        obj("cal_bd_costtypeorg", "costtype", costType, "calorg", org, "bizstatus", "1", "effectdate", JAN1,
                "invaliddate", new Date(200, 0, 1));
        // The returned object carries a costType field and a name field, here main's id and name.
        DynamicObject found = ResourceAbsorbHelper.getCostTypeByOrg(org, 0L);
        assertEquals(ct, found.getLong("costType"));
        assertEquals("main", found.getString("name"));
        // The default plan is saved for sub, yet the result map is keyed by main's id, so main is
        // resolved to its entry sub.
        DynamicObject plan = obj("cad_calcruleplan", "costtype", sub, "default", true, "enable", true, "number", "P1");
        Map<Long, DynamicObject> plans = ResourceAbsorbHelper.getRulePlanByCostTypes(Collections.singleton(ct));
        assertEquals(plan.getLong("id"), plans.get(ct).getLong("id"));

        long resource = MemoryStore.nextId();
        long workCenter = MemoryStore.nextId();
        long route = MemoryStore.nextId();
        // Three rates for one resource: one tied to workCenter, one with no work center whose
        // expdate is cut to 2025-01-15, and one outsourced rate keyed by route, process sequence
        // and operation number.
        DynamicObject ownCenter = rate("cad_resourcerate", ct, resource, "workcenter", workCenter, "qty", BigDecimal.ONE);
        DynamicObject anyCenter = rate("cad_resourcerate", ct, resource, "qty", BigDecimal.TEN);
        anyCenter.set("expdate", new Date(125, 0, 15));
        save(anyCenter);
        DynamicObject outsourced = rate("cad_resourceout", ct, resource, "pdmrouteid", route, "processseq", "1",
                "operationno", "10");
        Map<String, List<DynamicObject>> prices = ResourceAbsorbHelper.getResourceMap(Collections.singleton(ct),
                Collections.singleton(resource), null);
        // Three keys in the map, one per rate.
        assertEquals(3, prices.size());
        DynamicObject ownBill = obj("sca_resourceuse", "workcenter", workCenter, "resource", resource, "bookdate", JAN1);
        DynamicObject otherBill = obj("sca_resourceuse", "workcenter", MemoryStore.nextId(), "resource", resource,
                "bookdate", JAN1);
        DynamicObject outBill = obj("sca_resourceuse", "resource", resource, "route", route, "processseq", "1",
                "operationno", "10", "bookdate", JAN1, "pricedate", new Date(125, 0, 20));
        // A bill on workCenter takes that center's rate, a bill on another center falls back to
        // the rate without a work center, and the route bill takes the outsourced rate at its
        // pricedate 2025-01-20.
        assertEquals(ownCenter.getLong("id"), ResourceAbsorbHelper.getResourceByPriceRule(ct, ownBill, prices, param).getLong("id"));
        assertEquals(anyCenter.getLong("id"), ResourceAbsorbHelper.getResourceByPriceRule(ct, otherBill, prices, param).getLong("id"));
        assertEquals(outsourced.getLong("id"), ResourceAbsorbHelper.getResourceByPriceRule(ct, outBill, prices, param).getLong("id"));
        // Once pricedate is set to FEB1 the match uses it instead of bookdate, and no rate for
        // another center covers that day.
        otherBill.set("pricedate", FEB1);
        assertNull(ResourceAbsorbHelper.getResourceByPriceRule(ct, otherBill, prices, param));

        long vouchered = ownBill.getLong("id");
        long plain = otherBill.getLong("id");
        ownBill.set("billno", "A1");
        ownBill.set("amount", new BigDecimal("5"));
        save(ownBill);
        // ownBill's absorb bill has voucher V1; plain's has a blank voucher number and counts as
        // unvouchered; outBill has no absorb bill at all.
        DynamicObject absorb = obj("sca_resourceabsorb", "billno", "B1", "sourcebill", vouchered, "vouchernum", "V1");
        absorb.getDynamicObjectCollection("entryentity").addNew().set("amount", new BigDecimal("5"));
        absorb.getDynamicObjectCollection("entryentity").get(0).set("qty", BigDecimal.ONE);
        save(absorb);
        obj("sca_resourceabsorb", "billno", "B2", "sourcebill", plain, "vouchernum", " ");
        List<Long> sources = Arrays.asList(vouchered, plain, outBill.getLong("id"));
        // Only outBill, which has no absorb bill, is reported as unabsorbed.
        assertEquals(Collections.singleton(outBill.getLong("id")), ResourceAbsorbHelper.getUnAbsorbResource(sources));

        // plain and outBill are deleted and their ids returned, while ownBill is kept and gets a
        // reversal bill with the amount field negated.
        Set<Long> deleted = ResourceAbsorbHelper.delOrRevertEntity(new HashSet<>(sources), "sca_resourceuse", "sca",
                Collections.singleton("amount"), Collections.<String>emptySet());
        assertEquals(new HashSet<>(Arrays.asList(plain, outBill.getLong("id"))), deleted);
        DynamicObject[] left = BusinessDataServiceHelper.load("sca_resourceuse", "billno,amount,vouchertype", new QFilter[0]);
        assertEquals(2, left.length);
        // Two bills remain, the original and its reversal; the reversal is whichever one does not
        // have the original's id.
        DynamicObject reversal = left[0].getLong("id") == vouchered ? left[1] : left[0];
        // Reversal billno is the original number, four word characters, pz, the same four again,
        // and cx; for example A1abcdpzabcdcx.
        assertTrue(reversal.getString("billno").matches("A1(\\w{4})pz\\1cx"));
        assertEquals(new BigDecimal("-5"), reversal.getBigDecimal("amount"));
        assertEquals("-1", reversal.getString("vouchertype"));
        // The new absorb bill points at the reversal, with billno B1 plus four word characters
        // plus pzcx and its entry amount negated from 5 to -5.
        DynamicObject[] absorbs = BusinessDataServiceHelper.load("sca_resourceabsorb", "billno,sourcebill,entryentity",
                new QFilter[]{new QFilter("sourcebill", "=", reversal.getLong("id"))});
        assertEquals(1, absorbs.length);
        assertTrue(absorbs[0].getString("billno").matches("B1\\w{4}pzcx"));
        assertEquals(new BigDecimal("-5"), absorbs[0].getDynamicObjectCollection("entryentity").get(0).getBigDecimal("amount"));
        // The absorb bill of the deleted plain bill is removed as well.
        assertFalse(QueryServiceHelper.exists("sca_resourceabsorb", new QFilter[]{new QFilter("sourcebill", "=", plain)}));
    }
}
