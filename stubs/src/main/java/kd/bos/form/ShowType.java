// Stand-in for the host platform's ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm, NewWindow, Floating, PageDrawer, ConfirmBox, NewTabPage
}
