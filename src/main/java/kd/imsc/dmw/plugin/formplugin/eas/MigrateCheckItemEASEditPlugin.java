/*
 * Edit plugin that declares no members, so all of its behaviour comes from
 * AbstractImbdBdEditPlugin.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class MigrateCheckItemEASEditPlugin extends AbstractImbdBdEditPlugin {

}
