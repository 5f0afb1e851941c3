// Stand-in for the host platform's API (kd.bos.list.ListColumn): a list column.
package kd.bos.list;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }
}
