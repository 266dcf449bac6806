// Stand-in for the host platform's OperationColumn: an entry column of row operations (its items).
package kd.bos.form.control;

public class OperationColumn extends Control {
}
