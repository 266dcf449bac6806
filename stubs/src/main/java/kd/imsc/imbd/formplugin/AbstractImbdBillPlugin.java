// Stand-in for the base class AbstractImbdBillPlugin of another application of the same maker: the edit plug-in of a bill.
package kd.imsc.imbd.formplugin;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractImbdBillPlugin extends AbstractBillPlugIn {
}
