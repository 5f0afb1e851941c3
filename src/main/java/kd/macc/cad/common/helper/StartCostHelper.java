/*
 * Static helpers that read the sca_startstdcost setup entity and turn it into query filters, id
 * sets, dropdown items or single cost account ids. That entity has a header with org and appnum,
 * and entry rows carrying a cost account with isenabled, isinit, calpolicy and startperiod. Most
 * methods follow one path: build QFilters on appnum, org and the entry flags, run
 * QueryServiceHelper.query, collect the cost account ids into a set, and wrap them in an "id in"
 * filter. Period filters instead read the period type and the start or current period from
 * sca_startstdcost or cal_sysctrlentity. The currency check chains cost account, then cost policy,
 * then currency. No state is shared beyond the logger, and no call order is required.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless holder: every method is static, and the only field is the logger that
 * getCostAccountComboItemListBy uses.
 */
public class StartCostHelper {
	private static final Log logger = LogFactory.getLog(StartCostHelper.class);

	/**
	 * Wraps the single org in a list and delegates, so the result matches the list overload called
	 * with a one-element list.
	 */
	public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appnum) {
		List<Object> orgIdList = new ArrayList<Object>();
		orgIdList.add(orgId);
		return getEnabledCostAccountIdsFilter(orgIdList, appnum);
	}

	public static QFilter getEnabledCostAccountIdsFilter(List<Object> orgIdList, String appnum) {
		List<Long> orgIdLongList = new ArrayList<Long>();
		// Each element goes through toString and Long.valueOf, so Long, Integer or numeric String
		// ids all work; a non-numeric element throws NumberFormatException.
		orgIdList.forEach(t -> {
			orgIdLongList.add(Long.valueOf(t.toString()));
		});

		QFilter orgFilter = new QFilter("org", "in", orgIdLongList);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isEndInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", appnum);
		// The query combines these four conditions with AND: the org is in the list, the entry is
		// enabled, the entry is initialized, and appnum matches.
		QFilter[] filters = { orgFilter, isEnabledFilter, isEndInitFilter, appnumFilter };

		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		// One row comes back per matching entry, so the same account can repeat across orgs;
		// collecting into a set removes repeats, e.g. rows 101, 101, 205 give id in {101, 205}.
		if (CollectionUtils.isNotEmpty(costAccountIds)) {
			Set<Long> costAccountIdList = costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			// With no matching entries the method returns id = 0 rather than an empty in-list, so
			// the target query is still narrowed, to id 0.
			return new QFilter("id", "=", 0L);
		}
	}

	/**
	 * Identical to getEnabledCostAccountIdsFilter except that it has no isinit condition, so
	 * enabled accounts that are not yet initialized are included.
	 */
	public static QFilter getEnabledFilter(List<Object> orgIdList, String appnum) {
		List<Long> orgIdLongList = new ArrayList<Long>();
		orgIdList.forEach(t -> {
			orgIdLongList.add(Long.valueOf(t.toString()));
		});

		QFilter orgFilter = new QFilter("org", "in", orgIdLongList);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", appnum);
		QFilter[] filters = { orgFilter, isEnabledFilter, appnumFilter };

		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		if (CollectionUtils.isNotEmpty(costAccountIds)) {
			Set<Long> costAccountIdList = costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			return new QFilter("id", "=", 0L);
		}
	}

	/**
	 * Same conditions as the List<Object> overload, but the org ids are already Long and are
	 * passed straight into the in condition.
	 */
	public static QFilter getUseEnabledCostAccountIdsFilter(List<Long> orgIdList, String appnum) {
		QFilter orgFilter = new QFilter("org", "in", orgIdList);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isEndInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appnumFilter = new QFilter("appnum", "=", appnum);
		QFilter[] filters = { orgFilter, isEnabledFilter, isEndInitFilter, appnumFilter };

		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		if (CollectionUtils.isNotEmpty(costAccountIds)) {
			Set<Long> costAccountIdList = costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			return new QFilter("id", "=", 0L);
		}
	}

	/**
	 * Returns orgs with at least one enabled entry for appNum; it checks neither isinit nor the
	 * cost account's own enable flag. An org with several entries yields several rows, which the
	 * set collapses; the result is empty when nothing matches.
	 */
	public static Set<Long> getEnabledOrg(String appNum) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfEnabled = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter[] filters = { qfAppNum, qfEnabled };
		DynamicObjectCollection startStdcost = QueryServiceHelper.query("sca_startstdcost", "org", filters);

		Set<Long> orgIds = new HashSet<>(16);
		startStdcost.forEach(p -> {
			orgIds.add(p.getLong("org"));
		});
		return orgIds;
	}

	/**
	 * 根据appNum查询启用的成本账簿
	 * 
	 * @param appNum
	 * @return Set
	 */
	public static Set<Long> getEnabledCostAccount(String appNum) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfEnabled = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		// Adds the condition that the cost account master record is itself enabled, on top of the
		// entry's isenabled flag.
		qfEnabled.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
		QFilter[] filters = { qfAppNum, qfEnabled };
		DynamicObjectCollection startStdcost = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount",
				filters);

		Set<Long> acctIds = new HashSet<>(16);

		startStdcost.forEach(p -> {
			// The value is read by its full field path because the selected field was given no
			// alias.
			acctIds.add(p.getLong("entryentity.costaccount"));
		});

		return acctIds;

	}

	/**
	 * 根据appNum查询已初始化的启用的成本账簿
	 * 
	 * @param appNum
	 * @return Set
	 */
	public static Set<Long> getIsinitCostAccount(String appNum) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfEnabled = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		qfEnabled.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
		// Same as getEnabledCostAccount, plus the requirement that the entry has been initialized.
		QFilter isinitQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter[] filters = { qfAppNum, qfEnabled, isinitQF };
		DynamicObjectCollection startStdcost = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount",
				filters);

		Set<Long> acctIds = new HashSet<>(16);

		startStdcost.forEach(p -> {
			acctIds.add(p.getLong("entryentity.costaccount"));
		});

		return acctIds;

	}

	/**
	 * 根据appNum查询启用的成本账簿Filter
	 * 
	 * @param appNum
	 * @return QFilter
	 */
	public static QFilter getEnabledCostAccountFilter(String appNum) {
		// Unlike the org-based filters, there is no id = 0 fallback here: the possibly empty set
		// goes straight into the in condition.
		return new QFilter("id", "in", getEnabledCostAccount(appNum));

	}

	/**
	 * 根据appNum查询已初始化的启用的成本账簿Filter
	 * 
	 * @param appNum
	 * @return QFilter
	 */
	public static QFilter getIsinitCostAccountFilter(String appNum) {
		return new QFilter("id", "in", getIsinitCostAccount(appNum));

	}

	/**
	 * 获取结账初始化的账簿
	 * 
	 * @param orgId
	 * @param appNum
	 * @return QFilter
	 */
	public static QFilter getEndInitCostAccountIdsFilter(Long orgId, String appNum) {
		// Requires only the org, appnum and isinit; neither entry isenabled nor the account's
		// enable flag is checked here.
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter[] filters = { orgFilter, qfAppNum, isInitFilter };

		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		if (CollectionUtils.isNotEmpty(costAccountIds)) {
			Set<Long> costAccountIdList = costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			return new QFilter("id", "=", 0L);
		}
	}

	public static QFilter getEnableEndInitQfilterByOrg(Long orgId, String appNum) {
		// Fixes isInit to TRUE, so only initialized entries qualify.
		return getEnableQfilterByOrg(orgId, Boolean.TRUE, appNum);
	}

	/**
	 * 获取启用的账簿
	 * 
	 * @param orgId
	 * @param appNum
	 * @return QFilter
	 */
	public static QFilter getEnableQfilterByOrg(Long orgId, Boolean isInit, String appNum) {
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		// A null isInit builds no isinit condition, and the null slot is passed along in the
		// filter array.
		QFilter isInitFilter = null;
		if (isInit != null) {
			isInitFilter = new QFilter("entryentity.isinit", "=", isInit);
		}
		// 只取可用的成本账簿
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter[] filters = { appNumQF, orgFilter, isEnabledFilter, isInitFilter, enable };

		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount as costaccountid", filters);
		if (CollectionUtils.isNotEmpty(costAccountIds)) {
			Set<Long> costAccountIdList = costAccountIds.stream()
					.map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		} else {
			return new QFilter("id", "=", 0L);
		}
	}

	/**
	 * 获取启用（已结账初始化）的核算成本账簿
	 * 
	 * @param orgId
	 * @return List ComboItem
	 */

	public static List<ComboItem> getCostAccountItems(Long orgId, String appNum) {
		// Passing TRUE limits the items to accounts whose entry is initialized.
		return getCostAccountItems(orgId, Boolean.TRUE, appNum);
	}

	/**
	 * 获取成本账簿 isInit 是null时候获取所有启用
	 * 
	 * @param orgId   核算组织id
	 * @param isInit  是否是结账初始化
	 * @param appNum  应用编码
	 * @return  List ComboItem
	 */
	public static List<ComboItem> getCostAccountItems(Long orgId, Boolean isInit, String appNum) {
		DynamicObjectCollection costAccounts = getCostAccounts(orgId, isInit, appNum);
		return getComboItems(costAccounts);

	}

	/**
	 * 获取成本账簿 isInit 是null时候获取所有启用
	 * 
	 * @param orgId  核算组织id
	 * @param isInit 是否是结账初始化
	 * @param appNum  应用编码
	 * @return  DynamicObjectCollection
	 */
	public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean isInit, String appNum) {
		// The aliases id and name are the keys that getComboItems reads from each row.
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name";
		DynamicObjectCollection costAccounts = getCostAccounts(orgId, isInit, fields, appNum);
		return costAccounts;

	}

	/**
	 * 获取成本账簿 isInit 是null时候获取所有启用
	 * 
	 * @param orgId  核算组织id
	 * @param isInit 是否是结账初始化
	 * @param appNum 应用编码
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection getCostAccounts(Long orgId, Boolean isInit, String fields, String appNum) {
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isInitFilter = null;
		if (isInit != null) {
			isInitFilter = new QFilter("entryentity.isinit", "=", isInit);
		}
		// 只取可用的成本账簿
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		// Same conditions as getEnableQfilterByOrg, but the caller picks the selected fields and
		// gets the raw rows instead of an id filter.
		QFilter[] filters = { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("sca_startstdcost", fields, filters);
		return costAccounts;

	}

	/**
	 * Builds one item per row, with the name as caption and the id as a string value. Duplicates
	 * are skipped through List.contains, which relies on ComboItem.equals, and each check scans
	 * the list built so far.
	 */
	private static List<ComboItem> getComboItems(DynamicObjectCollection dObjectCollec) {
		List<ComboItem> costAccountItems = new ArrayList<ComboItem>();
		for (DynamicObject dy : dObjectCollec) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(dy.getString("name")));
			item.setValue(dy.getString("id"));
			if (costAccountItems.contains(item))
				continue;
			costAccountItems.add(item);
		}
		return costAccountItems;
	}

	/**
	 * queryOne returns a single row, so if the account has several entries for appNum only one of
	 * their isinit flags is read. No matching entry gives false.
	 */
	public static boolean isInit(Long costAccountId, String appNum) {
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		QFilter costAccountFilter = new QFilter("entryentity.costaccount", "=", costAccountId);
		DynamicObject startStdcost = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.isinit as isinit", new QFilter[] { costAccountFilter,appNumQF });
		return startStdcost == null ? false : startStdcost.getBoolean("isinit");
	}

	/**
	 * 根据核算组织获取成本账簿Id
	 *
	 * @param accountOrgId
	 *            核算组织Id
	 * @return 成本账簿Id
	 */
	public static Long getCostAccountByAccoutOrg(Long accountOrgId, String appNum) {
		QFilter accountorgQF = new QFilter("entryentity.costaccount.calorg", "=", accountOrgId);
		QFilter appNumQF = new QFilter("appnum", "=", appNum);
		// 只取可用的成本账簿
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		// Main accounts sort first because ismainaccount is descending, and ties sort by account
		// number ascending. With A (main, number 02) and B (number 01), A is chosen; with no main
		// account, B is chosen.
		String orderby = "entryentity.costaccount.ismainaccount DESC,entryentity.costaccount.number";

		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] { accountorgQF, appNumQF, enable, isEnabledFilter }, orderby);
		if (result == null || result.size() == 0) {
			// No match gives 0L, not null, so callers test for zero.
			return 0L;
		}
		DynamicObject costaccount = result.get(0);
		return costaccount.getLong("id");
	}

	/**
	 * 根据核算组织获取成本账簿Id
	 *
	 * @param accountOrgId
	 *            核算组织Id
	 * @return 成本账簿Id
	 */
	public static Long getCostAccountByOrg(Long accountOrgId, String appnum) {
		// Unlike getCostAccountByAccoutOrg, this filters on the setup header's org, requires
		// isinit and skips the account enable check. Ties are ordered by id descending.
		QFilter accountorgQF = new QFilter("org", "=", accountOrgId);
		QFilter enablestdtQF = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		QFilter isinitaccountQF = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
		QFilter appnumQF = new QFilter("appnum", "=", appnum);

		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost",
				"entryentity.costaccount costaccount,entryentity.costaccount.ismainaccount ismainaccount",
				new QFilter[] {
						accountorgQF,
						enablestdtQF,
						isinitaccountQF,
						appnumQF
						},"entryentity.costaccount.ismainaccount desc,entryentity.costaccount.id desc");
		if (CadEmptyUtils.isEmpty(result))
		{
			return 0L;
		}
		// 只有一个成本账簿，且成本账簿为非主账簿，则直接使用该成本账簿
		// 有多个成本账簿，则使用主账簿，这里已按照主账簿优先级倒序，所以返回第一个。
		if (!result.get(0).getBoolean("ismainaccount") && result.size() != 1)
		{
			return null;
		}
		else
		{
			return result.get(0).getLong("costaccount");
		}
	}

	/**
	 *
	 * @param costAccountIDs
	 *            成本账簿ID
	 * @return Map<Long,String> 成本账簿Id和应用编号的Map
	 */
	public static Map<Long, String> getAppNumberByStartCost(Set<Long> costAccountIDs) {
		// Selects across all applications, because there is no appnum filter, so one account may
		// match setups of several apps.
		QFilter filter = new QFilter("entryentity.costaccount", "in", costAccountIDs);
		String fields = "id,appnum,entryentity.costaccount";

		DynamicObjectCollection costAccountWithAppNumber = QueryServiceHelper.query("sca_startstdcost", fields,
				new QFilter[] { filter });
		if (costAccountWithAppNumber == null) {
			return null;
		}
		// The merge function keeps the first app number seen when an account occurs in several
		// rows, which avoids the duplicate-key exception that toMap throws otherwise.
		Map<Long, String> costAccountAndAppNumberMap = (Map<Long, String>) costAccountWithAppNumber.stream()
				.collect(Collectors.toMap(x -> x.getLong("entryentity.costaccount"), y -> y.getString("appnum"),
						(o1, o2) -> o1));

		return costAccountAndAppNumberMap;

	}

	/**
	 * Returns the start period id from the single row that queryOne yields for this app, org and
	 * account, or 0L when no entry matches.
	 */
	public static Long getCostaccountStartPeriod(String appNum,Long orgId, Long costAccountId) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);
		DynamicObject stdCost = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod",
				new QFilter[] { qfAppNum,qfOrg, qfCostAccount });
		if (stdCost == null) {
			return 0L;
		}
		return stdCost.getLong("startperiod");
	}

	/**
	 * 参数：日历，成本域
	 * @param orgId
	 * @param costAccountId
	 * @return
	 */
	public static QFilter getPeriodTypeFilter(String appNum,Long orgId, Long costAccountId) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);
		DynamicObject stdCost = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod",
				new QFilter[] { qfAppNum,qfOrg, qfCostAccount });
		if (stdCost == null) {
			// Without a setup row the filter allows any positive period type and excludes
			// adjustment periods, with no start bound.
			return new QFilter("periodtype", ">", 0L).and(new QFilter("isadjustperiod", "=", false));
		}
		// The period id is compared numerically with the start period id. For example, periodtype
		// 3 and startperiod 1001 give periodtype = 3, id >= 1001 and isadjustperiod = false.
		return new QFilter("periodtype", "=", stdCost.getLong("periodtype"))
				.and(new QFilter("id", ">=", stdCost.getLong("startperiod")))
				.and(new QFilter("isadjustperiod", "=", false));
	}

	/**
	 * The account-only variant has no org condition, no start-period bound and no
	 * adjustment-period exclusion; it only pins the period type.
	 */
	public static QFilter getPeriodTypeFilter(String appNum,Long costAccountId) {
		QFilter qfAppNum = new QFilter("appnum", "=", appNum);
		QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);
		DynamicObject stdCost = QueryServiceHelper.queryOne("sca_startstdcost",
				"entryentity.calpolicy.periodtype periodtype", new QFilter[] { qfAppNum,qfCostAccount });
		if (stdCost == null) {
			return new QFilter("periodtype", ">", 0L);
		}
		return new QFilter("periodtype", "=", stdCost.getLong("periodtype"));
	}
	/**
	 * 获取期间
	 *
	 * @param orgId
	 *            核算组织id
	 * @param costAccountId
	 *            成本账簿id
	 * @return
	 */
	public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
		// The default, any positive period type, stays in place when cal_sysctrlentity has no row
		// for the org and account.
		QFilter result = new QFilter("periodtype", ">", 0L);
		QFilter periodfilter = new QFilter("org", "=", orgId);
		periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
		// Reads cal_sysctrlentity, whose entry collection is named entry rather than entryentity;
		// only the first returned row is used.
		DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
				"org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
				periodfilter.toArray());
		if (cal_sysctrlentity.size() > 0) {
			DynamicObject periodDO = cal_sysctrlentity.get(0);
			result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
			// Each bound is added only when the period is set; start 1001 and current 1012 give
			// 1001 <= id <= 1012.
			if (periodDO.get("startperiod") != null)
				result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
			if (periodDO.get("currentperiod") != null)
				result.and(new QFilter("id", "<=", periodDO.getLong("currentperiod")));
		}
		// Applied in both branches, so adjustment periods are excluded even in the default filter.
		result.and(new QFilter("isadjustperiod", "=", false));
		return result;
	}

	/**
	 * Looks up by cost account only and sets no upper bound from the current period and no
	 * adjustment-period exclusion, so periods after the current one remain selectable.
	 */
	public static QFilter getPlanPeriodFilter(Long costAccountId) {
		QFilter result = new QFilter("periodtype", ">", 0L);
		QFilter periodfilter = new QFilter("entry.costaccount", "=", costAccountId);
		DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
				"org.id orgid,entry.costaccount.id acctid,entry.calpolicy.periodtype periodtype,entry.startperiod.id startperiod,entry.currentperiod.id currentperiod",
				periodfilter.toArray());
		if (cal_sysctrlentity.size() > 0) {
			DynamicObject periodDO = cal_sysctrlentity.get(0);
			result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
			if (periodDO.get("startperiod") != null) {
				result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
			}
		}
		return result;
	}

	/**
	 * 获取成本启用（已结账初始化）的核算成本账簿
	 *
	 * @param orgId
	 * @return List ComboItem
	 */
	public static List<ComboItem> getCostAccountComboItemListBy(Long orgId, String appId) {
		// The aliases id, name, ismainaccount and number are the names read from each Row below
		// and used by orderBy.
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount,entryentity.costaccount.number number";
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
		// 是否结账初始化
		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
		QFilter appNumQF = new QFilter("appnum", "=", appId);
		QFilter[] filters = { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
		List<ComboItem> acctItems = new ArrayList<>();
		DataSet dataSet = null;
		DataSet resultDataSet = null;
		try {
			// No order is passed to the query; sorting happens afterwards in the DataSet.
			dataSet = QueryServiceHelper.queryDataSet("StartCostHelper_getCostAccountComboItemListBy",
					"sca_startstdcost", fields, filters, null);
			if (dataSet.isEmpty()) {
				// An empty result returns null, while the exception path returns a list, so
				// callers must handle both null and a list that may be empty.
				return null;
			}
			ComboItem defaultItem = null;
			// orderBy yields a new DataSet, so non-main items come out in ascending account-number
			// order.
			resultDataSet = dataSet.orderBy(new String[] { "number asc" });
			for (Row row : resultDataSet) {
				Boolean isMainAccount = row.getBoolean("ismainaccount");
				// If several main accounts exist, each one overwrites defaultItem, so the one with
				// the highest number becomes the default.
				if (isMainAccount) {
					defaultItem = new ComboItem();
					defaultItem.setCaption(new LocaleString(row.getString("name")));
					defaultItem.setValue(row.getString("id"));
				} else {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(row.getString("name")));
					item.setValue(row.getString("id"));
					if (acctItems.contains(item)) {
						continue;
					}
					acctItems.add(item);
				}
			}
			if (defaultItem != null) {
				// The main account is inserted at index 0 so it heads the list ahead of the
				// number-ordered accounts.
				acctItems.add(0, defaultItem);
			}
		} catch (Exception e) {
			logger.error("获取成本账簿异常：", e);

		} finally {
			// Both DataSets are closed, the sorted one and the source, because orderBy produced a
			// separate DataSet.
			if (resultDataSet != null) {
				resultDataSet.close();
			}
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return acctItems;
	}

	/**
	 * 
	 * <p>
	 * 根据基础资料：成本核算方案中的货币类型，查询货币
	 * </p>
	 * @param calpolicySet 成本核算方案ids
	 * @return 
	 */

	public static DynamicObjectCollection getCurrencyByCalPolicy(Set<Long> calpolicySet) {
		// Returns one row per matching cost policy, with only its currency column; currencies are
		// not deduplicated here.
		DynamicObjectCollection currencyCol = QueryServiceHelper.query("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "in", calpolicySet) });
		return currencyCol;
	}
	
	/**
	 * 
	 * <p>
	 * 根据基础资料：成本账簿Id去查询对应的成本核算方案Id
	 * </p>
	 * @param costAccIdSet 成本账簿Idset
	 * @return 
	 */
	public static Set<Long> getCalPolicyByCostAccount(Set<Long> costAccIdSet) {
		DynamicObjectCollection calpolicyCol = QueryServiceHelper.query("cal_bd_costaccount", "calpolicy",
				new QFilter[] { new QFilter("id", "in", costAccIdSet) });
		// The set removes duplicates when several accounts share a cost policy.
		Set<Long> calpolicySet = calpolicyCol.stream().map(r -> r.getLong("calpolicy")).collect(Collectors.toSet());
		return calpolicySet;
	}
	
	/**
	 * 校验所选成本账簿的币别是否不一致
	 * 
	 * @param costAccIdSet 成本账簿Idset
	 * @return 存在多个币别时返回true
	 */
	public static boolean validateCurrencyWhenChooseCostAcc(Set<Long> costAccIdSet) {
		//需要校验相同币别
		//根据成本账簿查询出成本核算方案
		Set<Long> calpolicySet = StartCostHelper.getCalPolicyByCostAccount(costAccIdSet);
		// Empty input, or accounts without a resolvable policy, counts as consistent and returns
		// false.
		if (CadEmptyUtils.isEmpty(calpolicySet)) {
			return false;
		}
		//根据成本核算方案查询对应的货币币别
		DynamicObjectCollection currencyCol = StartCostHelper.getCurrencyByCalPolicy(calpolicySet);
		if(CadEmptyUtils.isEmpty(currencyCol)){
			return false;
		}
		// Policies whose currencies are 1 and 1 give {1} and return false; currencies 1 and 2 give
		// {1, 2} and return true.
		Set<Long> currencySet= currencyCol.stream().map(r->r.getLong("currency")).collect(Collectors.toSet());
		if(currencySet != null && currencySet.size() > 1) {
			return true;
		}
		return false;
	}
}
