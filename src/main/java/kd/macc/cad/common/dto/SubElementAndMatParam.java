/*
 * Maps a material to one sub cost element for one effective date range. Ranges for the same
 * material are chained as a singly linked list through nexTimeMatParam, which is the only field
 * that can change after construction.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 物料的子成本要素及其生效区间；nexTimeMatParam 链接同一物料的下一个区间。
 */
public class SubElementAndMatParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 子成本要素 */
    private Long subElementId;
    /** 生效日期 */
    private Date effectdate;
    /** 失效日期 */
    private Date expdate;
    /** 下一个区间的参数，没有时为 null */
    private SubElementAndMatParam nexTimeMatParam;

    /**
     * The next link starts as null. The dates are not checked, so an effective date later than the
     * expiry date is stored as given.
     */
    public SubElementAndMatParam(Long subelement, Date effectdate, Date expdate) {
        this.subElementId = subelement;
        this.effectdate = effectdate;
        this.expdate = expdate;
    }

    public Long getSubElementId() {
        return subElementId;
    }

    public Date getEffectdate() {
        return effectdate;
    }

    public Date getExpdate() {
        return expdate;
    }

    public SubElementAndMatParam getNexTimeMatParam() {
        return nexTimeMatParam;
    }

    /**
     * Replaces any existing successor, which cuts off the rest of the chain after this node.
     */
    public void setNexTimeMatParam(SubElementAndMatParam nexTimeMatParam) {
        this.nexTimeMatParam = nexTimeMatParam;
    }
}
