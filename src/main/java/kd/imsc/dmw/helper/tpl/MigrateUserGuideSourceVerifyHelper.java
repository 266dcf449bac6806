/*
 * Checks that the integration resources a migration user guide depends on still exist, and enables
 * or releases them. The verify methods read the guide form's entry rows (migration objects and
 * check items) and query the integration entities for the referenced ids. Every missing id goes
 * through buildEntryMap into one shared map keyed by that id: verifyScheme creates the map, and
 * the other verify methods take it as a parameter and add to it. openImportInterface serializes
 * that map into an import form, and enableScheme separately runs release and enable operations on
 * the collected ids.
 */
package kd.imsc.dmw.helper.tpl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.common.pagemodel.DmwMigrateuserguide;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.DynamicObjectUtils;
import kd.imsc.dmw.utils.QFilterUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Description :迁移用户向导依赖资源校验
 *
 */
public class MigrateUserGuideSourceVerifyHelper {

	/**
	 * Bill statuses that getCloudApp accepts when it is not pinging; openImportInterface treats
	 * only "S" as a usable key status.
	 */
	private static final String KEY_STATUS_S = "S";
	private static final String KEY_STATUS_F = "F";
	/**
	 * Keys of the map built by getObjSchemeIdMap: SCHEME holds ids from rows whose scheme type is
	 * isc_data_copy_trigger, SERVICE holds all other nonzero ids.
	 */
	private static final String SCHEME = "scheme";
	private static final String SERVICE = "service";
	// BOTP中间表初始化服务流程
	private static final Long SERVICEFLOWID = 2043558740204004352L;
	private static final Log logger = LogFactory.getLog(MigrateUserGuideSourceVerifyHelper.class);

	/**
	 * Holds only static helpers, so construction is blocked.
	 */
	private MigrateUserGuideSourceVerifyHelper() {
	}

	/**
	 * Flags each row of treeentryentity whose migration object has executetype "1"
	 * (case-insensitive) but neither an initialization nor a full scheme id; rows without a
	 * migration object are skipped. All messages go into one notification, one line per row, and
	 * the method returns true when at least one row failed.
	 */
	public static boolean verifyErrorEntries(IFormView view) {
		IDataModel model = view.getModel();
		DynamicObjectCollection migObjEntity = model.getEntryEntity("treeentryentity");
		StringBuilder errMsg = new StringBuilder();
		DynamicObject entry;
		DynamicObject migObj;
		String executeType;
		Long initSchemeId;
		Long allSchemeId;
		for (int i = 0; i < migObjEntity.size(); ++i) {
			entry = migObjEntity.get(i);
			migObj = entry.getDynamicObject("migrateobject");
			if (migObj != null) {
				executeType = migObj.getString("executetype");
				initSchemeId = migObj.getLong("initschemeid");
				allSchemeId = migObj.getLong("allschemeid");
				// Both ids equal to 0 means no scheme or service flow is bound; a row with just
				// one of them set, or with another execute type, passes.
				if (initSchemeId.equals(0L) && allSchemeId.equals(0L) && "1".equalsIgnoreCase(executeType)) {
					// The row number is i + 1, so the first entry is reported as row 1.
					errMsg.append(String.format(ResManager.loadKDString("第%s行迁移对象绑定的启动方案/服务流程ID为空，请检查该数据。",
							"MigrateUserGuideSourceVerifyHelper_7", "imsc-dmw-platform", new Object[0]), i + 1))
							.append('\n');
				}
			}
		}

		if (errMsg.length() > 0) {
			view.showErrorNotification(errMsg.toString());
		}

		return errMsg.length() > 0;
	}

