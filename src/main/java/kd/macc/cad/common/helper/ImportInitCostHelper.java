/*
 * Builds standard-cost rows in the "entrycost" collection of a completion record: each cost line
 * found for the record becomes one row, with amount equal to standard price times completed
 * quantity, rounded to the currency's amount precision. createEntryCost first replaces the given
 * sync infos with one new cost record per enabled cost account of the record's org, then for each
 * one builds a calculation-dimension key and query parameters and fetches material cost through
 * ImportServiceHelper.getMatCost. A second public initEntryCost overload takes cost lists already
 * grouped by cost account. The maps passed in by callers (orgCostaccountMap, accountCurrencyMap)
 * are filled here and act as caches across calls. doGetCostRecordMap separately groups cost
 * records by source bill entry id.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ImportInitCostHelper {
	protected static final Log logger = LogFactory.getLog(ImportInitCostHelper.class);
	private static final String ENTITY_BD_PERIOD = "bd_period";
	private static final String ENTITY_CAL_BD_CALPOLICY = "cal_bd_calpolicy";
	private static final String ENTITY_SCA_START_STD_COST = "sca_startstdcost";
	private static final String ENTITY_ENTRY_ENTITY = "entryentity";
	private static final String ENTITY_ENTRY_COST = "entrycost";
	private static final String FIELD_BASE_ORG = "org";
	private static final String FIELD_BASE_COST_ACCOUNT = "costaccount";
	private static final String FIELD_BASE_ELEMENT = "element";
	private static final String FIELD_BASE_SUB_ELEMENT = "subelement";
	private static final String FIELD_BASE_PERIOD = "period";
	private static final String FIELD_DATE_EFFECT_DATE = "effectdate";
    private static final String FIELD_DATE_EXP_DATE = "expdate";
    private static final String FIELD_DATE_BEGIN_DATE = "begindate";
    private static final String FIELD_DATE_END_DATE = "enddate";
    private static final String FIELD_DATE_BIZ_DATE = "bizdate";
    private static final String FIELD_DATE_SRC_SYNC_DATE = "srcsyncdate";
    private static final String FIELD_AMOUNT = "amount";
    private static final String FIELD_BIZ_BILL_ID = "bizbillid";
    private static final String BIZ_BILL_ENTRY_ID = "bizbillentryid";
    private static final String FIELD_STD_PRICE = "stdprice";
    private static final String FIELD_APP_NUM = "appnum";
    private static final String FIELD_ID = "id";
    private static final String FIELD_IS_ENABLED = "isenabled";
    private static final String FIELD_COMPLETE_QTY= "completeqty";
    private static final String FIELD_CAL_POLICY= "calpolicy";
    private static final String FIELD_PERIOD_TYPE= "periodtype";
    private static final String FIELD_CURRENCY= "currency";
    private static final String FIELD_MATERIAL= "material";
    private static final String ENUM_COST_TYPE= "costtype";
    private static final String ENUM_SCA= "sca";
	
    public static Map<Long, List<DynamicObject>> getCostRecordMap(DynamicObject[] sourceBills) {
    	return ImportInitCostHelper.doGetCostRecordMap(sourceBills);
    }
    
    /**
     * Returns an empty map for null or empty input, never null. Source entry ids with no matching
     * cost record are left out of the map rather than mapped to an empty list.
     */
    public static Map<Long, List<DynamicObject>> doGetCostRecordMap(DynamicObject[] sourceBills) {
    	Map<Long, List<DynamicObject>> costRecordMap = new HashMap<>(16);
    	if ((sourceBills == null) || (sourceBills.length == 0)) {
    		return costRecordMap;
        }
    	
    	// 收集源单分录id  
    	List<Object> srcEntryIds = new ArrayList<>(10);
    	for (DynamicObject sourceBill : sourceBills) {
    		srcEntryIds.add(sourceBill.getLong("entryId"));
        }
    	
    	String fields = "bizdate, costaccount, costaccount.costtype AS costtype, bizbillid, "
				+ "entry.bizbillentryid bizbillentryid,"
				+ "entry.caldimension.caldimension caldimension,"
				+ "entry.noupdatecalfields noupdatecalfields";
    	List<QFilter> qfList = new ArrayList<>();
    	qfList.add(new QFilter("entry.bizbillentryid", "in", srcEntryIds.toArray()));
    	// Only cost records with billstatus "C" are read.
    	qfList.add(new QFilter("billstatus", "=", "C"));
    	
    	DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields,	qfList.toArray(new QFilter[0]));
    	// 按源单分录id分组
    	for (DynamicObject costRecord : costRecords) {
    		long entryId = costRecord.getLong("bizbillentryid");
    		// Groups by entry id: records r1 and r2 with bizbillentryid 100 and r3 with 200 give
    		// {100=[r1,r2], 200=[r3]}; put stores the same list again when it already exists.
    		List<DynamicObject> list = costRecordMap.get(entryId);
    		if (list == null)
    			list = new ArrayList<>();
    		list.add(costRecord);
    		costRecordMap.put(entryId, list);
    	}
    	return costRecordMap;
    }
	/**
	 * outSourcePrice and outSourceMaterialMap are passed on unchanged to the private
	 * initEntryCost, and orgCostaccountMap is filled per org by fillCostSyncInfos.
	 */
	public static void createEntryCost(DynamicObject factned, 
			List<DynamicObject> costSyncInfos,
			Map<Long, String> outSourcePrice, 
			Map<Long, Boolean> outSourceMaterialMap,
			Map<Long, List<DynamicObject>> orgCostaccountMap) {
		// Only the bizdate of the first incoming sync info is kept. With an empty list, get(0)
		// throws inside fillCostSyncInfos, which logs the error and returns that same empty list,
		// so no rows are added.
		costSyncInfos = ImportInitCostHelper.fillCostSyncInfos(factned, costSyncInfos, orgCostaccountMap);
		for (DynamicObject costSyncInfo : costSyncInfos) {
			ImportInitCostHelper.initEntryCost(factned, costSyncInfo, outSourcePrice, outSourceMaterialMap);
		}
	}
	/**
	 * Picks the inventory org for the parameters only when the cost account has multi-factory
	 * enabled; otherwise it sends 0. Both branches ask getMatCost for a single parameter set and
	 * write rows through the public overload.
	 */
	private static void initEntryCost(DynamicObject factnedObject, DynamicObject costSyncInfo, Map<Long, String> outSourcePrice, Map<Long, Boolean> outSourceMaterialMap) {
		Long materialId = factnedObject.getLong(FIELD_MATERIAL.concat("_id"));
		DynamicObject costAccountObject = costSyncInfo.getDynamicObject(FIELD_BASE_COST_ACCOUNT);
		Date srcSyncDate = factnedObject.getDate("srcauditdate");
        boolean enableMulFactory =  CostAccountHelper.isEnableMulFactory(Long.parseLong(costAccountObject.getPkValue().toString()));
		Long manuOrg = factnedObject.getLong("manuorg".concat("_id"));
    	if (CadEmptyUtils.isEmpty(manuOrg) && factnedObject.get("manuorg") instanceof Long) {
    		manuOrg = factnedObject.getLong("manuorg");
		}
        String calcDimenKey = getCalcDimenStr(factnedObject);
		Long org = factnedObject.getLong("org".concat("_id"));
    	// When "org_id" is empty but "org" holds a raw Long rather than a reference, the id is
    	// read from "org" directly.
    	if (CadEmptyUtils.isEmpty(org) && factnedObject.get("org") instanceof Long) {
    		org = factnedObject.getLong("org");
		}
        if (enableMulFactory)
        {
            long invOrgId=factnedObject.getLong("invorg");
            // In multi-factory mode a missing inventory org ends the method after logging, so no
            // cost rows are written for this cost account.
            if (CadEmptyUtils.isEmpty(invOrgId) )
            {
            	logger.info("未查询到源单库存组织，如非预制方案请在归集配置方案配置库存组织");

                return ;
            }
            Map<String,Object> params=ImportInitCostHelper.buildMatCostParams(factnedObject,invOrgId, calcDimenKey);
            Map<String, List<Map<String, Object>>> matCostMap = ImportServiceHelper.getMatCost(Collections.singletonList(params), org, costAccountObject.getLong(FIELD_ID),"1");
			// The result is looked up by calcDimenKey, the same value that was sent as uniqueID in
			// params. A null list makes the called overload return without adding rows.
			List<Map<String, Object>> matCostList = matCostMap.get(calcDimenKey);

            initEntryCost(factnedObject, costAccountObject, srcSyncDate, matCostList, true);
        }
        else {
        	Map<String,Object> params = ImportInitCostHelper.buildMatCostParams(factnedObject,0L, calcDimenKey);
            Map<String, List<Map<String, Object>>> matCostMap = ImportServiceHelper.getMatCost(Collections.singletonList(params), org, costAccountObject.getLong(FIELD_ID), "1");
			List<Map<String, Object>> matCostList = matCostMap.get(calcDimenKey);
			
            initEntryCost(factnedObject, costAccountObject, srcSyncDate, matCostList, true);
        }
    }
   /**
    * uniqueID and invorg are always set. If the cost object of the first entryentity row cannot be
    * loaded, only those two keys are returned. Each dimension (material, auxpty, configuredcode,
    * tracknumber, project) may be stored as a reference or as a raw id, so the ".id" path is read
    * only for references. Unlike getCalcDimenStr, every dimension here comes from the record
    * itself, not from the cost object.
    */
   public static Map<String,Object> buildMatCostParams(DynamicObject factnedObject,Long invOrg,String uniqueID){
	   Map<String,Object> params=new HashMap<>(16);
	    params.put("uniqueID",uniqueID);
	    params.put("invorg",invOrg);
		DynamicObjectCollection entryentity = factnedObject.getDynamicObjectCollection("entryentity");
    	// Only the first entryentity row is consulted; an empty collection falls back to id 0.
    	Long costObject = CadEmptyUtils.isEmpty(entryentity) ? 0L : entryentity.get(0).getLong("costobject");
    	DynamicObject costObjectDyo = getCostObject(costObject);
    	if(costObjectDyo == null) {
    		logger.info("完工产量归集分录成本核算对象获取失败，id:{}", costObject);
    		return params;
    	}
		if (factnedObject.get("material") instanceof DynamicObject) {
	    	params.put("material",factnedObject.getLong("material.".concat("id")));
		}else {
			params.put("material",factnedObject.getLong("material"));
		}
		if (factnedObject.get("auxpty") instanceof DynamicObject) {
			params.put("assist",factnedObject.getLong("auxpty.".concat("id")));
		}else {
			params.put("assist",factnedObject.getLong("auxpty"));
		}
		if (factnedObject.get("configuredcode") instanceof DynamicObject) {
			params.put("configuredcode",factnedObject.getLong("configuredcode.".concat("id")));
		}else {
			params.put("configuredcode",factnedObject.getLong("configuredcode"));
		}
		if (factnedObject.get("tracknumber") instanceof DynamicObject) {
			params.put("tracknumber",factnedObject.getLong("tracknumber.".concat("id")));
		}else {
			params.put("tracknumber",factnedObject.getLong("tracknumber"));
		}
		if (factnedObject.get("project") instanceof DynamicObject) {
			params.put("project",factnedObject.getLong("project.".concat("id")));
		}else {
			params.put("project",factnedObject.getLong("project"));
		}
		params.put("lot",factnedObject.getString("lot"));
		params.put("date",factnedObject.getDate("srcauditdate"));
		return params;
    }
    /**
     * Builds the key "material@auxpty@configuredcode@tracknumber@project@lot@srcauditdate".
     * Material comes from the record and the other dimensions from its cost object. It returns ""
     * for a null record or an unloadable cost object. Example: material 11, auxpty 22,
     * configuredcode listed in noupdatecostfields with value 33, tracknumber and project not
     * listed, lot "L1" gives "11@22@33@0@0@L1@" followed by the Date's toString text. A null value
     * is appended as "null".
     */
    public static String getCalcDimenStr(DynamicObject dyo){
		if (dyo == null) {
			return "";
		}
		DynamicObjectCollection entryentity = dyo.getDynamicObjectCollection("entryentity");
    	Long costObject = CadEmptyUtils.isEmpty(entryentity) ? 0L : entryentity.get(0).getLong("costobject");
    	DynamicObject costObjectDyo = getCostObject(costObject);
    	if(costObjectDyo == null) {
    		return "";
    	}
		String noupdatecostfields = costObjectDyo.getString("noupdatecostfields");
		// Treats a null noupdatecostfields as empty, so getDimenStrField returns "0" for every
		// optional dimension instead of failing on contains.
		if (noupdatecostfields == null) {
			noupdatecostfields = "";
		}
		StringBuilder calcDimenStr = new StringBuilder();
		if (dyo.get("material") instanceof DynamicObject) {
	    	calcDimenStr.append(dyo.getString("material.".concat("id")));
		}else {
	    	calcDimenStr.append(dyo.getString("material"));
		}
		calcDimenStr.append("@");
		if (costObjectDyo.get("auxpty") instanceof DynamicObject) {
	    	calcDimenStr.append(costObjectDyo.getString("auxpty.".concat("id")));
		}else {
	    	calcDimenStr.append(costObjectDyo.getString("auxpty"));
		}
		calcDimenStr.append("@");
		calcDimenStr.append(getDimenStrField(costObjectDyo, "configuredcode", "configuredcode", noupdatecostfields));
		calcDimenStr.append("@");
		calcDimenStr.append(getDimenStrField(costObjectDyo, "tracknumber", "tracknumber", noupdatecostfields));
		calcDimenStr.append("@");
		// The value is read from projectnumber, but the noupdatecostfields check looks for the
		// name "project".
		calcDimenStr.append(getDimenStrField(costObjectDyo, "projectnumber", "project", noupdatecostfields));
		calcDimenStr.append("@");
		calcDimenStr.append(costObjectDyo.getString("lot"));
		calcDimenStr.append("@");
		calcDimenStr.append(dyo.getDate("srcauditdate"));
		return calcDimenStr.toString();
	}
	/**
	 * Returns the field's id or value only when noupdatecostfields contains the quoted
	 * setNullField name, for example "\"tracknumber\"". In every other case it returns "0", so
	 * dimensions that are not listed do not split the key.
	 */
	private static String getDimenStrField(DynamicObject costObjectDyo, String field, String setNullField, String noupdatecostfields) {
		if (noupdatecostfields.contains("\"" + setNullField + "\"")) {
			if (costObjectDyo.get(field) instanceof DynamicObject) {
				return costObjectDyo.getString(field + ".id");
		    }
			return costObjectDyo.getString(field);
		}
		return "0";
	}
	/**
	 * Loads from cache only the dimension fields and noupdatecostfields that the key builders
	 * read.
	 */
	private static DynamicObject getCostObject(Long costObjectId) {
		QFilter costObjectFilter = new QFilter(FIELD_ID, "=", costObjectId);
		return BusinessDataServiceHelper.loadSingleFromCache("cad_costobject", "material,auxpty,configuredcode,tracknumber,projectnumber,lot,noupdatecostfields", costObjectFilter.toArray());
	}
	/**
	 * Finds the cad_matcostinfo of the given cost type and material that is in effect on
	 * srcSyncDate (effectdate <= date < expdate). It maps each entry's subelement to [entry,
	 * standardcost, stepamt]. If two entries share a subelement, the later one overwrites the
	 * earlier. If no record or no entries are found, the map is empty.
	 */
	public static Map<Object, Object[]> loadMatCostResult(Long material,Date srcSyncDate, DynamicObject costType) {
		Map<Object, Object[]> costElementGroup = new HashMap<>(16);
		QFilter qFilter = new QFilter(ENUM_COST_TYPE, "=", costType.getPkValue());
		qFilter.and(new QFilter(ImportInitCostHelper.FIELD_DATE_EFFECT_DATE, "<=", srcSyncDate));
		qFilter.and(new QFilter(ImportInitCostHelper.FIELD_DATE_EXP_DATE, ">", srcSyncDate));
		qFilter.and(new QFilter(FIELD_MATERIAL, "=", material));

		DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("cad_matcostinfo", qFilter.toArray());
		if (result == null) {
			return costElementGroup;
		}
		DynamicObjectCollection entryEntity = result.getDynamicObjectCollection(ImportInitCostHelper.ENTITY_ENTRY_ENTITY);
		if (CadEmptyUtils.isEmpty(entryEntity)) {
			return costElementGroup;
		}
		for (DynamicObject entry : entryEntity) {
			Object[] costInfoArray = costElementGroup.computeIfAbsent(entry.get(ImportInitCostHelper.FIELD_BASE_SUB_ELEMENT), key -> new Object[3]);
			costInfoArray[0] = entry;
			costInfoArray[1] = entry.getBigDecimal("standardcost");
			costInfoArray[2] = entry.getBigDecimal("stepamt");
		}
		return costElementGroup;
	}
	
	/**
	 * Returns without adding rows for a null or empty list. Every row gets the same cost account,
	 * currency and period. Example: stdprice 12.345 with completeqty 3 gives 37.035, which rounds
	 * to 37.04 at amtprecision 2 with HALF_UP.
	 */
	public static void initEntryCost(DynamicObject factnedObject, DynamicObject costAccountObject, Date srcSyncDate, List<Map<String, Object>> matCostList,  Boolean isCostElement) {
		// 没有成本信息时不生成分录
		if(matCostList == null || matCostList.isEmpty()) {
			return;
		}
		
		BigDecimal completeQty = factnedObject.getBigDecimal(FIELD_COMPLETE_QTY);
		Date bizDate = factnedObject.getDate(FIELD_DATE_BIZ_DATE);
		DynamicObject calPolicyObject = costAccountObject.getDynamicObject(FIELD_CAL_POLICY);
		// The cost account's calpolicy reference is reloaded as a full cal_bd_calpolicy so that
		// currency, its amtprecision and the period type can be read.
		calPolicyObject = BusinessDataServiceHelper.loadSingleFromCache(calPolicyObject.getPkValue(), ENTITY_CAL_BD_CALPOLICY);
		DynamicObject currency = calPolicyObject.getDynamicObject("currency");
		int amtprecision = calPolicyObject.getInt("currency.amtprecision");
		DynamicObject periodTypeObject = calPolicyObject.getDynamicObject(FIELD_PERIOD_TYPE);
		QFilter periodFilter = new QFilter(FIELD_PERIOD_TYPE, "=", periodTypeObject.getPkValue());
		periodFilter.and( new QFilter(FIELD_DATE_BEGIN_DATE, "<=", bizDate));
	    periodFilter.and(new QFilter(FIELD_DATE_END_DATE, ">=", bizDate));
		// periodTypeObject now holds the bd_period of that type whose begindate..enddate range,
		// inclusive at both ends, contains bizdate, or null if none matches.
		periodTypeObject = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BD_PERIOD, periodFilter.toArray());
		
		DynamicObjectCollection entryentity = factnedObject.getDynamicObjectCollection(ENTITY_ENTRY_COST);
		// 写入到单据成本分录上
		for (Map<String, Object> matCost : matCostList) {
			DynamicObject entryRowEntity = entryentity.addNew();
			BigDecimal stdPrice = (BigDecimal) matCost.get("standardcost");
			entryRowEntity.set(FIELD_BASE_COST_ACCOUNT, costAccountObject);
			entryRowEntity.set(FIELD_BASE_PERIOD, periodTypeObject);
			entryRowEntity.set("costtype", matCost.get("costtype"));
			entryRowEntity.set(FIELD_CURRENCY, currency);
			entryRowEntity.set("element", matCost.get("element"));
			entryRowEntity.set("subelement", matCost.get("subelement"));
			entryRowEntity.set("stdprice", stdPrice);
			entryRowEntity.set(FIELD_AMOUNT, stdPrice.multiply(completeQty).setScale(amtprecision, RoundingMode.HALF_UP));
			entryRowEntity.set(FIELD_DATE_SRC_SYNC_DATE, srcSyncDate);
			entryRowEntity.set("entrykeycol", matCost.get("keycol"));
			entryRowEntity.set("entrykeycolid", matCost.get("keycolid"));
			// 数据来源成本信息id
			entryRowEntity.set("matcostid", matCost.get("matcostinfoid"));						
		}
		
	}

	/**
	 * Each outer map names a costaccount id and a period and carries a nested "matcostinfo" list,
	 * and each nested item becomes one row. Outer items are skipped when the cost account is
	 * missing, when its calpolicy or currency id is empty, or when the nested list is null.
	 * Currency id and amount precision are cached per account in accountCurrencyMap. Accounts that
	 * fail the lookup are not cached, so they are looked up again on each call.
	 */
	public static void initEntryCost(DynamicObject factnedObject, List<Map<String, Object>> matCostList,Map<Long,Tuple2<Long,Integer>> accountCurrencyMap) {
		// 没有成本信息时不生成分录
		if(matCostList == null || matCostList.isEmpty()) {
			return;
		}
		BigDecimal completeQty = factnedObject.getBigDecimal(FIELD_COMPLETE_QTY);
		Date srcSyncDate = factnedObject.getDate("srcauditdate");
		
		DynamicObjectCollection entryentity = factnedObject.getDynamicObjectCollection(ENTITY_ENTRY_COST);
		// 写入到单据成本分录上
		for (Map<String, Object> matCost : matCostList) {
			Long costaccount = (Long) matCost.get("costaccount");
            if (CadEmptyUtils.isEmpty(costaccount))
            {
                continue;
            }
			if(!accountCurrencyMap.containsKey(costaccount)) {
				logger.info("获取账簿币别信息：{}",costaccount);
				List<String> selectFields = new ArrayList<>(4);
				selectFields.add("calpolicy");
				// A sub entity type with only calpolicy limits the cached load to the fields read
				// below.
				MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount", selectFields);
				DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(costaccount,subCostAcctType);
				Long calpolicy = costAcctObj.getLong("calpolicy.id");
				if(calpolicy == null || Long.compare(0L, calpolicy) == 0) {
					continue;
				}
				Long currencyId = costAcctObj.getLong("calpolicy.currency.id");
				if(currencyId == null || Long.compare(0L, currencyId) == 0) {
					continue;
				}
				accountCurrencyMap.put(costaccount, new Tuple2<>(currencyId, costAcctObj.getInt("calpolicy.currency.amtprecision")));
			}
			Tuple2<Long,Integer> tuple = accountCurrencyMap.get(costaccount);
			List<Map<String, Object>> matcostinfoList = (List<Map<String, Object>>) matCost.get("matcostinfo");
			if(matcostinfoList == null) {
				continue;
			}
			for (Map<String, Object> matcostinfo : matcostinfoList) {
				DynamicObject entryRowEntity = entryentity.addNew();
				BigDecimal stdPrice = (BigDecimal) matcostinfo.get("standardcost");
				entryRowEntity.set(FIELD_BASE_COST_ACCOUNT, costaccount);
				entryRowEntity.set(FIELD_BASE_PERIOD, matCost.get("period"));
				entryRowEntity.set("costtype", matcostinfo.get("costtype"));
				entryRowEntity.set(FIELD_CURRENCY, tuple.t1);
				entryRowEntity.set("element", matcostinfo.get("element"));
				entryRowEntity.set("subelement", matcostinfo.get("subelement"));
				entryRowEntity.set("stdprice", stdPrice);
				// Rounds with the precision cached for this row's account (tuple.t2), so rows of
				// different accounts on one record may use different scales.
				entryRowEntity.set(FIELD_AMOUNT, stdPrice.multiply(completeQty).setScale(tuple.t2, RoundingMode.HALF_UP));
				entryRowEntity.set(FIELD_DATE_SRC_SYNC_DATE, srcSyncDate);
				entryRowEntity.set("entrykeycol", matcostinfo.get("keycol"));
				entryRowEntity.set("entrykeycolid", matcostinfo.get("keycolid"));
				// 数据来源成本信息id
				entryRowEntity.set("matcostid", matcostinfo.get("matcostinfoid"));						
			}
		}
	}
	/**
	 * Loads the sca_startstdcost records for the org with appnum "sca", then collects the cost
	 * account of every enabled entry. The result is cached per org in orgCostaccountMap, including
	 * an empty list, so that org is not queried again. A new cal_costrecord_subentity holding
	 * bizdate and cost account is returned for each account. Any exception is logged. The method
	 * then returns the original list if the failure came before the reassignment, and otherwise
	 * the partly filled new list.
	 */
	private static List<DynamicObject> fillCostSyncInfos(DynamicObject factned, List<DynamicObject> costSyncInfos, Map<Long, List<DynamicObject>> orgCostaccountMap) {
		try {
			// 获取主线第一个成本同步信息, 用于取业务日期
			DynamicObject dynamicObject = costSyncInfos.get(0);
			
			costSyncInfos = new ArrayList<>(10);
			// Uses org 0 when org_id is empty; unlike initEntryCost, it has no fallback that reads
			// a raw "org" value.
			Long org = CadEmptyUtils.isEmpty(factned.getLong("org".concat("_id")))? 0L:factned.getLong("org".concat("_id"));
			// 按核算组织缓存启用标准成本的账簿
			if(!orgCostaccountMap.containsKey(org)) {

				logger.info("完工入库数量归集-成本信息获取-核算组织："+org);
				List<DynamicObject> costaccountObjs = new ArrayList<>(10);
				QFilter qFilter =  new QFilter(FIELD_BASE_ORG, "=", org);
		    	qFilter.and(new QFilter(FIELD_APP_NUM, "=", ENUM_SCA));
		    	Map<Object, DynamicObject> startStdCostMap = BusinessDataServiceHelper.loadFromCache(ENTITY_SCA_START_STD_COST, qFilter.toArray());
		    	Iterator<DynamicObject> startStdCostIterator = startStdCostMap.values().iterator();
		    	
		    	while (startStdCostIterator.hasNext()) {
		    		DynamicObject startStdCost =  startStdCostIterator.next();
		    		DynamicObjectCollection costAccountEntries = startStdCost.getDynamicObjectCollection(ENTITY_ENTRY_ENTITY);
		    		for (DynamicObject costAccountEntry : costAccountEntries) {
		    			Boolean isEnabled = costAccountEntry.getBoolean(FIELD_IS_ENABLED);
		    			if (isEnabled) {
		    				// Each enabled cost account is reloaded in full from
		    				// cal_bd_costaccount, because later steps read its calpolicy and id.
		    				Object costAccountId = costAccountEntry.getDynamicObject(FIELD_BASE_COST_ACCOUNT).getPkValue();
		    				QFilter costAccountFilter = new QFilter(FIELD_ID, "=", costAccountId);
		    				DynamicObject costAccountObject = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", costAccountFilter.toArray());
		    				costaccountObjs.add(costAccountObject);
		    			}
		    		}
				}
		    	orgCostaccountMap.put(org, costaccountObjs);
			}
			
			List<DynamicObject> costaccountObjs = orgCostaccountMap.get(org);
			
			for (DynamicObject costaccountObj : costaccountObjs) {
				DynamicObject costSyncInfo = BusinessDataServiceHelper.newDynamicObject("cal_costrecord_subentity");
				costSyncInfo.set(ImportInitCostHelper.FIELD_DATE_BIZ_DATE, dynamicObject.getDate(ImportInitCostHelper.FIELD_DATE_BIZ_DATE));
				costSyncInfo.set(ImportInitCostHelper.FIELD_BASE_COST_ACCOUNT, costaccountObj);
				costSyncInfos.add(costSyncInfo);
			}
		} catch (Exception e) {
			logger.error("填写成本信息报错。", e);
		}
		return costSyncInfos;
	}
}
