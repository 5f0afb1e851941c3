/*
 * Checks the background-parameter reads. Values are looked up by key in cad_bgparam or
 * im_invdbparam rows. An org without its own row falls back to the org-0 row, and the caller's
 * default is used when no row applies or the value cannot be read as the wanted type.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.enums.BgParamEnum;
import kd.macc.cad.common.helper.CollectReportHelper;

public class CadBgParamUtilsTest {

    /**
     * Saves one parameter row: entity, org, key and value, with the value always stored as a
     * string.
     */
    private static void param(String entity, long org, String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject(entity);
        param.set("org", org);
        param.set("key", key);
        param.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Background parameters are read by key, per org with the org-0 row as fallback, else the default. */
    @Test
    public void parametersAreReadWithTheirFallbacks() {
        // Rows with org 0 serve as the fallback for every org.
        param("cad_bgparam", 0L, BgParamEnum.CHECK_AP_RECORD.getKey(), "true");
        param("cad_bgparam", 0L, "isMfgDealBeforeAmount", "0");
        param("cad_bgparam", 7001L, "isMfgDealBeforeAmount", "2");
        param("cad_bgparam", 0L, "syncBomBatchSize", "many");
        param("im_invdbparam", 0L, "costupdate_maxsize", "300");

        assertTrue(CadBgParamUtils.getBgParamBoolean(BgParamEnum.CHECK_AP_RECORD));
        // Org 7001 has its own row, "2". Org 7002 has none and gets the org-0 value "0". A key
        // with no rows at all, keyColFilter, gets the default "1".
        assertEquals("2", CadBgParamUtils.getCadBgParamForString(7001L, "isMfgDealBeforeAmount", "1"));
        assertEquals("0", CadBgParamUtils.getCadBgParamForString(7002L, "isMfgDealBeforeAmount", "1"));
        assertEquals("1", CadBgParamUtils.getCadBgParamForString(7002L, "keyColFilter", "1"));
        // The stored "many" is not an integer, so the default 500 is expected.
        assertEquals(500, CadBgParamUtils.getCadParamForInt("syncBomBatchSize", 500));
        // getScmParamForInt reads im_invdbparam and returns the stored 300, not the default
        // 200000.
        assertEquals(300, CadBgParamUtils.getScmParamForInt("costupdate_maxsize", 200000));
        // Saved only now, after the other reads. The value "1" is expected to make
        // disableCollectReport true.
        param("im_invdbparam", 0L, "collectReportDisable", "1");
        assertTrue(CollectReportHelper.disableCollectReport());
    }
}
