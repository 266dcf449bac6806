// Stand-in for the base class AbstractImbdBdTreeListPlugin of another application of the same maker: the list plug-in of base data shown with a tree.
package kd.imsc.imbd.formplugin;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class AbstractImbdBdTreeListPlugin extends AbstractTreeListPlugin {
}
