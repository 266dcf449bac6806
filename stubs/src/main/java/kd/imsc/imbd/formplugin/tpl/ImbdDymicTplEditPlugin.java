// Stand-in for the base class ImbdDymicTplEditPlugin of another application of the same maker: the template plug-in of a dynamic form.
package kd.imsc.imbd.formplugin.tpl;

import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class ImbdDymicTplEditPlugin extends AbstractImbdDymicPlugin {
}
