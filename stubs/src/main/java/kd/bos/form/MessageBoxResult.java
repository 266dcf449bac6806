// Stand-in for the host platform's MessageBoxResult: the button the user pressed.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, Abort, Retry, Ignore;

    public int getValue() {
        return ordinal();
    }
}
