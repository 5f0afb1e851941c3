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

    /** C45: a difference is spread over the lines by amount share, the rest goes to the largest. */
    @Test
    public void differenceIsSpreadByAmountShare() {
        CostLine small = new CostLine("30.00");
        CostLine large = new CostLine("70.00");
        List<Object> lines = Arrays.asList(small, large);

        TailDiffHelper.tailDiff(lines, "amount", new BigDecimal("1.01"), 2, null);

        assertEquals(new BigDecimal("30.30"), small.amount);
        assertEquals(new BigDecimal("70.71"), large.amount);
    }
}
