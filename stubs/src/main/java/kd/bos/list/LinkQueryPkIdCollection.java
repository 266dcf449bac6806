// Stand-in for the host platform's LinkQueryPkIdCollection: the primary keys a linked list shows (provisional, engine).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
