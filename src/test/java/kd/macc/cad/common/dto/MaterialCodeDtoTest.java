/*
 * The material key joins its parts with @: the material, five parts left at 0 and the lot, empty
 * until set.
 */
package kd.macc.cad.common.dto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MaterialCodeDtoTest {

    @Test
    public void keyJoinsTheDimensionsAndIsRebuiltAfterASetter() {
        MaterialCodeDto dto = new MaterialCodeDto();
        dto.setMaterial(101L);
        assertEquals("101@0@0@0@0@0@", dto.getMaterialKey());
        dto.setLot("L1");
        assertEquals("101@0@0@0@0@0@L1", dto.getMaterialKey());
    }
}
