// Stand-in for the host platform's OperationColumn: an entry grid's column of row operations.
package kd.bos.form.control;

public class OperationColumn extends Control {
}
