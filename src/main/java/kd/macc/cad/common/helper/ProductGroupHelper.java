/*
 * Finds product group records of group type "1" for one accounting org that have an entry with the
 * given product type and are valid at the current instant (effectdate <= now < expdate). It maps
 * each matching entry's material master id to the group's number. A null or empty result gives an
 * empty map.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProductGroupHelper {

    /**
     * 获取已有业务线类型物料编号
     *
     * @param orgId 核算组织ID
     * @param matType 业务线分类
     * @return 物料主档ID与业务线编号的映射
     */
    public static Map<Long, String> getExistsTypeMaterial(Long orgId, String matType) {

        HashMap<Long, String> matBillNoMap = Maps.newHashMapWithExpectedSize(8);
        // A single captured instant is used for both bounds, so the effect and expiry checks
        // compare against the same moment.
        Date now = new Date();

        List<QFilter> qfList = new ArrayList<>(10);
        // 业务线类型为 1
        QFilter typeQF = new QFilter("grouptype", "=", "1");
        qfList.add(typeQF);

        // 核算组织
        QFilter orgQF = new QFilter("calorg", "=", orgId);
        qfList.add(orgQF);

        // 业务线分录信息 业务线分类和传入的分类相同
        QFilter entryQF = new QFilter("entryentity.producttype", "=", matType);
        qfList.add(entryQF);

        // 当前日期 >= 生效日期
        QFilter effectQF = new QFilter("effectdate", "<=", now);
        qfList.add(effectQF);

        // 当前日期 < 失效日期
        QFilter expQF = new QFilter("expdate", ">", now);
        qfList.add(expQF);

        // The query returns one row per matching entry. If a material appears in several groups,
        // the group read last wins in the map.
        DynamicObjectCollection productGroups = QueryServiceHelper.query("cad_productintogroup",
                "entryentity.material.masterid matId,number",
                qfList.toArray(new QFilter[0]), "");
        if (productGroups == null || productGroups.isEmpty()) {
            return matBillNoMap;
        }

        for (DynamicObject productGroup : productGroups) {
            matBillNoMap.put(productGroup.getLong("matId"), productGroup.getString("number"));
        }

        return matBillNoMap;

    }
}
