/*
 * Picks a caller for each config: execute type "1" yields an IscDataCopyTrigger or an
 * IscServiceFlow depending on the scheme type, and any other execute type yields a
 * MigrateManualProcess.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

public class IscSchemeCallerFactory {

	
	private IscSchemeCallerFactory() {
		
	}
	
	public static List<AbstractIscScheme> getSchemeCaller(List<MigrateIscSchemeConfig> configs, MigrateContext context) {
		List<AbstractIscScheme> list = new ArrayList<>(16);
		for (MigrateIscSchemeConfig config : configs) {
			String schemeType = config.getSchemeType();
			// Under execute type "1" an unrecognised scheme type adds nothing, so the returned
			// list can be shorter than the input.
			if ("1".equals(config.getExecuteType())) {
				if ("isc_data_copy_trigger".equals(schemeType)) {
					list.add(new IscDataCopyTrigger(config.getExecuteType(), schemeType, config, context));
				} else if ("isc_service_flow".equals(schemeType)) {
					list.add(new IscServiceFlow(config.getExecuteType(), schemeType, config, context));
				}
			} else {
				list.add(new MigrateManualProcess(config.getExecuteType(), schemeType, config, context));
			}
		}
		return list;
	}
	
}