	/**
	 * Records every check item that calls a service flow (callmethod "C") whose flow id is absent
	 * from isc_service_flow. The ids are gathered first so one keyed query answers all items; the
	 * loop then walks the rows again and sends each missing flow to buildEntryMap with the item's
	 * own solution package and no migration object.
	 */
	public static void verifyCheckItemServiceFlowResource(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		// 校验检查项引用的服务流程是否存在
		DynamicObjectCollection checkEntryEntity = view.getModel().getEntryEntity("checktreeentryentity");
		Set<Long> serviceFlowIdSet = (Set) checkEntryEntity.stream()
				.filter(o -> "C".equals(DynamicObjectUtils.getString(o.getDynamicObject("checkitem"), "callmethod")))
				.map(o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("checkitem"), "serviceflowid"))
				.collect(Collectors.toSet());
		// Nothing to check when no check item calls a service flow.
		if(CommonUtils.isNull(serviceFlowIdSet)){
			return;
		}
		List<Object> existFlowIdList = QueryServiceHelper.queryPrimaryKeys(
				"isc_service_flow", new QFilter[]{new QFilter("id", QCP.in, serviceFlowIdSet)},
				null, -1);
		long packageId = 0L;
		String packageNum = "";
		String packageName = "";
		// The package fields are reassigned for every matching item before use, so no value
		// carries over between rows.
		for (DynamicObject checkEntryDynObj : checkEntryEntity) {
			DynamicObject checkItemDynObj = checkEntryDynObj.getDynamicObject("checkitem");
			if (checkItemDynObj != null && "C".equals(DynamicObjectUtils.getString(checkItemDynObj, "callmethod"))) {
				packageId = checkItemDynObj.getLong("solutionpackageid");
				packageNum = checkItemDynObj.getString("solutionpackagenum");
				packageName = checkItemDynObj.getString("solutionpackage");
				long serviceFlowId = checkItemDynObj.getLong("serviceflowid");
				// An empty query result means none of the flows exist, so every such item falls
				// through and is recorded.
				if (!CommonUtils.isNull(existFlowIdList) && existFlowIdList.contains(serviceFlowId)) {
					continue;
				}
				buildEntryMap(view, entryEntityMap,
						null,"isc_service_flow", checkItemDynObj.getString("serviceflowname"), serviceFlowId,
						packageId, packageNum, packageName);
			}
		}
	}
	// 校验迁移对象中选择的方案是否存在
	public static Map<Object, Map<String, Object>> verifyScheme(IFormView view) {

		// Starts the shared result map that the other verify methods later extend.
		IDataModel model = view.getModel();
		DynamicObjectCollection migObjEntity = model.getEntryEntity("migtreeentryentity");
		Map<Object, Map<String, Object>> entryEntityMap = new HashMap<>(8);
		// Ids are split by each row's schemetype, but below a row passes if its id is found in
		// either entity, so a type mismatch alone is not reported.
		Map<String, Set<Long>> migSchemeMap = getObjSchemeIdMap(view);
		Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
		Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
		String migrationModel = (String) model.getValue("migrationmodel");
		QFilter schemeFilter = new QFilter("id", QCP.in, migSchemeIdSet);
		QFilter serviceFilter = new QFilter("id", QCP.in, migServiceIdSet);

		List<Object> schemeIdList = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
				new QFilter[] { schemeFilter }, "id", -1);
		List<Object> serviceIdList = QueryServiceHelper.queryPrimaryKeys("isc_service_flow",
				new QFilter[] { serviceFilter }, "id", -1);

		DynamicObject entry;
		DynamicObject migObj;
		for (int i = 0; i < migObjEntity.size(); ++i) {
			entry = migObjEntity.get(i);
			migObj = entry.getDynamicObject("migrateobjectexec");
			if (migObj != null) {
				String initAllId;
				String initAllName;
				// Migration model "A" reads the initialization scheme fields; every other value
				// reads the full scheme fields, matching getObjSchemeIdMap.
				if (migrationModel.equals("A")) {
					initAllId = "initschemeid";
					initAllName = "initschemename";
				} else {
					initAllId = "allschemeid";
					initAllName = "allschemename";
				}
				long id = migObj.getLong(initAllId);
				// Rows with no scheme selected (id 0) are not reported by this check.
				if (id != 0) {
					// Example: with schemeIdList [11] and serviceIdList [22], an id of 33 is
					// recorded under key 33, while 11 or 22 passes.
					Object schemeId = migObj.get(initAllId);
					if (!schemeIdList.contains(schemeId) && !serviceIdList.contains(schemeId)) {
						// The entry's schemetype becomes the reported integration type, and the
						// migration object's primary key is stored with it.
						buildEntryMap(view, entryEntityMap, migObj.getPkValue(), entry.getString("schemetype"),
								migObj.getString(initAllName), migObj.getLong(initAllId),
								migObj.getLong("solutionpackageid"), migObj.getString("solutionpackagenum"),
								migObj.getString("solutionpackage"));
					}
				}
			}
		}
		return entryEntityMap;
	}

	/**
	 * Runs the fixed-resource checks only for projects whose form is dmw_migrateproject_eas; for
	 * any other project it adds nothing. Each check writes into the same map keyed by resource id,
	 * so a later check reporting the same id overwrites the earlier details.
	 */
	public static void verifyFixedSource(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		String billFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
		if("dmw_migrateproject_eas".equals(billFormId)){
			verifyIntegrateObject(view, entryEntityMap);
			verifyApi(view, entryEntityMap);
			findIscRule(view, entryEntityMap);
		}
	}

	public static void findIscRule(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		// Each dmw_preonline_deploy row names a resource by entity (restype) and id (resid); all
		// rows passing the common all-data filter are checked.
		DynamicObjectCollection queryList = QueryServiceHelper.query("dmw_preonline_deploy",
				"restype,resnumber,resname,resid,respackage,respackageid,respackagenum", QFilterUtils.getAllDataQFilter().toArray());
		// Groups resource ids by entity so each entity needs one query: rows (A,1), (A,2), (B,5)
		// give A→[1,2] and B→[5].
		Map<String, List<Long>> resDatas = new HashMap<>(16);
		for (DynamicObject query : queryList) {
			String resType = query.getString("restype");
			Long resId = query.getLong("resid");
			resDatas.putIfAbsent(resType, new ArrayList<>(16));
			List<Long> longs = resDatas.get(resType);
			longs.add(resId);
		}

		Map<String, Set<Long>> resDbDatas = new HashMap<>(16);
		for (Map.Entry<String, List<Long>> entry : resDatas.entrySet()) {
			if (CollectionUtils.isEmpty(entry.getValue())) {
				continue;
			}
			QFilter qFilter = new QFilter("id", QCP.in, entry.getValue());
			// The restype value itself is used as the entity name to query, so each stored type
			// must be a queryable entity number.
			DynamicObjectCollection ids = QueryServiceHelper.query(entry.getKey(), "id", qFilter.toArray());
			Set<Long> idList = ids.stream().map(n -> n.getLong("id")).collect(Collectors.toSet());
			resDbDatas.put(entry.getKey(), idList);
		}

		// Second pass over the same rows: any resid absent from its entity's found ids is
		// recorded; with A found {1}, row (A,2) is recorded under key 2.
		for (DynamicObject query : queryList) {
			String resType = query.getString("restype");
			String resName = query.getString("resname");
			Long resId = query.getLong("resid");
			Long resPackageId = query.getLong("respackageid");
			String resPackageNum = query.getString("respackagenum");
			String resPackageName = query.getString("respackage");
			// 判断id是否存在
			Set<Long> dbIds = resDbDatas.get(resType);
			if (!dbIds.contains(resId)) {
				buildEntryMap(view, entryEntityMap, null, resType, resName, resId,
						resPackageId, resPackageNum, resPackageName);
			}
		}
	}

	/**
	 * Collects the schemes and service flows the checked migration options need and records each
	 * one missing from its entity; only EAS migration projects are checked. Ids and names are kept
	 * in parallel lists, so index i of an id list matches index i of its name list, and every
	 * addition appends to both together.
	 */
	public static void verifyRelyResources(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		String billFormId = MigrateUserGuideProjectHelper.getProjectFormIdByUserGuide(view);
		if(!"dmw_migrateproject_eas".equals(billFormId)) {
			return;
		}
		IDataModel model = view.getModel();
		DynamicObjectCollection migObjEntity = model.getEntryEntity("migtreeentryentity");
		List<Long> migSchemeIdList = new ArrayList<>(8);
		List<String> migSchemeNameList = new ArrayList<>(8);
		List<Long> migServiceIdList = new ArrayList<>(8);
		List<String> migServiceNameList = new ArrayList<>(8);
		String migrationModel = (String) model.getValue("migrationmodel");
		boolean ifMigMidTable = false;
		boolean ifEnableInvalid = false;
		for (DynamicObject entry: migObjEntity) {
			DynamicObject migObj = entry.getDynamicObject("migrateobjectexec");
			// The page cache holds, under changeDataMark, a JSON map from migration object key to
			// the options the user changed; it is read and parsed again for every row.
			String objectMapMapStr = view.getPageCache().get("changeDataMark");
			Map<Object, Map<String, String>> objectMapMap = (Map<Object, Map<String, String>>) JSON.parseObject(objectMapMapStr, Map.class);
			// When the cached map is empty no row is examined, both flags stay false and both
			// lists stay empty.
			if (MapUtils.isNotEmpty(objectMapMap) && migObj != null) {
				boolean migBotp;
				boolean migDap;
				boolean migRecord;
				boolean tempInvalid;
				Map<String, String> dataMap = objectMapMap.get(migObj.getPkValue());
				// Cached values take precedence over the stored migration object; they arrive as
				// strings, and Boolean.parseBoolean turns a missing key into false.
				if (dataMap != null && !dataMap.isEmpty()) {
					migBotp = Boolean.parseBoolean(dataMap.get("migbotp"));
					migDap = Boolean.parseBoolean(dataMap.get("migdap"));
					migRecord = Boolean.parseBoolean(dataMap.get("migrecord"));
					tempInvalid = Boolean.parseBoolean(dataMap.get("enableinvaliddata"));
				} else {
				// 初始化、全量
					String migrateModel = (String) model.getValue("migrationmodel");
					// Without cached changes, model "B" reads the full-migration flags and any
					// other value reads the initialization flags.
					if ("B".equals(migrateModel)) {
						migBotp = migObj.getBoolean("migbotpall");
						migDap = migObj.getBoolean("migdapall");
						migRecord = migObj.getBoolean("migrecordall");
					} else {
						migBotp = migObj.getBoolean("migbotpini");
						migDap = migObj.getBoolean("migdapini");
						migRecord = migObj.getBoolean("migrecordini");
					}

					tempInvalid = migObj.getBoolean("enableinvaliddata");
				}

				// The invalid-data flag is read before the skip below, so an object with all three
				// options off still adds the invalid-data flow.
				if (tempInvalid) {
					ifEnableInvalid = true;
				}

				if (!migBotp && !migDap && !migRecord) {
					continue;
				}

				// BOTP or DAP migration needs the BOTP middle-table initialization flow, added
				// once after the loop however many objects ask for it.
				if (migBotp || migDap) {
					ifMigMidTable = true;
				}

				setMigObjSchemeFlowId(migrationModel, migSchemeIdList, migSchemeNameList, migServiceIdList,
						migServiceNameList, migObj, migBotp, migDap, migRecord);
			}
		}
		// Fixed flows are appended to both parallel lists at once to keep ids and names aligned.
		if (ifMigMidTable) {
			migServiceIdList.add(SERVICEFLOWID);
			String botpMidTable = ResManager.loadKDString("预制flow_IMSC_BOTP中间表_初始化（EAS-星瀚）","MigrateUserGuideSourceVerifyHelper_8", "imsc-dmw-platform", new Object[0]);
			migServiceNameList.add(botpMidTable);
		}
		if (ifEnableInvalid) {
			migServiceIdList.add(DmwMigrateuserguide.ENABLE_SCHEME_ID);
			String tempName = ResManager.loadKDString("预制flow_IMSC_EAS失效状态数据处理（EAS-星瀚）", "MigrateUserGuideSourceVerifyHelper_10", "imsc-dmw-platform", new Object[0]);
			migServiceNameList.add(tempName);
		}

		String packageName = ResManager.loadKDString("实施服务云补充方案forEAS（EAS-星瀚）",
                    "MigrateUserGuideSourceVerifyHelper_6", "imsc-dmw-platform", new Object[0]);
		// 校验获取到的迁移方案是否存在
		QFilter schemeFilter = new QFilter("id", QCP.in, migSchemeIdList);
		List<Object> existSchemeIdList = QueryServiceHelper.queryPrimaryKeys("isc_data_copy_trigger",
				schemeFilter.toArray(), "id", -1);
		// Every missing scheme is reported under the same fixed solution package; example: ids
		// [7,8] with only 7 found record 8 with the name at index 1.
		for (int i = 0; i < migSchemeIdList.size(); ++i) {
			if (!existSchemeIdList.contains(migSchemeIdList.get(i))) {
				buildEntryMap(view, entryEntityMap,
						null, "isc_data_copy_trigger", migSchemeNameList.get(i), migSchemeIdList.get(i),
						2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
			}
		}

		// 校验获取到的服务流程是否存在
		QFilter serviceFilter = new QFilter("id", QCP.in, migServiceIdList);
		List<Object> existServiceIdList = QueryServiceHelper.queryPrimaryKeys("isc_service_flow",
				serviceFilter.toArray(), "id", -1);
		// These two flow ids are reported under a different solution package, chosen below instead
		// of the default one.
		Set<Long> specialFlow = new HashSet<>(2);
		specialFlow.add(2084281971063778304L);
		specialFlow.add(2084278913038552064L);
        for (int i = 0; i < migServiceIdList.size(); ++i) {
			if (!existServiceIdList.contains(migServiceIdList.get(i))) {
				long packageId = 2021892349952640000L;
				String packageNum = "KD_ISC_IMSC_EAS(EAS-IERP)";
				if (specialFlow.contains(migServiceIdList.get(i))) {
					packageId = 2073850447197634560L;
					packageNum = "KD_ISC_CAL_EAS(EAS-IERP)";
					packageName = ResManager.loadKDString("存货核算forEAS（EAS-星瀚）", "MigrateUserGuideSourceVerifyHelper_9", "imsc-dmw-platform", new Object[0]);
				}
				buildEntryMap(view, entryEntityMap,
						null, "isc_service_flow", migServiceNameList.get(i), migServiceIdList.get(i),
						packageId, packageNum, packageName);
			}
		}
	}

	/**
	 * Sorts an object's three migration options (BOTP, DAP, record) into the scheme or service
	 * lists. Model "B" takes the full-migration type, id and name fields; any other value keeps
	 * the initialization fields. Example: BOTP on with type isc_data_copy_trigger and id 5, DAP on
	 * with another type and id 6, record off: the scheme lists get 5 and the service lists get 6.
	 */
	public static void setMigObjSchemeFlowId(String migrationModel, List<Long> migSchemeIdList,
											 List<String> migSchemeNameList, List<Long> migServiceIdList, List<String> migServiceNameList,
											 DynamicObject migObj, boolean migBotp, boolean migDap, boolean migRecord) {
		String integrateTypeBotp = migObj.getString("inittypebotp");
		String integrateTypeDap = migObj.getString("inittypedap");
		String integrateTypeRecord = migObj.getString("inittyperecord");
		long integrateIdBotp = migObj.getLong("initschemebotpid");
		long integrateIdDap = migObj.getLong("initschemedapid");
		long integrateIdRecord = migObj.getLong("initschemerecordid");
		String integrateNameBotp = migObj.getString("initschemebotp");
		String integrateNameDap = migObj.getString("initschemedap");
		String integrateNameRecord = migObj.getString("initschemerecord");

		if ("B".equals(migrationModel)) {
			integrateTypeBotp = migObj.getString("alltypebotp");
			integrateTypeDap = migObj.getString("alltypedap");
			integrateTypeRecord = migObj.getString("alltyperecord");
			integrateIdBotp = migObj.getLong("allschemebotpid");
			integrateIdDap = migObj.getLong("allschemedapid");
			integrateIdRecord = migObj.getLong("allschemerecordid");
			integrateNameBotp = migObj.getString("allschemebotp");
			integrateNameDap = migObj.getString("allschemedap");
			integrateNameRecord = migObj.getString("allschemerecord");
		}

		// Parallel lists indexed 0 BOTP, 1 DAP, 2 record let one loop handle all three options.
		List<Boolean> boolMigList = new ArrayList<>(3);
		boolMigList.add(migBotp);
		boolMigList.add(migDap);
		boolMigList.add(migRecord);
		List<String> integrateList = new ArrayList<>(3);
		integrateList.add(integrateTypeBotp);
		integrateList.add(integrateTypeDap);
		integrateList.add(integrateTypeRecord);
		List<Long> integrateIdList = new ArrayList<>(3);
		integrateIdList.add(integrateIdBotp);
		integrateIdList.add(integrateIdDap);
		integrateIdList.add(integrateIdRecord);
		List<String> integrateNameList = new ArrayList<>(3);
		integrateNameList.add(integrateNameBotp);
		integrateNameList.add(integrateNameDap);
		integrateNameList.add(integrateNameRecord);

		for (int i = 0; i < boolMigList.size(); i++) {
			boolean boolMig = boolMigList.get(i);
			String integrateType = integrateList.get(i);
			Long integrateId = integrateIdList.get(i);
			String integrateName = integrateNameList.get(i);
			// An enabled option goes to the scheme lists only for isc_data_copy_trigger; any other
			// type goes to the service lists, and disabled options add nothing.
			if (boolMig && "isc_data_copy_trigger".equals(integrateType)) {
				migSchemeIdList.add(integrateId);
				migSchemeNameList.add(integrateName);
			} else if (boolMig) {
				migServiceIdList.add(integrateId);
				migServiceNameList.add(integrateName);
			}
		}
	}

	/**
	 * Only when one of two specific ids is among the selected schemes or service flows does this
	 * require one fixed isc_metadata_schema record, which is recorded with its own package if
	 * absent.
	 */
	private static void verifyIntegrateObject(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		Map<String, Set<Long>> migSchemeMap = getObjSchemeIdMap(view);
		Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
		Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
		if (migSchemeIdSet.contains(1544281110320896000L) || migServiceIdSet.contains(1721678845897315328L)) {
			long[] integrateObjIdArray = { 7361187006201355229L };
			if(!isExist("isc_metadata_schema", integrateObjIdArray)){
				String packageName = ResManager.loadKDString("总账集成forEAS(EAS-星瀚)",
						"MigrateUserGuideSourceVerifyHelper_0", "imsc-dmw-platform", new Object[0]);
				buildEntryMap(view, entryEntityMap,
						null,"isc_metadata_schema", "mservice://gl.OperationWebApi.executeOperation",
						7361187006201355229L, 1545634643930252288L, "KD_ISC_EAS_Voucher(EAS-IERP)", packageName);
			}
		}
	}

	/**
	 * Requires four fixed isc_apic_script records whenever at least one scheme or service flow is
	 * selected; each missing one is recorded under the default EAS package. The same four ids are
	 * enabled in enableScheme.
	 */
	private static void verifyApi(IFormView view, Map<Object, Map<String, Object>> entryEntityMap) {
		Map<String, Set<Long>> migSchemeMap = getObjSchemeIdMap(view);
		Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
		Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);
		if (CommonUtils.isNull(migSchemeIdSet) && CommonUtils.isNull(migServiceIdSet)) {
			return;
		}
		String packageName = ResManager.loadKDString("实施服务云补充方案forEAS（EAS-星瀚）",
				"MigrateUserGuideSourceVerifyHelper_6", "imsc-dmw-platform", new Object[0]);
		if (!QueryServiceHelper.exists("isc_apic_script", 2049889130527129600L)) {
			String name = ResManager.loadKDString("EASID生成星瀚ID接口",
					"MigrateUserGuideSourceVerifyHelper_1", "imsc-dmw-platform", new Object[0]);
			buildEntryMap(view, entryEntityMap,
					null, "isc_apic_script", name, 2049889130527129600L,
					2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
		}

		if (!QueryServiceHelper.exists("isc_apic_script", 2050134440520253440L)) {
			String name = ResManager.loadKDString("EASID拆单生成星瀚ID批量接口",
					"MigrateUserGuideSourceVerifyHelper_2", "imsc-dmw-platform", new Object[0]);
			buildEntryMap(view, entryEntityMap,
					null, "isc_apic_script", name, 2050134440520253440L,
					2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
		}

		if (!QueryServiceHelper.exists("isc_apic_script", 2061500702538085376L)) {
			String name = ResManager.loadKDString("EASID生成星瀚ID批量接口",
					"MigrateUserGuideSourceVerifyHelper_3", "imsc-dmw-platform", new Object[0]);
			buildEntryMap(view, entryEntityMap,
					null, "isc_apic_script", name, 2061500702538085376L,
					2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
		}

		if (!QueryServiceHelper.exists("isc_apic_script", 2089284213516860416L)) {
			String name = ResManager.loadKDString("检查项自定义api",
					"MigrateUserGuideSourceVerifyHelper_5", "imsc-dmw-platform", new Object[0]);
			buildEntryMap(view, entryEntityMap,
					null, "isc_apic_script", name, 2089284213516860416L,
					2021892349952640000L, "KD_ISC_IMSC_EAS(EAS-IERP)", packageName);
		}
	}

	/**
	 * True only when every id in the array is found. The found count is compared with the array
	 * length, so a repeated id counts twice: {5,5} with 5 present finds one key and returns false.
	 */
	public static boolean isExist(String entityName, long[] idArray) {
		QFilter qFilter = new QFilter("id", QCP.in, idArray);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName,
				qFilter.toArray(), "id", -1);
		return idList.size() == idArray.length;
	}

	/**
	 * Adds one missing-resource row for the import form. The map key is the resource id, so
	 * reporting the same id twice keeps only the latest details; migObj is null when the resource
	 * is not tied to one migration object.
	 */
	private static void buildEntryMap(IFormView view, Map<Object, Map<String, Object>> entryEntityMap, Object migObj,
									  final String type, final String schemeName, final Long schemeId,
									  final Long packageId, final String packageNum,
									  final String packageName){
		Map<String, Object> map = new HashMap<>(4);
		map.put("migobjtype", MigrateUserGuideProjectHelper.getObjectFormIdByUserGuide(view));
		map.put("migrateobject", migObj);
		map.put("integrattype", type);
		map.put("schemename", schemeName);
		map.put("schemeid", schemeId);
		map.put("solutionpackageid", packageId);
		map.put("solutionpackagenum", packageNum);
		map.put("solutionpackage", packageName);
		entryEntityMap.put(schemeId, map);
	}

	/**
	 * Reads the id selected on each migration object row, choosing the initialization field in
	 * model "A" and the full field otherwise, and skipping rows without an object or with id 0.
	 * Each call builds new sets, so callers may add to them without affecting other callers.
	 */
	private static Map<String, Set<Long>> getObjSchemeIdMap(IFormView view) {
		IDataModel model = view.getModel();
		DynamicObjectCollection migObjEntity = model.getEntryEntity("migtreeentryentity");
		Map<String, Set<Long>> schemeIdMap = new HashMap<>(2);
		Set<Long> migSchemeIdSet = new HashSet<>(8);
		Set<Long> migServiceIdSet = new HashSet<>(8);
		String migrationModel = (String) model.getValue("migrationmodel");
		DynamicObject entry;
		for (int i = 0; i < migObjEntity.size(); ++i) {
			entry = migObjEntity.get(i);
			DynamicObject migObj = entry.getDynamicObject("migrateobjectexec");
			String initType = entry.getString("schemetype");
			if (migObj != null) {
				String initAllId = migrationModel.equals("A") ? "initschemeid" : "allschemeid";
				long id = migObj.getLong(initAllId);
				if (id != 0L) {
					// Only isc_data_copy_trigger rows count as schemes; every other scheme type
					// goes to the service set.
					if (initType.equals("isc_data_copy_trigger")) {
						migSchemeIdSet.add(id);
					} else {
						migServiceIdSet.add(id);
					}
				}
			}
		}
		schemeIdMap.put(SCHEME, migSchemeIdSet);
		schemeIdMap.put(SERVICE, migServiceIdSet);
		return schemeIdMap;
	}

	/**
	 * Returns true only when the newest cloud application of the current tenant and account,
	 * whatever its status, answers a GET on its target URL with code 200. No application, a
	 * connect time over one second, or any other IO error yields false.
	 */
	public static boolean verifyWebsite() {
		DynamicObject cloudApp = getCloudApp(true);
		if (cloudApp == null) {
			return false;
		}
		String urlString = cloudApp.getString("targeturl");

		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(1000);
			// 获取响应码
			int responseCode = connection.getResponseCode();
			// 判断响应码
			return responseCode == 200;
		} catch (IOException e) {
			logger.error("网址无法连接", e);
			return false;
		}
	}

	/**
	 * Opens a modal import form carrying the missing-resource map as JSON under migobjentryentity.
	 * When connected, the online form gets a close callback for the plugin plus keystatus, true
	 * only when the stored application's status is S; otherwise the manual form gets just the map.
	 */
	public static void openImportInterface(IFormPlugin plugin, IFormView view, boolean isConnected,
										   Map<Object, Map<String, Object>> entryEntityMap) {

		// 已连接网址时打开在线导入页面，否则打开手动导入页面
		IDataModel model = view.getModel();
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Unlike verifyWebsite, this lookup considers only applications with status S or F.
		DynamicObject cloudApp = getCloudApp(false);
		String json = JSONObject.toJSONString(entryEntityMap);
		if (isConnected) {
			boolean keyStatus = cloudApp != null && "S".equals(cloudApp.get("billstatus"));
			parameter.setFormId("dmw_res_import_online");
			parameter.setCustomParam("migobjentryentity", json);
			parameter.setCloseCallBack(new CloseCallBack(plugin, "dmw_res_import_online"));
			parameter.setCustomParam("keystatus", keyStatus);
		} else {
			parameter.setFormId("dmw_res_import_manual");
			parameter.setCustomParam("migobjentryentity", json);
		}
		view.showForm(parameter);
	}

	/**
	 * Finds the cloud application of the current tenant and account with the highest version, or
	 * null if none. A ping lookup ignores status; otherwise only statuses S and F qualify.
	 */
	public static DynamicObject getCloudApp(boolean isPing) {
		String accountId = RequestContext.get().getAccountId();
		String tenantId = RequestContext.get().getTenantId();
		List<String> statusList = new ArrayList<>(2);
		statusList.add(KEY_STATUS_S);
		statusList.add(KEY_STATUS_F);
		QFilter qFilter = new QFilter("tenantid", "=", tenantId);
		qFilter.and(new QFilter("accountid", "=", accountId));
		if (!isPing) {
			qFilter.and(new QFilter("billstatus", "in", statusList));
		}
		// Sorted by version descending and limited to one row, so only the newest match is read.
		DynamicObjectCollection cloudApplication = QueryServiceHelper.query("res_pub_thirdapp_apply",
				"billstatus,targeturl,version", new QFilter[] { qFilter }, "version DESC", 1);
		if (cloudApplication == null || cloudApplication.isEmpty()) {
			return null;
		}
		return cloudApplication.get(0);
	}

	/**
	 * Enables or releases everything the selected migration objects and check items rely on. It
	 * starts from the selected schemes and service flows, adds flows called by check items, then
	 * reads the resource lines of those flows: referenced copy triggers join the scheme set and
	 * referenced flows a separate set. Operation results are not checked.
	 */
	public static void enableScheme(IFormView view) {
		Map<String, Set<Long>> migSchemeMap = getObjSchemeIdMap(view);
		Set<Long> migSchemeIdSet = migSchemeMap.get(SCHEME);
		Set<Long> migServiceIdSet = migSchemeMap.get(SERVICE);

		// 检查项调用的服务流程一并发布
		DynamicObjectCollection checkEntryEntity = view.getModel().getEntryEntity("checktreeentryentity");
		Set<Long> serviceFlowIdSet = (Set) checkEntryEntity.stream()
				.filter(o -> "C".equals(DynamicObjectUtils.getString(o.getDynamicObject("checkitem"), "callmethod")))
				.map(o -> DynamicObjectUtils.getPkValue(o.getDynamicObject("checkitem"), "serviceflowid"))
				.collect(Collectors.toSet());
		if (!CommonUtils.isNull(serviceFlowIdSet)) {
			migServiceIdSet.addAll(serviceFlowIdSet);
		}

		Long[] migServiceIdArray = migServiceIdSet.toArray(new Long[0]);
		Long[] apiId = {2049889130527129600L, 2050134440520253440L, 2061500702538085376L, 2089284213516860416L};

		// Only resource lines of category service flow or copy trigger are returned, and each
		// returned row carries one such line.
		QFilter serviceFilter = new QFilter("id", QCP.in, migServiceIdArray);
		serviceFilter.and("resources.res_category", QCP.in, new String[]{"isc_service_flow","isc_data_copy_trigger"});
		DynamicObjectCollection serviceArray = QueryServiceHelper.query("isc_service_flow",
				"id,resources,resources.res_category,resources.res_ref,resources.res_alias,resources.res_source_text",
				serviceFilter.toArray());
		Set<Long> serviceSourceIdSet = new HashSet<>(8);
		for (DynamicObject service : serviceArray) {
			String category = service.getString("resources.res_category");
			Long serviceSourceId = service.getLong("resources.res_ref");
			// Resource lines without a reference are skipped.
			if (CommonUtils.isNull(serviceSourceId)) {
				continue;
			}
			if ("isc_data_copy_trigger".equals(category)) {
				migSchemeIdSet.add(serviceSourceId);
			} else if ("isc_service_flow".equals(category)) {
				serviceSourceIdSet.add(serviceSourceId);
			}
		}
		// These fixed flows are released on every call, whether selected or not. The first two
		// match specialFlow in verifyRelyResources.
		serviceSourceIdSet.add(2084281971063778304L);
		serviceSourceIdSet.add(2084278913038552064L);
		serviceSourceIdSet.add(2046660515790369792L);
		serviceSourceIdSet.add(2046535188065858560L);
		serviceSourceIdSet.add(DmwMigrateuserguide.ENABLE_SCHEME_ID);
		serviceSourceIdSet.add(SERVICEFLOWID);
		serviceSourceIdSet.add(2219128533463083008L);
		serviceSourceIdSet.add(2218138475830544384L);
		serviceSourceIdSet.add(2197941812012780544L);
		Long[] serviceSourceArray = serviceSourceIdSet.toArray(new Long[0]);
		Long[] migSchemeIdArray = migSchemeIdSet.toArray(new Long[0]);
		// Referenced and fixed flows are released first, then copy triggers enabled, then the
		// selected flows that use them released, then the four API scripts enabled.
		OperationServiceHelper.executeOperate("release", "isc_service_flow", serviceSourceArray, OperateOption.create());
		OperationServiceHelper.executeOperate("enable", "isc_data_copy_trigger", migSchemeIdArray, OperateOption.create());
		OperationServiceHelper.executeOperate("release", "isc_service_flow", migServiceIdArray, OperateOption.create());
		OperationServiceHelper.executeOperate("enable", "isc_apic_script", apiId, OperateOption.create());
	}
}
