/*
 * Checks that ResourceAbsorbParam finds an account's period for a date from an account,
 * calculation policy, period type and period chain and keeps the answer per account and day, and
 * that two report parameter classes return a cost type's id as a string.
 */
package kd.macc.cad.common.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class ResourceAbsorbParamTest {

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The period of a day is looked up once per account and day; a day without a period is asked again. */
    @Test
    @SuppressWarnings("deprecation")
    public void periodOfADayIsCachedPerAccount() {
        DynamicObject periodType = save(BusinessDataServiceHelper.newDynamicObject("bd_periodtype"));
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("periodtype", periodType);
        // The deprecated Date constructor counts years from 1900 and months from 0, so these
        // bounds are the first and last day of one January.
        period.set("begindate", new Date(125, 0, 1));
        period.set("enddate", new Date(125, 0, 31));
        long periodId = save(period).getLong("id");
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("cal_bd_calpolicy");
        policy.set("periodtype", periodType);
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("calpolicy", save(policy));
        Long accountId = save(account).getLong("id");

        ResourceAbsorbParam param = new ResourceAbsorbParam();
        assertEquals(periodId, param.getPeriodByDate(new Date(125, 0, 15, 8, 0), accountId).getLong("id"));
        // With the period deleted, the next lookup can only succeed from the cache.
        DeleteServiceHelper.delete("bd_period", new QFilter[]{new QFilter("id", "=", periodId)});
        // A later hour on the same day still returns the deleted period, so the cache ignores the
        // time of day.
        assertEquals(periodId, param.getPeriodByDate(new Date(125, 0, 15, 17, 30), accountId).getLong("id"));
        // The 16th was never looked up, so nothing is cached for it and the deleted period yields
        // null.
        assertNull(param.getPeriodByDate(new Date(125, 0, 16), accountId));

        FinalStdAnalysisRptParam finalParam = new FinalStdAnalysisRptParam();
        DynamicObject costType = save(BusinessDataServiceHelper.newDynamicObject("cad_costtype"));
        finalParam.setCostType_b(costType);
        // Both getters return the id as a string, compared with getString("id").
        assertEquals(costType.getString("id"), finalParam.getCostTypeBId());
        StandardMacRptParam macParam = new StandardMacRptParam();
        macParam.setCostType(costType);
        assertEquals(costType.getString("id"), macParam.getCostTypeId());
    }
}
