/*
 * Asks the platform license service, with one call per code, whether each cloud or function group
 * is licensed, and returns the answers keyed by the codes passed in.
 */
package kd.imsc.dmw.helper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 许可检查：向平台许可服务查询各云、各功能分组是否已获许可
 */
public class LicenseHelper {

    private LicenseHelper() {
    }

    /**
     * @param clouds 云编码
     * @return {云编码: 是否获得许可}
     */
    public static Map<String, Boolean> checkLicenseByModules(List<String> clouds) {
        // A null list fails at size(), and duplicate codes collapse into one map entry.
        Map<String, Boolean> result = new HashMap<>(clouds.size());
        for (String cloud : clouds) {
            result.put(cloud, LicenseServiceHelper.checkCloudLicense(cloud));
        }
        return result;
    }

    /**
     * @param groups 功能分组编码
     * @return {功能分组编码: 是否获得许可}
     */
    public static Map<String, Boolean> checkLicenseByGroups(List<String> groups) {
        Map<String, Boolean> result = new HashMap<>(groups.size());
        for (String group : groups) {
            result.put(group, LicenseServiceHelper.checkGroupLicense(group));
        }
        return result;
    }
}
