// Stand-in for the host platform's AbstractBasePlugIn: the plug-in of a base-data edit form.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
