// Stand-in for the host platform's ConfirmTypes: the kind of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Fail
}
