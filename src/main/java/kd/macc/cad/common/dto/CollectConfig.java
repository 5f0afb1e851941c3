/*
 * Holds one cost center's collection scope, meaning its source work centers, source orgs and
 * source admin orgs, together with the collection range and calculation method. Setters fill the
 * fields. transfer2Dynamic then copies them onto one row of the cad_colreport configuration entry.
 * There are no getters, so the values leave this object only through that method.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description:归集报告的归集参数：一个成本中心的来源范围及核算方法
 */
public class CollectConfig implements Serializable {

    private Long costCenter;                //成本中心
    private List<Long> srcWorkCenters;      //来源工作中心
    private List<Long> srcOrgs;             //来源组织
    private List<Long> srcAdminOrgs;        //来源行政组织
    private String colRange;                //归集范围
    private String calMethod;               //核算方法

    public void setCostCenter(Long costCenter) {
        this.costCenter = costCenter;
    }

    public void setSrcWorkCenters(List<Long> srcWorkCenters) {
        this.srcWorkCenters = srcWorkCenters;
    }

    public void setSrcOrgs(List<Long> srcOrgs) {
        this.srcOrgs = srcOrgs;
    }

    public void setSrcAdminOrgs(List<Long> srcAdminOrgs) {
        this.srcAdminOrgs = srcAdminOrgs;
    }

    public void setColRange(String colRange) {
        this.colRange = colRange;
    }

    public void setCalMethod(String calMethod) {
        this.calMethod = calMethod;
    }

    /**
     * 写入归集报告(cad_colreport)的归集参数分录行；来源范围写入多选基础资料，null 视为空。
     */
    public DynamicObject transfer2Dynamic(DynamicObject configRow) {
        // A null cost center is written as null.
        configRow.set("costcenter", costCenter);
        // Each id list becomes rows of a multi-select base data collection. The rows are appended,
        // not replaced, so calling this twice on the same row duplicates every source entry.
        addBaseData(configRow.getDynamicObjectCollection("srcworkcenter"), srcWorkCenters);
        addBaseData(configRow.getDynamicObjectCollection("srcorg"), srcOrgs);
        addBaseData(configRow.getDynamicObjectCollection("srcadminorg"), srcAdminOrgs);
        configRow.set("colrange", colRange);
        configRow.set("calmethod", calMethod);
        return configRow;
    }

    /**
     * A null list is skipped and an empty list adds nothing. For ids [11, 12], two new rows are
     * added with fbasedataid 11 and 12, and a repeated id adds a repeated row.
     */
    private static void addBaseData(DynamicObjectCollection baseData, List<Long> ids) {
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            DynamicObject entry = baseData.addNew();
            entry.set("fbasedataid", id);
        }
    }
}
