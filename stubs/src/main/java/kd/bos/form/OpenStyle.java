/* Stand-in for the host platform's open style of a form: how it is shown. */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
