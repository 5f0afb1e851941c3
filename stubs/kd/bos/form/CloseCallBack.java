// Stand-in for the host platform's API (kd.bos.form.CloseCallBack): only passed on to the form to show by this library.
package kd.bos.form;

public class CloseCallBack {
}
