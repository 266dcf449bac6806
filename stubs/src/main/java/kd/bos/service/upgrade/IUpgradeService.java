// Stand-in for the host platform's IUpgradeService: a hook the upgrade runs before an SQL file.
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
