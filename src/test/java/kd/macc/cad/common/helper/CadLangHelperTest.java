package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CadLangHelperTest {

    /** Message texts come through the host's resource manager. */
    @Test
    public void messageTexts() {
        assertEquals("保存失败。", CadLangHelper.getOpSaveErr());
    }
}
