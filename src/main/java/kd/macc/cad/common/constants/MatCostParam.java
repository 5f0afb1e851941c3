/*
 * Bundles ids, filters and result maps for material cost work as one mutable, Serializable object:
 * org and cost account, inventory orgs, cost type ids with their org and cost maps, several
 * material id sets, and a priority flag with its list. Every collection starts empty, so callers
 * can add to it straight away. priorityList, queryMatIds, matDimensionIdMap and planCostResult
 * have no setter and are filled only through the reference their getter returns. The three result
 * maps have no access modifier, so classes in this package can reach them directly.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class MatCostParam implements Serializable {
    /**
     * priority is a primitive defaulting to false; priorityList is kept separately, and nothing
     * here ties its contents to this flag.
     */
    private boolean priority = false;
    private Long org;
    private Set<Long> invOrg = new HashSet<>(16);
    private Long costAccount;
    /**
     * mulFactory is also a primitive boolean, so it reads false until set, while datatype, org and
     * costAccount read null.
     */
    private boolean mulFactory;
    private String datatype;
    private Set<String> keyCols = new HashSet<>(16);
    private Set<Long> costTypeIds = new HashSet<>(16);
    private Map<Long,Long> orgCostMap = new HashMap<>(16);

    private Set<Long> simCostTypes = new HashSet<>(16);
    private Map<Long,Long> costMap = new HashMap<>(16);
    /**
     * materIds, queryMatIds and matIds are three independent Sets of material ids; as Sets, each
     * drops duplicate ids, and nothing here keeps them in step.
     */
    private Set<Long> materIds = new HashSet<>(16);
    private Set<Long> queryMatIds = new HashSet<>(16);
    /**
     * A two-level map from one Long id to another Long id to a DynamicObject. No inner maps are
     * created here, so callers must put one in before adding entries under an outer key.
     */
    private Map<Long,Map<Long,DynamicObject>> matDimensionIdMap = new HashMap<>(16);
    private Set<Long> matIds = new HashSet<>(16);
    /**
     * Each value is a Long array. The setter replaces the whole map, and an array read from it is
     * the same array that was stored, so changing an element changes the shared data.
     */
    private  Map<Long,Long[]> matSubElementMap  = new HashMap<>(16);
    private List<String> priorityList = new ArrayList<>(5);

    public List<String> getPriorityList() {
        return priorityList;
    }

    public Set<Long> getMatIds() {
        return matIds;
    }

    public void setMatIds(Set<Long> matIds) {
        this.matIds = matIds;
    }

    //材料编码，元素编码，维度：[xxx#yyyy#zz] --> [{key1=value},{}]
    Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
    /**
     * effectiveResult has the same shape as result but is a separate map. It has a setter, while
     * planCostResult, keyed by Long instead of String, does not.
     */
    Map<String, List<Map<String, Object>>> effectiveResult = new HashMap<>(16);
    Map<Long,  List<Map<String, Object>>> planCostResult = new HashMap<>(16);

    public Map<Long, Long[]> getMatSubElementMap() {
        return matSubElementMap;
    }

    public void setMatSubElementMap(Map<Long, Long[]> matSubElementMap) {
        this.matSubElementMap = matSubElementMap;
    }


    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }


    public Set<String> getKeyCols() {
        return keyCols;
    }

    public void setKeyCols(Set<String> keyCols) {
        this.keyCols = keyCols;
    }

    public Map<String, List<Map<String, Object>>> getEffectiveResult() {
        return effectiveResult;
    }

    public Set<Long> getSimCostTypes() {
        return simCostTypes;
    }

    public void setSimCostTypes(Set<Long> simCostTypes) {
        this.simCostTypes = simCostTypes;
    }

    public Map<Long, Long> getCostMap() {
        return costMap;
    }

    public void setCostMap(Map<Long, Long> costMap) {
        this.costMap = costMap;
    }

    public Set<Long> getCostTypeIds() {
        return costTypeIds;
    }

    public Map<Long, Long> getOrgCostMap() {
        return orgCostMap;
    }

    public void setCostTypeIds(Set<Long> costTypeIds) {
        this.costTypeIds = costTypeIds;
    }

    public void setOrgCostMap(Map<Long, Long> orgCostMap) {
        this.orgCostMap = orgCostMap;
    }

    public Set<Long> getInvOrg() {
        return invOrg;
    }

    public void setInvOrg(Set<Long> invOrg) {
        this.invOrg = invOrg;
    }

    public void setEffectiveResult(Map<String, List<Map<String, Object>>> effectiveResult) {
        this.effectiveResult = effectiveResult;
    }

    public Set<Long> getQueryMatIds() {
        return queryMatIds;
    }

    public Map<Long, Map<Long, DynamicObject>> getMatDimensionIdMap() {
        return matDimensionIdMap;
    }

    public boolean isMulFactory() {
        return mulFactory;
    }

    public void setMulFactory(boolean mulFactory) {
        this.mulFactory = mulFactory;
    }

    public Set<Long> getMaterIds() {
        return materIds;
    }

    public void setMaterIds(Set<Long> materIds) {
        this.materIds = materIds;
    }

    public Map<String, List<Map<String, Object>>> getResult() {
        return result;
    }

    public void setResult(Map<String, List<Map<String, Object>>> result) {
        this.result = result;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(Long costAccount) {
        this.costAccount = costAccount;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Map<Long,  List<Map<String, Object>>> getPlanCostResult() {
        return planCostResult;
    }
}
