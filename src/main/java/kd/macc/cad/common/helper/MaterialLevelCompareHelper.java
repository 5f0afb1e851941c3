/*
 * Stores a snapshot of material level codes and nested-BOM material lists for a report, and later
 * checks fresh data against it. saveLevelCode converts each level's MaterialCodeDto list to
 * material keys, pairs that with the nested lists, and saves the pair as JSON in a new
 * cad_levelcode record. compareLevelCode reads the tag back by report id and returns false on a
 * missing record, a blank or malformed tag, or any mismatch.
 */
package kd.macc.cad.common.helper;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;

import org.apache.commons.lang3.StringUtils;

/**
 * 检查物料层次与嵌套bom数据的帮助类
 */
public class MaterialLevelCompareHelper {

    private static final Log logger = LogFactory.getLog(MaterialLevelCompareHelper.class);

    public static void saveLevelCode(List<List<MaterialCodeDto>> matLvlList, List<List<String>> nestMat, Long reportid) {
        List<List<String>> levelStringList = transferCodeObj(matLvlList);
        // Index 0 holds the level keys and index 1 the nested lists; compareLevelCode relies on
        // this order.
        List<List<List<String>>> serialObj = Lists.newArrayList(levelStringList, nestMat);

        DynamicObject levelcode = BusinessDataServiceHelper.newDynamicObject("cad_levelcode");
        levelcode.set("reportid", reportid);
        levelcode.set("levelcode_tag", JSON.toJSONString(serialObj));
        levelcode.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{levelcode});
    }

    /**
     * Keeps the level structure, replacing each DTO with its material key.
     */
    private static List<List<String>> transferCodeObj(List<List<MaterialCodeDto>> matLvlList) {
        List<List<String>> levelStringList = Lists.newArrayListWithCapacity(16);
        for (List<MaterialCodeDto> levelCodeList : matLvlList) {
            List<String> stringList = Lists.newArrayListWithCapacity(160);
            for (MaterialCodeDto mcd : levelCodeList) {
                stringList.add(mcd.getMaterialKey());
            }
            levelStringList.add(stringList);
        }
        return levelStringList;
    }

    public static boolean compareLevelCode(List<List<MaterialCodeDto>> srcMatLvlList, List<List<String>> srcNestMat, Long reportid) {
        DynamicObject levelcode = QueryServiceHelper.queryOne("cad_levelcode",
                "levelcode_tag",
                new QFilter("reportid", "=", reportid).toArray());
        if (levelcode == null) {
            return false;
        }

        String levelcodeTag = levelcode.getString("levelcode_tag");
        if (StringUtils.isBlank(levelcodeTag)) {
            return false;
        }

        // A valid tag must parse to exactly two parts, as written by saveLevelCode.
        List<List<List<String>>> serialObj = JSON.parseObject(levelcodeTag, List.class);
        if (serialObj == null || serialObj.size() != 2) {
            return false;
        }

        List<List<String>> tarLevelCodeStr = serialObj.get(0);
        List<List<String>> srcLevelCodeStr = transferCodeObj(srcMatLvlList);

        if (tarLevelCodeStr.size() != srcLevelCodeStr.size()) {
            return false;
        }

        for (int i = 0; i < srcLevelCodeStr.size(); i++) {
            List<String> srcTmp = srcLevelCodeStr.get(i);
            List<String> tarTmp = tarLevelCodeStr.get(i);
            if (srcTmp.size() != tarTmp.size()) {
                return false;
            }

            // Removing every source key from the same-sized stored level and finding nothing left
            // means each stored key appears among the source keys, so order within a level is
            // ignored. For example, stored [k1,k2] against source [k2,k1] passes.
            tarTmp.removeAll(srcTmp);
            if (tarTmp.size() > 0) {
                return false;
            }
        }

        List<List<String>> tarNestCodeStr = serialObj.get(1);
        if (tarNestCodeStr.size() != srcNestMat.size()) {
            return false;
        }

        // Nested lists are compared as whole elements in the same way, ignoring their order.
        tarNestCodeStr.removeAll(srcNestMat);
        if (tarNestCodeStr.size() > 0) {
            return false;
        }

        return true;
    }

}
