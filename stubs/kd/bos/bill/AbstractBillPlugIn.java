// Stand-in for the host platform's API (kd.bos.bill.AbstractBillPlugIn): a bill form plug-in over its view.
package kd.bos.bill;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public abstract class AbstractBillPlugIn {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
}
