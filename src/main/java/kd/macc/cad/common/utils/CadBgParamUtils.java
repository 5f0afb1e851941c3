/*
 * Reads single configuration values by key with QueryServiceHelper.queryOne on the value field,
 * from the cad_bgparam table or, for the getScm methods, from im_invdbparam. Every method falls
 * back when no row is found: the boolean lookup returns Boolean.FALSE and the others return the
 * caller's default. The integer readers also return the default when the stored value cannot be
 * read as an int.
 */
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.BgParamEnum;

public class CadBgParamUtils {
	public static final Log logger = LogFactory.getLog(CadBgParamUtils.class);
	public static Boolean getBgParamBoolean(BgParamEnum paramEnum) {
		QFilter filter = new QFilter("key", "=", paramEnum.getKey());
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
		if (param == null) {
			return Boolean.FALSE;
		}
		return param.getBoolean("value");
	}
	public static String getCadBgParamForString(String paramEnum, String defaultVal) {
		QFilter filter = new QFilter("key", "=", paramEnum);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
		if (param == null) {
			return defaultVal;
		}
		return param.getString("value");
	}
	
	public static String getCadBgParamForString(Long orgId,String paramEnum, String defaultVal) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter filter = new QFilter("key", "=", paramEnum);
		// Looks for a row belonging to this organization first, then retries with org 0 as the
		// shared row, and only then uses the default; for orgId 100 with a row only for org 0, the
		// org 0 value is returned.
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{orgFilter,filter});
		if (param == null) {
			orgFilter = new QFilter("org", "=", 0L);
			param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{orgFilter,filter});
			if(param == null){
				return defaultVal;
			}
		}
		return param.getString("value");
	}
	public static int getCadParamForInt(String paramKey, int defaultVal) {
		QFilter filter = new QFilter("key", "=", paramKey);
		DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value", new QFilter[]{filter});
		if (param != null) {
			try {
				// A stored value that getInt cannot convert is logged and replaced by the default
				// rather than failing the caller.
				return param.getInt("value");
			} catch (Exception ex) {
				logger.error("{}后台参数维护的类型不匹配：",paramKey,ex);
				return defaultVal;
			}
		}
		return defaultVal;
	}

	public static String getScmParamForString(String paramKey, String defaultVal) {
		QFilter filter = new QFilter("key", "=", paramKey);
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[]{filter});
		if (param == null) {
			return defaultVal;
		}
		return param.getString("value");
	}
	public static int getScmParamForInt(String paramKey, int defaultVal) {
		QFilter filter = new QFilter("key", "=", paramKey);
		DynamicObject param = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter[]{filter});
		if (param != null) {
			try {
				return param.getInt("value");
			} catch (Exception ex) {
				logger.error("{}后台参数维护的类型不匹配：{}",paramKey,ex);
				return defaultVal;
			}
		}
		return defaultVal;
	}
}
