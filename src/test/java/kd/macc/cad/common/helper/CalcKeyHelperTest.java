/*
 * Checks how dimension values become a calc key. Extension columns are read from cad_keycol, and a
 * key string is built from a value map. A key is then looked up in cad_keycol, or created there,
 * and the same key is found again from a cad_purprices record. Last, the test checks how null
 * columns of a data set are handled.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.Keycol;

public class CalcKeyHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The key cache is static, so it is cleared along with the store; otherwise a key cached
        // by an earlier test would survive the reset.
        CalcKeyHelper.accountKeycolLocalCache.clear();
    }

    /** The key of a record's dimensions is found in cad_keycol or created there once. */
    @Test
    public void findsOrCreatesKeyOfDimensions() {
        DynamicObject extCol = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
        extCol.set("f_grade", "X");
        SaveServiceHelper.save(new DynamicObject[]{extCol});
        List<String> extCols = CalcKeyHelper.getExtColList();
        assertEquals(Collections.singletonList("f_grade"), extCols);

        Map<String, Object> values = new HashMap<>();
        values.put("material", 100L);
        values.put("matvers", 7L);
        values.put("lot", "L1");
        values.put("f_grade", "A");
        // matvers does not appear in the expected key string. Only material, lot and the extension
        // column f_grade go in, each as name:value followed by a comma.
        String key = CalcKeyHelper.getKeyStr("material:100,lot:L1,f_grade:A,");
        assertEquals(key, CalcKeyHelper.getCalcKeycol(values, extCols));
        // Without create, an unknown key returns the shared NULL_KEYCOL instance, so the test
        // compares by identity.
        assertSame(CalcKeyHelper.NULL_KEYCOL, CalcKeyHelper.getCalcKey(values, extCols, false));

        Keycol created = CalcKeyHelper.getCalcKey(values, extCols, true);
        DynamicObject stored = MemoryStore.get("cad_keycol", created.getId());
        assertEquals(key, stored.getString("keycol"));
        assertEquals("A", stored.getString("f_grade"));

        DynamicObject price = BusinessDataServiceHelper.newDynamicObject("cad_purprices");
        price.set("material", 100L);
        price.set("matversion", 8L);
        price.set("lot", "L1");
        price.set("f_grade", "A");
        // Clearing the cache makes the lookup go to the store. The price's matversion is 8, not 7,
        // yet the same key id is expected, since the version is not part of the key.
        CalcKeyHelper.accountKeycolLocalCache.clear();
        assertEquals(created.getId(), CalcKeyHelper.getCalcKey(price, false).getId());

        RowMeta meta = new RowMeta(new Field[]{new Field("name", DataType.StringType), new Field("qty", DataType.BigDecimalType)});
        DataSet ds = Algo.create("t").createDataSet(Collections.singletonList(new Object[]{null, null}).iterator(), meta);
        Row row = CalcKeyHelper.handleNullCol(ds).next();
        // A null string column is expected to stay null, while a null decimal column comes back as
        // zero.
        assertEquals(null, row.get("name"));
        assertEquals(0, BigDecimal.ZERO.compareTo(row.getBigDecimal("qty")));
    }
}
