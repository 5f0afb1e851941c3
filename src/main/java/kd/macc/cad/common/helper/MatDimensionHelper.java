/*
 * Resolves a roll-up calculation dimension for each requested material from the enabled settings
 * of one cost type, then loads the dimension records. A setting row naming a material wins.
 * Remaining materials are matched through their standard-classification group rows, walking each
 * group's long number from the lowest level upward until a standard@group key is found. Resolved
 * dimension ids are loaded from cache, and ids with no record are dropped. Materials whose
 * dimension holds only configuredcode are dropped unless their configproperties equal "2".
 * Materials with no match are absent from the returned map.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料卷算维度解析规则：物料优先级>标准分类
 */
public class MatDimensionHelper {

    private static final Log logger = LogFactory.getLog(MatDimensionHelper.class);

    /**
     * 通过物料ID获取维度信息,物料优先级>标准分类
     * @param simCostType 成本类型
     * @param matIds 物料ID
     * @return 物料维度信息 key=物料ID
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long simCostType, Set<Long> matIds){
        Map<Long, DynamicObject> result = new HashMap<>();
        // Copied so the caller's set is not altered when material-level hits are removed below.
        Set<Long> materialSet = new HashSet<>(matIds);
        Map<Long, Long> matDimensionMap = new HashMap<>(16);
        QFilter filter = new QFilter("enable","=","1");

        filter.and("costtype","=",simCostType);
        // 过滤物料和标准分类
        DataSet dataSet = QueryServiceHelper.queryDataSet("MatDimensionHelper_getDimensionByMatIds_1",
                "cad_matcalcseting",
                "costtype,materialgrpstd,entryentity.material as material,entryentity.materialgroup as materialgroup,entryentity.materialgroup.number as groupnum,entryentity.calcdimension as calcdimension",
                new QFilter[] {filter}, null);
        // With no enabled setting for the cost type nothing is matched and an empty map is
        // returned.
        if(!dataSet.isEmpty()){
            // 优先按物料维度获取数据
            DataSet matLevelDs = dataSet.copy().filter("material !=0 and  materialgroup = 0");
            Iterator<Row> iterator = matLevelDs.iterator();
            while(iterator.hasNext()){
                Row next = iterator.next();
                // If the same material appears in several material-level rows, the last row read
                // supplies the dimension.
                matDimensionMap.put(next.getLong("material"),next.getLong("calcdimension"));
            }
            matLevelDs.close();
            // 剩余物料按标准分类查询所属分组
            materialSet.removeAll(matDimensionMap.keySet());
            QFilter stdFilter = new QFilter("material","in",materialSet);
            DataSet stdDataSet = QueryServiceHelper.queryDataSet("MatDimensionHelper_getDimensionByMatIds_2",
                    "bd_materialgroupdetail",
                    "standard,group,group.longnumber as longnumber,material",
                    new QFilter[] {stdFilter}, null);
            // 按卷算设置里的标准分类+物料分组 获取卷算维度
            Map<String,Long> map = new HashMap<>(16);
            DataSet stdLevelDS = dataSet.filter("material=0 and materialgroup != 0");
            Iterator<Row> rowIterator = stdLevelDS.iterator();
            while(rowIterator.hasNext()){
                Row next = rowIterator.next();
                // The key is the classification standard and group number joined by "@", e.g.
                // standard 5 and group 03 give "5@03", the same form built in the matching loop
                // below.
                map.put(next.getString("materialgrpstd") + "@" + next.getString("groupnum"),next.getLong("calcdimension"));
            }
            stdLevelDS.close();

            if(logger.isDebugEnabled()){
                logger.debug("getDimensionByMatIds dimension map ==>{}",map);
            }
            // 根据设置好的维度数据【标准分类+物料分组】和物料对应关系进行二次匹配
            Iterator<Row> grpOIterator = stdDataSet.iterator();
            while(grpOIterator.hasNext()){
                Row next = grpOIterator.next();
                String standard = next.getString("standard");
                String longNumber = next.getString("longnumber");
                // Group details without a long number cannot be matched and are skipped.
                if(CadEmptyUtils.isEmpty(longNumber)){
                    continue;
                }
                Long material = next.getLong("material");
                String[] split = longNumber.split("!");
                logger.info("grpOIterator material ==>{},standard ==>{},longNumber ==>{}",material,standard,longNumber);
                // 分组长编码是正序排序：eg:2!03!04 需要反转顺序才能 04 ==> 03 ==> 2
                reverseArray(split);
                //用物料分组从低级到高级进行遍历
                for(String groupNum : split){
                    //判断维度表中是否存在同标准分类+分组的维度
                    Long calcDimension = map.get(standard + "@" + groupNum);
                    // For long number 2!03!04 the keys tried are std@04, std@03, then std@2, and
                    // the first hit wins. A material listed under several group rows keeps the
                    // result of the last matching row.
                    if(calcDimension != null){
                        //符合条件的维度已找到
                        matDimensionMap.put(material,calcDimension);
                        break;
                    }
                }
            }
            stdDataSet.close();
        }
        dataSet.close();
        if(!matDimensionMap.isEmpty()){
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cad_calcdimension");
            // Loaded by dimension id, so the returned map is keyed by those ids, which is why the
            // lookups below use the entry value rather than the material.
            Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(matDimensionMap.values().toArray(),
                    entityType);
            // 取不到的维度数据过滤掉
            for(Map.Entry<Long,Long> entry : matDimensionMap.entrySet()){
                Long key = entry.getKey();
                Long value = entry.getValue();
                DynamicObject dynamicObject = dimensionMap.get(value);
                if(dynamicObject != null){
                    result.put(key,dynamicObject);
                }
            }
            // 仅含配置号维度的物料，需要物料开启配置件才保留
            Set<Long> mats = new HashSet<>(16);
            for(Map.Entry<Long, DynamicObject> entry : result.entrySet()){
                DynamicObject value = entry.getValue();
                Set<String> dimensionsFields = getDimensions(value.getString("dimension"));
                // A dimension string whose parsed set is exactly {configuredcode} marks a
                // configuration-only dimension.
                if(dimensionsFields.size()==1 && dimensionsFields.contains("configuredcode")){
                    mats.add(entry.getKey());
                }
            }
            if(!mats.isEmpty()){
                DynamicObjectCollection objs = QueryServiceHelper.query("bd_material", "id,configproperties", new QFilter[]{new QFilter("id", "in", mats)});
                Map<Long,String> matConfigMap = new HashMap<>();
                for(DynamicObject obj : objs){
                    matConfigMap.put(obj.getLong("id"),obj.getString("configproperties"));
                }
                // Materials not returned by this query are never removed and keep their dimension.
                for(Map.Entry<Long,String> entry : matConfigMap.entrySet()){
                    Long materialId = entry.getKey();
                    String configProperties = entry.getValue();
                    if(!"2".equals(configProperties)){
                        logger.info("获取物料卷算维度，当前物料未开启配置件，默认按物料维度获取数据，物料ID==>{}",materialId);
                        result.remove(materialId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 反转数组
     * @param array {'2','02','01'}
     */
    private static void reverseArray(Object[] array){
        // Swaps in place from both ends toward the middle. For {"2","03","04"} one swap gives
        // {"04","03","2"}. The middle element of an odd-length array stays put, and empty or
        // single-element arrays are unchanged.
        int i = 0,j = array.length - 1;
        //对换位置  次数 = array.length/2
        while (j > i){
            Object tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }
    /**
     * Drops the first and last characters of the stored string and splits the rest on commas, e.g.
     * ",a,b," gives {a,b}. The string must be non-null, and an empty string yields an empty set.
     */
    private static Set<String> getDimensions(String dimension){
        Set<String> set = new HashSet<>(16);
        //过滤空串
        if(dimension.length()==0) {
            return set;
        }
        dimension = dimension.substring(1,dimension.length() - 1);

        String[] split = dimension.split(",");

        for(String item : split){
            set.add(item);
        }
        return set;
    }
}
