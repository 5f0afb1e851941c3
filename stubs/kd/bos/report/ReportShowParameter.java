// Stand-in for the host platform's API (kd.bos.report.ReportShowParameter): the parameter of a report form to show.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private boolean hasRight;

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }
}
