/*
 * Configures the combination check for supplier groups: T_BD_CSSPGroup rows under another fixed
 * group standard id are checked for unique full name plus standard number, within EAS and against
 * platform bd_suppliergroup records.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.checkitems.base;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础资料 相关组合字段唯一性校验 校验类
 */
public class SupplierGroupDuplCheckPlugin extends CombinationVerifyCheckPlugin {

    public SupplierGroupDuplCheckPlugin() {
        super("T_BD_CSSPGroup",
                "SELECT a.fid,a.fnumber,a.fname_l2,a.FDISPLAYNAME_L2,b.fnumber as standard FROM T_BD_CSSPGroup as " +
                        "a left join T_BD_CSSPGroupStandard as b on a.FCSSPGROUPSTANDARDID = b.fid where a" +
                        ".FCSSPGROUPSTANDARDID = '00000000-0000-0000-0000-000000000001BC122A7F'",
                "bd_suppliergroup",
                ResManager.loadKDString("“全称”“供应商分类标准”组合值", "SupplierGroupDuplCheckPlugin_0",
                        "imsc-dmw-platform"));
    }
}
