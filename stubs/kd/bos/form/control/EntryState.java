// Stand-in for the host platform's API (the state of an entry grid): the focused column.
package kd.bos.form.control;

public class EntryState {

    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
