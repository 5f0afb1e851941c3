/*
 * Helpers for price list and form plugins. They read a cost type's "type" field and, depending on
 * whether it equals "0", switch between the document date columns (effectdate/expdate) and the
 * price date columns (priceeffectdate/priceexpdate), copy dates between those columns, and decide
 * whether an edit operation may proceed. checkOperation uses getSelectIds to collect the selected
 * primary keys, then asks the database whether any selected row breaks the status or
 * manual-price-rule condition. filterExpDate rewrites a caller's filter list in place, replacing
 * expdate conditions with an overlap test on the validity period. getPriceRouteEntity and
 * getProdOrg are independent lookups that return a route entity name and a list of production
 * organization ids.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ListViewUtils;

import org.apache.commons.lang3.StringUtils;

public class PriceHelper {
	/**
	 * 将单据的生效、失效日期写入列表的价格日期列
	 * 
	 * @param billList  列表控件
	 * @param costType  成本类型
	 * @param entityName 实体编号
	 */
	public static void updateDate (BillList billList,String costType,String entityName) {
		// Without a cost type id the list is left as it is; a non-numeric id makes Long.parseLong
		// throw NumberFormatException.
		if (costType == null) {
			return;
		}
		DynamicObject obj = CostTypeHelper.getCostType(Long.parseLong(costType),"type");
		String type = obj.getString("type");
		// For type "0" the price date columns are hidden (see hideDate), so there is nothing to
		// fill.
		if("0".equals(type)) {
			return;
		}
		
		ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
		if (rows.isEmpty()) {
			return;
		}
		// One query fetches the dates for every row on the current list page, and the map built
		// below lets each row find its record without another round trip.
		QFilter filter = new QFilter("id","in",rows.getPrimaryKeyValues());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id,effectdate,expdate", new QFilter[] { filter });
		Map<Long, DynamicObject> idMap = new HashMap<>(10);
		for (DynamicObject dynamicObject : dynamicObjects) {
			idMap.put(dynamicObject.getLong("id"), dynamicObject);
		}
		for (ListSelectedRow row : rows) {
			DynamicObject dynamicObject = idMap.get(row.getPrimaryKeyValue());
			// A row whose id is missing from the query result keeps its cells unchanged.
			if (dynamicObject == null) {
				continue;
			}
			// The dates are written as "yyyy-MM-dd" text into the display-only price date columns,
			// keyed by each row's row key.
			billList.setCellFieldValue("priceeffectdate", row.getRowKey(), DateUtils.formatDate(dynamicObject.getDate("effectdate"), "yyyy-MM-dd"));
			billList.setCellFieldValue("priceexpdate", row.getRowKey(), DateUtils.formatDate(dynamicObject.getDate("expdate"), "yyyy-MM-dd"));
 		}
	}
	
	/**
	 * Mirrors setVisibleField for list columns. Type "0" hides the price date columns, and any
	 * other type hides the document date columns, so only one pair is ever shown. An empty cost
	 * type hides nothing.
	 */
	public static void hideDate (String costType,BeforeCreateListColumnsArgs o) {
		if (StringUtils.isEmpty(costType))
			return; 
		DynamicObject obj = CostTypeHelper.getCostType(Long.parseLong(costType), "type");
		String type = obj.getString("type");
		Set<String> hideField = new HashSet<>(5);
		if ("0".equals(type)) {
			hideField.add("priceeffectdate");
			hideField.add("priceexpdate");
		} else {
			hideField.add("effectdate");
			hideField.add("expdate");
		} 
		ListViewUtils.hiddenListColumn(o, hideField);
	}

	/**
	 * 设置是否显示日期字段
	 * @param costType  成本类型ID
	 * @param view 个性化插件
	 */
	public static void setVisibleField(long costType,IFormView view) {
		// A zero or empty id, or a cost type that cannot be found (the null check below), leaves
		// field visibility unchanged.
		if(CadEmptyUtils.isEmpty(costType)) {
			return;
		}
		DynamicObject obj = CostTypeHelper.getCostType(costType, "type");
		if (obj != null) {
			String type =  obj.getString("type");
			if ("0".equals(type)) {
				view.setVisible(false, new String[] { "priceeffectdate", "priceexpdate" });
				view.setVisible(true, new String[] { "effectdate", "expdate" });
			} else {
				view.setVisible(false, new String[] { "effectdate", "expdate" });
				view.setVisible(true, new String[] { "priceeffectdate", "priceexpdate" });
			} 
		} 
	}

	/**
	 * 新增时设置默认失效日期，否则将单据日期同步到价格日期字段
	 * @param view 个性化插件
	 * @param model 个性化插件model
	 * @param entityNum 个性化实体
	 */
	public static void effectDateEnable(IFormView view, IDataModel model,
			String entityNum) {
		// A new bill gets the default expiry in both expiry fields, and its effect dates are left
		// alone. Any other status copies the entity's stored effectdate/expdate into the price
		// date fields so both pairs show the same values.
		OperationStatus status = view.getFormShowParameter().getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {
			model.setValue("expdate", DateUtils.getDeFaultExpDate());
			model.setValue("priceexpdate", DateUtils.getDeFaultExpDate());
		} else {
			model.setValue("priceeffectdate", model.getDataEntity().getDate("effectdate"));
			model.setValue("priceexpdate", model.getDataEntity().getDate("expdate"));
		}
	}
	
	/**
	 * 校验操作合法性
	 * @param e 前端操作事件对象
	 * @param view 个性化插件view
	 * @param entityName 个性化插件实体编号
	 * @param costtypeId 成本类型ID
	 * @param key 操作标识
	 * @return 是否允许操作
	 */
	public static boolean checkOperation(BeforeDoOperationEventArgs e,IFormView view,
			  String entityName,String costtypeId,String key) {
		if(costtypeId == null) {
			view.showTipNotification(ResManager.loadKDString("未获取到成本类型。", "PriceHelper_0", "macc-cad-common"));
			return false;
		}
		DynamicObject costType = CostTypeHelper.getCostType(Long.parseLong(costtypeId), "type");
		// Type "0" is refused outright with the message that this operation only supports the
		// simulated cost type.
		if("0".equals(costType.getString("type"))) {
			view.showTipNotification(ResManager.loadKDString("当前操作仅支持模拟成本类型。", "PriceHelper_1", "macc-cad-common"));
			return false;
		}
	      
		Set<Long> ids = getSelectIds(e);
		
		// The query matches selected ids AND (billstatus != "C" OR pricerule != that entity's
		// manual rule id). A match means at least one selected row fails the rule, so the
		// operation is blocked. For example, a row with status "C" and the manual rule passes,
		// while a row with status "C" but another rule sets exists to true.
		QFilter filter = new QFilter("id","in",ids);
		QFilter qFilter = new QFilter("billstatus", "!=", "C");
		// For an entity name other than the four checked below, exists stays false and the
		// operation is allowed.
		boolean exists = false;
		if("cad_purprices".equals(entityName)) {
			 qFilter.or("pricerule", "!=", PriceRuleConstants.PUR_MANUALLY_ID);
			 exists = QueryServiceHelper.exists("cad_purprices", new QFilter[] {filter,qFilter});
		}
		if("cad_resourcerate".equals(entityName)) {
			 qFilter.or("pricerule", "!=",PriceRuleConstants.SELFRES_MANUALLY_ID);
			 exists = QueryServiceHelper.exists("cad_resourcerate", new QFilter[] {filter,qFilter});
		}
		if("cad_resourceout".equals(entityName)) {
			 qFilter.or("pricerule", "!=", PriceRuleConstants.OUTRES_MANUALLY_ID);
			 exists = QueryServiceHelper.exists("cad_resourceout", new QFilter[] {filter,qFilter});
		}
		if("cad_outsourceprice".equals(entityName)) {
			 qFilter.or("pricerule", "!=", PriceRuleConstants.OUTPRI_MANUALLY_ID);
			 exists = QueryServiceHelper.exists("cad_outsourceprice", new QFilter[] {filter,qFilter});
		}
		if(exists) {
			// Key "updatestandcost" gets the standard-cost message; every other key gets the
			// effective-time message.
			String tips = "updatestandcost".equals(key) ? ResManager.loadKDString("修改失败：当取价规则为手工指定且已审核，才允许修改标准成本。", "PriceHelper_2", "macc-cad-common")
					: ResManager.loadKDString("修改失败：当取价规则为手工指定且已审核，才允许修改生效时间。", "PriceHelper_3", "macc-cad-common");
			view.showTipNotification(tips);
			return false;
		}
		return true;
	}
	 
	/**
	 * Each primary key is parsed from its string form, so it must be numeric. Duplicates collapse
	 * in the set, and an empty selection yields an empty set.
	 */
	public static Set<Long> getSelectIds(BeforeDoOperationEventArgs e) {
		Set<Long> ids = new HashSet<>(10);
		ListSelectedRowCollection listSelectedData = e.getListSelectedData();
		for (ListSelectedRow listSelectedDatum : listSelectedData) {
			ids.add(Long.parseLong(String.valueOf(listSelectedDatum.getPrimaryKeyValue())));
		} 
		return ids;
	}
	
	/**
	 * 生效日期、失效日期影响有效数据的过滤规则
	
	 * @param filters 过滤条件
	 */
    public static void  filterExpDate(List<QFilter> filters){
    	Map<String,Date> result = new HashMap<>(8);
    	List<Date> dates = new ArrayList<>(4);
    	List<QFilter> newFilters = new ArrayList<>(filters.size());
    	// Each filter is split with recombine(). Conditions on expdate contribute only their value
    	// to dates; all other conditions are kept unchanged.
    	for(QFilter filter : filters){
    		for(QFilter fs:filter.recombine()){
	    		if("expdate".equals(fs.getProperty())) {
	    			dates.add((Date) fs.getValue());
	    		}else {
					newFilters.add(fs);
				}
    		}
    	}
		// At least two expdate values are needed. The last two, in the order met, become the start
		// and end. With a single expdate value that condition is dropped and no date range is
		// added.
		if(dates.size()>1) {
			result.put("startDate", dates.get(dates.size() - 2));
			result.put("endDate", dates.get(dates.size() - 1));
		}
		// The list is cleared and refilled so the caller's own list object carries the rewritten
		// filters.
		filters.clear();
		filters.addAll(newFilters);
		if(!result.isEmpty()) {
			Date startDate = result.get("startDate");
			Date endDate = DateUtils.getLastSecond(result.get("endDate"), 1);
			// The four ORed branches reduce to: the record started on or before startDate and
			// still runs after it, or the record starts inside [startDate, endDate]. For example,
			// with start at day 1 and end at day 31, a record valid from day -10 to day 5 matches
			// the first branch, and one starting at day 20 matches the third.
			QFilter dateFilter1 = new QFilter("effectdate", "<", startDate)
					.and(new QFilter("expdate", ">=", startDate));
			QFilter dateFilter2 = new QFilter("effectdate", "<=", startDate)
					.and(new QFilter("expdate", ">", startDate));
			QFilter dateFilter3 = new QFilter("effectdate", ">=", startDate)
					.and(new QFilter("effectdate", "<", endDate));
			QFilter dateFilter4 = new QFilter("effectdate", ">", startDate)
					.and(new QFilter("effectdate", "<=",endDate));
			filters.add(dateFilter1.or(dateFilter2).or(dateFilter3).or(dateFilter4));
		}
	}

	/**
	 * Rules for the given cost type take priority, then the rule stored with cost type 0, and
	 * finally "cad_router" when no enabled rule exists. If several rules share a cost type, the
	 * last row read wins.
	 */
	public static String getPriceRouteEntity(Long costTypeId) {
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.or(new QFilter("costtype", "=", 0L));
		QFilter enableFilter = new QFilter("enable", "=", true);
		DynamicObjectCollection ruleObjs = QueryServiceHelper.query("cad_routerulesetting",
				"costtype,srcroute", new QFilter[] {filter, enableFilter});
		if(CadEmptyUtils.isEmpty(ruleObjs)){
			return "cad_router";
		}
		Map<Long, String> costTypeSrcRouteMap = new HashMap<>(16);
		for(DynamicObject ruleObj : ruleObjs){
			costTypeSrcRouteMap.put(ruleObj.getLong("costtype"), ruleObj.getString("srcroute"));
		}
		if(costTypeSrcRouteMap.containsKey(costTypeId)){
			return costTypeSrcRouteMap.get(costTypeId);
		}else if(costTypeSrcRouteMap.containsKey(0L)) {
			return costTypeSrcRouteMap.get(0L);
		}else{
			return "cad_router";
		}
	}
	public static List<Long> getProdOrg(Long orgId, Long costtypeId, String appNum){
		List<Long> prodOrgs = new ArrayList<>(10);
		// For "sca", the query follows the cost type's entry whose costtypeattr is "0" to a linked
		// cost type. It then takes the cost type organization rows with bizstatus "1" that are
		// valid now (effectdate <= now < invaliddate) and keeps the storage orgs that pass the
		// "04" function check.
		if("sca".equals(appNum)){
			QFilter costTypeQf = new QFilter("id", "=", costtypeId);
			// 效验当前成本类型是主成本类型
			costTypeQf.and("costtypeentry.costtypeattr", "=", "0");
			DynamicObject cadCosttypeEntry = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype arrcosttype", costTypeQf.toArray());
			if(cadCosttypeEntry == null){
				return prodOrgs;
			}
			long arrcosttype = cadCosttypeEntry.getLong("arrcosttype");
			if(CadEmptyUtils.isEmpty(arrcosttype)){
				return prodOrgs;
			}
			QFilter costTypeOrgQf = new QFilter("costtype", "=", arrcosttype);
			costTypeOrgQf.and("bizstatus", "=", "1");
			costTypeOrgQf.and("effectdate", "<=", new Date());
			costTypeOrgQf.and("invaliddate", ">", new Date());
			DynamicObjectCollection calBdCosttypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit,costtype", costTypeOrgQf.toArray());
			if(CadEmptyUtils.isEmpty(calBdCosttypeOrgs)){
				return prodOrgs;
			}
			for (DynamicObject calBdCosttypeOrg : calBdCosttypeOrgs) {
				long storageOrgUnit = calBdCosttypeOrg.getLong("storageorgunit");
				if(CadEmptyUtils.isEmpty(storageOrgUnit)) {
					continue;
				}
				boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(storageOrgUnit, "04");
				if (isProduce){
					prodOrgs.add(storageOrgUnit);
				}
			}
			if(CadEmptyUtils.isEmpty(prodOrgs)){
				// When no storage org qualifies, the org relation lookup starts from the calorg of
				// the first row only.
				Long calOrg = calBdCosttypeOrgs.get(0).getLong("calorg");
				OrgRelationParam param = new OrgRelationParam();
				param.setNumber("Accounting_TO_Production_S");//组织关系类型
				param.setOrgId(calOrg);//根组织
				param.setToViewType("04");//目标视图类型
				param.setFromViewType("10");//支点视图类型
				param.setDirectViewType("toorg");
				param.setIncludeSelf(true);
				List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
				if(!CadEmptyUtils.isEmpty(bizRelationOrgIds)){
					prodOrgs.addAll(bizRelationOrgIds);
				}
			}
		}else{
			// Every other app resolves production orgs through the same org relation lookup,
			// rooted at the given orgId.
			OrgRelationParam param = new OrgRelationParam();
			param.setNumber("Accounting_TO_Production_S");//组织关系类型
			param.setOrgId(orgId);//根组织
			param.setToViewType("04");//目标视图类型
			param.setFromViewType("10");//支点视图类型
			param.setDirectViewType("toorg");
			param.setIncludeSelf(true);
			List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
			if(!CadEmptyUtils.isEmpty(bizRelationOrgIds)){
				prodOrgs.addAll(bizRelationOrgIds);
			}
		}
		return prodOrgs;
	}
}
