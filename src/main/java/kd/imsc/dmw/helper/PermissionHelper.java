/*
 * Checks the current user's permission items on form entities and builds the filter that limits
 * import targets to licensed clouds. checkPermission resolves the entity from the view, looks up
 * permission item names for the message, and throws on the first item the user lacks.
 * buildImpTargetQFilter sorts ImpTarCloudEnum codes by type into always-allowed, cloud-licensed
 * and group-licensed lists, then ORs one condition per list. The resulting filter string is stored
 * in the form's page cache and reused on later calls.
 */
package kd.imsc.dmw.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.consts.ImpTarCloudEnum;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.license.LicenseHelper;
import kd.imsc.dmw.utils.QFilterUtils;

public class PermissionHelper {

    private static final Log logger = LogFactory.getLog(PermissionHelper.class);

    /**
     * 存放权限过滤条件
     */
    private static final String LICENCES_KEY = "i_t_l_p";

    public final static String IMSC_CHECK_REPAIR = "4LZ195+J5E30";

    public final static String IMSC_DMW_CHECK = "4LZ15+4444IQ";

    public final static String IMSC_DMW_UPDATECHECK_PARAM = "4TP+NKO7H64E";

    public final static String IMSC_DMW_RESERVT_CHECKPARAM = "4TP+RZP+11MC";

    public final static String IMSC_MIGRATE_EXEC = "4M/H7HJLM6=V";

    public final static String IMSC_MARK_COMPLETE = "4M/HAKWAHJKO";

    public final static String IMSC_VIEW_LOG = "4M/HDY7QQ6KA";

    public static final String ISCQX06 = "1O5/61259CWS";

    public static final String ISCQX37 = "2F0/XKR9O2+F";

    public static final String ISCQX03 = "1O5+X0V9AM=+";

    public static final String QXX0021 = "4730fc9f000004ae";

    public static final String QXX0002 = "47156aff000000ac";

    public static final String QXX0003 = "4715a0df000000ac";


    /**
     * 判断当前用户是否有单据的指定权限项
     *
     * @param entityNumber
     * @param permItemId
     */
    public static boolean hasPermission(String entityNumber, String permItemId) {
        // An empty entity number yields false without any metadata or permission lookup.
        if (StringUtils.isEmpty(entityNumber)) {
            return false;
        }
        // The permission check is scoped by the entity's app id and the current user id.
        String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        return PermissionServiceHelper.checkPermission(Long.valueOf(UserServiceHelper.getCurrentUserId()), appId, entityNumber, permItemId);
    }


    /**
     * 校验权限项，无权限时抛出异常
     *
     * @param view
     * @param entityNum
     * @param permItemIds
     */
    public static void checkPermission(IFormView view, String entityNum, String... permItemIds) {
        // A non-null view overrides entityNum with the view's own entity: the bill form id for
        // list views, or the model's entity name otherwise.
        String permEntityNumber = entityNum;
        if (view != null) {
            String entityName;
            if (view instanceof ListView) {
                entityName = ((ListView) view).getBillFormId();
            } else {
                entityName = view.getModel().getDataEntity().getDataEntityType().getName();
            }
            permEntityNumber = entityName;
            logger.info("PermissionHelper.checkPermission do update entityNum" + entityName);
            // The user-guide forms are mapped to their project entity. For example, entityNum
            // "dmw_migrateproject" with view entity "dmw_migrateuserguide_nc" checks
            // "dmw_migrateproject_nc". Any other guide entity is checked as is.
            if ("dmw_migrateproject".equals(entityNum)) {
                //迁移项目检查EAS权限
                if ("dmw_migrateuserguide_eas".equals(entityName)) {
                    permEntityNumber = "dmw_migrateproject_eas";
                }
                //迁移项目检查NC权限
                if ("dmw_migrateuserguide_nc".equals(entityName)) {
                    permEntityNumber = "dmw_migrateproject_nc";
                }

                //迁移项目检查ECC权限
                if ("dmw_migrateuserguide_ecc".equals(entityName)) {
                    permEntityNumber = "dmw_migrateproject_ecc";
                }
            }
        }
        // The entity display name is used only in the denial message.
        String entityName = EntityMetadataCache.getDataEntityType(permEntityNumber).getDisplayName().getLocaleValue();
        List<String> ids = Arrays.asList(permItemIds);
        QFilter idInFilter = QFilterUtils.getIdInFilter(ids);
        // All item names come from one query by id. An id with no row shows as null in the
        // message.
        DynamicObjectCollection nameMap = QueryServiceHelper.query("perm_permitem", "id,name", idInFilter.toArray());
        Map<String, Object> idMap = new HashMap<>(16);
        for (DynamicObject dbPerm : nameMap) {
            idMap.put(dbPerm.getString("id"), dbPerm.getString("name"));
        }
        // Items are checked in the given order, and the first missing one throws, so later items
        // are not reported.
        for (String permItemId : permItemIds) {
            boolean hasExportPermission = hasPermission(permEntityNumber, permItemId);
            if (!hasExportPermission) {
                String permTips = String.format(ResManager.loadKDString("没有单据\"%1$s\"的\"%2$s\"权限，请添加权限后再试。", "PermissionUtils_0", "imsc-dmw-platform", new Object[0]), entityName, idMap.get(permItemId));
                throw new DmwBizException(permTips);
            }
        }
    }



