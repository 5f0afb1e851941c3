/*
 * Collects the ids of mpdm_transactproduct base data that is visible to an org and to every org
 * returned for it by getAllToOrg("10", "04", ...).
 */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TransactionTypeHelper {

	/**
	 * An empty org returns an empty set. The org's own base-data filter is applied only if it
	 * passes checkOrgFunction with "04". Ids shared across orgs appear once, because they are
	 * gathered into one set.
	 */
	public static Set<Long> getTransTypeFilter(Long orgId) {
		Set<Long> transSet = new HashSet<>(16);
		if(CadEmptyUtils.isEmpty(orgId)) {
			return transSet;
		}
		if(OrgUnitServiceHelper.checkOrgFunction(orgId, "04")) {
			toTransaIdSet(transSet, 
					BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", orgId));
		}
		List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10","04", orgId, false);
		for (Long productOrg : productOrgs) {
			toTransaIdSet(transSet, 
					BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", productOrg));
		}
		return transSet;
	}

	/**
	 * Runs one query per filter and adds every returned id to the caller's set.
	 */
	private static void toTransaIdSet(Set<Long> transaIds, QFilter filter) {
		DynamicObjectCollection transactions = QueryServiceHelper.query("mpdm_transactproduct", "id", new QFilter[] {filter});
		for (DynamicObject transaction : transactions) {
			transaIds.add(transaction.getLong("id"));
		}
	}
}
