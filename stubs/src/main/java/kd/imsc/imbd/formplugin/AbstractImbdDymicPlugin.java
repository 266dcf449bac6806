// Stand-in for the base class AbstractImbdDymicPlugin of another application of the same maker: the plug-in of a dynamic form.
package kd.imsc.imbd.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractImbdDymicPlugin extends AbstractFormPlugin {
}
