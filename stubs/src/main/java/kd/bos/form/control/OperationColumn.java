// Stand-in for the host platform's OperationColumn: a grid column of operation links; its items (from the
// layout) are the operations each row offers.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class OperationColumn extends Container {
}
