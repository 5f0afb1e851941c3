/*
 * Carries one allocation pre-check report as a serializable value. It holds the keys the report
 * belongs to (accounting org, cost account, period, currency, plan scheme), its start time,
 * status, task and report type, and an ordered list of AllocReportEntry items, each with its own
 * AllocReportDetail rows. Callers fill the header through the setters. They build the body by
 * adding to the list that getReportDetails returns, because no setter replaces that list.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 分配结果预检报告相关信息，和成本域、会计期间等关联
 */
public class AllocReport implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 核算组织 */
	private long orgId;
	/** 成本域 */
	private long costaccountId;
	/** 会计期间 */
	private long periodId;
	/** 核算币别 */
	private long currencyId;

	/** 开始时间 */
	private Date starttime;
	/** 预检结果 */
	private String status;
	/** 报告明细 */
	private List<AllocReportEntry> reportDetails;

	/** 任务类型 */
	private String tasktype="";

	/**
	 * Unlike tasktype and reportType, which start as empty strings, this starts as null, so
	 * readers must check for null.
	 */
	private String appnum;

	/** 报告单据id */
	private long reportId=0L;

	/** 是否计划数据 */
	private boolean plandata = false;

	/** 计划方案 */
	private long planschemeId = 0L;

	/**
	 * 报告类型
	 */
	private String reportType = "";

	/**
	 * Starts with an empty, mutable details list, so getReportDetails returns a non-null list for
	 * every object built here.
	 */
	public AllocReport() {
		super();
		this.reportDetails = new ArrayList<>(10);
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(long costaccountId) {
		this.costaccountId = costaccountId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public Date getStarttime() {
		return starttime;
	}

	public void setStarttime(Date starttime) {
		this.starttime = starttime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * Returns the live list, not a copy; entries added or removed through it change this report
	 * directly.
	 */
	public List<AllocReportEntry> getReportDetails() {
		return reportDetails;
	}

	public String getTasktype() {
		return tasktype;
	}

	public void setTasktype(String tasktype) {
		this.tasktype = tasktype;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public boolean isPlandata() {
		return plandata;
	}

	public void setPlandata(boolean plandata) {
		this.plandata = plandata;
	}

	public long getPlanschemeId() {
		return planschemeId;
	}

	public void setPlanschemeId(long planschemeId) {
		this.planschemeId = planschemeId;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	
}
