// Stand-in for the host platform's FormMetadata: a form's controls, from its layout: a grid for
// each control the layout names as EntryGrid, a plain control for the others.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;

public class FormMetadata {
    private final List<ControlAp> items = new ArrayList<>();
    private EntityMetadata entityMetadata;
    private kd.bos.dataentity.entity.LocaleString name;

    /** The form's name (its layout's "name"). */
    public kd.bos.dataentity.entity.LocaleString getName() {
        return name;
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        this.name = name;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void bindEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
