// Stand-in for the base class AbstractImbdBdListPlugin of another application of the same maker: the list plug-in of base data.
package kd.imsc.imbd.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractImbdBdListPlugin extends AbstractListPlugin {
}
