/*
 * Adds no members, inheriting all behavior from AbstractImbdBdTreeListPlugin unchanged.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

public class MigrateSchemeNCListPlugin extends AbstractImbdBdTreeListPlugin {
}
