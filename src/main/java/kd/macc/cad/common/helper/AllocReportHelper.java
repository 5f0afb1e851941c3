/*
 * Builds an allocation report in memory, gathering check items and the per-cost-center details
 * under them. It then stores the report as one cad_allocreport record, plus one
 * cad_allocreportdetail record for each check item that has details. Calls go in order: initReport
 * starts the report and stamps its start time, addCheckItem must run before addCheckDatail because
 * details attach only to an existing entry, and saveReport comes last. saveReport works out the
 * final status and writes the new report id back onto the AllocReport. The report record and the
 * detail records are saved in two separate new transactions.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.dto.AllocReportDetail;
import kd.macc.cad.common.dto.AllocReportEntry;

import org.apache.commons.lang3.StringUtils;

public class AllocReportHelper {
	
	/**
	 * The start time set here is what saveReport later measures the elapsed time from, so the
	 * report must be created when the work begins.
	 */
	public static AllocReport initReport(long orgId, long costaccountId, long periodId, long currencyId, String tasktype, String appnum) {
		AllocReport report = new AllocReport();
		report.setOrgId(orgId);
		report.setCostaccountId(costaccountId);
		report.setPeriodId(periodId);
		report.setCurrencyId(currencyId);
		report.setStarttime(new Date());
		report.setStatus("1");
		report.setTasktype(tasktype);
		report.setAppnum(appnum);
		return report;
	}
	
	public static void addCheckItem(AllocReport report, String checktype, String checkitem) {
		// Uses tiptype "1" by default; saveReport treats only tiptype "4" differently from all
		// other values.
		addCheckItem(report, checktype, checkitem, "1");
	}
	
	public static void addCheckItem(AllocReport report, String checktype, String checkitem, String tiptype) {
		AllocReportEntry reportEntry = new AllocReportEntry();
		reportEntry.setChecktype(checktype);
		reportEntry.setCheckitem(checkitem);
		reportEntry.setTiptype(tiptype);
		report.getReportDetails().add(reportEntry);
	}
	
	/**
	 * Attaches the detail to the first entry whose checktype matches. If checktype is empty or
	 * nothing matches, it uses the last entry added. For example, with entries A, B, A: checktype
	 * "A" picks the first A, and "C" picks the second A. With no entries at all, the detail is
	 * silently dropped.
	 */
	public static void addCheckDatail(AllocReport report, String checktype, long costcenter, String detailMsg) {
		AllocReportEntry entry = null;
		if (!report.getReportDetails().isEmpty()) {
			entry = report.getReportDetails().get(report.getReportDetails().size() - 1);
		}
		if (!StringUtils.isEmpty(checktype)) {
			for (AllocReportEntry reportentry : report.getReportDetails()) {
				if (checktype.equals(reportentry.getChecktype())) {
					entry = reportentry;
					break;
				}
			}
		}
		if (entry != null) {
			AllocReportDetail detail = new AllocReportDetail();
			detail.setCostcenter(costcenter);				
			detail.setCheckdetail(detailMsg);
			entry.addAllocDetail(detail);
		}
	}

	public static void saveReport(AllocReport report) {
		DynamicObject allocReport = BusinessDataServiceHelper.newDynamicObject("cad_allocreport");
		List<DynamicObject> allocDetails = new ArrayList<DynamicObject>(10);
		// This id is used for the stored record and is also handed back to the caller through
		// setReportId.
		long id = DB.genGlobalLongId();
		allocReport.set("id", id);
		allocReport.set("taskname", report.getTasktype());
		allocReport.set("org", report.getOrgId());
		allocReport.set("costaccount", report.getCostaccountId());
		allocReport.set("period", report.getPeriodId());
		allocReport.set("currency", report.getCurrencyId());
		allocReport.set("starttime", report.getStarttime());
		allocReport.set("reporttype", StringUtils.isEmpty(report.getReportType()) ? ResManager.loadKDString("分配报告", "AllocReportHelper_0", "macc-cad-common") : report.getReportType());
		allocReport.set("executor", RequestContext.get().getCurrUserId());
		allocReport.set("appnum", report.getAppnum());
		// Counts whole elapsed seconds, cut down toward zero; 800 ms gives 0, which is stored as
		// 1, so usetime is never below 1.
		long usertime = (System.currentTimeMillis() - report.getStarttime().getTime()) / 1000;
		allocReport.set("usetime", usertime <= 0 ? 1 : usertime);
		allocReport.set("isplandata", report.isPlandata());
		allocReport.set("planscheme", report.getPlanschemeId());
		DynamicObjectCollection entryentity = allocReport.getDynamicObjectCollection("entryentity");
		String queryDetail = ResManager.loadKDString("查看详情", "AllocReportHelper_1", "macc-cad-common");
		boolean isContainError = false;
		boolean isContainTip = false;
		for (AllocReportEntry entry : report.getReportDetails()) {
			DynamicObject allocEntry = entryentity.addNew();
			// The entry id is passed on as the id of the matching detail record, which links the
			// entry row to that record.
			long entryid = DB.genGlobalLongId();
			allocEntry.set("id", entryid);
			allocEntry.set("checkitem", entry.getCheckitem());
			if (!entry.getAllocDetail().isEmpty()) {
				// An entry with details and tiptype "4" sets the tip flag and allocresult "4"; any
				// other tiptype sets the error flag and allocresult "2".
				boolean tip = "4".equals(entry.getTiptype());
				if (!tip) {
					isContainError = true;
				} else {
					isContainTip = true;
				}
				allocEntry.set("allocresult", tip ? "4" : "2");
				allocEntry.set("checkdetail", queryDetail);
				DynamicObject reportDetailDyn = getReportDetailDyn(report, entryid, entry.getCheckitem());
				allocDetails.add(reportDetailDyn);
				DynamicObjectCollection detailEntry = reportDetailDyn.getDynamicObjectCollection("entryentity");
				for (AllocReportDetail detail : entry.getAllocDetail()) {
					DynamicObject detailDyn = detailEntry.addNew();
					detailDyn.set("subcostcenternum", detail.getCostcenter());
					detailDyn.set("checkdetail", detail.getCheckdetail());
				}
			} else {
				// Entries with no details are marked "1" and create no detail record.
				allocEntry.set("allocresult", "1");
			}
		}
		report.setReportId(id);
		// The error flag wins over the tip flag: any error gives "3", otherwise any tip gives "5",
		// and otherwise "1". This replaces the status set by initReport.
		String status = "1";
		if (isContainError) {
			status = "3";
		} else if (isContainTip) {
			status = "5";
		}
		report.setStatus(status);
		allocReport.set("status", report.getStatus());
		// The report commits in its own transaction before the details are saved, so a failure
		// while saving details leaves the report stored.
		try (TXHandle reportHandle = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[] {allocReport});
		}
		
		if (!allocDetails.isEmpty()) {
			try (TXHandle detailHandle = TX.requiresNew()) {
				SaveServiceHelper.save(allocDetails.toArray(new DynamicObject[0]));
			}
		}
		
	}
	
	/**
	 * Here id is the entry id, not the report id.
	 */
	private static DynamicObject getReportDetailDyn(AllocReport report, long id, String checkItem) {
		DynamicObject allocReportDetail = BusinessDataServiceHelper.newDynamicObject("cad_allocreportdetail");
		allocReportDetail.set("id", id);
		allocReportDetail.set("org", report.getOrgId());
		allocReportDetail.set("costaccount", report.getCostaccountId());
		allocReportDetail.set("period", report.getPeriodId());
		allocReportDetail.set("starttime", report.getStarttime());
		allocReportDetail.set("checkitemdesc", checkItem);
		return allocReportDetail;
	}
}
