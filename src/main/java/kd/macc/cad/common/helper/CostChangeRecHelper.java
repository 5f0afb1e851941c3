/*
 * Writes sca_costchangerecord rows for bills that carry a cost object and cost account. The
 * account must be one the cost object holds with bizstatus B in cad_costobjectaccount.
 * writeCostChangeRecForAllocDel handles deleted sca_matalloc bills: it reloads them by id, keeps
 * those whose matcollect source already has a bizstatus B change record, removes their non-B
 * sca_matalloc records and saves new ones. wrapRecs does the same validation for bills passed in
 * by the caller, and adds change text built by getChangeText. Both methods catch every exception
 * and only log it.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 本类用于生成成本变更记录。
 *
 */
public class CostChangeRecHelper {

	private static final Log logger = LogFactory.getLog(CostChangeRecHelper.class);

	/**
	 * The columns read from sca_matalloc; getCostChangeObject and the validation loop rely on org,
	 * costcenter, matcollect, bizdate, costobject and costaccount.
	 */
	public static String QUERY_FIELDS = "id, billno, org, costcenter, costaccount, costobject, bizdate, "
			+ "appnum, material, matcollect";

	/**
	 * 记录删除的分配单的成本变更记录
	 * 
	 * @param ids
	 */
	public static void writeCostChangeRecForAllocDel(Set<Long> ids) {
		if (ids != null && ids.size() > 0) {
			try {
				// The bills are looked up by id, so the ids must still resolve in sca_matalloc
				// when this runs.
				DynamicObjectCollection matUseBills = QueryServiceHelper.query("sca_matalloc", QUERY_FIELDS,
						new QFilter[] { new QFilter("id", "in", ids) });

				if (matUseBills != null) {
					// 获取成本对象的成本账簿
					DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseBills, "costobject");

					Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>();
					// Maps each cost object to the set of accounts it holds with bizstatus B; a
					// pair missing from this map is skipped below.
					costObjectAccounts.forEach(e -> {
						costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>())
								.add(e.getLong("costaccount"));
					});

					// 得到已经结算的分配单集合
					List<Long> srcbillIds = new ArrayList<>(10);
					matUseBills.forEach(p -> srcbillIds.add(p.getLong("matcollect")));
					// getChangeRecordBySettled clears and refills srcbillIds in place and returns
					// that same list. The delete on the next line therefore only touches source
					// bills that already have a bizstatus B record.
					List<Long> settlChangeRecords = getChangeRecordBySettled(srcbillIds);

					// 删除已有的未结算成本变更记录
					delChangeRecordBySettled(srcbillIds);
					List<DynamicObject> costUpdateResList = new ArrayList<>(10);
					for (DynamicObject matUseBill : matUseBills) {
						// A bill is skipped if it lacks a cost object or account, if the pair is
						// not in costObjectAccountMap, or if its matcollect has no bizstatus B
						// record.
						Long costobjectId = matUseBill.getLong("costobject");
						if (CadEmptyUtils.isEmpty(costobjectId)) {
							continue;
						}

						Long costAccountId = matUseBill.getLong("costaccount");
						if (CadEmptyUtils.isEmpty(costAccountId)) {
							continue;
						}

						// 验证成本账簿
						if (costObjectAccountMap.get(costobjectId) == null
								|| !costObjectAccountMap.get(costobjectId).contains(costAccountId)) {
							continue;
						}

						// 必须是已经结算的记录
						if (!settlChangeRecords.contains(matUseBill.getLong("matcollect"))) {
							continue;
						}

						// 生成成本变更记录
						DynamicObject costChangeObject = getCostChangeObject(matUseBill);
						// getCostChangeObject does not set these two fields, so they are filled
						// from the validated values.
						costChangeObject.set("costobject", costobjectId); // 成本对象
						costChangeObject.set("costaccount", costAccountId); // 成本账簿
						costUpdateResList.add(costChangeObject);
					}

					if (!costUpdateResList.isEmpty()) {
						SaveServiceHelper.save(costUpdateResList.toArray(new DynamicObject[0]));
					}
				}
			} catch (Exception e) {
				// The delete has already run before the save, so a failure while saving leaves the
				// old records deleted and no new ones written; only the message is logged.
				logger.error("记录删除的分配单的成本变更记录出错。" + e.getMessage());
			}
		}
	}

	/**
	 * Fills the fields shared by both writers, with the current user and time. businessbill is
	 * always sca_matalloc, including for records built from wrapRecs.
	 */
	private static DynamicObject getCostChangeObject(DynamicObject bill) {
		DynamicObject costChange = BusinessDataServiceHelper.newDynamicObject("sca_costchangerecord");
		costChange.set("org", bill.getLong("org")); // 核算组织
		costChange.set("costcenter", bill.getLong("costcenter")); // 成本中心
		costChange.set("businessbill", "sca_matalloc");
		costChange.set("sourcebill", bill.getLong("matcollect")); // 来源单据
		costChange.set("creator", RequestContext.get().getUserId()); // 创建人
		costChange.set("createtime", TimeServiceHelper.now()); // 创建时间
		costChange.set("sourcebiztime", bill.getDate("bizdate"));
		return costChange;
	}

	/**
	 * 查询成本对象对应的生效中的成本账簿
	 * 
	 * @param existCostObjects
	 * @param field
	 * @return
	 */
	private static DynamicObjectCollection getCostObjectAccount(DynamicObjectCollection existCostObjects, String field) {
		// An empty id set from the input still runs the query; it filters on costobject ids and
		// bizstatus B.
		Set<Long> costObjectIds = DynamicObjectHelper.getIdSet(existCostObjects, field);
		List<QFilter> qfList = new ArrayList<>();
		qfList.add(new QFilter("costobject", "in", costObjectIds));
		qfList.add(new QFilter("bizstatus", "=", "B"));
		DynamicObjectCollection costObjectAccounts = QueryServiceHelper.query("cad_costobjectaccount",
				"costobject, costaccount", qfList.toArray(new QFilter[0]));
		return costObjectAccounts;
	}

	/**
	 * 找出已经被结算的业务单据
	 * 
	 * @param srcbillIds
	 * @return
	 */
	private static List<Long> getChangeRecordBySettled(List<Long> srcbillIds) {
		// 业务状态是生效中的成本变更记录
		QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
		filter.and("bizstatus", "=", "B");
		DynamicObjectCollection sourceBills = QueryServiceHelper.query("sca_costchangerecord", "sourcebill",
				new QFilter[] { filter });
		// Mutates the caller's list, and duplicates stay if several records share one source bill.
		srcbillIds.clear();
		sourceBills.forEach(p -> srcbillIds.add(p.getLong("sourcebill")));
		return srcbillIds;
	}

	/**
	 * 删除已经存在的未结算的变更记录
	 * 
	 * @param srcbillIds
	 */
	private static void delChangeRecordBySettled(List<Long> srcbillIds) {
		// Only non-B records whose businessbill is sca_matalloc are deleted, so bizstatus B
		// records and records of other bill types stay.
		QFilter filter = new QFilter("sourcebill", "in", srcbillIds);
		filter.and("bizstatus", "!=", "B");
		filter.and("businessbill", "=", "sca_matalloc");
		DeleteServiceHelper.delete("sca_costchangerecord", new QFilter[] { filter });
	}

	/**
	 * 将单据的成本对象加入成本变更记录表
	 * 
	 * @param billList
	 */
	public static void wrapRecs(List<DynamicObject> billList) {

		if (billList == null || billList.isEmpty())
			return;
		try {

			// 获取成本对象的成本账簿
			DynamicObjectCollection matUseBills = new DynamicObjectCollection();
			// Copies the list into a DynamicObjectCollection because getCostObjectAccount takes
			// that type.
			billList.forEach(p -> matUseBills.add(p));
			DynamicObjectCollection costObjectAccounts = getCostObjectAccount(matUseBills, "costobject");

			Map<Long, Set<Long>> costObjectAccountMap = new HashMap<>();
			costObjectAccounts.forEach(e -> {
				costObjectAccountMap.computeIfAbsent(e.getLong("costobject"), s -> new HashSet<>())
						.add(e.getLong("costaccount"));
			});

			List<DynamicObject> costChangedRecs = new ArrayList<>(10);
			// Same cost object and account checks as writeCostChangeRecForAllocDel, with no
			// settled check and no deletion.
			for (DynamicObject newBill : billList) {
				// 判断是否为成本对象
				Long costobjectId = newBill.getLong("costobject");
				if (CadEmptyUtils.isEmpty(costobjectId)) {
					continue;
				}

				Long costAccountId = newBill.getLong("costaccount");
				if (CadEmptyUtils.isEmpty(costAccountId)) {
					continue;
				}

				// 验证成本账簿
				if (costObjectAccountMap.get(costobjectId) == null
						|| !costObjectAccountMap.get(costobjectId).contains(costAccountId)) {
					continue;
				}

				DynamicObject rec = generateRec(newBill);
				if (rec != null) {
					rec.set("costobject", costobjectId); // 成本对象
					rec.set("costaccount", costAccountId); // 成本账簿
					costChangedRecs.add(rec);
				}
			}
			if (!costChangedRecs.isEmpty())
				SaveServiceHelper.save(costChangedRecs.toArray(new DynamicObject[0]));

		} catch (Exception e) {
			logger.error("生成成本核算对象记录出错。" + e.getMessage());
		}

	}

	private static DynamicObject generateRec(DynamicObject newBill) {
		DynamicObject costChange = getCostChangeObject(newBill);
		if (newBill != null) {

			// 变更内容
			String changeText = getChangeText(newBill);
			// The stored text is the getChangeText output followed by "||".
			costChange.set("changecontext", changeText + "||");
		}
		return costChange;
	}

	private static String getChangeText(DynamicObject bill) {
		// Joins billno, bizdate, matversion.id, unit.id and useqty, each followed by "@": values
		// a, b, c, d, e give "a@b@c@d@e@", stored as "a@b@c@d@e@||". The date is appended with
		// Date.toString, and null values after billno appear as "null".
		String join = "@";

		StringBuilder sg = new StringBuilder(bill.getString("billno"));
		sg.append(join);
		sg.append(bill.getDate("bizdate"));
		sg.append(join);
		sg.append(bill.getString("matversion.id"));
		sg.append(join);
		sg.append(bill.getString("unit.id"));
		sg.append(join);
		sg.append(bill.getString("useqty"));
		sg.append(join);

		return sg.toString();
	}

}
