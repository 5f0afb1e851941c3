package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class CostObjectHelperTest {

    /** C19: "center@object" pairs set the cost center of those cost objects only. */
    @Test
    public void updateCostObjectSetsCostCenters() {
        DB.reset();
        DB.executeBatch(DBRoute.of("cal"), "insert into t_cad_costobject (fid, fcostcenterid) values (?, ?)",
                Arrays.asList(new Object[]{501L, 0L}, new Object[]{502L, 0L}, new Object[]{503L, 9L}));

        CostObjectHelper.updateCostObject(new HashSet<>(Arrays.asList("31@501", "32@502")));

        Map<Long, Long> centers = DB.query(DBRoute.of("cal"), "select fid, fcostcenterid from t_cad_costobject", rs -> {
            Map<Long, Long> rows = new HashMap<>();
            while (rs.next()) {
                rows.put(rs.getLong(1), rs.getLong(2));
            }
            return rows;
        });
        Map<Long, Long> expected = new HashMap<>();
        expected.put(501L, 31L);
        expected.put(502L, 32L);
        expected.put(503L, 9L);
        assertEquals(expected, centers);
    }
}
