// Stand-in for the host platform's SessionManager: the session's pages by page id: the runner's open forms,
// and pages the code opens without a UI and plug-ins (such as the import page).
package kd.bos.mvc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import standin.Forms;
import standin.Layouts;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> pages = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Opens a page for the show parameter without a UI and plug-ins; returns it. */
    public IFormView createView(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        IFormView view = new FormView(parameter.getFormId(), parameter, Layouts.layout(parameter.getFormId()), null);
        pages.put(parameter.getPageId(), view);
        return view;
    }

    public IFormView getView(String pageId) {
        IFormView view = pageId == null ? null : pages.get(pageId);
        return view != null ? view : Forms.view(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** Releases a page opened without a UI. */
    public void removeView(String pageId) {
        if (pageId != null) {
            pages.remove(pageId);
        }
    }
}
