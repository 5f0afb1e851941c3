/*
 * Checks that MaterialLevelCompareHelper saves a material level layout with its nested level codes
 * under a key, then compares later layouts against what was saved under that key. A layout is a
 * list of levels, each a list of material DTOs built by mat.
 */
package kd.macc.cad.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.MemoryStore;
import kd.macc.cad.common.dto.MaterialCodeDto;

public class MaterialLevelCompareHelperTest {

    /**
     * Builds a DTO that carries only the material id.
     */
    private static MaterialCodeDto mat(long material) {
        MaterialCodeDto dto = new MaterialCodeDto();
        dto.setMaterial(material);
        return dto;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /** The saved levels match the same levels in another key order, not other levels or another report. */
    @Test
    public void savedLevelsCompare() {
        List<List<String>> nest = Collections.singletonList(Arrays.asList("1", "2"));
        MaterialLevelCompareHelper.saveLevelCode(Arrays.asList(Collections.singletonList(mat(1)),
                Arrays.asList(mat(2), mat(3))), nest, 7L);

        // Swapping M2 and M3 within the second level still matches.
        assertEquals(true, MaterialLevelCompareHelper.compareLevelCode(Arrays.asList(Collections.singletonList(mat(1)),
                Arrays.asList(mat(3), mat(2))), nest, 7L));
        // Replacing M2 with M4 does not match.
        assertEquals(false, MaterialLevelCompareHelper.compareLevelCode(Arrays.asList(Collections.singletonList(mat(1)),
                Arrays.asList(mat(3), mat(4))), nest, 7L));
        // The same materials with nested codes 1,3 instead of 1,2 do not match.
        assertEquals(false, MaterialLevelCompareHelper.compareLevelCode(Arrays.asList(Collections.singletonList(mat(1)),
                Arrays.asList(mat(2), mat(3))), Collections.singletonList(Arrays.asList("1", "3")), 7L));
        // Nothing was saved under key 8, so even an empty layout fails.
        assertEquals(false, MaterialLevelCompareHelper.compareLevelCode(Collections.emptyList(), nest, 8L));
    }
}
