// Stand-in for the host platform's API (kd.bos.form.control.EntryGrid): an entry grid and its state (focused column).
package kd.bos.form.control;

public class EntryGrid extends Control {

    private final EntryState entryState = new EntryState();

    public EntryGrid(String key) {
        super(key);
    }

    public EntryState getEntryState() {
        return entryState;
    }
}
