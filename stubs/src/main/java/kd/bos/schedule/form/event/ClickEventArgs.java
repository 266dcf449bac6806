// Stand-in for the host platform's ClickEventArgs: the click on a finished background task.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    public ClickEventArgs(Object source) {
        super(source);
    }
}