    /**
     * 构造权限信息
     */
    public static QFilter buildImpTargetQFilter(IFormView formView) {
        // Without a view there is no page cache, so no filter is built.
        if (formView == null) {
            return null;
        }

        // A cached filter string is parsed back, so license lookups run once per page. Nothing is
        // cached when the result is null, so that case is recomputed on every call.
        String licenceKey = formView.getPageCache().get(LICENCES_KEY) ;
        if (StringUtils.isNotEmpty(licenceKey)) {
            return  QFilter.of(licenceKey) ;
        }

        List<String> allowList = new ArrayList<>(4) ;
        List<String> cloudList = new ArrayList<>(4) ;
        List<String> featureList = new ArrayList<>(4) ;

        // Type 0 codes are allowed without a license check, type 1 codes are checked by module and
        // type 2 codes by group. Other types are ignored.
        ImpTarCloudEnum[] values = ImpTarCloudEnum.values();
        for (ImpTarCloudEnum value : values) {
            switch (value.getType()) {
                case 0:
                    allowList.add(value.getCode()) ;
                    break;
                case 1:
                    cloudList.add(value.getCode()) ;
                    break;
                case 2:
                    featureList.add(value.getCode()) ;
                    break;
                default:
                    break;
            }
        }

        QFilter filter = null ;
        if (CollectionUtils.isNotEmpty(allowList)) {
            logger.info("Check Base {}", allowList);
            filter = new QFilter("cloud", "in", allowList);
        }

        // key云，value是否获取到license
        if (CollectionUtils.isNotEmpty(cloudList)) {
            Map<String, Boolean> licenceMap = LicenseHelper.checkLicenseByModules(cloudList);
            logger.info("Check License {}", JSON.toJSONString(licenceMap));
            if (licenceMap != null && !licenceMap.isEmpty()) {
                List<String> keyList = new ArrayList<>(licenceMap.size()) ;
                Set<Map.Entry<String, Boolean>> entries = licenceMap.entrySet();
                for (Map.Entry<String, Boolean> entry : entries) {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();
                    // Only entries that are explicitly true count; null or false excludes the
                    // cloud.
                    if (value != null && value) {
                        keyList.add(key) ;
                    }
                }
                if (CollectionUtils.isNotEmpty(keyList)) {
                    // For example, allowList [A] with license results {B:true, C:false} gives
                    // cloud in (A) OR (checkgroup = "1" AND cloud in (B)).
                    QFilter qFilter = new QFilter("checkgroup", "=", String.valueOf(1)).and("cloud", "in", keyList);
                    if (filter == null) {
                        filter = qFilter ;
                    } else {
                        filter.or(qFilter) ;
                    }
                }
            }
        }

        // key为模块，value为是否获取到license
        if (CollectionUtils.isNotEmpty(featureList)) {
            Map<String, Boolean> groupMap = LicenseHelper.checkLicenseByGroups(featureList);
            logger.info("Check feature {}", JSON.toJSONString(groupMap));
            if (groupMap != null && !groupMap.isEmpty()) {
                List<String> keyList = new ArrayList<>(groupMap.size()) ;
                Set<Map.Entry<String, Boolean>> entries = groupMap.entrySet();
                for (Map.Entry<String, Boolean> entry : entries) {
                    String key = entry.getKey();
                    Boolean value = entry.getValue();
                    if (value != null && value) {
                        keyList.add(key) ;
                    }
                }
                if (CollectionUtils.isNotEmpty(keyList)) {
                    // Group-licensed targets are matched the same way but with checkgroup "2".
                    QFilter qFilter = new QFilter("checkgroup", "=", String.valueOf(2)).and("cloud", "in", keyList);
                    if (filter == null) {
                        filter = qFilter ;
                    } else {
                        filter.or(qFilter) ;
                    }
                }
            }
        }

        if (filter != null) {
            formView.getPageCache().put(LICENCES_KEY, filter.toString()) ;
        }

        // Null when no code is always allowed and no license check succeeded.
        return filter ;
    }

}
