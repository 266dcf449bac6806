// Stand-in for the host platform's Button.
package kd.bos.form.control;

public class Button extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
