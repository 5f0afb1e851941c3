/*
 * Looks up cost type records (cad_costtype) and their organisation assignment rows
 * (cal_bd_costtypeorg), returning entities, ids, query filters or organisation sets for cost
 * accounting. Each method is a static query helper: it builds QFilter conditions and hands them to
 * the platform query, load or cache services, with no mutable state shared between calls. Cost
 * type queries usually require enabled records in status "C". Assignment queries require bizstatus
 * "1" and an effect-to-invalid date range that contains the current time. Organisation-dependent
 * lookups branch on multi-factory accounting, matching on storage org units reached through org
 * relations or else on the calculating org, and several fall back to a default cost type, the
 * create org, or a -1 or 0 sentinel.
 */
package kd.macc.cad.common.helper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class CostTypeHelper {
	
	/**
	 * Largest number of material primary keys sent in one "in" filter by getMaterialByCostType;
	 * for example, 25,000 keys are split into three queries of 10,000, 10,000 and 5,000.
	 */
	private static final int batSize = 10000;

	private static final Log logger = LogFactory.getLog(CostTypeHelper.class);
	
	/**
     * 获取实际成本类型
     * 
     * @return
     */
    public static DynamicObject[] getCostTypes() {
        // Type "0" is passed on, so only cost types of that type pass, together with the enable,
        // status and permission filters added in getCostTypesBy.
        return getCostTypesBy("0");
    }

    /**
     * 获取成本类型
     * 
     * @param type
     * @return
     */
    public static DynamicObject[] getCostTypesBy(String type) {
        // A null or empty type adds no type condition, so every enabled, audited cost type in the
        // permitted orgs is loaded.
        String selectProperties = "number,name,id,type";

        List<QFilter> qfilters = new ArrayList<>();
        if (StringUtils.isNotEmpty(type)) {
            qfilters.add(new QFilter("type", QCP.equals, type));
        }
        qfilters.add(new QFilter("enable", QCP.equals, true));
        qfilters.add(new QFilter("status", QCP.equals, "C"));

		// Takes the current user's permitted orgs and widens them through OrgHelper.getOrgRangBy
		// with strategy "5". When that range is empty, no createorg condition is added and the
		// result is not narrowed by organisation at all.
		HasPermOrgResult permOrgList = PermissionServiceHelper
                .getUserHasPermOrgs(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        List<Long> orgs = OrgHelper.getOrgRangBy(permOrgList.getHasPermOrgs(), "5");
		if (!CadEmptyUtils.isEmpty(orgs)) {
			qfilters.add(new QFilter("createorg", "in", orgs));
		}
		
        DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype", selectProperties,
                qfilters.toArray(new QFilter[0]));
        return costTypes;
    }


    /**
     * Base-data control filter for cost types, seen from the org of the current request context.
     * Callers check the result for null before adding it.
     */
    public static QFilter getCtrlBaseDataFilter() {
        Long currAcctOrg = RequestContext.getOrCreate().getOrgId();
        return BaseDataServiceHelper.getBaseDataFilter("cad_costtype", currAcctOrg);
    }

    /**
     * 获取成本类型
     *
     * @return
     */
    public static DynamicObject getCostTypesById(Long costTypeId) {
        // queryOne returns null when the id does not exist or the record is disabled or not in
        // status "C".
        String selectProperties = "number,name,id,type";

        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("id", QCP.equals, costTypeId));
        qfilters.add(new QFilter("enable", QCP.equals, true));
        qfilters.add(new QFilter("status", QCP.equals, "C"));
        DynamicObject costType =
                QueryServiceHelper.queryOne("cad_costtype", selectProperties, qfilters.toArray(new QFilter[0]));
        return costType;
    }

    /**
     * 获取成本类型id <br>
     * 0：实际成本 <br>
     * 1：标准成本
     * 
     * @param type
     * @return
     */
    public static DynamicObject[] getCostType(int type) {
        // Builds the filter from the numeric type, for example 1 becomes "1". It excludes the cost
        // type returned by getScaCostType and adds the base-data filter when one exists. Rows come
        // back ordered by type ascending.
        List<QFilter> qfilters = new ArrayList<>();

        if (type != -1) { // -1：所有类型
            qfilters.add(new QFilter("type", QCP.equals, String.valueOf(type)));
        }
        qfilters.add(CostTypeHelper.getScaCostType());
        qfilters.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        qfilters.add(new QFilter("status", QCP.equals, "C"));
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }

        return BusinessDataServiceHelper.load("cad_costtype", "number,name,id", qfilters.toArray(new QFilter[0]),
                "type asc");
    }

    /**
     * Same shape as getCostType(int), but the type condition depends on the current app. No enable
     * condition is applied here.
     */
    public static DynamicObject[] getCostType(IFormView view) {
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(getCostTypeByAppNum(view));
        qfilters.add(new QFilter("status", QCP.equals, "C"));
        QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
        if (baseDataFilter != null) {
            qfilters.add(baseDataFilter);
        }
        return BusinessDataServiceHelper.load("cad_costtype", "number,name,id", qfilters.toArray(new QFilter[0]),
                "type asc");
    }

    /**
     * For the "aca" app only type "1" is allowed and the getScaCostType exclusion is not applied.
     * Every other app gets types "0" or "1" with that exclusion ANDed in.
     */
    public static QFilter getCostTypeByAppNum(IFormView view) {
        String appNum = AppIdHelper.getCurAppNum(view);
        if ("aca".equals(appNum)) {
            return new QFilter("type", QCP.equals, "1");
        }
        QFilter scaQFilter = new QFilter("type", QCP.in, new String[] {"0", "1"});
        return scaQFilter.and(CostTypeHelper.getScaCostType());
    }

    /**
     * Sorts in place in descending type order, so a list with types [0, 1, 0] becomes [1, 0, 0].
     * The comparator reads each element's type with getInt.
     */
    public static void sortByType(List<DynamicObject> costTypeList) {
        Collections.sort(costTypeList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return o2.getInt("type") - o1.getInt("type");
            }
        });
    }

    /**
     * 获取成本类型对象
     * 
     * @param costTypeId
     * @param queryFields
     *            需要获取的字段，null表示获取默认字段
     * @return
     */
    public static DynamicObject getCostType(Long costTypeId, String queryFields) {
        // Used when queryFields is null; a non-null value replaces this list entirely, so callers
        // must name every field they later read.
        String qFields =
                "id,number,name,status,enable,createtime,masterid,ctrlstrategy,type,isupdate,issystem,currency,elementtype";
        if (queryFields != null) {
            qFields = queryFields;
        }

        QFilter filter = new QFilter("id", QCP.equals, costTypeId);
        // Returns null when no cost type has this id.
        DynamicObject costType =
                BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", qFields, new QFilter[] {filter});
        return costType;
    }

    
    /**
	 * Description： 根据成本类型获取所配置的币别的单价精度
	 * @param costTypeId 成本类型Id
	 * @return 所配置的币别的单价精度
	 */   
	public static int getPriceprecision(Long costTypeId) {
		// Only the id and the currency's price precision are loaded.
		DynamicObject costType = getCostType(costTypeId, "id,currency.priceprecision");
		if(costType == null) {
			//未取到成本类型时默认给一个较高的精度
			return 6;
		}
		return costType.getInt("currency.priceprecision");
	}

    /**
     * 物料版本号判断
     * 
     * @param costTypeId
     *            成本类型id
     * @return boolean 成本类型的isuseversion为false或未取到成本类型时，返回true
     */
    public static boolean isUseMatVersion(Long costTypeId) {
        // Only isuseversion is queried. The result is its negation, so a cost type that uses
        // versions yields false.
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isuseversion",
                new QFilter[] {new QFilter("id", QCP.equals, costTypeId)});
        if (costType == null) {// 如果没有取到成本类型，则默认返回true
            return true;
        }
        return !costType.getBoolean("isuseversion");
    }

    public static List<Long> getCalcOrgByCostType(Long costTypeId) {
        // 查询成本类型
        QFilter costtypeFilter = new QFilter("id", QCP.equals, costTypeId);
        // Only the first returned row is used. The create org's master id and the control strategy
        // are expanded into an org range by ElementRelationHelper.getOrgRangBy. The method returns
        // null rather than an empty list when no cost type matches.
        DynamicObjectCollection costtypes = QueryServiceHelper.query("cad_costtype",
                "masterid,createorg.masterid,ctrlstrategy",
                new QFilter[] {costtypeFilter});
        // 获取创建组织,并进行取组织范围
        if (costtypes != null && costtypes.size() >= 1) {
            DynamicObject costtype = costtypes.get(0);
            Long orgId = costtype.getLong("createorg.masterid");
            String strategy = costtype.getString("ctrlstrategy");

            List<Long> orgs = ElementRelationHelper.getOrgRangBy(Collections.singletonList(orgId), strategy);
            return orgs;
        }
        return null;
    }

    public static QFilter getCurrUserUsableCostTypeFilter() {
        // Passing -1 loads every type that getCostType(int) allows for the current org. The ids of
        // those rows become an "in" filter.
        DynamicObject[] costType = CostTypeHelper.getCostType(-1);
        if (costType != null && costType.length > 0) {
            List<Long> list = Arrays.stream(costType).map(e -> e.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", QCP.in, list);
        }
        // When nothing is usable, an equality filter on -1 is returned instead of an empty "in"
        // list, so callers always receive a non-null filter.
        return new QFilter("id", QCP.equals, -1);
    }

    public static Set<Long> getMaterialByCostType(Long costTypeId) {
        Set<Long> mats = new HashSet<>();
        QFilter costtypeFilter = new QFilter("id", QCP.equals, costTypeId);
        // Collects material master ids visible to the cost type's create org. The set is
        // deduplicated across orgs, and it is empty when the cost type or its org range is
        // missing.
        DynamicObject costType = BusinessDataServiceHelper.loadSingleFromCache("cad_costtype",
				"masterid,createorg.masterid,ctrlstrategy",
                new QFilter[] {costtypeFilter});
        if (costType == null) {
            return mats;
        }
        Long orgId = costType.getLong("createorg.masterid");
        String strategy = costType.getString("ctrlstrategy");
        List<Long> orgs = ElementRelationHelper.getOrgRangBy(Collections.singletonList(orgId), strategy);
        if (orgs == null || orgs.size() < 1) {
            return mats;
        }
        logger.info("获取组织的物料，组织数量：" + orgs.size() + "控制策略：" + strategy);
        // With control strategy "5", every enabled material is taken without any org filter. Its
        // primary keys are read in one call and resolved to master ids in batches of batSize.
        if ("5".equals(strategy)) {
            // 所有组织
            QFilter[] filters = new QFilter[] {new QFilter("enable", "=", true)};
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("bd_material", filters, null, -1);
            List<List<Object>> lists = Lists.partition(primaryKeys, batSize);
            lists.forEach((list) -> mats.addAll(getMasterId("bd_material", list)));
        }else{
            // Otherwise each org in the range gets its own material base-data filter and its own
            // cached load. A material shared by several orgs is added to the set only once.
            for (Long org : orgs) {
                QFilter qfMat = BaseDataServiceHelper.getBaseDataFilter("bd_material", org);
                Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "masterid",
                        new QFilter[] {qfMat});
                materials.values().forEach(p -> mats.add(p.getLong("masterid")));
            }
        }
        logger.info("获取组织的物料-结束");
        return mats;
    }

    public static List<QFilter> getMatFiltersByCostType(DynamicObject costType) {
        // Always requires audited, enabled materials. The org filter is added only when a cost
        // type is given and the platform returns a filter for its create org. The cost type must
        // therefore carry createorg.id.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", true));
        if (costType != null) {
            Long orgId = costType.getLong("createorg.id");
            QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
            if (matOrgFilter != null) {
                filters.add(matOrgFilter);
            }
        }
        return filters;
    }

    /**
     * 根据实体ID获取masterid
     * 
     * @param entityName
     * @param ids
     */
    private static Set<Long> getMasterId(String entityName, List<Object> ids) {
        // Runs one DataSet query for the given ids and reads masterid from each row. The DataSet
        // is closed after iteration through DataSetUtils.colse.
        Set<Long> mats = new HashSet<>(10);
        String algoKey = "kd.macc.cad.common.helper.CostTypeHelper.getMasterId";
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ids)};
        DataSet data = QueryServiceHelper.queryDataSet(algoKey, entityName, "masterid", filters, null);
        for (Iterator<Row> it = data.iterator(); it.hasNext();) {
            Row row = it.next();
            mats.add(row.getLong("masterid"));
        }
		DataSetUtils.colse(data);
        return mats;
    }
    
    /**
     * 获取非ACA的成本类型条件
     * @return
     */
    public static QFilter getScaCostType() {
        // Excludes the single cost type whose id is CommonConstant.ACA_COST_TYPE_ID. Several
        // queries above AND this in.
        return new QFilter("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
    }

    
    /**
     * 根据成本账户和组织获取成本类型，找不到时返回成本账户的默认成本类型，返回多个
     * @param costAccountId 成本账户ID
     * @param calOrgId 核算组织ID
     * @param manuOrgId 成本对象组织ID
     * @param invOrgs 入库库存组织
     * @return 成本类型ID
     */
    public static Set<Long> getCostTypeIdByManuOrgIdFromCal(Long costAccountId,Long calOrgId,Long manuOrgId,Set<Long> invOrgs) {
        // An empty set is returned for a null account. Null is returned only when no assignment
        // matches and the account has no default cost type.
        Set<Long> costTypes = new HashSet<>(16);
        if (costAccountId == null) {
            return costTypes;
        }
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("costaccount","=",costAccountId);
        // Only active assignments pass: bizstatus '1', effect date at or before now and invalid
        // date strictly after now.
        filter.and("bizstatus","=",'1');
        filter.and("effectdate","<=",now);
        filter.and("invaliddate",">",now);
        // Multi-factory matching by storage org applies only when the account has it enabled and a
        // positive manufacturing org id is given. Otherwise assignments are matched on the
        // calculating org.
        if (isMulFactory && manuOrgId != null && manuOrgId > 0) {
            if (!CadEmptyUtils.isEmpty(invOrgs)) {
                logger.info("找到完工产量归集单上的库存组织，通过完工产量归集单的入库库存组织查询成本类型");
                // For example, invOrgs {A, B} keeps assignments whose storage org is A or B.
                filter.and("storageorgunit","in",invOrgs);
            }else{
                logger.info("未找到完工产量归集单上的入库库存组织，通过协作关系查询库存组织");
                // Only the first org returned by the relation lookup is used. If there is none, no
                // storage condition is added and every active assignment of the account matches.
                List<Long> invList = OrgUnitServiceHelper.getAllToOrg("04","05",manuOrgId,true);
                if (invList != null && invList.size() > 0) {
                    filter.and("storageorgunit","=",invList.get(0));
                }
            }
        }else{
            filter.and("calorg","=",calOrgId);
        }
        DynamicObject[] dos = BusinessDataServiceHelper.load("cal_bd_costtypeorg","costtype",filter.toArray());
        if (dos != null && dos.length > 0) {
            for (DynamicObject aDo : dos) {
                long costTypeId = aDo.getLong("costtype.id");
                // Ids that CadEmptyUtils.isEmpty treats as empty are skipped, so they never reach
                // the result.
                if (CadEmptyUtils.isEmpty(costTypeId)){
                    continue;
                }
                costTypes.add(costTypeId);
            }
        }
        if (CadEmptyUtils.isEmpty(costTypes)) {
            // Fallback: the account's default cost type, loaded from cache.
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,"cal_bd_costaccount", "costtype");
            DynamicObject costType = costAccount.getDynamicObject("costtype");
            if (costType == null) {
                return null;
            }
            costTypes.add((Long)costType.getPkValue());
        }
        return costTypes;
    }

    /**
     * 根据成本账户和组织获取成本类型，找不到时返回成本账户的默认成本类型，返回单个
     * @param costAccountId 成本账户ID
     * @param calOrgId 核算组织ID
     * @param manuOrgId 成本对象组织ID
     * @return 成本类型ID
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(Long costAccountId,Long calOrgId,Long manuOrgId) {
        // The single-id variant returns one cost type. It falls back to the account's default cost
        // type when no assignment gives one.
        if (costAccountId == null) {
            return null;
        }
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costAccountId);
        Long costTypeId = null;
        Date now = TimeServiceHelper.now();
        QFilter filter = new QFilter("costaccount","=",costAccountId);
        filter.and("bizstatus","=",'1');
        filter.and("effectdate","<=",now);
        filter.and("invaliddate",">",now);
        if (isMulFactory && manuOrgId != null && manuOrgId > 0) {
            // The relation lookup starts from the manufacturing org and includes it. It goes from
            // view "04" to view "05".
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId(manuOrgId);
            param.setFromViewType("04");
            param.setToViewType("05");
            param.setDirectViewType("toorg");
            param.setIncludeSelf(true);
            List<Long> invList = OrgUnitServiceHelper.getBizRelationOrgIds(param);
            if (invList != null && invList.size() > 0){
                filter.and("storageorgunit","in",invList);
                //优先找成本对象的组织上的成本类型，没有找到取最后一个
                DynamicObject[] costTypeOrgs = BusinessDataServiceHelper.load("cal_bd_costtypeorg","storageorgunit,costtype",filter.toArray());
                if (costTypeOrgs != null && costTypeOrgs.length > 0) {
                    // Each row overwrites costTypeId, and the loop stops at the row whose storage
                    // org equals the manufacturing org. For rows (S1→10, M→20, S2→30) with
                    // manuOrgId M the result is 20. Without an M row it is 30, the last row.
                    for (DynamicObject costTypeOrg : costTypeOrgs) {
                        long storageId = costTypeOrg.getLong("storageorgunit.id");
                        long storedCostTypeId = costTypeOrg.getLong("costtype.id");
                        costTypeId = storedCostTypeId;
                        if (storageId == manuOrgId) {
                            break;
                        }
                    }
                }
            }
        }else{
            filter.and("calorg","=",calOrgId);
            // Without multi-factory matching, the first returned assignment for the calculating
            // org wins.
            DynamicObject[] dos = BusinessDataServiceHelper.load("cal_bd_costtypeorg","costtype",filter.toArray());
            if (dos != null && dos.length > 0) {
                costTypeId = dos[0].getLong("costtype.id");
            }
        }
        // Also reached when the relation lookup returns no orgs, because then no assignment query
        // runs.
        if (costTypeId == null) {
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,"cal_bd_costaccount", "costtype");
            DynamicObject costType = costAccount.getDynamicObject("costtype");
            if (costType == null) {
                return null;
            }
            return (Long)costType.getPkValue();
        }
        return costTypeId;
    }

    /**
     * 根据成本账户获取默认成本类型
     * @param costAccountId 成本账户ID
     * @return 成本类型ID
     */
    public static Long getCostTypeIdByCostAccountIdFromCal(Long costAccountId){
        if (costAccountId == null) {
            return null;
        }
        // Reads the account's default cost type from cache. Null is returned when the account has
        // none.
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(costAccountId,"cal_bd_costaccount", "costtype");
        DynamicObject costType = costAccount.getDynamicObject("costtype");
        if (costType == null) {
            return null;
        }
        return (Long)costType.getPkValue();
    }


  /**
   * Description：根据成本类型获取成本账户
   * @param costTypeIds
   * @return Set<Long>
   */   
  public static Set<Long> getCostAcctIdSetFromCostType(Set<Long> costTypeIds){
	  // Gathers the accounts of active assignments for the given cost types. Here the invalid date
	  // is inclusive, so an assignment that becomes invalid exactly now still counts.
	  Set<Long> accountIds=new HashSet<>(16);
	  Date date=TimeServiceHelper.now();
	  QFilter[] filters = new QFilter[] {new QFilter("costtype", QCP.in, costTypeIds), 
              new QFilter("bizstatus", "=", "1"),
              new QFilter("effectdate", "<=", date),
              new QFilter("invaliddate", ">=", date)};
	  
	  DynamicObjectCollection costTypeOrg = QueryServiceHelper.query(
			  "cal_bd_costtypeorg", "costaccount.id costaccount", filters);
	 // The set removes duplicates when several assignments share one account.
	 costTypeOrg.forEach(p -> accountIds.add(p.getLong("costaccount")));
	 return accountIds;
  }

  /**
   * 
   * @description 判断成本类型对应的核算组织是否存在多种多工厂状态
   * @param costTypeIds
   * @return Whether
   */
  public static Boolean costAccountIsExistMult(List<Object> costTypeIds) {
    // Collects the distinct calculating orgs of the cost types' active assignments and checks each
    // org's multi-factory flag.
    Date date=TimeServiceHelper.now();
    QFilter[] filters = new QFilter[] {new QFilter("costtype", QCP.in, costTypeIds), 
            new QFilter("bizstatus", "=", "1"),
            new QFilter("effectdate", "<=", date),
            new QFilter("invaliddate", ">=", date)};
    
		DynamicObjectCollection costTypeOrg = QueryServiceHelper
				.query("cal_bd_costtypeorg", "calorg", filters);
    Set<Long> orgIds = new HashSet<>(16);
    costTypeOrg.forEach(p -> orgIds.add(p.getLong("calorg")));

    Set<Boolean> multifactoryaccount = new HashSet<>(2);
    // The flag set can hold at most true and false. The method returns true as soon as both have
    // been seen, for example org A true then org B false. No orgs, or all orgs agreeing, gives
    // false.
    for (Long orgId : orgIds) {
      multifactoryaccount.add(OrgHelper.isOrgEnableMultiFactory(orgId));
      if (multifactoryaccount.size() == 2) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * 根据成本类型判断核算组织是否启用多工厂核算
   * 
   * @param costTypeIds
   * @return
   */
  public static Boolean isMultFactoryByCostType(Set<Long> costTypeIds) {

    // Unlike the method above, the invalid date here is exclusive.
    Date date = TimeServiceHelper.now();
    QFilter[] filters = new QFilter[] {new QFilter("costtype", QCP.in, costTypeIds),
        new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", date),
        new QFilter("invaliddate", ">", date)};
    
    DynamicObjectCollection costTypeOrg = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg",
        filters);
    Set<Long> orgIds = new HashSet<>(16);
    costTypeOrg.forEach(p -> orgIds.add(p.getLong("calorg")));

    // Returns true at the first calculating org with multi-factory enabled. An empty org set gives
    // false.
    for (Long orgId : orgIds) {
      if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * 根据组织获取成本类型
   * 
   * @param orgId 多工厂时为库存组织，否则为核算组织
   * @param costAccountId 成本账户ID
   * @param isMulFactory 是否多工厂核算
   * @return 成本类型ID
   */
  public static Long getCostTypeByOrgAndCostAccount(Long orgId, Long costAccountId, boolean isMulFactory) {
    // The aliases invorg and org only rename the selected org field. The lookup always reads
    // costtype.
    String selectFields = null;
    Date date = TimeServiceHelper.now();
    List<QFilter> filters = new ArrayList<>(16);
    filters.add(new QFilter("costaccount", "=", costAccountId));
    filters.add(new QFilter("bizstatus", "=", "1"));
    filters.add(new QFilter("effectdate", "<=", date));
    filters.add(new QFilter("invaliddate", ">=", date));
    // The flag decides whether orgId is compared with the storage org unit or with the calculating
    // org.
    if (isMulFactory) {
      selectFields = "storageorgunit invorg,costaccount,costtype";
      filters.add(new QFilter("storageorgunit", "=", orgId));
    } else {
      selectFields = "calorg org,costaccount,costtype";
      filters.add(new QFilter("calorg", "=", orgId));
    }
    DynamicObject costTypeDataSet = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costtypeorg",
        selectFields, filters.toArray(new QFilter[0]));
    // 0L, not null, signals that no active assignment was found.
    if (costTypeDataSet == null) {
      return 0L;
    }
    return costTypeDataSet.getDynamicObject("costtype").getLong("id");
  }
  
  /**
	 * 根据组织查成本类型的默认值
	 * 
	 * @param orgId
	 * @return
	 */
	public static List<Long> getCostTypeIdsByOrg(long orgId) {
		// The list is never empty. It holds [-1] when the org id is empty or when no enabled,
		// audited type "1" cost type was created by that org.
		List<Long> costTypeIdSet = new ArrayList<>();
		if (CadEmptyUtils.isEmpty(orgId)) {
			costTypeIdSet.add(-1L);
			return costTypeIdSet;
		}
		QFilter[] filters = new QFilter[4];
		filters[0] = new QFilter("createorg", QCP.equals, orgId);
		filters[1] = new QFilter("type", QCP.equals, "1");
		filters[2] = new QFilter("enable", QCP.equals, "1");
		filters[3] = new QFilter("status", QCP.equals, "C");
		DynamicObjectCollection costTypeIds = QueryServiceHelper.query("cad_costtype", "id", filters);
		if (!CadEmptyUtils.isEmpty(costTypeIds)) {
			for (DynamicObject dynamicObject : costTypeIds) {
				costTypeIdSet.add(dynamicObject.getLong("id"));
			}
		} else {
			costTypeIdSet.add(-1L);
		}

		return costTypeIdSet;
	}


	/**
	 * Applies only when the given id is an enabled type "1" cost type. It returns the cost types
	 * linked through entries with attribute "0", so other inputs give an empty list.
	 */
	public static List<Long> getHsCostByMn(Long costType){
  	List<Long> list = new ArrayList<>();
		QFilter filter = new QFilter("id","=",costType);
		filter.and("type","=","1");
		filter.and("enable","=",true);
		filter.and("costtypeentry.costtypeattr","=","0");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
		for (DynamicObject dynamicObject : dynamicObjects) {
			list.add(dynamicObject.getLong("costtype"));
		}
		return list;
	}

	/**
	 * Mirror of getHsCostByMn: an enabled type "0" cost type, following entries with attribute
	 * "1".
	 */
	public static List<Long> getMnCostByHs(Long costType){
		List<Long> list = new ArrayList<>();
		QFilter filter = new QFilter("id","=",costType);
		filter.and("type","=","0");
		filter.and("enable","=",true);
		filter.and("costtypeentry.costtypeattr","=","1");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
		for (DynamicObject dynamicObject : dynamicObjects) {
			list.add(dynamicObject.getLong("costtype"));
		}
		return list;
	}

	/**
	 * Same as the single-id version for many ids at once. Results from all ids land in one list,
	 * and duplicates are kept.
	 */
	public static List<Long> getMnCostByHs(List<Long> costTypeIds){
		List<Long> list = new ArrayList<>();
		QFilter filter = new QFilter("id","in",costTypeIds);
		filter.and("type","=","0");
		filter.and("enable","=",true);
		filter.and("costtypeentry.costtypeattr","=","1");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtype", new QFilter[]{filter});
		for (DynamicObject dynamicObject : dynamicObjects) {
			list.add(dynamicObject.getLong("costtype"));
		}
		return list;
	}
	/**
	 * 获取同成本类型下的核算组织
	 *
	 * @param costType
	 * @return
	 */
	public static List<Long> getOrgByCostType(Long costType) {
		// Returns the calculating orgs of active assignments that belong to the linked cost types
		// from getHsCostByMn.
		Set<Long> ids = new HashSet<>(10);
		//核算成本类型
		List<Long> costTypes = CostTypeHelper.getHsCostByMn(costType);
		if (!costTypes.isEmpty()) {
			Date date = new Date();
			QFilter filter = new QFilter("bizstatus", QCP.equals, "1");
			filter.and("effectdate", "<=", date);
			filter.and("invaliddate", ">", date);
			filter.and("costtype", QCP.in, costTypes);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg", new QFilter[]{filter});
			for (DynamicObject dynamicObject : dynamicObjects) {
				long org = dynamicObject.getLong("calorg");
				ids.add(org);
			}
		}
		// Falls back to the given cost type's own create org when no linked type or no assignment
		// yields an org. The result can still be empty if that org is empty.
		if (ids.isEmpty()) {
			DynamicObject costTypeDyn = BusinessDataServiceHelper.loadSingleFromCache(costType,"cad_costtype");
			if(costTypeDyn != null){
				Long orgId = costTypeDyn.getLong("createorg.id");
				if(!CadEmptyUtils.isEmpty(orgId)){
					ids.add(orgId);
				}
			}
		}
		return new ArrayList<>(ids);
	}

	/**
	 * 获取同成本类型下的库存组织
	 *
	 * @param costType
	 * @return
	 */
	public static Set<Long> getOrgByCostType(Long costType, Boolean isSim) {
		// When isSim is false the given cost type is used directly. When it is true, the cost
		// types linked through getHsCostByMn are used.
		Set<Long> ids = new HashSet<>(10);
		//核算成本类型
		List<Long> costTypes = new ArrayList<>(10);
		if (!isSim) {
			costTypes.add(costType);
		} else {
			costTypes = CostTypeHelper.getHsCostByMn(costType);
		}
		if (!costTypes.isEmpty()) {
			Date date = new Date();
			QFilter filter = new QFilter("bizstatus", QCP.equals, "1");
			filter.and("effectdate", "<=", date);
			filter.and("invaliddate", ">", date);
			filter.and("costtype", QCP.in, costTypes);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,storageorgunit", new QFilter[]{filter});
			Map<Long,Boolean> orgMap = new HashMap<>(16);
			// First pass: the multi-factory flag is looked up once per distinct calculating org
			// and kept in orgMap for the second pass.
			for (DynamicObject result : dynamicObjects) {
				long org = result.getLong("calorg");
				if (orgMap.containsKey(org)) {
					continue;
				}
				boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(org);
				orgMap.put(org, enableFactory);
			}
			for (DynamicObject result : dynamicObjects) {
				long org = result.getLong("calorg");
				// Second pass: an org without multi-factory contributes every org related to it
				// from view "10" to view "04", including itself. A multi-factory org contributes
				// only the row's storage org unit.
				if (!orgMap.containsKey(org) || !orgMap.get(org)) {
					OrgRelationParam param = new OrgRelationParam();//未启用多工厂时按协作关系取关联组织
					param.setOrgId(org);
					param.setToViewType("04");
					param.setFromViewType("10");
					param.setDirectViewType("toorg");
					param.setIncludeSelf(true);
					List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
					if (!CadEmptyUtils.isEmpty(bizRelationOrgIds)) {
						ids.addAll(bizRelationOrgIds);
					}
				} else {
					ids.add(result.getLong("storageorgunit"));
				}
			}

		}
		// Unlike the single-argument overload there is no create-org fallback, so the set may be
		// empty.
		return ids;
	}


	/**
	 * Maps each enabled type "1" cost type to one cost type linked through an entry with attribute
	 * "0".
	 */
	public static Map<Long, Long> getMnHsCostMapByMn(List<Long> costTypes) {
		Map<Long, Long> mnHsCostMap = new HashMap<>();
		QFilter filter = new QFilter("id", "in", costTypes);
		filter.and("type", "=", "1");
		filter.and("enable", "=", true);
		filter.and("costtypeentry.costtypeattr", "=", "0");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype as costtype", new QFilter[]{filter});
		for (DynamicObject dynamicObject : dynamicObjects) {
			long mnCostType = dynamicObject.getLong("id");
			long hsCostType = dynamicObject.getLong("costtype");
			// Only the first linked row per id is kept. An id returned with entries 7 then 9 maps
			// to 7, following the order the query returns.
			if (!mnHsCostMap.containsKey(mnCostType)) {
				mnHsCostMap.put(mnCostType, hsCostType);
			}
		}
		return mnHsCostMap;
	}
	
	public static Map<Long, Long> getHsCostTypeByOrg(Long orgId,Set<Long> manuOrgIds){
		Map<Long, Long> manuOrgCostTypeMap = new  HashMap<>(16);
		// The multi-factory flag is read once for orgId and then applies to every manufacturing
		// org in the loop.
		boolean enableFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
		for (Long manuOrgId : manuOrgIds) {
			// Only active assignments whose cost type has type "0" are searched, one queryOne per
			// manufacturing org.
			QFilter filter = new QFilter("costtype.type","=","0");
			filter.and("bizstatus", QCP.equals, "1");
			filter.and("effectdate", "<=", new Date());
			filter.and("invaliddate", ">", new Date());
			if(enableFactory){
				OrgRelationParam param = new OrgRelationParam();
				param.setFromViewType("04");
				param.setToViewType("05");
				param.setOrgId(manuOrgId);
				param.setIncludeSelf(true);
				param.setDirectViewType("toorg");
				List<Long> allToOrg = OrgUnitServiceHelper.getBizRelationOrgIds(param);
				// The manufacturing org itself is matched when it appears among its related orgs
				// from view "04" to view "05". Otherwise the first related org is used, or 0 when
				// there is none.
				if(!CadEmptyUtils.isEmpty(allToOrg) && allToOrg.contains(manuOrgId) ){//库存组织也是工厂
					filter.and("storageorgunit","=",manuOrgId);
				}else{
					filter.and("storageorgunit","=", CadEmptyUtils.isEmpty(allToOrg) ? Long.valueOf(0L) : allToOrg.get(0));// 否则取协作关系中的第一个库存组织
				}
			}else{
				// Without multi-factory every manufacturing org is matched on the same calculating
				// org, so all of them can map to the same cost type.
				filter.and("calorg", QCP.equals, orgId);
			}
			DynamicObject dynamicObjects = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype.id as costType", new QFilter[]{filter});
			// A manufacturing organisation without an assignment is skipped and the remaining ones
			// are still looked up.
			if(dynamicObjects == null){
			  continue;
			}
			long costType = dynamicObjects.getLong("costType");
			manuOrgCostTypeMap.put(manuOrgId, costType);
		}
		return manuOrgCostTypeMap;
	}

	/**
	 * 从成本类型中获取成本账户ID
	 * @param costType
	 * @param appNum
	 * @return
	 */
	public static Set<Long> getCostAccountIds(Long costType, String appNum){
		// For the "sca" app, the cost types linked to costType through entries with attribute "0"
		// are collected first; no type or enable condition is checked here.
		Set<Long> costAccounts = new HashSet<>(10);
		if("sca".equals(appNum)){
			QFilter costFilter = new QFilter("id","=",costType);
			costFilter.and("costtypeentry.costtypeattr","=","0");
			List<Long> costTypeList = new ArrayList<>(16);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype", "costtypeentry.costtype as costtypeId", new QFilter[]{costFilter});
			if(dynamicObjects.isEmpty()){
				return costAccounts;
			}
			dynamicObjects.forEach(r -> {
				costTypeList.add(r.getLong("costtypeId"));
			});

			Date date = TimeServiceHelper.now();
			QFilter[] filters = new QFilter[] { new QFilter("costtype", QCP.in, costTypeList),
					new QFilter("bizstatus", "=", "1"), new QFilter("effectdate", "<=", date),
					new QFilter("invaliddate", ">", date)
			};
			// Accounts come from the active assignments of those linked cost types. They are
			// gathered on the costaccount field through DynamicObjectHelper.getIdSet.
			DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);
			costAccounts = DynamicObjectHelper.getIdSet(costTypeOrgs, "costaccount");
		}else{
			// Any other app reads the cost type's create org and returns that org's standard cost
			// accounts for "aca". A missing cost type gives an empty set.
			DynamicObject createOrg = CostTypeHelper.getCostType(costType, "createorg.id");
			if(createOrg == null){
				return new HashSet<>();
			}
			List<Long> costAccountIds = CostAccountHelper.getOrgStdCostAccount(createOrg.getLong("createorg.id"), "aca");
			costAccounts.addAll(costAccountIds);
		}

		return costAccounts;
	}
}
