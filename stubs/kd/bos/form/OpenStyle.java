// Stand-in for the host platform's API (kd.bos.form.OpenStyle): in-memory, only the members this library calls.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
