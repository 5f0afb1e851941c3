/*
 * Shared working state for a resource absorption run. It holds lookup maps keyed by cost account,
 * period and currency, a set of source ids already seen, and a list of objects gathered for
 * saving. Collections start empty, and the getters hand out the live instances, so callers fill
 * and read them in place. getPeriodByDate puts a per-instance cache in front of PeriodHelper.
 */
package kd.macc.cad.common.constants;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.helper.PeriodHelper;

public class ResourceAbsorbParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long accountOrg;
	/**
	 * Several collections are package-private, and some have getters but no setters, so code
	 * outside the package can change them only through the returned instance.
	 */
	Map<String,DynamicObject> resourceMap = new HashMap<String,DynamicObject>(16);
	Set<Long> costAccountSet = new HashSet<Long>(16);//核算体系
	Map<Long,Long> costAccountPeriodMap = new HashMap<Long,Long>(16);
	List<DynamicObject> saveList=new ArrayList<DynamicObject>(16);
	Map<Long,Long> costActCurrMap = new HashMap<Long, Long>(16);
	Map<Long,Date> periodTimeMap = new HashMap<Long, Date>(16);
	Set<Long> existSourceIds= new HashSet<Long>(16);//源单ID
	Map<Long,DynamicObject> curreyMap = new HashMap<Long,DynamicObject>(16);
	Map<Long,DynamicObject> costRulePlan=new HashMap<Long,DynamicObject>(16);
	private Map<String,DynamicObject> datePeriodMap = Maps.newHashMapWithExpectedSize(16);
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

	private Long costObject;

	public Map<Long, DynamicObject> getCurreyMap() {
		return curreyMap;
	}

	public void setCurreyMap(Map<Long, DynamicObject> curreyMap) {
		this.curreyMap = curreyMap;
	}

	public Set<Long> getExistSourceIds() {
		return existSourceIds;
	}

	public Map<Long, Date> getPeriodTimeMap() {
		return periodTimeMap;
	}


	public Long getCostObject() {
		return costObject;
	}

	public void setCostObject(Long costObject) {
		this.costObject = costObject;
	}

	public Map<Long, Long> getCostActCurrMap() {
		return costActCurrMap;
	}

	public Long getAccountOrg() {
		return accountOrg;
	}

	public void setAccountOrg(Long accountOrg) {
		this.accountOrg = accountOrg;
	}

	public Set<Long> getCostAccountSet() {
		return costAccountSet;
	}

	/**
	 * Replacing a collection through a setter leaves any reference obtained earlier from the
	 * getter pointing at the old collection.
	 */
	public void setCostAccountSet(Set<Long> costAccountSet) {
		this.costAccountSet = costAccountSet;
	}

	public Map<Long, Long> getCostAccountPeriodMap() {
		return costAccountPeriodMap;
	}

	public void setCostAccountPeriodMap(Map<Long, Long> costAccountPeriodMap) {
		this.costAccountPeriodMap = costAccountPeriodMap;
	}

	public Map<String, DynamicObject> getResourceMap() {
		return resourceMap;
	}

	public void setResourceMap(Map<String, DynamicObject> resourceMap) {
		this.resourceMap = resourceMap;
	}

	public List<DynamicObject> getSaveList() {
		return saveList;
	}

	public Map<Long, DynamicObject> getCostRulePlan() {
		return costRulePlan;
	}

	public void setCostRulePlan(Map<Long, DynamicObject> costRulePlan) {
		this.costRulePlan = costRulePlan;
	}

	/**
	 * Builds the cache key from the account id and the date formatted as yyyy-MM-dd. Two times on
	 * the same calendar day for account 7 therefore share the key "7@" plus that day, and
	 * PeriodHelper is asked only once. A null result is stored, but the check still sees no entry,
	 * so the next call queries again.
	 */
	public DynamicObject getPeriodByDate(Date date, Long costAccountID) {
		String key = costAccountID + "@" + sdf.format(date);
		if(datePeriodMap.get(key) == null){
			datePeriodMap.put(key,PeriodHelper.getPeriodByDate(date, costAccountID));
		}
		return datePeriodMap.get(key);
	}

}
