// Stand-in for the host platform's API (kd.bos.form.IFormView): only the members this library calls.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Lists only the view members the library calls; FormViewStub implements them in memory.
 */
public interface IFormView {

    IDataModel getModel();

    String getEntityId();

    String getPageId();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString tip);

    void showMessage(String msg);

    void showSuccessNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);
}
