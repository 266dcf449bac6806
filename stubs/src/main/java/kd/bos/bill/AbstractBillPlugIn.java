// Stand-in for the host platform's AbstractBillPlugIn: the plug-in of a bill's edit form.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
