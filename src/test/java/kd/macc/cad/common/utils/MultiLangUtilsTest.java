/*
 * Checks that getEntityKeyWithLang, given a comma-separated key list for sca_matalloc and locale
 * zh_CN, is expected to return the list unchanged.
 */
package kd.macc.cad.common.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.MemoryStore;

public class MultiLangUtilsTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** Comma-separated keys are joined by commas alone; dots join the segments of one key. */
    @Test
    public void displayNamesOfSeveralKeys() {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("name", "Steel");
        SaveServiceHelper.save(new DynamicObject[] { material });
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
        bill.set("billno", "B1");
        // Sets the material reference as the saved object, so "material.name" has a material to
        // resolve through.
        bill.set("material", material);
        SaveServiceHelper.save(new DynamicObject[] { bill });

        assertEquals("billno,material.name", MultiLangUtils.getEntityKeyWithLang("zh_CN",
                EntityMetadataCache.getDataEntityType("sca_matalloc"), "billno,material.name"));
    }
}
