/*
 * Small helpers for form code: localized names, numeric-string checks, reading id lists out of
 * filter-panel values, fixed default effective and expiry dates, and turning an id set into a
 * parenthesized SQL list. The filter helpers rely on objToList, which reads values only when they
 * are held in an ArrayList. The date helpers rely on parseDate with the yyyy-MM-dd HH:mm:ss
 * pattern.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadUtils {
    private static final Log logger = LogFactory.getLog(CadUtils.class);

    /**
     * 用户获取详情时间格式，方法名区别用途
     **/
    public static final String DATE_TO_STRING_DETAIAL_PATTERN="yyyy-MM-dd HH:mm:ss";

    /**
     * 获得本地语言名称，无名称时返回编码
     * @param item 含有name属性的
     * @return 国际化名字
     */
    public static String getLocalName(DynamicObject item){
        if(item == null){
            return "";
        }

        // Falls back to the number field only when the entity has no locale name object; a null
        // item gives an empty string.
        ILocaleString localeString = item.getLocaleString("name");
        if(localeString != null){
            return localeString.getLocaleValue();
        }
        return item.getString("number");
    }

    /**
     * 判断输入的字符串是否为数字（包含正负数）
     */
    public static boolean isNumber(String str){
        // The sign is optional and the digit run may be empty, so "-12" and "" both match, while
        // "1.5" and "1e3" do not.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    public static <T> List<T> objToList(Object obj, Class<T> cla){
        List<T> list = new ArrayList(10);
        // Only ArrayList instances are read, so any other value, null included, gives an empty
        // list; an element that is not of type cla makes cast throw ClassCastException.
        if(obj instanceof ArrayList){
            for (Object o : (List<?>) obj) {
                list.add(cla.cast(o));
            }
        }
        return list;
    }

    /**
     * 从过滤条件中获取属于该组织的成本中心
     */
    public static List<Long> getMultiCostCentersByFilterName(FilterContainerSearchClickArgs args, String filterName, Long orgId) {
        List<Long> multiCostCenters = new ArrayList<Long>(10);
        // 组织的成本中心信息
        DynamicObjectCollection costCentersObject = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{new QFilter("accountorg", "=", orgId)});
        List<Long> costCenterIds = new ArrayList<>(10);
        costCentersObject.forEach(p -> costCenterIds.add(p.getLong("id")));

        Object filterValue = args.getFilterValue(filterName);
        List<Long> values = CadUtils.objToList(filterValue, Long.class);
        if (CadEmptyUtils.isEmpty(values)) {
            return multiCostCenters;
        }
        for(Long value :values){
            if(costCenterIds.contains(value)){
                multiCostCenters.add(value);
            }
        }
        return multiCostCenters;
    }

    /**
     * 获取过滤条件返回label的id值
     */
    public static Set<Long> getMultiFieldByFilterName(FilterContainerSearchClickArgs args, String filterName) {
        Set<Long> multiCostCenters = new HashSet<>(10);
        Object filterValue = args.getFilterValue(filterName);
        List<Long> values = CadUtils.objToList(filterValue, Long.class);
        if (CadEmptyUtils.isEmpty(values)) {
            return multiCostCenters;
        }
        for(Long value : values){
            // The set drops repeated ids that the cost-center version above would keep.
            multiCostCenters.add(value);
        }
        return multiCostCenters;
    }

    /**
     * 获取默认失效时间
     */
    public static Date getDeFaultExpDate() {
        return CadUtils.parseDate("2999-12-31 23:59:59");
    }

    /**
     * 获取默认生效时间
     */
    public static Date getDefaultEffectDate() {
        return CadUtils.parseDate("2000-01-01 00:00:00");
    }

    /**
     * 将字符串解析为时间，默认使用yyyy-MM-dd HH:mm:ss格式，使用这个要小心 ，发生异常打印异常，返回null
     */
    public static Date parseDate(String dateStr) {
        // Creates a new formatter on every call because SimpleDateFormat instances must not be
        // shared across threads and these helpers are static; the string is read in the JVM's
        // default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CadUtils.DATE_TO_STRING_DETAIAL_PATTERN);
        Date date = null;
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            // Unparsable input is only logged, so callers get null and must check for it.
            logger.error("日期转换失败："+e.getMessage());
        }
        return date;
    }

    public static String setToSql(Set<Long> ids){
        if(CadEmptyUtils.isEmpty(ids)){
            // A null or empty set becomes "(-1)" so the IN list stays syntactically valid;
            // otherwise {5,7} yields "(5,7)", in the set's iteration order.
            return "(-1)";
        }
        StringBuilder sql = new StringBuilder();
        sql.append('(');
        for(Long id : ids){
            sql.append(id).append(',');
        }
        // Removes the comma appended after the last id; the set is non-empty at this point, so
        // there is always one to remove.
        sql.deleteCharAt(sql.length()-1);
        sql.append(')');
        return sql.toString();
    }

}
