/*
 * Resolves links between materials, configured codes and track numbers from audited sales orders
 * (billstatus "C") and from configured-code base data, and uses them to fill or clear those fields
 * on a form model. Each query starts from its status filter and adds a condition only for an
 * argument CadEmptyUtils does not treat as empty. An empty argument therefore widens the query to
 * every audited order. The form methods take a null index for header fields and a row index for
 * entry rows.
 */
package kd.macc.cad.common.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ConfigTrackHelper
{

	/**
	 * 根据配置码id和跟踪号id获取关联物料id
	 * 
	 * @param configCodeId
	 * @param trackNumId
	 */
	public static Set<Long> getMaterialBySalOrder(Long configCodeId, Long trackNumId)
	{
		// If both ids are empty, only the status condition remains, and materials from every
		// audited sales order are returned.
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(configCodeId))
		{
			filter.and(new QFilter("billentry.configuredcode", "=", configCodeId));
		}
		if (!CadEmptyUtils.isEmpty(trackNumId))
		{
			filter.and(new QFilter("billentry.tracknumber", "=", trackNumId));
		}
		Set<Long> materials = new HashSet<>(10);
		// The DataSet is closed by try-with-resources after iteration; the alias "material" is the
		// key read from each row.
		try (DataSet orders = QueryServiceHelper.queryDataSet("SALORDER", "sm_salorder", "billentry.material.masterid as material", new QFilter[] {filter},
				null))
		{
			for (Row order : orders)
			{
				Long material = order.getLong("material");
				// Ids that CadEmptyUtils treats as empty are skipped, and the set removes
				// duplicates across order entries.
				if (!CadEmptyUtils.isEmpty(material))
				{
					materials.add(material);
				}
			}
		}
		return materials;
	}

	/**
	 * 根据物料id获取配置码id
	 * 
	 * @param materials
	 */
	public static Set<Long> getConfigCodeIds(Set<Long> materials)
	{
		// A null or empty material set adds no material condition, so configured codes from all
		// audited orders are returned.
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(materials))
		{
			filter.and(new QFilter("billentry.material.masterid", "in", materials));
		}

		Set<Long> configuredCodes = new HashSet<>(10);
		try (DataSet orders = QueryServiceHelper.queryDataSet("SALORDER", "sm_salorder", "billentry.configuredcode as configuredcode", new QFilter[] {filter},
				null))
		{
			for (Row order : orders)
			{
				Long configuredCode = order.getLong("configuredcode");
				if (!CadEmptyUtils.isEmpty(configuredCode))
				{
					configuredCodes.add(configuredCode);
				}
			}
		}
		return configuredCodes;
	}

	/**
	 * 根据物料id获取配置码id
	 * 
	 * @param materials
	 */
	public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materials)
	{
		// Unlike getConfigCodeIds, this reads enabled configured-code base data by its material
		// field instead of sales orders, and returns primary keys.
		QFilter filter = new QFilter("enable", "=", "1");
		if (!CadEmptyUtils.isEmpty(materials))
		{
			filter.and(new QFilter("material", "in", materials));
		}
		return QueryServiceHelper.queryPrimaryKeys("bd_configuredcode", filter.toArray(), null, -1);
	}

	/**
	 * 根据配置码id获取跟踪号
	 * 
	 * @param configCode
	 */
	public static Set<Long> getTrackNumIds(Long configCode)
	{
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(configCode))
		{
			filter.and(new QFilter("billentry.configuredcode", "=", configCode));
		}
		DynamicObjectCollection orders = QueryServiceHelper.query("sm_salorder", "billentry.tracknumber as tracknumber",
				new QFilter[] {filter});
		Set<Long> trackNumbers = new HashSet<>(10);
		for (DynamicObject order : orders)
		{
			long trackNumber = order.getLong("tracknumber");
			if (!CadEmptyUtils.isEmpty(trackNumber))
			{
				trackNumbers.add(trackNumber);
			}
		}
		return trackNumbers;
	}

	/**
	 * 根据配置码获取配置跟踪号
	 * 
	 * @param configCodeIds
	 */
	public static Set<Long> getTrackNumIdsByConfigCodeIds(Set<Long> configCodeIds)
	{
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(configCodeIds))
		{
			filter.and(new QFilter("billentry.configuredcode", "in", configCodeIds));
		}
		Set<Long> trackNumbers = new HashSet<>(10);
		// This is the same lookup as getTrackNumIds(Long) but over a set of codes with "in", read
		// through a DataSet that try-with-resources closes.
		try (DataSet trackNumberDs = QueryServiceHelper.queryDataSet("getTrackNumberIds", "sm_salorder", "billentry.tracknumber as tracknumber",
				new QFilter[] {filter}, null))
		{
			for (Row row : trackNumberDs)
			{
				long trackNumber = row.getLong("tracknumber");
				if (!CadEmptyUtils.isEmpty(trackNumber))
				{
					trackNumbers.add(trackNumber);
				}
			}
		}
		return trackNumbers;
	}

	/**
	 * 根据物料id，配置码id获取跟踪号
	 * 
	 * @param materialId
	 * @param configCode
	 */
	public static Set<Long> getTrackNumIds(Long materialId, Long configCode)
	{
		// Each non-empty argument narrows the query; with both empty, track numbers of all audited
		// orders are returned.
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(materialId))
		{
			filter.and(new QFilter("billentry.material.masterid", "=", materialId));
		}
		if (!CadEmptyUtils.isEmpty(configCode))
		{
			filter.and(new QFilter("billentry.configuredcode", "=", configCode));
		}
		DynamicObjectCollection orders = QueryServiceHelper.query("sm_salorder", "billentry.tracknumber as tracknumber",
				new QFilter[] {filter});
		Set<Long> trackNumbers = new HashSet<>(10);
		for (DynamicObject order : orders)
		{
			long trackNumber = order.getLong("tracknumber");
			if (!CadEmptyUtils.isEmpty(trackNumber))
			{
				trackNumbers.add(trackNumber);
			}
		}
		return trackNumbers;
	}

	/**
	 * 根据跟踪号获取配置码id
	 * 
	 * @param trackNumId
	 */
	public static Long getConfigCodeId(Long trackNumId)
	{
		QFilter filter = new QFilter("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(trackNumId))
		{
			filter.and(new QFilter("billentry.tracknumber", "=", trackNumId));
		}
		// Only one matching row's configured code is read. When nothing matches, the method
		// returns 0 rather than null.
		DynamicObject order = QueryServiceHelper.queryOne("sm_salorder", "billentry.configuredcode as configuredcode",
				new QFilter[] {filter});
		if (order == null)
		{
			return 0L;
		}
		return order.getLong("configuredcode");
	}

	public static void setConfigValueByTrack(IFormView view, IDataModel model, Integer index)
	{
	}

	public static void setMaterialValueByConfig(IFormView view, IDataModel model, Integer index)
	{
		// Every exit path below calls endInit to pair with this beginInit, so any new early return
		// must do the same.
		model.beginInit();
		DynamicObject configuredCode = (DynamicObject)model.getValue("configuredcode");
		if (configuredCode == null)
		{
			model.endInit();
			return;
		}
		QFilter qFilter = new QFilter("id", "=", configuredCode.getLong("id"));
		DynamicObject materialConfiguredCode = QueryServiceHelper.queryOne("bd_configuredcode", "material",
				qFilter.toArray());
		// If no configured-code record is found, the model is left unchanged.
		if (materialConfiguredCode != null)
		{
			if (index == null)
			{
				// An existing material is never overwritten; the value from the configured code
				// only fills an empty field.
				if (model.getValue("material") != null)
				{
					model.endInit();
					return;
				}
				model.setValue("material", materialConfiguredCode.get("material"));
				view.updateView("material");
			}
			else
			{
				if (model.getValue("material", (int)index) != null)
				{
					model.endInit();
					return;
				}
				model.setValue("material", materialConfiguredCode.get("material"), (int)index);
				view.updateView("material", (int)index);
			}
		}
		model.endInit();
	}

	public static void setTrackValueByConfig(IFormView view, IDataModel model, Integer index)
	{
	}

	public static void setConfigTrackValueByMat(IFormView view, IDataModel model, Integer index, Long material,
			Long curConfigCodeId)
	{
		// If the current configured code appears on an audited order for this material, both
		// fields are kept. Otherwise the configured code and the track number are both cleared.
		Set<Long> configCodeIds = getConfigCodeIds(Collections.singleton((Long)material));
		if (configCodeIds.contains(curConfigCodeId))
		{
			return;
		}
		// A null index clears the header fields; a row index clears that entry row's fields.
		if (index == null)
		{
			model.setValue("configuredcode", null);
			model.setValue("tracknumber", null);
			view.updateView("configuredcode");
			view.updateView("tracknumber");
		}
		else
		{
			model.setValue("configuredcode", null, (int)index);
			model.setValue("tracknumber", null, (int)index);
			view.updateView("configuredcode", (int)index);
			view.updateView("tracknumber", (int)index);
		}

	}

}
