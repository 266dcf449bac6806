// Stand-in for the host platform's TreeListModel: the tree of a tree list and the query parameters its
// nodes load with.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

public class TreeListModel {
    private final Map<String, Object> queryParas = new HashMap<>();

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
