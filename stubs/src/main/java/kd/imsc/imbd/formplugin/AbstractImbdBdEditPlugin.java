// Stand-in for the base class AbstractImbdBdEditPlugin of another application of the same maker: the edit plug-in of a base-data form.
package kd.imsc.imbd.formplugin;

import kd.bos.base.AbstractBasePlugIn;

public class AbstractImbdBdEditPlugin extends AbstractBasePlugIn {
}
