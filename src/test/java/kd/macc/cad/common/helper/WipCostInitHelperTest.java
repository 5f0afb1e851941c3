/*
 * Checks WipCostInitHelper.getPriceDataSet over cal_balance rows of cost account 1 and period 2.
 * `balance` saves one opening quantity and cost for a material and cost element, and the test
 * reads back both the returned rows and the material set the helper changes in place.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class WipCostInitHelperTest {

    private static void balance(long material, long element, String qty, String cost) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cal_balance");
        obj.set("costaccount", 1L);
        obj.set("period", 2L);
        obj.set("material", material);
        obj.set("costelement", element);
        obj.set("periodbeginqty", new BigDecimal(qty));
        obj.set("periodbeginactualcost", new BigDecimal(cost));
        SaveServiceHelper.save(new DynamicObject[] { obj });
    }

    /** Balances are summed per material; priced materials leave the set, positive ones are returned. */
    @Test
    public void priceDataSetSumsPerMaterial() {
        MemoryStore.clear();
        balance(11L, 1L, "2", "10");
        balance(11L, 2L, "3", "20.5");
        // Material 12 sums to zero cost, 13 sums to zero quantity and cost, and 14 has no balance
        // at all.
        balance(12L, 1L, "4", "0");
        balance(13L, 1L, "1", "5");
        balance(13L, 2L, "-1", "-5");
        Set<Long> materials = new HashSet<>(Arrays.asList(11L, 12L, 13L, 14L));

        DataSet ds = WipCostInitHelper.getPriceDataSet(1L, 2L, new HashSet<>(), materials, false);

        List<String> rows = new ArrayList<>();
        for (Row row : ds) {
            rows.add(row.getLong("material") + ":" + row.getBigDecimal("baseqty") + ":" + row.getBigDecimal("actualcost"));
        }
        // Material 11 sums 2+3 and 10+20.5 into one row of 5 and 30.5. Material 12 is dropped from
        // the set though not returned, while 13 and 14 stay in it.
        assertEquals("[11:5:30.5]", rows.toString());
        assertEquals(new HashSet<>(Arrays.asList(13L, 14L)), materials);
    }
}
