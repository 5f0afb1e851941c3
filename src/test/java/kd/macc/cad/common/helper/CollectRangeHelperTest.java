/*
 * Checks whether a target bill's collection range contains a source bill. The test saves an org
 * structure row, an enabled RO cost object rule for a cost center, a collection config naming a
 * source entity, and a config plan tying that config to the target bill sca_matalloc.
 * checkContainsEntity is then asked about three target and source pairs.
 */
package kd.macc.cad.common.helper;

import static kd.macc.cad.common.helper.Seed.save;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.constants.LogarithmParam;

public class CollectRangeHelperTest {

    private static DynamicObject newObj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The collection configs of the org's RO rule name the source bills of the target bill. */
    @Test
    public void targetBillContainsConfiguredSource() {
        long org = MemoryStore.nextId();
        long costCenter = MemoryStore.nextId();
        long dimension = MemoryStore.nextId();
        DynamicObject structure = newObj("bos_org_structure");
        structure.set("org", org);
        structure.set("view", "10");
        save(structure);
        // The rule's costcalcdimension is the same id set on the plan below, and its cost center
        // is the one the parameter lists.
        DynamicObject rule = newObj("cad_costobjectrule");
        rule.set("accountorg", org);
        rule.set("costcenter", costCenter);
        rule.set("enable", true);
        rule.set("status", "C");
        rule.set("biztype", "ro");
        rule.set("costcalcdimension", dimension);
        save(rule);
        DynamicObject source = newObj("bos_entityobject");
        source.set("number", "im_mdc_mftproorder");
        DynamicObject config = newObj("cad_costcollectconfig");
        config.set("sourcebill", save(source));
        save(config);
        DynamicObject plan = newObj("cad_costconfigplan");
        plan.set("org", org);
        plan.set("appnum", "sca");
        plan.set("costbill", "sca_matalloc");
        plan.set("costcalcdimension", dimension);
        // The plan's entry holds the config with usestatus "1", which links the source bill
        // im_mdc_mftproorder to the target bill.
        DynamicObject use = plan.getDynamicObjectCollection("configinfoentity").addNew();
        use.set("usestatus", "1");
        use.set("costconfig", config);
        save(plan);

        // The dates run from the epoch to now, and the cost center list holds only the rule's cost
        // center.
        LogarithmParam param = new LogarithmParam();
        param.setOrgId(org);
        param.setAppnum("sca");
        param.setStartDate(new Date(0L));
        param.setEndDate(new Date());
        param.setCostCenterIds(Collections.singletonList(costCenter));
        assertTrue(CollectRangeHelper.checkContainsEntity(param, "sca_matalloc", "im_mdc_mftproorder"));
        // A source bill the config does not name is not contained, even for the configured target
        // bill.
        assertFalse(CollectRangeHelper.checkContainsEntity(param, "sca_matalloc", "im_materialreqoutbill"));
        // a target bill with no collection configuration contains nothing
        assertFalse(CollectRangeHelper.checkContainsEntity(param, "sca_mfgfeebill", "im_mdc_mftproorder"));
    }
}
