// Stand-in for the host platform's API (kd.bos.list.IListColumn): a column of a list, by field key.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();
}
