package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TailDiffHelperTest {

    /** A plain cost line: its amount is read and written by field name. */
    private static class CostLine {
        private BigDecimal amount;

        CostLine(String amount) {
            this.amount = new BigDecimal(amount);
        }
    }

    /** A cost line with a quantity. */
    private static class QtyLine {
        private BigDecimal qty;
        private BigDecimal amount;

        QtyLine(String qty, String amount) {
            this.qty = new BigDecimal(qty);
            this.amount = new BigDecimal(amount);
        }
    }

    /** A difference is spread over the lines by amount share, the rest goes to the largest. */
    @Test
    public void differenceIsSpreadByAmountShare() {
        CostLine small = new CostLine("30.00");
        CostLine large = new CostLine("70.00");
        List<Object> lines = Arrays.asList(small, large);

        TailDiffHelper.tailDiff(lines, "amount", new BigDecimal("1.01"), 2, null);

        assertEquals(new BigDecimal("30.30"), small.amount);
        assertEquals(new BigDecimal("70.71"), large.amount);
    }

    /** With a negative line, each line takes its absolute amount's share and the shares sum to the difference. */
    @Test
    public void differenceIsSpreadByAbsoluteShareOverMixedSigns() {
        CostLine issue = new CostLine("60.00");
        CostLine reversal = new CostLine("-20.00");

        TailDiffHelper.tailDiff(Arrays.asList(issue, reversal), "amount", new BigDecimal("1.00"), 2, null);

        assertEquals(new BigDecimal("60.75"), issue.amount);
        assertEquals(new BigDecimal("-19.75"), reversal.amount);
    }

    /** By quantity, a returned (negative) quantity takes its absolute quantity's share. */
    @Test
    public void differenceIsSpreadByAbsoluteQuantityShareOverMixedSigns() {
        QtyLine issue = new QtyLine("30", "300.00");
        QtyLine returned = new QtyLine("-10", "-100.00");

        TailDiffHelper.tailDiff(Arrays.asList(issue, returned), "qty", "amount", new BigDecimal("4.00"), 2, null, true);

        assertEquals(new BigDecimal("303.00"), issue.amount);
        assertEquals(new BigDecimal("-99.00"), returned.amount);
    }
}
