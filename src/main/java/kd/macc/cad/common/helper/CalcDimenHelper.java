/*
 * Finds a material's auxiliary property value for cost dimensions; both arguments may be ids or
 * loaded objects. It returns 0 when either argument is null or the material has auxiliary
 * properties disabled.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CalcDimenHelper {
	
	public static Long getAffectAuxpty(Object material, Object auxpty) {
		if (material == null || auxpty == null) {
			return 0L;
		}
		
		DynamicObject matObj = null;
		if (material instanceof Long) {
			matObj = CostObjectHelper.getMaterialById(Long.parseLong(material.toString()));
		} else if (material instanceof DynamicObject) {
			matObj = (DynamicObject) material;
		}
		
		// A material of any other type leaves matObj null, which skips this check and passes null
		// on.
		if (matObj != null && !matObj.getBoolean("isuseauxpty")) {
			return 0L;
		}
		DynamicObject auxptyObj = null;
		if (auxpty instanceof Long) {
			auxptyObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(auxpty.toString()), "bd_flexauxprop");
		} else if (auxpty instanceof DynamicObject) {
			auxptyObj = (DynamicObject) auxpty;
		}
		return CostObjectHelper.getAuxpty(matObj, auxptyObj);
	}
}
