package kd.imsc.dmw.helper.alerter;

import java.util.List;

import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;

/**
 * 数据告警器：告警不阻断保存，由用户确认
 */
public interface IDataAlerter {

    /**
     * @return 告警信息（String），无告警时返回null或空串
     */
    Object dataAlert(ImportTargetSchemeInfoModel infoModel);

    /**
     * @param alertList 各导入对象的告警（“对象名称#告警信息”），无告警时为null
     * @return 合并后的告警信息
     */
    String alertFormat(List<String> alertList);
}
