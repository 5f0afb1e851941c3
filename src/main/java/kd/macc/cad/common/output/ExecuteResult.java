/*
 * Carries the outcome of a service call: a success flag, message maps keyed by Error, False or
 * Success, an error detail set, and report fields, and renders it on a form view. The notification
 * setters flip the flag and store one message per fixed key, so a later call of the same kind
 * replaces the earlier text. showNotificationSample then picks the display form from the key, the
 * text length and line breaks.
 */
package kd.macc.cad.common.output;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.MessgeBoxUtils;

/**
 * 服务执行结果信息
 */
public class ExecuteResult implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ErrorCons = "Error";

	public static final String SuccessCons = "Success";

	public static final String FalseCons = "False";

	/**
	 * Starts true; only the notification setters and setSuccess change it.
	 */
	private boolean isSuccess = true;

	private Map<String, String> successInfo;

	private Map<String, String> falseInfo;

	/** 报告ID */
	private long reportId = 0;
	/** 期间name */
	private String periodName = "";

	/**
	 * Null until set; used only as detail rows when an Error message is long or spans lines.
	 */
	private Set<String> errorInfo;

	public Set<String> getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(Set<String> errorInfo) {
		this.errorInfo = errorInfo;
	}

	private int successQty = 0;

	private String submitTip = "";

	private String aduitTip = "";

	public int getSuccessQty() {
		return successQty;
	}

	public void setSuccessQty(int successQty) {
		this.successQty = successQty;
	}

	/**
	 * Both maps exist from construction, so the notification setters can put into them at once.
	 */
	public ExecuteResult() {
		falseInfo = new HashMap<String, String>();
		successInfo = new HashMap<String, String>();
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public Map<String, String> getSuccessInfo() {
		return successInfo;
	}

	public void setSuccessInfo(Map<String, String> successInfo) {
		this.successInfo = successInfo;
	}

	public Map<String, String> getFalseInfo() {
		return falseInfo;
	}

	public void setFalseInfo(Map<String, String> falseInfo) {
		this.falseInfo = falseInfo;
	}

	public void setErrorNotification(String tip) {
		isSuccess = false;
		falseInfo.put(ErrorCons, tip);
	}

	public void setFalseNotification(String tip) {
		isSuccess = false;
		falseInfo.put(FalseCons, tip);
	}

	public void setSuccessNotificatio(String tip) {
		isSuccess = true;
		successInfo.put(SuccessCons, tip);
	}

	/**
	 * Shows one message: the first entry of the map that matches isSuccess. With isSuccess false
	 * and no entries, or an entry under a key other than Error or False, nothing is shown.
	 */
	public void showNotificationSample(IFormView view) {
		if (isSuccess()) {
			if (successInfo.size() == 0)
				return;
			// With the default HashMaps, which entry comes first among several is not fixed.
			Entry<String, String> info = successInfo.entrySet().iterator().next();
			view.showSuccessNotification(info.getValue(), 3000);
		} else {
			if (falseInfo.size() == 0)
				return;
			Entry<String, String> info = falseInfo.entrySet().iterator().next();
			if (ErrorCons.equals(info.getKey())) {
				// Example: a 60-character Error text, or one with a line break, goes to the detail
				// box if errorInfo has entries, otherwise to a message dialog; a 40-character
				// single line becomes an error notification.
				if (info.getValue().contains("\r\n") || info.getValue().length() > 50) {
					Set<String> errorInfo = getErrorInfo();
					List<String[]> errorList = Lists.newArrayList();
					if (!CadEmptyUtils.isEmpty(errorInfo)) {
						String operateName = ResManager.loadKDString("引入", "ExecuteResult_0",
								"macc-cad-common");
						errorInfo.forEach(s -> {
							// Each error becomes a row of operation name, the literal Error, and
							// the error text.
							errorList.add(new String[] { operateName, "Error", s });
						});
						MessgeBoxUtils.showDetailsMessageBox(view, operateName,
								ResManager.loadKDString("引入失败", "ExecuteResult_1",
										"macc-cad-common"),
								errorList);
					} else
						view.showMessage(info.getValue());
				} else
					view.showErrorNotification(info.getValue());
			} else if (FalseCons.equals(info.getKey())) {
				// False messages ignore length; only a line break moves them from a tip to a
				// dialog.
				if (info.getValue().contains("\r\n")) {
					view.showMessage(info.getValue());
				} else {
					view.showTipNotification(info.getValue());
				}
			}
		}
	}

	public String getSubmitTip() {
		return submitTip;
	}

	public void setSubmitTip(String submitTip) {
		this.submitTip = submitTip;
	}

	public String getAduitTip() {
		return aduitTip;
	}

	public void setAduitTip(String aduitTip) {
		this.aduitTip = aduitTip;
	}

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}
}
