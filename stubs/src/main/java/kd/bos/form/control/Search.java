// Stand-in for the host platform's Search: a search box; the user's text fires search on its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** The user types a text and presses enter. */
    public void search(String text) {
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
