/*
 * Declares no members; bill form behavior is inherited from AbstractImbdBillPlugin.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

public class MigrateSchemeNCEditPlugin extends AbstractImbdBillPlugin {
}
