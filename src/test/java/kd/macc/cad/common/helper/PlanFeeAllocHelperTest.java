/*
 * Checks PlanFeeAllocHelper's queries over plan schemes (cad_planscheme). Each line of a scheme
 * spans a start and an end bd_period and carries an execution method plus enabled and close flags.
 * The seed data is the monthly 2025 periods, one scheme with a mix of lines, and one scheme whose
 * only line is closed. The assertions cover scheme order, date ranges, the closed-period messages,
 * and the lists of period ids derived from the lines.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class PlanFeeAllocHelperTest {

    /**
     * Message expected when a period lies outside every enabled, unclosed line of the scheme.
     */
    private static final String CLOSED = "操作失败，非已启用未锁定的期间范围不允许进行操作。";

    /**
     * Uses the deprecated Date(year - 1900, month from 0, day) constructor: 125 is 2025, and day 0
     * of the following month rolls back to the last day of this one, so month 2 ends on
     * 2025-02-28.
     */
    @SuppressWarnings("deprecation")
    private DynamicObject period(int month, boolean adjust) {
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject("bd_period");
        period.set("begindate", new Date(125, month - 1, 1));
        period.set("enddate", new Date(125, month, 0));
        period.set("isadjustperiod", adjust);
        return save(period);
    }

    /**
     * Appends one line to the scheme's entryentity without saving; the scheme is saved once all
     * its lines are added.
     */
    private static void line(DynamicObject scheme, String method, DynamicObject start, DynamicObject end,
            boolean enabled, boolean close) {
        DynamicObject line = scheme.getDynamicObjectCollection("entryentity").addNew();
        line.set("excutemethod", method);
        line.set("startperiod", start);
        line.set("endperiod", end);
        line.set("enabled", enabled);
        line.set("close", close);
    }

    /**
     * Builds an enabled scheme but does not save it, so that lines can still be added; modifytime
     * decides the order returned by getPlanEnableSchemeList.
     */
    private static DynamicObject scheme(long account, String number, long modified) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("cad_planscheme");
        scheme.set("costaccount", account);
        scheme.set("enable", true);
        scheme.set("number", number);
        scheme.set("name", number + " plan");
        scheme.set("modifytime", new Date(modified));
        return scheme;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Period ranges of a plan scheme's enabled, unlocked lines and the checks on them. */
    @Test
    @SuppressWarnings("deprecation")
    public void periodRangesOfScheme() {
        DynamicObject jan = period(1, false);
        DynamicObject feb = period(2, false);
        DynamicObject mar = period(3, false);
        // An adjustment period with the same March dates; none of the expected period lists
        // include it.
        period(3, true);
        DynamicObject apr = period(4, false);
        DynamicObject may = period(5, false);
        long account = MemoryStore.nextId();
        DynamicObject open = scheme(account, "P1", 1000L);
        // Lines of P1: Jan–Feb summary and closed, Mar–Apr direct and open, May direct but
        // disabled.
        line(open, PlanFeeAllocHelper.SUMTYPE_SUMMARY, jan, feb, true, true);
        line(open, PlanFeeAllocHelper.SUMTYPE_DIRECT, mar, apr, true, false);
        line(open, PlanFeeAllocHelper.SUMTYPE_DIRECT, may, may, false, false);
        long id = save(open).getLong("id");
        DynamicObject closed = scheme(account, "P2", 2000L);
        line(closed, PlanFeeAllocHelper.SUMTYPE_DIRECT, jan, jan, true, true);
        long closedId = save(closed).getLong("id");

        // The account's schemes come with the latest modifytime first, so P2 (2000) comes before
        // P1 (1000).
        assertEquals(Arrays.asList(closedId, id), PlanFeeAllocHelper.getPlanEnableSchemeList(account));
        // Only the enabled, unclosed Mar–Apr line forms the range, written as two yyyy-MM-dd dates
        // joined by ～.
        assertEquals("2025-03-01～2025-04-30", PlanFeeAllocHelper.getPeriodDateRange(id));
        assertEquals(CLOSED, PlanFeeAllocHelper.checkPeriodClosed(id, jan.getLong("id")));
        assertEquals(CLOSED, PlanFeeAllocHelper.checkPeriodClosed(id, feb.getLong("id")));
        // April lies inside the open line, so the empty string means no error.
        assertEquals("", PlanFeeAllocHelper.checkPeriodClosed(id, apr.getLong("id")));
        // A scheme id that was never saved also gets the closed message.
        assertEquals(CLOSED, PlanFeeAllocHelper.checkPeriodClosed(MemoryStore.nextId(), apr.getLong("id")));
        assertEquals("", PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(id));
        // P2's only line is closed, so the message names the scheme as number/name.
        assertEquals("计划方案“P2/P2 plan”下，不存在已启用且未锁定的期间范围。",
                PlanFeeAllocHelper.checkPlanLastEnablePeriodClosed(closedId));
        assertTrue(PlanFeeAllocHelper.checkPlanSchemeEnableUnclose(id));

        List<Long> marApr = Arrays.asList(mar.getLong("id"), apr.getLong("id"));
        assertEquals(marApr, PlanFeeAllocHelper.getPlanLastEnablePeriods(id));
        assertEquals(marApr, PlanFeeAllocHelper.getPlanStartPeriods(id));
        assertEquals(marApr, PlanFeeAllocHelper.getPlanSchemeEnableUnclosePeriods(id));
        // Over the enabled lines, closed or not, the summary line gives only its start period Jan,
        // while the direct line gives every period from Mar to Apr; May's disabled line adds
        // nothing.
        assertEquals(Arrays.asList(jan.getLong("id"), mar.getLong("id"), apr.getLong("id")),
                PlanFeeAllocHelper.getPlanStartAllPeriods(id));
        // Without the summary handling, the summary line expands to Jan and Feb like a direct
        // line.
        assertEquals(Arrays.asList(jan.getLong("id"), feb.getLong("id"), mar.getLong("id"), apr.getLong("id")),
                PlanFeeAllocHelper.getAllPeriodsNoSummaryHandle(id));
        // Start of March and last day of April (day 0 of May), the bounds of the open line.
        assertArrayEquals(new Date[]{new Date(125, 2, 1), new Date(125, 4, 0)},
                PlanFeeAllocHelper.getPlanStartPeriodBeginAndEndDate(id));
        Map<String, Date> scope = new HashMap<>();
        scope.put("start", new Date(125, 2, 1));
        scope.put("end", new Date(125, 4, 0));
        // One map with start and end per open range; there is just the Mar–Apr one here.
        assertEquals(Collections.singletonList(scope), PlanFeeAllocHelper.getImportScopeDate(id));
    }
}
