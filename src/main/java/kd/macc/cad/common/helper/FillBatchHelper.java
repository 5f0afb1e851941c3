/*
 * Copies the value of the focused cell in the current entry row down into later rows of the same
 * column, but only where those cells are blank or a numeric zero. The current row comes from the
 * model and the focused field comes from the grid's entry state, so a row must be selected and a
 * column focused. A column missing from needFillFields is skipped, and a tip is shown for that
 * only on the sca_matallocstd form.
 */
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description: 选中一行，根据带退出时选中的值批量填充余下的行
 */
public class FillBatchHelper {
	/**
	 * 表体列批量填充帮助类
	 *
	 * @param view
	 * @param entryName
	 * @param needFillFields 批量填充列字段
	 */
	public static void batchFill(IFormView view, String entryName, String[] needFillFields) {
		final IDataModel model = view.getModel();
		int currentRow = model.getEntryCurrentRowIndex(entryName);
		EntryGrid entryGrid = view.getControl(entryName);

		String selKey = entryGrid.getEntryState().getFocusField();
		List<String> needFillFieldList = Arrays.asList(needFillFields);
		// A row index of -1 means no row is selected, and a focus field of "0" is treated the same
		// as no focused column.
		if (currentRow == -1 || CadEmptyUtils.isEmpty(selKey) || "0".equals(selKey)) {
			return;
		}

		if (!needFillFieldList.contains(selKey)) {
			if ("sca_matallocstd".equals(view.getEntityId())) {
				view.showTipNotification(ResManager.loadKDString("该列不支持批量填充。", "FillBatchHelper_0",
						"macc-cad-common", new Object[0]));
			}
			return;
		}

		Object selValue = model.getValue(selKey, currentRow);
		if (selValue == null) {
			view.showTipNotification(ResManager.loadKDString("请正确选择值填充。", "FillBatchHelper_2",
					"macc-cad-common", new Object[0]));
			return;
		}

		int rowCount = model.getEntryRowCount(entryName);
		// Only rows below the current one are filled, and rows above it are left alone; for
		// example, with current row 2 of 5, rows 3 and 4 are checked.
		for (int i = currentRow + 1; i < rowCount; i++) {
			Object object = model.getValue(selKey, i);
			// A cell counts as empty when it is blank, or when it is a BigDecimal or Integer whose
			// text is exactly "0"; a BigDecimal 0.00 prints "0.00", so it keeps its value.
			if (StringUtils.isBlank(object)
					|| (object instanceof BigDecimal || object instanceof Integer) && "0".equals(object.toString())) {
				model.setValue(selKey, selValue, i);
			}
		}
	}

}
