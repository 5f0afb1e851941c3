// Stand-in for the host platform's API (kd.bos.form.field.BasedataEdit): a base-data field control and its F7
// listeners; fireBeforeF7Select stands in for the host opening the F7 list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(evt);
        }
    }
}
