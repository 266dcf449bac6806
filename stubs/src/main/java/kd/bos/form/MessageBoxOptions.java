// Stand-in for the host platform's MessageBoxOptions: the buttons of a confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, AbortRetryIgnore, RetryCancel
}
