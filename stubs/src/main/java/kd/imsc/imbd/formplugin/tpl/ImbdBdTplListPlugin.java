// Stand-in for the base class ImbdBdTplListPlugin of another application of the same maker: the template list plug-in of base data.
package kd.imsc.imbd.formplugin.tpl;

import kd.imsc.imbd.formplugin.AbstractImbdBdListPlugin;

public class ImbdBdTplListPlugin extends AbstractImbdBdListPlugin {
}
