// Stand-in for the host platform's API (kd.bos.form.control.Control): a form control, known by its key.
package kd.bos.form.control;

public class Control {

    private String key;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
