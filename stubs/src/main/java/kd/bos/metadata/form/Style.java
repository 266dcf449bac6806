// Stand-in for the host platform's Style: a control's style (its border).
package kd.bos.metadata.form;

public class Style {
    private Border border;

    public void setBorder(Border border) {
        this.border = border;
    }
}
