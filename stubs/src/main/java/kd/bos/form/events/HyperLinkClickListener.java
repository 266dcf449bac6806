// Stand-in for the host platform's HyperLinkClickListener: a hyperlink cell of a grid was clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
