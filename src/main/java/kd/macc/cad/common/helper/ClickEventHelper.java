/*
 * Reads two filter fields off a popup object by reflection, and removes a custom filter entry from
 * a filter-container search click. Both getters look up a named field on the given class, make it
 * accessible and read it from the passed object. Any failure is logged and the getter returns
 * null, so callers must handle null. deleteCustomFilter edits the event's own filter value lists
 * in place.
 */
package kd.macc.cad.common.helper;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;

public class ClickEventHelper
{

	private static final Log logger = LogFactory.getLog(ClickEventHelper.class);

	/**
	 * 
	 * 获取过滤条件
	 * 
	 * @param c
	 * 
	 * @param popUpTestInternalObj
	 */

	public static Object getSelectValue(Class<?> c, Object popUpTestInternalObj)
	{

		try
		{

			// Any exception from the lookup, the access change or the read lands in the catch
			// below, so the method returns null instead of throwing.
			Field field = ReflectionUtils.findField(c, "selectedCommomFilterFieldValues");

			AccessibleObject.setAccessible(new AccessibleObject[] {field}, Boolean.TRUE.booleanValue());

			return field.get(popUpTestInternalObj);

		}
		catch (Exception e)
		{
			logger.error("反射获取属性失败", e);
		}

		return null;

	}

	public static Map<String, List<Object>> getCommonFilters(Class<?> c, Object popUpTestInternalObj)
	{

		try
		{

			Field field = ReflectionUtils.findField(c, "commonFilters");

			AccessibleObject.setAccessible(new AccessibleObject[] {field}, Boolean.TRUE.booleanValue());

			// The cast is unchecked, so the generic types are not verified here; only a field
			// value that is not a Map at all fails at this point.
			return (Map<String, List<Object>>)field.get(popUpTestInternalObj);

		}
		catch (Exception e)
		{
			logger.error("反射获取属性失败", e);
		}

		return null;

	}

	/**
	 * 
	 * 删除filtercontainer创建的自定义过滤条件
	 * 
	 * @param args
	 * @param filterField
	 */

	public static void deleteCustomFilter(FilterContainerSearchClickArgs args, String filterField)

	{

		if (StringUtils.isBlank(filterField))
		{
			return;
		}

		Map<String, List<Map<String, List<Object>>>> fetchAllFilterParameters = args.getSearchClickEvent().getFilterValues();

		List<Map<String, List<Object>>> customFilters = fetchAllFilterParameters.get("customfilter");

		if (customFilters != null)
		{
			// The loop walks backward and stops at the first match, so only the matching entry
			// with the highest index is removed. For entries [A, B, A] where A holds filterField,
			// index 2 goes and [A, B] remains.
			for (int i = customFilters.size() - 1; i >= 0; i--)
			{
				Map<String, List<Object>> map = customFilters.get(i);
				List<Object> list = map.get("FieldName");
				if (list.contains(filterField))
				{
					customFilters.remove(i);
					break;
				}
			}
		}

	}

}
