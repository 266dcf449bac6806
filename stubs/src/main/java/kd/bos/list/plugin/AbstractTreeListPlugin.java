// Stand-in for the host platform's AbstractTreeListPlugin: the plug-in of a list with a tree.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
