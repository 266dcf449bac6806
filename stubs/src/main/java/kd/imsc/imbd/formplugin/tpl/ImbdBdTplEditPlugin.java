// Stand-in for the base class ImbdBdTplEditPlugin of another application of the same maker: the template edit plug-in of base data.
package kd.imsc.imbd.formplugin.tpl;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class ImbdBdTplEditPlugin extends AbstractImbdBdEditPlugin {
}
