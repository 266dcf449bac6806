/*
 * Base for one scheme run tied to a single project entry: subclasses launch the run in doExcute,
 * poll it in wait2End and handle cancellation in checkTerminate. This class writes the status, the
 * log text and the remote execution id back to the project's entry table in the imsc database.
 * instanceId starts at 0 and must be set by a subclass before updateExcutionId stores anything
 * useful. It also provides a growing poll interval and lookups of migration object numbers on the
 * project.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.StringUtil;

public abstract class AbstractIscScheme {
	
	protected String schemeType;
	protected MigrateIscSchemeConfig config;
	protected MigrateContext context;
	/**
	 * Remote execution key; it stays 0 until a subclass assigns it, and IscDataCopyTrigger treats
	 * 0 as nothing to cancel.
	 */
	protected long instanceId;
	protected String executeType;
	
	protected AbstractIscScheme(String executeType, String schemeType, MigrateIscSchemeConfig config, MigrateContext context) {
		this.executeType = executeType;
		this.schemeType = schemeType;
		this.config = config;
		this.context = context;
	}
	
	/**
	 * 执行方案
	 * @return
	 */
	abstract String doExcute();
	
	/**
	 * 调用结束
	 * @return
	 */
	public abstract Tuple<String, String> wait2End();
	
	/**
	 * 检查终止触发无条件终止
	 */
	public abstract boolean checkTerminate();
	
	/**
	 * 更新扩展表的执行状态
	 * @param status
	 */
	public void updateExcutionStatus(String status, String msg) {
		// A null message is stored as empty text, and longer messages are cut to their first 255
		// characters below.
		if (msg == null) {
			msg = "";
		}
		// The table name is looked up from the project form id and concatenated into the SQL; the
		// row is matched on the config's entry id.
		String projectEntryTableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByProjectFormId(context.getProjectFormId());
		String sql = "update " + projectEntryTableName + " set fmigratestatus = ?, fmigratelog = ? where fentryid = ?";
		DB.execute(DBRoute.of("imsc"), sql, new Object[] { 
				new SqlParameter(":fmigratestatus", java.sql.Types.VARCHAR, status),
				new SqlParameter(":fmigratelog", java.sql.Types.VARCHAR, msg.length() > 255 ? msg.substring(0, 255) : msg),
				new SqlParameter(":fentryid", java.sql.Types.BIGINT, config.getEntryId()),
		});
	}
	/**
	 * 更新集成执行任务id
	 */
	public void updateExcutionId() {
		String projectEntryTableName = MigrateUserGuideProjectHelper.getMigObjectTableNameByProjectFormId(context.getProjectFormId());
		String sql = "update " + projectEntryTableName + " set fiscexcutionid = ? where fentryid = ?";
		DB.execute(DBRoute.of("imsc"), sql, new Object[] { 
				new SqlParameter(":fiscexcutionid", java.sql.Types.VARCHAR, String.valueOf(instanceId)),
				new SqlParameter(":fentryid", java.sql.Types.BIGINT, config.getEntryId()),
		});
	}
	
	/**
     * 计算动态等待时间
     *
     * @param beginMillis 初始等待时间
     * @param maxMillis   最大等待时间
     * @return 计算后的等待时间
     */
    public int getDynamicSleepMillis(int beginMillis, int maxMillis) {
        // Grows the wait by 30% per call until max is reached: 500 gives 650, 845, 1098 and so on,
        // then 4074 gives 5296, which is above max once, and from then on max itself is returned.
        if (beginMillis >= maxMillis) {
            return maxMillis;
        }
        return beginMillis * 13 / 10;
    }
    
    /**
     * 获取所有集成目标业务主对象number
     * @return
     */
    public Set<String> getAllEASBosTypes() {
    	long projectId = context.getProjectId();
    	DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, context.getProjectFormId(), "treeentryentity.id,treeentryentity.migrateobject,treeentryentity.migbotp,treeentryentity.migdap,treeentryentity.migrecord");
    	DynamicObjectCollection entryList = projectObj.getDynamicObjectCollection("treeentryentity");
    	List<Object> migEASObjs = new ArrayList<>(16);
    	for(DynamicObject entry : entryList) {
    		boolean botp = entry.getBoolean("migbotp");
    		boolean dap = entry.getBoolean("migdap");
    		DynamicObject migObj = entry.getDynamicObject("migrateobject");
    		// Only entries that have a migration object and also have migbotp or migdap checked
    		// contribute ids.
    		if (migObj == null || !(botp || dap)) {
    			continue;
    		}
    		String easObjectId = migObj.getString("easobjectid");
    		if (StringUtil.isEmpty(easObjectId)) {
    			continue;
    		}
    		// The field holds ids separated by semicolons, and empty pieces are skipped; for
    		// example "101;;102" yields 101 and 102, each parsed as a long.
    		String[] easIdList = easObjectId.split(";");
    		for(String easId : easIdList) {
    			if (StringUtil.isNotEmpty(easId)) {
    				migEASObjs.add(Long.valueOf(easId));
    			}
    		}
    	}
    	Set<String> bostypes = getIscObjNumber(migEASObjs);
    	// The fixed number is added only when at least one schema matched, so an empty result
    	// stays empty.
    	if (CollectionUtils.isNotEmpty(bostypes)) {
    		bostypes.add("2652E01E");
    	}
    	return bostypes;
    }
    
    /**
     * 获取业务对象number
     * @return
     */
    public String getMigNumber() {

        long entryId = config.getEntryId();
        QFilter qFilter = new QFilter("treeentryentity.id", "=", entryId);
        // Finds the row by this config's entry id and returns the number of that entry's parent
        // migration object.
        DynamicObject query = QueryServiceHelper.queryOne(context.getProjectFormId(), "treeentryentity.parentmigobj.number", qFilter.toArray());
        return query.getString("treeentryentity.parentmigobj.number");
    }
    
    public String getExecuteType() {
    	return executeType;
    }
    
    private Set<String> getIscObjNumber(List<Object> migEASObjs) {
    	QFilter iscObjs = new QFilter("id", "in", migEASObjs);
    	// Resolves the ids to isc_metadata_schema numbers; the set removes duplicates when several
    	// entries point at the same schema.
    	DynamicObject[] loads = BusinessDataServiceHelper.load("isc_metadata_schema", "id,number", iscObjs.toArray());
    	Set<String> numbers = new HashSet<>(16);
    	for(DynamicObject scheme : loads) {
    		numbers.add(scheme.getString("number"));
    	}
    	return numbers;
    }
}
