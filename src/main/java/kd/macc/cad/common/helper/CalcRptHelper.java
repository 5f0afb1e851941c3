/*
 * Shared helpers for cost-calculation reports: they look up the current period and base currency,
 * check required filters, and turn a report's FilterInfo into a QFilter over calculation results.
 * getQFilter reads each filter item through getFilterItemValue, which reduces base-data values to
 * primary keys. When material or cost-object filters are set, getQFilter calls
 * getMainCostobjectIds, which queries sca_calcresult with the conditions built so far and narrows
 * the result to those main cost objects.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcRptHelper {

    /**
     * 获取当前期间
     * @param orgId 主组织ID
     * @param costaccountId 成本账簿ID
     * @return 当前期间ID，未找到时为null
     */
    public static Long getCurrPeriod(Long orgId,Long costaccountId) {
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        // Only the first returned row is used, and no order is given, so if several entries match,
        // the one chosen is not fixed.
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res != null && res.size() > 0) {
            return res.get(0).getLong("currentperiod");
        } else {
            return null;
        }
    }

    /**
     * 本位币币种
     * @return 币种ID，未找到时为0
     */
    public static Long getCurrency(DynamicObject costaccount){
        // Returns 0 rather than null when the account has no calculation policy or the policy
        // record is not found.
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) return 0L;
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getPkValue())});
        if (dynamicObject == null) return 0L;
        return dynamicObject.getLong("currency");
    }

    /**
     * 校验必填项
     * @param queryParam
     * @return
     */
    public static boolean verifyMustInput(ReportQueryParam queryParam,List<String> mustinputFields){
        boolean isPass = true;
        FilterInfo filterInfo = queryParam.getFilter();
        //校验必填项
        for(String field:mustinputFields){
            // Stops at the first required field whose value is null; an empty mustinputFields list
            // always passes.
            FilterItemInfo filterItemInfo = filterInfo.getFilterItem(field);
            Object value = filterItemInfo.getValue();
            if(value==null){
                isPass = false;
                break;
            }
        }
        return isPass;
    }

    /**
     * 获取过滤项对应的值，支持单选/多选基础资料
     * @param filterInfo
     * @param propName
     * @return
     */
    public static Object getFilterItemValue(FilterInfo filterInfo, String propName){
        FilterItemInfo filterItem = filterInfo.getFilterItem(propName);
        if (filterItem == null || filterItem.getValue() == null) {
            return null;
        }

        Object value = filterItem.getValue();
        // A single base-data value becomes its primary key, and a multi-select becomes a list of
        // keys; for example, two selected rows with keys 11 and 12 give [11, 12]. Any other value
        // is returned unchanged.
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getPkValue();
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection values = (DynamicObjectCollection)value;
            return values.stream()
                    .map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
        }

        return value;
    }

    /**
     * 报表查询条件构建
     * @param reportQueryParam
     * @param isCalcResultQuery
     * @return
     */
    public static QFilter getQFilter(ReportQueryParam reportQueryParam,boolean isCalcResultQuery) {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Object value = getFilterItemValue(filterInfo,"org");
        // org, costaccount and fperiod are always added, with whatever value the filter holds,
        // while manuorg and fcostcenter are added only when a value is present.
        QFilter filter = new QFilter("org", "=", value);

        value = getFilterItemValue(filterInfo,"manuorg");
        if(value != null){
            filter.and(new QFilter("costobject.manuorg", "in", value));
        }

        value = getFilterItemValue(filterInfo,"costaccount");
        filter.and(new QFilter("costaccount", "=", value));

        value = getFilterItemValue(filterInfo,"fperiod");
        filter.and(new QFilter("period", "in", value));

        value = getFilterItemValue(filterInfo,"fcostcenter");
        if(value != null){
            filter.and(new QFilter("costcenter", "in", value));
        }

        // 物料
        List<Long> materialIds = new ArrayList<>(10);
        DynamicObjectCollection products = filterInfo.getDynamicObjectCollection("fmaterial");
        if(products != null) {
            materialIds = products.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        }
        // 成本对象
        List<Long> costObjectIds = new ArrayList<>(10);
        DynamicObjectCollection costobjcts = filterInfo.getDynamicObjectCollection("fcostobject");
        if(costobjcts != null) {
            costObjectIds = costobjcts.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        }
        // The lookup receives the filter built so far, so the main cost objects it finds are
        // limited by the same org, account, period and other conditions already added.
        if (!CadEmptyUtils.isEmpty(costObjectIds) || !CadEmptyUtils.isEmpty(materialIds)) {
            Set<Long> mainCostObjectIds = getMainCostobjectIds(filter, costObjectIds, materialIds);
            filter.and(new QFilter("costobject", "in", mainCostObjectIds));
        }
        // The cast expects fbizstatus to hold a string; only "A" or "B" narrows the query, and any
        // other value leaves bizstatus unfiltered.
        String bizstatus = (String)getFilterItemValue(filterInfo,"fbizstatus");
        if("A".equals(bizstatus) || "B".equals(bizstatus)){
            filter.and(new QFilter("bizstatus", "=", bizstatus));
        }
        // Calculation-result queries keep entries with caltype "5", and all other queries keep
        // entries with datatype "2".
        if(isCalcResultQuery){
            filter.and(new QFilter("entryentity.caltype", "=", "5"));
        } else {
            filter.and(new QFilter("entryentity.datatype", "=", "2"));
        }
        return filter;
    }

    /**
     * 获取查询的成本对象
     * @param filter
     * @param costObjectIds
     * @param materialIds
     * @return
     */
    private static Set<Long> getMainCostobjectIds(QFilter filter, List<Long> costObjectIds, List<Long> materialIds) {
        // Each condition is a separate element of the filter array, so when both cost-object and
        // material ids are given, both conditions apply.
        List<QFilter> calResultFilter = new ArrayList<>(10);
        calResultFilter.add(filter);

        Set<Long> ids = new HashSet<>(16);
        // 计算类型为5的作为主成本对象
        calResultFilter.add(new QFilter("entryentity.caltype", "=", "5"));
        // 成本对象
        if(costObjectIds != null && !costObjectIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.obj", "in", costObjectIds));
        }
        // 物料
        if(materialIds != null && !materialIds.isEmpty()) {
            calResultFilter.add(new QFilter("entryentity.obj.material", "in", materialIds));
        }
        // The first argument is the algorithm key for this query, and only the costobject column
        // is read.
        DataSet dataSet = QueryServiceHelper.queryDataSet("costobject", "sca_calcresult",
                "costobject", calResultFilter.toArray(new QFilter[0]), "");
        try {
            if(dataSet != null && dataSet.hasNext()) {
                for(Row row : dataSet) {
                    ids.add(row.getLong("costobject"));
                }
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading a row throws.
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return ids;
    }
}
