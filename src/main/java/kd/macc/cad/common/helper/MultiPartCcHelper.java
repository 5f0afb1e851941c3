/*
 * Expands a set of "costObjectId@costCenterId" keys into the keys formed from each cost object's
 * multipartcc entries, loaded from cad_costobject. The cost center part of the input is ignored,
 * and the result contains only pairs found in the stored entries. resolveMultipartCc and
 * checkIfMultiPartCc have empty bodies.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MultiPartCcHelper {

    // 提供多明细工序公共逻辑 暂无处理

    /**
     * 解析成本对象的多明细工序数据，暂无处理
     * @param costObjCcSet 价值维Key(成本对象id@成本中心id)
     */
    public static void resolveMultipartCc(Set<String> costObjCcSet){
    }

    /**
     * 校验单据是否存在多明细工序，暂无处理
     * @param billList billList
     */
    public static void checkIfMultiPartCc(List<DynamicObject> billList){
    }

    /**
     * 查询成本对象的成本中心
     * @param costObjCcSet 成本对象和成本中心组成 需要 成本对象不为空 成本中心可以为空
     */
    public static Set<String> queryCcByCostObject(Set<String> costObjCcSet) {
        // Starts empty; empty input returns it as is.
        Set<String> resultSet = Sets.newHashSetWithExpectedSize(32);
        if (CadEmptyUtils.isEmpty(costObjCcSet)) {
            return resultSet;
        }

        Set<Long> costObjectIdSet = new HashSet<>(costObjCcSet.size());


        // Only the part before '@' is used, so "100@" and "100@7" both give cost object 100; blank
        // keys are skipped, and a non-numeric prefix throws NumberFormatException.
        for(String costObjCc : costObjCcSet) {
            if (CadEmptyUtils.isEmpty(costObjCc)) {
                continue;
            }
            String[] objCc = StringUtils.split(costObjCc, true,
                    new char[]{'@'});
            String costObjStr = objCc[0];

            costObjectIdSet.add(Long.valueOf(costObjStr));

        }
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject", "id,multipartcc", new QFilter[]{
                new QFilter("id", "in", costObjectIdSet)
        });
        for (DynamicObject costObject : costObjects){
            long costObjectId = costObject.getLong("id");
            DynamicObjectCollection multipartcc = costObject.getDynamicObjectCollection("multipartcc");
            if(multipartcc != null) {
                // Each entry adds one key; cost object 100 with centers 7 and 9 gives "100@7" and
                // "100@9", and a cost object with no entries adds nothing.
                for (DynamicObject dynamicObject : multipartcc) {
                    long costCenterId = dynamicObject.getLong("fbasedataid.id");
                    resultSet.add(String.valueOf(costObjectId).concat("@").concat(String.valueOf(costCenterId)));
                }
            }
        }
        return resultSet;
    }


}
