/*
 * Checks PlanfeeBillImportHelper.importPlanFeeBillBySys. It is given an org, cost accounts, cost
 * centers and a parameter map, it counts the plan fee bills of the current period as successes,
 * and it records its counts under a progress id through ProgressHelper. The seed data links the
 * account to a currency through its calc policy, registers cad_planfeebill as the org's collected
 * cost bill, and saves three bills, two in the current period and one earlier.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.ProgressParamDto;
import kd.macc.cad.common.output.ExecuteResult;

public class PlanfeeBillImportHelperTest {

    /**
     * Saves a record from alternating field names and values and returns its id.
     */
    private static long save(String entity, Object... fieldValues) {
        return Seed.id(Seed.save(entity, fieldValues));
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The plan fee run counts the configuration's bills of the account's current period. */
    @Test
    @SuppressWarnings("deprecation")
    public void planFeeRunCountsConfiguredBillsOfThePeriod() {
        long org = save("bos_org", "number", "O1");
        long account = save("cal_bd_costaccount", "calpolicy", save("cal_policy", "currency", save("bd_currency")));
        long period = save("bd_period", "begindate", new Date(125, 0, 1), "enddate", new Date(125, 0, 31));
        long earlier = save("bd_period", "begindate", new Date(124, 11, 1), "enddate", new Date(124, 11, 31));
        long costCenter = save("bos_costcenter", "number", "CC1");
        save("cad_costcollectconfig", "org", org, "costbill", "cad_planfeebill");
        // Two bills in January 2025 and one in December 2024, all for the same org, account and
        // cost center.
        for (long p : new long[]{period, period, earlier}) {
            save("cad_planfeebill", "org", org, "costaccount", account, "costcenter", costCenter, "period", p,
                    "sourcetype", "CONFIG");
        }
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("appnum", "sca");
        // The account's current period is passed in the map under the account id written as a
        // string.
        paramMap.put(String.valueOf(account), period);
        // Registers an empty progress record under the id that the import then updates.
        ProgressHelper.setProgressParam("planfee-1", new ProgressParamDto());

        ExecuteResult result = PlanfeeBillImportHelper.importPlanFeeBillBySys(org, Collections.singleton(account),
                Collections.singletonList(costCenter), paramMap, "planfee-1");
        // Only the two January bills count as successes, while the progress record ends at
        // complete 3 of total 3.
        assertEquals(2, result.getSuccessQty());
        ProgressParamDto progress = ProgressHelper.getProgressParam("planfee-1");
        assertEquals(Integer.valueOf(3), progress.getComplete());
        assertEquals(Integer.valueOf(3), progress.getTotal());
    }
}
