/*
 * Adds nothing beyond AbstractImbdBdEditPlugin, whose behavior it takes over unchanged.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class MigrateObjectNCEditPlugin extends AbstractImbdBdEditPlugin {
}
