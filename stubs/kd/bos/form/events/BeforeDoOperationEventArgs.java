// Stand-in for the host platform's API (kd.bos.form.events.BeforeDoOperationEventArgs): the rows an operation runs on.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs {

    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
