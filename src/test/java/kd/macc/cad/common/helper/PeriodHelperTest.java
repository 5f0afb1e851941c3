/*
 * Tests PeriodHelper on periods of one period type: 11, 12, an adjustment period 13 sharing period
 * 12's dates, and 1 of the next year. The cost account reaches the period type through its calc
 * policy, and cal_sysctrlentity entries hold each account's current period.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class PeriodHelperTest {

    /**
     * Created afresh in setUp after the store is cleared, so every period and the policy share
     * this one type.
     */
    private DynamicObject periodType;

    @SuppressWarnings("deprecation")
    private long period(int year, int number, int month, boolean adjust) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("periodtype", periodType);
        period.set("periodyear", year);
        period.set("periodnumber", number);
        period.set("begindate", new Date(year - 1900, month - 1, 1));
        // Day 0 of the following month is the last day of the given month.
        period.set("enddate", new Date(year - 1900, month, 0));
        period.set("isadjustperiod", adjust);
        return save(period).getLong("id");
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        periodType = save(BusinessDataServiceHelper.newDynamicObject("bd_periodtype"));
    }

    /** The account's current period, the period of a date, neighbours skipping the adjustment period, the latest period. */
    @Test
    @SuppressWarnings("deprecation")
    public void findsPeriodsOfAccountAndNeighbours() {
        long nov = period(2024, 11, 11, false);
        long dec = period(2024, 12, 12, false);
        // Adjustment period with the same dates as period 12; the lookups below must pass over it.
        period(2024, 13, 12, true);
        long jan = period(2025, 1, 1, false);
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("cal_bd_calpolicy");
        policy.set("periodtype", periodType);
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("cal_bd_costaccount");
        account.set("calpolicy", save(policy));
        long accountId = save(account).getLong("id");
        DynamicObject ctrl = BusinessDataServiceHelper.newDynamicObject("cal_sysctrlentity");
        DynamicObject other = ctrl.getDynamicObjectCollection("entry").addNew();
        // Never stored as an account; only this control entry refers to it.
        long otherAccountId = MemoryStore.nextId();
        other.set("costaccount", otherAccountId);
        other.set("currentperiod", nov);
        DynamicObject entry = ctrl.getDynamicObjectCollection("entry").addNew();
        entry.set("costaccount", account);
        entry.set("currentperiod", dec);
        save(ctrl);

        // Year 124 + 1900 and month index 11, day 15, lie in both period 12 and the adjustment
        // period; the regular period 12 is returned.
        assertEquals(dec, PeriodHelper.getPeriodByDate(new Date(124, 11, 15), accountId).getLong("id"));
        assertEquals(dec, PeriodHelper.getCurrentPeriod(accountId).getLong("id"));
        // The period before 1 is 12, skipping adjustment period 13.
        assertEquals(dec, PeriodHelper.getPreviousPeriod(jan).getLong("id"));
        assertEquals(jan, PeriodHelper.getNextPeriod(dec).getLong("id"));
        // the latest current period of the accounts asked for, not of the header's other accounts
        assertEquals(nov, PeriodHelper.getMaxCurrentPeriod(Collections.singletonList(otherAccountId)).getLong("id"));
    }
}
