// Stand-in for the host platform's EntryAp: the metadata of an entry grid and its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }
}
