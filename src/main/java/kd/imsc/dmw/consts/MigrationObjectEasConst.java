/*
 * Lists the field keys of an EAS migration object record. Most settings come in two parallel sets,
 * one named init and one named all. Each set has a support flag, a must flag, an integration type
 * and a scheme, and the scheme is split into name and id keys. Three further channels, BOTP, DAP
 * and record, each repeat a flag, a type and a scheme key for both sets, with matching scheme id
 * keys at the end.
 */
package kd.imsc.dmw.consts;

/**
 * @Classname MigrationObjectEasConst
 * @Description 切换界面eas常量
 **/
public class MigrationObjectEasConst {
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    /**
     * 是否支持业务初始化
     */
    public static final String IS_SUPPORT_INIT = "issupportinit";
    public static final String GROUP = "group";
    public static final String SORT_NUM = "sortnum";
    public static final String IS_INIT_MUST = "isinitmust";
    public static final String INIT_INTEGRAT_TYPE = "initintegrattype";

    /**
     * Deprecated single scheme key; the name and id keys that follow hold the init scheme as two
     * fields.
     */
    @Deprecated
    public static final String INIT_SCHEME = "initscheme";

    public static final String INIT_SCHEME_NAME = "initschemename";
    public static final String INIT_SCHEME_ID = "initschemeid";

    public static final String IS_SUPPORT_ALL = "issupportall";
    /**
     * Value is fisallmust, with a leading f that its init counterpart isinitmust lacks.
     */
    public static final String IS_ALL_MUST = "fisallmust";
    public static final String ALL_INTEGRAT_TYPE = "allintegrattype";

    @Deprecated
    public static final String ALL_SCHEME = "allscheme";

    public static final String ALL_SCHEME_NAME = "allschemename";
    public static final String ALL_SCHEME_ID = "allschemeid";

    public static final String EAS_OBJECT_RELYS = "easobjectrelys";
    public static final String STARVAST_OBJECT = "starvastobject";

    /**
     * Deprecated like the other single keys; the name and id keys below hold the object as two
     * fields.
     */
    @Deprecated
    public static final String EAS_OBJECT = "easobject";
    public static final String EAS_OBJECT_NAME = "easobjectname";
    public static final String EAS_OBJECT_ID = "easobjectid";
    public static final String SOLUTION_PACKAGE = "solutionpackage";
    public static final String SOLUTION_PACKAGE_NUM = "solutionpackagenum";
    public static final String SOLUTION_PACKAGE_ID = "solutionpackageid";

    /**
     * Init settings per channel: a mig flag, a type key and a scheme key for BOTP, DAP and record
     * in turn.
     */
    public static final String MIG_BOTP_INI = "migbotpini";
    public static final String INIT_TYPE_BOTP = "inittypebotp";
    public static final String INIT_SCHEME_BOTP = "initschemebotp";
    public static final String MIG_DAP_INI = "migdapini";
    public static final String INIT_TYPE_DAP = "inittypedap";
    public static final String INIT_SCHEME_DAP = "initschemedap";
    public static final String MIG_RECORD_INI = "migrecordini";
    public static final String INIT_TYPE_RECORD = "inittyperecord";
    public static final String INIT_SCHEME_RECORD = "initschemerecord";

    public static final String MIG_BOTP_ALL = "migbotpall";
    public static final String ALL_TYPE_BOTP = "alltypebotp";
    public static final String ALL_SCHEME_BOTP = "allschemebotp";
    public static final String MIG_DAP_ALL = "migdapall";
    public static final String ALL_TYPE_DAP = "alltypedap";
    public static final String ALL_SCHEME_DAP = "allschemedap";
    public static final String MIG_RECORD_ALL = "migrecordall";
    public static final String ALL_TYPE_RECORD = "alltyperecord";
    public static final String ALL_SCHEME_RECORD = "allschemerecord";

    /**
     * Id keys for the per-channel init schemes, followed by the all schemes, pairing with the
     * scheme keys above.
     */
    public static final String INIT_SCHEME_BOTP_ID = "initschemebotpid";
    public static final String INIT_SCHEME_DAP_ID = "initschemedapid";
    public static final String INIT_SCHEME_RECORD_ID = "initschemerecordid";

    public static final String ALL_SCHEME_BOTP_ID = "allschemebotpid";
    public static final String ALL_SCHEME_DAP_ID = "allschemedapid";
    public static final String ALL_SCHEME_RECORD_ID = "allschemerecordid";

}
