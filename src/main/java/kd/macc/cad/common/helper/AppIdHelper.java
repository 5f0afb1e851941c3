/*
 * Reads the current app id from the form's show parameter and uses it in several ways: it fills
 * the "appnum" field, builds the appnum query filter, tests for the cost apps, and maps the id to
 * a localized app name.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class AppIdHelper {
	/**
	 * 新增状态下，设置应用标识
	 */
	public static void setAppIdWhenAddNew(IFormView view, IDataModel model) {
		FormShowParameter formShowParameter = view.getFormShowParameter();
		OperationStatus operationStatus = formShowParameter.getStatus();
		// Runs only for a new record, so records opened for edit keep their stored appnum.
		if (OperationStatus.ADDNEW.equals(operationStatus)) {//新增状态时赋值应用标识为listform显示的应用标识
			String appId = formShowParameter.getAppId();
			model.setValue("appnum", appId);
		}
	}
	
	public static QFilter getAppIdFilter(IFormView view) {
		String appId = view.getFormShowParameter().getAppId();
		// For "sca", records whose appnum is a single space match as well as those whose appnum is
		// "sca".
		if ("sca".equals(appId)) {
			List<String> appNumListForSca = new ArrayList<String>();
			appNumListForSca.add("sca");
			appNumListForSca.add(" ");
			return new QFilter("appnum", "in", appNumListForSca);
		}
		return new QFilter("appnum", "=", appId);
	}

	public static void setAppId(IFormView view, IDataModel model) {
		String appId = view.getFormShowParameter().getAppId();
		model.setValue("appnum", appId);
	}

	public static String getCurAppNum(IFormView view) {
		return view.getFormShowParameter().getAppId();
	}

	public static String getCurAppNumAndDefaultSca(IFormView view) {
		String appId = view.getFormShowParameter().getAppId();
		// Both null and empty fall back to "sca".
		if (StringUtils.isEmpty(appId))
			appId = "sca";
		return appId;
	}

	public static boolean isMacc(IFormView view) {
		String appId = getCurAppNum(view);
		return "sca".equals(appId) || "aca".equals(appId) || "eca".equals(appId);
	}
	
	public static String getAppName(String appId) {
		String appName = null;
		// appId must not be null, since a switch on a null String throws NullPointerException.
		// Every id other than "aca" and "eca", "sca" included, gets the standard-cost name.
		switch(appId) {
		case "aca":
			appName = ResManager.loadKDString("实际成本核算","AppIdHelper_0","macc-cad-common");
			break;
		case "eca":
			appName = ResManager.loadKDString("服务成本核算","AppIdHelper_1","macc-cad-common");
			break;
		default:
			//标准成本核算
			appName = ResManager.loadKDString("标准成本核算","AppIdHelper_2","macc-cad-common");
			break;
		}
		return appName;
	}
	
	public static boolean isSCA(IFormView view) {
		return "sca".equals(getCurAppNum(view));
	}
}
