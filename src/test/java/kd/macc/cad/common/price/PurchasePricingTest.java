/*
 * Runs one purchase-price rule end to end through executeRulePlugin. The data is a cost type, a
 * second cost type linked to it, an org bound to a cost account, and a rule naming the plugin
 * class below. A plan on the cost type lists that rule, and two prices already exist under it. The
 * plugin returns materials 11 and 13, and the caller's Pricing saves a price row for each. The
 * test expects two prices for the bound org, none for the unbound one, and the existing price of
 * material 12 to be expired. Material 12 is the one the plugin left out.
 */
package kd.macc.cad.common.price;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.DateUtils;

public class PurchasePricingTest {

    /**
     * 24 * 3600 * 1000 is 86,400,000 ms. Because DAY is long, 365 * DAY below (31,536,000,000)
     * does not overflow int.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /** The rule's plugin, as the library's caller supplies it: prices materials 11 and 13. */
    public static class SupplierPricePlugin implements PurEventPlugin {
        /**
         * Ignores every argument and returns the same two rows: materials 11 and 13, each at
         * amount 10. Material 12, which has a saved price, is absent from this result.
         */
        @Override
        public List<PricePluginPojo> pricingPluginCall(String entity, long org, long costType, long ruleId,
                String appNum, Map<String, Object> params) {
            List<PricePluginPojo> prices = new ArrayList<>();
            for (long material : new long[]{11L, 13L}) {
                PricePluginPojo price = new PricePluginPojo();
                price.setMaterialId(material);
                price.setAmount(BigDecimal.TEN);
                prices.add(price);
            }
            return prices;
        }
    }

    /** The caller's pricing: saves one purchase price per plugin row. */
    private static class Pricing extends PurchasePricing {
        /**
         * Only the purchase path saves anything: one cad_purprices row per plugin row, through
         * price(). Its return here is 2, matching the per-org and total counts asserted later. The
         * other three transforms report zero rows.
         */
        @Override
        protected int purPriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> prices) {
            for (PricePluginPojo price : prices) {
                price(costType, ruleId, price.getMaterialId());
            }
            return prices.size();
        }

        @Override
        protected int outPriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> prices) {
            return 0;
        }

        @Override
        protected int outResourcePriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> prices) {
            return 0;
        }

        @Override
        protected int selfResourcePriceTransform(Long costType, long ruleId, Long enterId, List<PricePluginPojo> prices) {
            return 0;
        }
    }

    /**
     * Sets alternating name/value pairs, so ("type", "1") sets field type to "1". It then saves
     * and returns the object so the caller can read the generated id. An odd-length pairs array
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    private static DynamicObject saved(String entity, Object... pairs) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            obj.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * The price is effective from a day ago until 365 days ahead, so it is current while the test
     * runs. Returns the saved row's id.
     */
    private static long price(long costType, long rule, long material) {
        return saved("cad_purprices", "costtype", costType, "pricerule", rule, "material", material,
                "effectdate", new Date(System.currentTimeMillis() - DAY),
                "expdate", new Date(System.currentTimeMillis() + 365 * DAY)).getLong("id");
    }

    /**
     * Both MemoryStore and DB are reset before each test.
     */
    @Before
    public void setUp() {
        MemoryStore.clear();
        DB.reset();
    }

    /** The rule's plugin prices two materials; the rule's current price of a third is expired. */
    @Test
    public void pricesFromPluginAndExpiresMissingMaterials() throws Exception {
        long org = MemoryStore.nextId();
        long otherOrg = MemoryStore.nextId();
        long account = MemoryStore.nextId();
        long costType = saved("cad_costtype", "type", "1").getLong("id");
        // simType has type "0" and links back to costType through an entry row with costtypeattr
        // "1". Only simType is bound to org, at the next save.
        DynamicObject simType = BusinessDataServiceHelper.newDynamicObject("cad_costtype");
        simType.set("type", "0");
        DynamicObject typeEntry = simType.getDynamicObjectCollection("costtypeentry").addNew();
        typeEntry.set("costtypeattr", "1");
        typeEntry.set("costtype", costType);
        SaveServiceHelper.save(new DynamicObject[]{simType});
        // Binds org and account to simType, with bizstatus "1" and a window from yesterday to
        // tomorrow. otherOrg gets no such row, and the test expects 0 prices for it.
        saved("cal_bd_costtypeorg", "calorg", org, "costaccount", account, "costtype", simType.getPkValue(), "bizstatus", "1",
                "effectdate", new Date(System.currentTimeMillis() - DAY), "invaliddate", new Date(System.currentTimeMillis() + DAY));
        // The rule names the plugin by class name. invalidprice is true here, and the test expects
        // the missing material's price to be expired.
        long rule = saved("cad_calcrule", "name", "Supplier price", "plugin", SupplierPricePlugin.class.getName(),
                "invalidprice", true).getLong("id");
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cad_calcruleplan");
        plan.set("costtype", costType);
        plan.set("enable", true);
        plan.set("name", "Plan");
        // The enabled plan on costType lists two purchase rules: the plugin rule and
        // PriceRuleConstants.PUR_MANUALLY_ID.
        for (long entryRule : new long[]{rule, PriceRuleConstants.PUR_MANUALLY_ID}) {
            plan.getDynamicObjectCollection("purpricesentry").addNew().set("purrule", entryRule);
        }
        SaveServiceHelper.save(new DynamicObject[]{plan});
        // Material 11 is priced again by the plugin. Material 12 is not, so its price counts as
        // missing.
        long kept = price(costType, rule, 11L);
        long missing = price(costType, rule, 12L);

        // The 77 passed here is expected back as the modifier of the expired row.
        Map<String, Object> result = new Pricing().executeRulePlugin("cad_purprices", Arrays.asList(org, otherOrg),
                Collections.singletonList(account), 77L, null, "cad", "b11");

        // The result is keyed by org id as a string, plus "count", the total (2 + 0 = 2), and
        // "existFailedCalcRule".
        assertEquals(2, result.get(String.valueOf(org)));
        assertEquals(0, result.get(String.valueOf(otherOrg)));
        assertEquals(2, result.get("count"));
        assertEquals(false, result.get("existFailedCalcRule"));
        Map<Long, DynamicObject> prices = new HashMap<>();
        // Indexes every saved price row by id so kept and missing can be looked up.
        for (DynamicObject row : QueryServiceHelper.query("cad_purprices", "id, expdate, modifier", null)) {
            prices.put(row.getLong("id"), row);
        }
        assertTrue(prices.get(kept).getDate("expdate").after(new Date()));
        // The missing price now expires at DateUtils.getPreSeveralEndDay(now, 1) and carries
        // modifier 77. The kept one still ends in the future.
        assertEquals(DateUtils.getPreSeveralEndDay(new Date(), 1), prices.get(missing).getDate("expdate"));
        assertEquals(77L, prices.get(missing).getLong("modifier"));
    }
}
