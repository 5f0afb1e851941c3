// Stand-in for the host platform's API (kd.bos.form.ShowType): how a form is opened.
package kd.bos.form;

public enum ShowType {
    Floating, MainNewTabPage
}
