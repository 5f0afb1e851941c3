/*
 * Helpers that read material, cost type and auxiliary property data. They label a material's
 * production and purchase flags, choose cost types by app, and test a material's version and
 * auxiliary property settings. They also turn a flex value string into readable text and check
 * that required auxiliary properties are filled. Auxiliary property definitions are loaded from
 * bd_auxproperty by id set and matched to flex keys through their flexfield.
 */
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class BomRouterHelper {

	/**
	 * Joins the labels with a comma, so both flags give "可生产,可采购" and neither flag gives an empty
	 * string.
	 */
	public static String getMatBizCtrl(DynamicObject mat) {
		String bizCtrlName = "";
		String info1 = ResManager.loadKDString("可生产", "BomRouterHelper_9", "macc-cad-common");
		String info2 = ResManager.loadKDString("可采购", "BomRouterHelper_10", "macc-cad-common");
		if (mat.getBoolean("enableproduct")) {
			bizCtrlName = info1;
		}
		if (mat.getBoolean("enablepur")) {
			if (StringUtils.isNotEmpty(bizCtrlName)) {
				bizCtrlName += ",";
			}
			bizCtrlName += info2;
		}
		return bizCtrlName;
	}
	
	/**
	 * 获得物料的业务控制特性.
	 * 
	 * @param mats
	 *            bd_material.
	 * @return key：物料id；value：物料业务控制特性.
	 */
	public static Map<Object, String> getMatBizCtrl(DynamicObjectCollection mats) {
		// Materials with neither flag are left out; each key is the material id as a String.
		Map<Object, String> map = new HashMap<Object, String>();
		for (DynamicObject mat : mats) {
			String bizCtrlName = getMatBizCtrl(mat);
			if (StringUtils.isNotEmpty(bizCtrlName)) {
				map.put(mat.getString("id"), bizCtrlName);
			}
		}
		return map;
	}
	
	public static DynamicObject[] getAllCostTypes(String appNum) {
		// "aca" passes "1" to getCostTypesBy; any other value, null included, passes null.
		if ("aca".equals(appNum))
			return ElementRelationHelper.getCostTypesBy("1");
		else
			return ElementRelationHelper.getCostTypesBy(null);
	}
	
	/**
	 * True only when a cad_costtype record has this id and type "1".
	 */
	public static boolean isAnalogCostType(Long costTypeId) {
		QFilter[] qfilters = new QFilter[] {
				new QFilter("id", "=", costTypeId),
				new QFilter("type", "=", "1")
		};
		return QueryServiceHelper.exists("cad_costtype", qfilters);
	}
	
	/**
	 * 物料是否开启版本
	 * @param mat 物料对象
	 * @return boolean 物料是否启用版本
	 */
	public static boolean isEnableMatversion(DynamicObject mat) {
		if (mat == null) {
			return false;
		} else {
			return mat.getBoolean("isenablematerialversion");
		}
			
	}
	
	/**
	 * 物料是否启用辅助属性
	 * @param mat 物料对象
	 * @return boolean 物料是否启用辅助属性
	 */
	public static boolean isEnableAuxprop(DynamicObject mat) {
		// True only when the material has auxiliary properties enabled and at least one
		// auxptyentry row has isaffectprice set.
		if (mat == null || !mat.getBoolean("isuseauxpty")) {
			return false;
		}
		
		//物料是否启用辅助属性
		if (mat ==null || !mat.getBoolean("isuseauxpty")) {
			return false;
		}else {
			DynamicObjectCollection auxprops = mat.getDynamicObjectCollection("auxptyentry");
			
			if (auxprops == null) {
				return false;
			}
			
			for(DynamicObject auxprop : auxprops) {
				if(auxprop.getBoolean("isaffectprice")) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 物料是否启用辅助属性，并且存在辅助属性分录
	 * @param mat 物料对象
	 * @return boolean 物料是否启用辅助属性
	 */
	public static boolean enableAuxNotEffCost(DynamicObject mat) {
		// True when auxiliary properties are enabled and the entry collection is not null,
		// whatever the rows hold, even none.
		if (mat == null || !mat.getBoolean("isuseauxpty")) {
			return false;
		}
		
		//物料是否启用辅助属性
		if (mat ==null || !mat.getBoolean("isuseauxpty")) {
			return false;
		}else {
			DynamicObjectCollection auxprops = mat.getDynamicObjectCollection("auxptyentry");
			if (auxprops == null) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * 是否有辅助属性未填写
	 * @param auxptyId 辅助属性id
	 * @param flex 已填写的辅助属性值
	 * @return Boolean 有辅助属性未填写时为true
	 */
	private static Boolean isAuxptyMustInput(Set<Long> auxptyId, String flex) {
		// Returns true at the first loaded property whose key is missing from flex; an empty id
		// set gives false.
		DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(),
				EntityMetadataCache.getDataEntityType("bd_auxproperty"));	

		for (DynamicObject aux : auxpty) {
			// The quoted flexfield name is looked for in the flex text, so only a matching key
			// counts as filled.
			if (!flex.contains("\"" + aux.getString("flexfield") + "\"")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 物料获取辅助属性信息
	 * @param auxptyId 辅助属性id
	 * @param Flex 辅助属性值
	 * @return String 辅助属性信息，例: 长度:4M||体积:2
	 */
	public static String getAuptyInfo(Set<Long> auxptyId, String Flex) {
		Map<String, Object> mapFlex = new HashMap<>(16);
		
		// Input that does not start with "{" gives null.
		if(!Flex.startsWith("{")) {
			return null;
		}
		
		// Strips the outer braces, then splits on "," and ":". For example {"f1":100,"f2":"x"}
		// gives key f1 with value 100 and key f2 with value "x"; keys lose their quotes but values
		// keep theirs, and a piece with no colon is skipped.
		Flex = Flex.substring(1,Flex.length()-1);
		
		String[] flexs = Flex.split(",");

		for(String flex : flexs) {
			String[] f = flex.split(":");
			if (f.length < 2) {
				continue;
			}
			mapFlex.put(f[0].replace("\"", ""),f[1]);
		}
		StringBuilder auptyInfo = new StringBuilder();
		DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(),
				EntityMetadataCache.getDataEntityType("bd_auxproperty"));	
		for (DynamicObject aux : auxpty) {
			String flexField = aux.getString("flexfield");
			// The test runs against the parsed keys.
			if (mapFlex.containsKey(flexField)) {
				Object val = mapFlex.get(flexField);
				String typeName = aux.getString("name");
				int valueType = aux.getInt("valuetype");
				// Types 1 and 2 load the referenced record by the value and print its name; type 2
				// falls back to bos_assistantdata_detail when no source is set. Type 3 prints the
				// raw value, and any other type adds nothing.
				switch (valueType) {
				case 1:
				case 2:
					String valueSource = aux.getString("valuesource.number");
					if (2 == valueType && StringUtils.isEmpty(valueSource)) {
						valueSource = "bos_assistantdata_detail";
					}
					DynamicObject dyFlex = BusinessDataServiceHelper.loadSingle(val,
							EntityMetadataCache.getDataEntityType(valueSource));
					auptyInfo.append(typeName);
					auptyInfo.append(':');
					auptyInfo.append(dyFlex.getString("name"));
					auptyInfo.append("||");
					break;
				case 3:
					auptyInfo.append(typeName);
					auptyInfo.append(':');
					auptyInfo.append(val);
					auptyInfo.append("||");
					break;
				}
			}
		}

		String returnInfo = auptyInfo.toString();
		
		// Drops the trailing separator, so "长度:4M||体积:2||" becomes "长度:4M||体积:2".
		if (returnInfo.endsWith("||")) {
			return returnInfo.substring(0, returnInfo.length() - 2);
		} else {
			return auptyInfo.toString();
		}
		
	}
	
	/**
	 * Returns a message only when the material has price-affecting auxiliary properties and either
	 * auxpty is null or its flex text lacks one of their keys. Otherwise it returns null, as it
	 * does for a null material.
	 */
	public static String validateAuxptyMustInput(DynamicObject mat, DynamicObject auxpty) {
		if (mat == null) {
			return null;
		}
		Set<Long> auxptyIdSet = new HashSet<>(16); // 存放辅助属性id
		boolean isAuxprop=false;
		
		DynamicObjectCollection isaffectprices = mat.getDynamicObjectCollection("auxptyentry");
		
		for(DynamicObject price : isaffectprices) {
			Long auxptyId = price.getLong("auxpty.id");
			if(price.getBoolean("isaffectprice")) {
				auxptyIdSet.add(auxptyId);
				isAuxprop=true;
			}
		}
		
		if(isAuxprop) {
			if (auxpty == null) {
				return ResManager.loadKDString("辅助属性未填写。", "BomRouterHelper_4", "macc-cad-common");
			} else {			
				// The value at property index 1 of auxpty is read as the flex text.
				Boolean notAuxpty = isAuxptyMustInput(auxptyIdSet, (String) auxpty.get(1));
				if (notAuxpty) {
					return ResManager.loadKDString("辅助属性未填写。", "BomRouterHelper_4", "macc-cad-common");
				}
			}
		}
		return null;
	}
	
}
