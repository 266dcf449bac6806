/*
 * Wraps the install info of one import target, so a job's configuration holds one such entry per
 * target.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 子数据包配置：作业执行时每个导入对象一条
 */
public class SubDataConfigureInfo {

    private SubDataInstallInfo installInfo;

    public SubDataInstallInfo getInstallInfo() {
        return installInfo;
    }

    public void setInstallInfo(SubDataInstallInfo installInfo) {
        this.installInfo = installInfo;
    }
}
