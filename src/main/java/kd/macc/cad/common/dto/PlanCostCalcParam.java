/*
 * Mutable parameter object passed through a plan cost calculation. It carries id sets for
 * materials, processes, order entries, logs and cost types, plus lookup maps keyed by ids or
 * strings. Every collection is created empty, so a getter returns null only if a setter has stored
 * null. The getters return the internal collections themselves, so anything one caller adds is
 * seen by every other holder of the same instance. The value given to setEntityNum decides the
 * results of isOmOrder, getSubStockNum and getGxEntity, so it must be set before any of them is
 * called.
 */
package kd.macc.cad.common.dto;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PlanCostCalcParam implements Serializable {

    private String entityNum;
    /**
     * These are the only two values getSubStockNum can return.
     */
    private String pomStock = "pom_mftstock";
    private String omStock = "om_mftstock";

    /**
     * Fields without an access modifier are package-private, so other classes in this package can
     * read and replace them directly, not only through the getters.
     */
    Set<Long> subMaterial = new HashSet<>(20);

    Set<Long> processIds = new HashSet<>(20);
    Set<Long> material = new HashSet<>(20);

    // 父物料集合对应订单汇总物料信息
    Map<Long, List<DynamicObject>> orderSumMater = new HashMap<>(20);

    // 订单分录集合
    Set<Long> entryIds = new HashSet<>(20);

    Set<Long> proceDureEntryIds = new HashSet<>(20);

    // 成本项目Ids
    Set<Long> costTypes = new HashSet<>(20);

    /**
     * 标准价格Map
     */
    Map<String, BigDecimal> standPriceMap = new HashMap<>(20);

    // 标准成本选入Map
    Map<Long, String> entryLogMap = new HashMap<>(20);

    Set<Long> logIds = new HashSet<>(20);

    /**
     * Maps a string key to the list of per-process calculation lines built for it.
     */
    Map<String, List<ProcessCalcDto>> processMap = new HashMap<>();

    Map<Long, Long> orderGxIdMap = new HashMap<>(20);

    Map<String, Long> subMatElementMap = new HashMap<>(16);

    Map<Long, Map<Long, BigDecimal>> routerResMap = new HashMap<>(16);

    /**
     * Defaults to 0L. Being boxed, it can be set to null through setSubElement.
     */
    private Long subElement = 0L;

    /**
     * 订单维度信息
     */
    Map<Long, Map<Long, DynamicObject>> costDimensionMap = new HashMap<>();

    Map<Long, Long> entryMap = new HashMap<>();

    /**
     * Guava's expected-size factory sizes the set to hold about ten ids without rehashing.
     */
    private Set<Long> orgIds = Sets.newHashSetWithExpectedSize(10);

    /**
     * 存储物料对应的公共路线物料下级物料信息
     */
    Map<Long, Set<String>> matGroupCommonRouteMatInfoMap = new HashMap<>(16);

    /**
     * 存储参与此次计算的下级物料名称
     */
    Map<Long, String> subMaterNameMap = new HashMap<>(16);

    public Map<Long, Long> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(Map<Long, Long> entryMap) {
        this.entryMap = entryMap;
    }

    public Map<Long, Map<Long, DynamicObject>> getCostDimensionMap() {
        return costDimensionMap;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public Map<String, Long> getSubMatElementMap() {
        return subMatElementMap;
    }

    public Map<Long, Long> getOrderGxIdMap() {
        return orderGxIdMap;
    }

    /**
     * Starts as true. Because the field is a boxed Boolean, setAuto(null) stores null, and
     * unboxing getAuto() would then throw.
     */
    private Boolean isAuto = true;

    public Boolean getAuto() {
        return isAuto;
    }

    public void setAuto(Boolean auto) {
        isAuto = auto;
    }

    public Map<String, List<ProcessCalcDto>> getProcessMap() {
        return processMap;
    }

    /**
     * Keyed by id and exposed only through its getter; there is no setter, so callers fill the map
     * in place.
     */
    Map<Long, DynamicObject> logObjMap = new HashMap<>(20);


    public Map<Long, DynamicObject> getLogObjMap() {
        return logObjMap;
    }

    public Set<Long> getLogIds() {
        return logIds;
    }

    public Map<Long, String> getEntryLogMap() {
        return entryLogMap;
    }

    /**
     * String-keyed lookup. Like logObjMap, it has no setter and is filled through getOmPriceMap.
     */
    Map<String, DynamicObject> omPriceMap = new HashMap<>(20);

    public Map<String, DynamicObject> getOmPriceMap() {
        return omPriceMap;
    }


    /**
     * True only for the exact string "om_mftorder". The literal is the receiver of equals, so a
     * null entityNum returns false instead of throwing.
     */
    public boolean isOmOrder() {
        if ("om_mftorder".equals(entityNum)) return true;
        return false;
    }

    /**
     * 成本核算单成本项目Id集合
     */
    public Set<Long> getCostTypes() {
        return costTypes;
    }

    public Map<String, BigDecimal> getStandPriceMap() {
        return standPriceMap;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public Set<Long> getProceDureEntryIds() {
        return proceDureEntryIds;
    }

    public Map<Long, List<DynamicObject>> getOrderSumMater() {
        return orderSumMater;
    }

    /**
     * Only "pom_mftorder" selects pomStock. Every other value, including null and "om_mftorder",
     * falls through to omStock.
     */
    public String getSubStockNum() {
        if ("pom_mftorder".equals(entityNum)) {
            return pomStock;
        }
        return omStock;
    }

    /**
     * Same test as getSubStockNum: "pom_mftorder" gives "sfc_manftech", and any other entity
     * number, including null, gives "om_mfttechnics".
     */
    public String getGxEntity() {
        if ("pom_mftorder".equals(entityNum)) {
            return "sfc_manftech";
        }
        return "om_mfttechnics";
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Set<Long> getSubMaterial() {
        return subMaterial;
    }

    public Set<Long> getProcessIds() {
        return processIds;
    }

    public Set<Long> getMaterial() {
        return material;
    }

    public Map<Long, Map<Long, BigDecimal>> getRouterResMap() {
        return routerResMap;
    }

    /**
     * Replaces the map outright, so a map obtained earlier from getRouterResMap no longer receives
     * updates made through this instance.
     */
    public void setRouterResMap(Map<Long, Map<Long, BigDecimal>> routerResMap) {
        this.routerResMap = routerResMap;
    }

    /**
     * Swaps in a new map. Lists obtained earlier through getProcessMap stay attached to the old
     * map.
     */
    public void setProcessMap(Map<String, List<ProcessCalcDto>> processMap) {
        this.processMap = processMap;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    /**
     * Replaces the Guava-sized set with whatever the caller passes, including null.
     */
    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Map<Long, String> getSubMaterNameMap() {
        return subMaterNameMap;
    }

    /**
     * Replacing the map detaches references taken earlier from getSubMaterNameMap.
     */
    public void setSubMaterNameMap(Map<Long, String> subMaterNameMap) {
        this.subMaterNameMap = subMaterNameMap;
    }

    public Map<Long, Set<String>> getMatGroupCommonRouteMatInfoMap() {
        return matGroupCommonRouteMatInfoMap;
    }

    /**
     * As with the other setters, earlier references obtained through the getter stop reflecting
     * later changes.
     */
    public void setMatGroupCommonRouteMatInfoMap(Map<Long, Set<String>> matGroupCommonRouteMatInfoMap) {
        this.matGroupCommonRouteMatInfoMap = matGroupCommonRouteMatInfoMap;
    }


}
