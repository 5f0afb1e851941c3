/*
 * Bundles one org's mapping from materials to sub cost elements. It holds a default sub element
 * and a default element, a map from each sub element to its element, a map from material key to
 * the head of that material's interval chain, and a map from material group key to a list of
 * (level, chain head) pairs. Everything is set once in the constructor and there are no setters.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * 组织下物料与子成本要素的对应关系，供按物料取子成本要素使用。
 */
public class SubElementAndMatReturnDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 默认子成本要素 */
    private Long defaultSubElementId;
    /** 默认成本要素 */
    private Long defaultElementId;
    /** 子成本要素 -> 成本要素 */
    private Map<Long, Long> subEleToEleMap;
    /** 物料key -> 子成本要素参数链 */
    private Map<String, SubElementAndMatParam> subEle2MatRelMap;
    /** 物料分类key -> (层级, 子成本要素参数链) */
    private Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap;

    /**
     * The maps are stored as passed, not copied, so later changes the caller makes to them show
     * through the getters. A null argument stays null.
     */
    public SubElementAndMatReturnDataParam(Long defaultSubElementId, Long defaultElementId, Map<Long, Long> subEleToEleMap,
                                           Map<String, SubElementAndMatParam> subEle2MatRelMap,
                                           Map<String, List<Tuple<Integer, SubElementAndMatParam>>> subEle2GroupMatRelMap) {
        this.defaultSubElementId = defaultSubElementId;
        this.defaultElementId = defaultElementId;
        this.subEleToEleMap = subEleToEleMap;
        this.subEle2MatRelMap = subEle2MatRelMap;
        this.subEle2GroupMatRelMap = subEle2GroupMatRelMap;
    }

    public Long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public Long getDefaultElementId() {
        return defaultElementId;
    }

    public Map<Long, Long> getSubEleToEleMap() {
        return subEleToEleMap;
    }

    /**
     * Returns the stored map itself. Each value is the head of a chain that is followed through
     * getNexTimeMatParam.
     */
    public Map<String, SubElementAndMatParam> getSubEle2MatRelMap() {
        return subEle2MatRelMap;
    }

    /**
     * Each Tuple pairs an Integer level with the head of an interval chain, and a group key can
     * hold several such pairs.
     */
    public Map<String, List<Tuple<Integer, SubElementAndMatParam>>> getSubEle2GroupMatRelMap() {
        return subEle2GroupMatRelMap;
    }
}
