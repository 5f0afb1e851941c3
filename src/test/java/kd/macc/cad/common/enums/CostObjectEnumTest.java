/*
 * Looks up enum texts and constants by their stored values: a cost object name, a system parameter
 * constant and a mutex error tip for an entity number.
 */
package kd.macc.cad.common.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.bos.exception.KDBizException;

public class CostObjectEnumTest {

    /** Names come through the language bridge; an unknown value throws KDBizException. */
    @Test
    public void enumsAreLookedUpByValue() {
        assertEquals("分批法", CostObjectEnum.getName("SO"));
        assertEquals(SysParamEnum.COMPTYPE_OBJECTRULE, SysParamEnum.getEnumByValue("OBJECTRULE"));
        assertEquals("%s正在进行期末计算，请稍后执行。", AcaMutexEnum.getErrorTip("aca_terminalcalwizards"));
        try {
            SysParamEnum.getEnumByValue("nope");
            // Reaching fail means the lookup returned instead of throwing.
            fail("unknown value must throw");
        } catch (KDBizException e) {
            // expected
        }
    }
}
