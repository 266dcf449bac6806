// Stand-in for the host platform's BeforeUploadEvent: files about to be uploaded to a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class BeforeUploadEvent extends EventObject {
    public BeforeUploadEvent(Object source) {
        super(source);
    }
}
