/*
 * Repairs a data integration scheme and the root organization, using the values a previous check
 * left in its log's parameter map under rootNum and missRoleType. doExecute loads the scheme from
 * getIscSchemeId and writes the root number into the fixed value of every long-number filter
 * entry. After saving the scheme, it turns on the recorded role type field of the root bos_org
 * record and saves that too. The two saves run in that order and separately, so if the
 * organization save fails, the scheme change already saved stays in place. Results are "A" with
 * success count 1 or "B" with fail count 1.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.base;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 将集成方案长编码过滤条件设为根节点编码，并为根组织补充缺失的职能类型
 *
 */
public abstract class AbstractOrgIscScheRepairPlugin implements ICheckRepairPlugin {
	
	private static final Log logger = LogFactory.getLog(AbstractOrgIscScheRepairPlugin.class);
	
	protected abstract Long getIscSchemeId();

	@Override
	public RepairResponse doExecute(RepairPluginParam param) {
		RepairResponse repairResponse = new RepairResponse();
		CheckItemLog checkItemLog = param.getCheckItemLog();
		
		Map<String, Object> paramMap = checkItemLog.getParamMap();
		// A null parameter map gives null for both values here; the check below then rejects the
		// request.
		String rootNumber = paramMap == null ? null : (String)paramMap.get("rootNum");
		String missRoleType = paramMap == null ? null : (String)paramMap.get("missRoleType");
		
		DynamicObject iscDataCopy = BusinessDataServiceHelper.loadSingle(getIscSchemeId(), "isc_data_copy");
		// Fails when the scheme cannot be loaded or when CommonUtils.isNull treats the parameter
		// map as null.
		if (null == iscDataCopy || CommonUtils.isNull(paramMap)) {
			repairResponse.setStauts("B");
			repairResponse.setFailCount(1L);
			repairResponse.setDetail(
					ResManager.loadKDString("找不到对应集成方案或该错误暂不支持一键修复", "AbstractOrgIscScheRepairPlugin_0", "imsc-dmw-platform", new Object[0]));
			return repairResponse;
		}
		
		DynamicObjectCollection filterEntries = iscDataCopy.getDynamicObjectCollection("filter_entries");
		for (DynamicObject filterEntry : filterEntries)
		{
			String filterColumn = filterEntry.getString("filter_column");
			// Matches both column spellings without regard to case; if rootNum was not recorded,
			// the fixed value is set to null.
			if ("flongnumber".equalsIgnoreCase(filterColumn) || "longnumber".equalsIgnoreCase(filterColumn)) {
				filterEntry.set("filter_value_fixed", rootNumber);
			}
		}
		
		// Any exception from the save is logged and returned as status "B" with the exception
		// message, and the organization step is skipped.
		try {
			SaveServiceHelper.save(new DynamicObject[]{iscDataCopy});
		} catch (Exception e) {
			logger.error(e);
			repairResponse.setStauts("B");
			repairResponse.setFailCount(1L);
			repairResponse.setDetail(e.getMessage());
			return repairResponse;
		}
		
		// The role type step runs only when the check recorded a missing role type; the value is
		// used as a bos_org property name both in the select list and in the set call.
		if (StringUtils.isNotEmpty(missRoleType)) {
			long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
			QFilter orgFilter = new QFilter("id", "=", rootOrgId);
			
			DynamicObject bosOrg = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,"+missRoleType, new QFilter[] { orgFilter });
			// Sets the role type flag to "1" on the root organization found through
			// OrgUnitServiceHelper.getRootOrgId.
			bosOrg.set(missRoleType, "1");
			
			try {
				SaveServiceHelper.save(new DynamicObject[]{bosOrg});
			} catch (Exception e) {
				logger.error(e);
				repairResponse.setStauts("B");
				repairResponse.setFailCount(1L);
				repairResponse.setDetail(e.getMessage());
				return repairResponse;
			}
		}
		
		// Reached only when the scheme save succeeded and the role type step either succeeded or
		// was not needed.
		repairResponse.setStauts("A");
		repairResponse.setSuccessCount(1L);
		
		return repairResponse;
	}
	
}
