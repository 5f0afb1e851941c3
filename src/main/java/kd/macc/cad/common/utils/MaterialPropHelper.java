/*
 * Fills material number and name into DynamicObject results from their material id. queryMatInfo
 * gathers the distinct material ids, reads id, number and name from bd_material, and keeps each
 * pair as the text number@name. setMatProp then splits that text back into the materialNumber and
 * materialName properties. The lookup runs before setMatProp checks selectFields.
 */
package kd.macc.cad.common.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料属性帮助类
 */
public class MaterialPropHelper {

	private static final Log logger = LogFactory.getLog(MaterialPropHelper.class);

	private static final String MAT_MARK = "material";

	private static final String SPLIT = "@";


	/**
	 * @Description 查询物料属性并赋值到集合
	 * @Param resResults 需要查询的DynamicObject集合
	 */
	public static void queryMaterialPropAndSet(DynamicObjectCollection resResults, String selectFields) {
		Map<Long, String> matIdPropsMap = queryMatInfo(resResults);
		setMatProp(resResults, selectFields,matIdPropsMap);
	}

	/**
	 * @Description 查询物料id对应的编码与名称
	 */
	private static Map<Long, String> queryMatInfo(DynamicObjectCollection resResults){
		// A set is used so each id is queried once even when many rows share a material.
		Set<Long> matIds = new HashSet<>(64);
		Map<Long,String> matIdPropMap = new HashMap<>(64);
		if (resResults != null) {
			for (DynamicObject resResult : resResults) {
				if (resResult.containsProperty(MAT_MARK)) {
					long material = resResult.getLong(MAT_MARK);
					matIds.add(material);
				}
			}
			if (!matIds.isEmpty()) {
				// Ids are queried in batches of at most 20000 per IN filter; for example, 45000
				// ids run three queries of 20000, 20000 and 5000.
				List<List<Long>> partitions = Lists.partition(new ArrayList<>(matIds), 20000);
				for (List<Long> partition : partitions) {
					QFilter idQf = new QFilter("id", "in", partition);
					DataSet materials = QueryServiceHelper.queryDataSet("collConfigEngine-queryMat", "bd_material",
									"id,number,name", new QFilter[]{idQf}, null);
					try {
						for (Row material : materials) {
							Long id = material.getLong("id");
							String number = material.getString("number");
							String name = material.getString("name");
							matIdPropMap.put(id, number.concat(SPLIT).concat(name));
						}
					} finally {
						// Each batch's dataset is closed even if reading a row throws.
						materials.close();
					}
				}
			}
		}
		return matIdPropMap;
	}

	/**
	 * @Description 物料属性赋值
	 * @Param resResults 需要赋值的集合源
	 */
	private static void setMatProp(DynamicObjectCollection resResults, String selectFields, Map<Long, String> matIdPropMap) {
		// Any selectFields text that contains material enables assignment, including longer field
		// names that merely contain it.
		if (StringUtils.isNotBlank(selectFields) && selectFields.contains(MAT_MARK)) {
			if (resResults != null) {
				if (!CadEmptyUtils.isEmpty(matIdPropMap)) {
					for (DynamicObject resResult : resResults) {
						//被赋值的字段必须存在
						if (resResult.getDataEntityType().getProperties().containsKey("materialNumber") && resResult.getDataEntityType().getProperties().containsKey("materialName")) {
							long material = resResult.getLong("material");
							if(matIdPropMap.containsKey(material)){
								String props = matIdPropMap.get(material);
								// Only an exact two-part split is written, as in M001@Steel. A
								// number or name containing @ gives more parts, and an empty name
								// drops the trailing part, so in both cases the row is left
								// unchanged.
								String[] split = props.split(SPLIT);
								if (split != null && split.length==2) {
									resResult.set("materialNumber", split[0]);
									resResult.set("materialName",split[1]);
								}
							}else{
								logger.info("物料id对应物料信息未找到key:{}",material);
							}
						}
					}
				}else{
					logger.info("物料id对应物料信息为空");
				}
			}else {
				logger.info("源单集合为空");
			}
		}else {
			logger.info("查询字段为空");
		}
	}

}
