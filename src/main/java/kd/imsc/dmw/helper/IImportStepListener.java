package kd.imsc.dmw.helper;

/**
 * 方案数据包引入的步骤监听
 */
public interface IImportStepListener {

    /**
     * 步骤信息
     */
    void step(String step, boolean isAppend);

    /**
     * 引入失败
     */
    void fail(String reason);

    /**
     * 解析成功
     * @param baseInfo 方案基础信息（JSON）
     * @param mapInfo 方案映射信息（JSON）
     * @param tMapInfo 模板附件信息（Base64序列化的Map）
     */
    void success(String baseInfo, String mapInfo, String tMapInfo);
}
