/*
 * Gathers string keys for one page model: an entry id path and two import-result field paths in
 * entry.field form. A private constructor prevents instances.
 */
package kd.imsc.dmw.common.pagemodel;

/**
 * <p>
 * 收集数据处理（dmw_projectdetail）页面模型：E_ 为分录，EF_ 为分录字段，_Q 为查询用的字段路径
 * </p>
 */
public class DmwProjectdetail {

    /** 收集结果分录id */
    public static final String E_collectresultentry_id = "collectresultentry.id";

    /** 导入结果分录.上报组织 */
    public static final String EF_reportorgid2_Q = "importresultentry.reportorgid2";

    /** 导入结果分录.数据状态 */
    public static final String EF_datastatus_Q = "importresultentry.datastatus";

    private DmwProjectdetail() {
    }
}
