// Stand-in for the host platform's BuildTreeListFilterEvent: the tree's own row filter, which a plug-in may cancel.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
