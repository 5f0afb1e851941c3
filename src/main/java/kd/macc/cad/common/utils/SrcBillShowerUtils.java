/*
 * Opens the bills behind a list of ids from a form view: one id opens that bill read-only, several
 * open the entity's list filtered to them, both in a new main tab unless a show type is given.
 */
package kd.macc.cad.common.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 联查单据工具类
 */
public class SrcBillShowerUtils {

    /**
     * 联查单据：一张时打开单据查看，多张时打开按 id 过滤的列表；showType 为空时在新页签打开
     */
    public static void showSearchUpBillOrList(IFormView view, String entity, List<?> ids, ShowType showType) {
        // A null or empty id list opens nothing.
        if (CadEmptyUtils.isEmpty(ids)) {
            return;
        }
        ShowType type = showType == null ? ShowType.MainNewTabPage : showType;
        if (ids.size() == 1) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(ids.get(0));
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(type);
            view.showForm(showParameter);
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entity);
        // The list filter matches the id field against all the given ids with an in condition.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
        showParameter.getOpenStyle().setShowType(type);
        view.showForm(showParameter);
    }
}
