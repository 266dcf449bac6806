/*
 * List plugin that declares no members, so all of its behaviour comes from
 * AbstractImbdBillListPlugin.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

public class MigrateCheckItemEASListPlugin extends AbstractImbdBillListPlugin {
}
