// Stand-in for the host platform's TextEdit: a text field's edit control.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {
    private LocaleString caption;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
