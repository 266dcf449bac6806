// Stand-in for the host platform's EntryFieldAp: the metadata of an entry column and its field; at run
// time a text edit of the entry.
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<TextEdit> {
    private String lock;
    private boolean fireUpdEvt;
    private TextField field;

    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(TextField field) {
        this.field = field;
    }

    @Override
    public Control buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        edit.setKey(field != null ? field.getKey() : getKey());
        return edit;
    }
}
