/*
 * Describes one configuration row of a fee import report: accounting org, period, account book and
 * source bill. equals and hashCode use all four fields, so a HashSet of these keeps one entry for
 * each distinct combination.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * @description:制造费用分配异常操作报告配置参数
 */
public class MfgFeeReportConfig implements Serializable   {
    private Long accountOrgId;     //核算组织
    private Long periodId;         //区间
    private Long accountBook;      //账簿
    private String srcBill;        //来源单据

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public void setAccountOrgId(Long accountOrgId) {
        this.accountOrgId = accountOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAccountBook() {
        return accountBook;
    }

    public void setAccountBook(Long accountBook) {
        this.accountBook = accountBook;
    }

    public String getSrcBill() {
        return srcBill;
    }

    public void setSrcBill(String srcBill) {
        this.srcBill = srcBill;
    }

    @Override
    public boolean equals(Object o) {
        // The same reference returns true at once; an instance of a subclass never equals an
        // instance of this class, because getClass must match.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MfgFeeReportConfig that = (MfgFeeReportConfig) o;
        // Null fields on either object are compared like any other value. hashCode accepts nulls.
        return Objects.equals(accountOrgId, that.accountOrgId) &&
                Objects.equals(periodId, that.periodId) &&
                Objects.equals(accountBook, that.accountBook) &&
                Objects.equals(srcBill, that.srcBill);
    }

    @Override
    public int hashCode() {
        // The hash combines the same four fields as equals, so equal objects hash alike; changing
        // a field while the object sits in a HashSet leaves it filed under its old hash.
        return Objects.hash(accountOrgId, periodId, accountBook, srcBill);
    }
}
