/*
 * Builds QFilter conditions that limit base-data queries to what a list of organisations may use.
 * getBaseFilter targets bd_material, and falls back to one filter per organisation when the list
 * call raises NoSuchMethodError. getOrgCtrlQfilter reads the considerOrgCtrl parameter, which
 * defaults to "1". When that parameter is not "1", it matches on createorg or ctrlstrategy instead
 * of the platform filter.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class MatBaseDataFilterHelper {
	private static final Log logger = LogFactory.getLog(MatBaseDataFilterHelper.class);

	public static QFilter getBaseFilter(List<Long> orgIds) {
		QFilter qfilter = null;

		try {
			qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgIds, true);
		} catch (NoSuchMethodError ex) {
			logger.error("构造查询条件失败：", ex);
			// 按组织逐个构建过滤条件
			for (Long org : orgIds) {
				if (qfilter == null) {
					qfilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org);
				} else {
					qfilter.or(BaseDataServiceHelper.getBaseDataFilter("bd_material", org));
				}
			}
		}

		if (qfilter == null) {
			// "1=1" matches every row, so callers always get a filter they can combine.
			qfilter = QFilter.of("1=1");
		}

		return qfilter;
	}

	public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String baseDataEntity) {
		String considerOrgCtrl = CadBgParamUtils.getCadBgParamForString("considerOrgCtrl", "1");
		if (!"1".equals(considerOrgCtrl)) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseDataEntity);
			// The shortcut needs both createorg and ctrlstrategy on the entity; otherwise the
			// platform filter below is used.
			if (dataEntityType.findProperty("createorg") != null && dataEntityType.findProperty("ctrlstrategy") != null) {
				QFilter filter = new QFilter("createorg", "in", orgIds);
				filter = filter.or(new QFilter("ctrlstrategy", "=", "5"));
				return filter;
			}
		}

		return BaseDataServiceHelper.getBaseDataFilter(baseDataEntity, orgIds, false);
	}
}
