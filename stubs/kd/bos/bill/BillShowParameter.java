// Stand-in for the host platform's API (kd.bos.bill.BillShowParameter): the parameter of a bill form to show, by id.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
