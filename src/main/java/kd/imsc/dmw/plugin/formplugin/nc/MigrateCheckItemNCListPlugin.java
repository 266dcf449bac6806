/*
 * Declares no members; all list behavior is inherited from AbstractImbdBillListPlugin.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

public class MigrateCheckItemNCListPlugin extends AbstractImbdBillListPlugin {
}
