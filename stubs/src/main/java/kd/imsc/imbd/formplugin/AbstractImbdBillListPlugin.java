// Stand-in for the base class AbstractImbdBillListPlugin of another application of the same maker: the list plug-in of bills.
package kd.imsc.imbd.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractImbdBillListPlugin extends AbstractListPlugin {
}
