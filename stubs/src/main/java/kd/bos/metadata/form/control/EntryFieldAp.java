// Stand-in for the host platform's EntryFieldAp: the metadata of an entry column and its field.
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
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
}
