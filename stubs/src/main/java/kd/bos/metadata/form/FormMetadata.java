// Stand-in for the host platform's FormMetadata: a form's controls, from its layout: a grid for
// each control the layout names as EntryGrid, a plain control for the others.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private final List<ControlAp> items = new ArrayList<>();
    private EntityMetadata entityMetadata;

    public List<ControlAp> getItems() {
        return items;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
