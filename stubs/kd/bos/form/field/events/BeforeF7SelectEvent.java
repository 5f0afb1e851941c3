// Stand-in for the host platform's API (kd.bos.form.field.events.BeforeF7SelectEvent): the row and the list form of
// an F7 selection about to open.
package kd.bos.form.field.events;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {

    private final int row;

    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(int row, FormShowParameter formShowParameter) {
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
