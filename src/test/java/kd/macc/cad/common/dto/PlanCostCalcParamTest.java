/*
 * Checks how entity numbers set on two parameter objects choose related values: pom_mftorder or
 * om_mftorder picks its stock entity, process entity and the isOmOrder flag, and the fee bill
 * entity type decides isActMfg.
 */
package kd.macc.cad.common.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlanCostCalcParamTest {

    /** The order entity picks its stock and process entities; plan fee entities turn off actual manufacturing. */
    @Test
    public void orderEntityMapsToItsStockAndProcessEntities() {
        PlanCostCalcParam param = new PlanCostCalcParam();
        param.setEntityNum("pom_mftorder");
        assertEquals("pom_mftstock", param.getSubStockNum());
        assertEquals("sfc_manftech", param.getGxEntity());
        assertFalse(param.isOmOrder());
        // All three results follow the latest entity number set.
        param.setEntityNum("om_mftorder");
        assertEquals("om_mftstock", param.getSubStockNum());
        assertEquals("om_mfttechnics", param.getGxEntity());
        assertTrue(param.isOmOrder());

        MfgFeeAllocImportParam importParam = new MfgFeeAllocImportParam();
        // cad_mfgfeebill turns isActMfg on; cad_planfeebill turns it off.
        importParam.setEntityType("cad_mfgfeebill");
        assertTrue(importParam.isActMfg());
        importParam.setEntityType("cad_planfeebill");
        assertFalse(importParam.isActMfg());
    }
}
