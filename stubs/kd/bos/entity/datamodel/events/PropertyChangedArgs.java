// Stand-in for the host platform's API (kd.bos.entity.datamodel.events.PropertyChangedArgs): the changes of a field.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData... changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
