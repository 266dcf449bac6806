// Stand-in for the host platform's ParentBasedataProp: grouping by the parent of the same basedata.
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, BasedataEntityType entityType) {
        super(name, entityType);
    }

    /** The separator of long numbers (parent.child). */
    public String getLongNumberDLM() {
        return ".";
    }
}
