/*
 * Rewrites a comma-separated list of dotted field keys as the same list of display names in one
 * language. Each segment is resolved on the main entity or, when it sits under a basedata field,
 * on that basedata's entity.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class MultiLangUtils {
	public static final char SPLIT = '.';

	// 将逗号分隔的字段标识转换为指定语言的显示名称，基础资料的下级属性从其基础资料实体中查找
	public static String getEntityKeyWithLang(String langName, MainEntityType dt, String fieldKey){
		String[] splitKeyList = fieldKey.split("\\,");
		StringBuilder builder = new StringBuilder();
		for(int j = 0; j < splitKeyList.length; j++) {
			String[] splitKey = splitKeyList[j].split("\\.");
			for(int i = 0; i < splitKey.length; i++){
				String curSplitKey = splitKey[i];
				String name = curSplitKey;
				if(i > 0)builder.append(SPLIT);
				IDataEntityProperty property = dt.findProperty(curSplitKey);
				// A segment absent from the main entity is searched in the basedata entity of the
				// previous segment, so "material.name" takes its second label from the material
				// entity; unresolved segments keep the raw key.
				if(property == null && i>0){
					IDataEntityProperty preProperty = dt.findProperty(splitKey[i-1]);
					if(preProperty instanceof BasedataProp){
						BasedataProp prop = (BasedataProp) preProperty;
						MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
						IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
						if(baseProperty != null){
							name = baseProperty.getDisplayName().get(langName);
						}
					}
				}else if(property != null){
					name = property.getDisplayName().get(langName);
				}
				builder.append(name);
			}
			builder.append(",");
		}
		String result = builder.toString();
		if(!CadEmptyUtils.isEmpty(result)){
			int lastIndex = result.lastIndexOf(",");
			// Each part ends with a comma, so "A,B," is cut to "A,B".
			if(lastIndex != -1 && lastIndex == (result.length() - 1)){
				result = result.substring(0, lastIndex);
			}
		}
		return result;
	}
}
