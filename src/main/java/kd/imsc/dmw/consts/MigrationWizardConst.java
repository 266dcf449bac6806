/*
 * Holds the control keys of the migration wizard form, together with the tokens for the three
 * source systems EAS, NC and ECC. The keys are grouped by wizard area: source choice with one
 * prompt tag per system, the four-row layout with guide steps and buttons, scheme configuration
 * entries, the migration flow panels, skip switches, per-system study labels, and link
 * configuration for the reverse SAP path. Many keys come in per-system triples named with EAS, NC
 * or ECC.
 */
package kd.imsc.dmw.consts;

/**
 * @Classname MigrationWizardConst
 * @Description 迁移向导动态表单常量
 **/
public class MigrationWizardConst {
    /**
     * 迁移方式标识定义
     */
    public static final String EAS = "EAS";
    /**
     * Upper-case source tokens, unlike the lower-case form keys in the rest of the class.
     */
    public static final String NC = "NC";
    public static final String ECC = "ECC";
    /**
     * 迁移方式选择
     */
    public static final String SOURCE_SYSTEM="sourcesystem";
    /**
     * One prompt tag per source system, in the same EAS, NC, ECC order.
     */
    public static final String EAS_PROMPT_TAG = "easprompttag";
    public static final String NC_PROMPT_TAG = "ncprompttag";
    public static final String ECC_PROMPT_TAG = "eccprompttag";
    /**
     * 异构迁移流程
     */
    public static final String ISOMERISM_FLEX = "isomerismflex";


    /**
     * 逆向云迁移流程
     */
    public static final String REVERSE_FLEX = "reverseflex";


    /**
     * 四行布局： 1. 操作指引、2. 取消、确定按钮、3. 迁移标签+参数流 4. 迁移模型的按钮
     */
    public static final String USER = "user";
    /**
     * Four guide step keys, numbered one to four in their names.
     */
    public static final String OP_GUIDE_ONE = "opguideone";
    public static final String OP_GUIDE_TWO = "opguidetwo";
    public static final String OP_GUIDE_THREE = "opguidethree";
    public static final String OP_GUIDE_FOUR = "opguidefour";

    // 取消和确定按钮
    public static final String CANCEL = "cancel";
    public static final String SURE = "sure";
    /**
     * Key of the four-row container itself.
     */
    public static final String FOUR_ROW_FLEX = "fourrowflex";
    public static final String MODEL_GROUP = "modelgroup";
    public static final String INIT_MODEL = "initmodel";
    public static final String ALL_MODEL = "allmodel";
    public static final String DOWNLOAD_TEMPLATE = "downloadtemplate";
    /**
     * Border style strings; each joins a width, a line style and a hex colour with underscores.
     */
    public static final String BORDER_COLOR_BLUE = "1px_solid_#40A9FF";
    public static final String BORDER_COLOR_GRAY = "1px_solid_#d9d9d9";
    public static final String SCALE = "scale";
    public static final String PRECAUTION_FLEX = "precautionflex";
    public static final String DEPLOY_READY = "deployready";

    /**
     * 方案配置
     */
    public static final String ISC_USE = "iscuse";
    /**
     * Guide keys for ISC and for the Oracle, SAP and ECC sources.
     */
    public static final String ISC_GUIDE = "iscguide";
    public static final String ORACLE_GUIDE = "oracleguide";
    public static final String SAP_GUIDE = "sapguide";
    public static final String ECC_GUIDE = "eccguide";
    public static final String OP_SCHEME_GUIDE = "opschemeguide";
    public static final String PERSONAL_SCHEME = "personalscheme";
    public static final String SECOND_DEVELOP = "seconddevelop";
    /**
     * Configuration entries for objects and check items, plus three convert kinds: universal,
     * account and cash.
     */
    public static final String OBJECT_CONFIG = "objectconfig";
    public static final String CHECK_ITEM_CONFIG = "checkitemconfig";
    public static final String UNIVERSAL_CONVERT = "universalconvert";
    public static final String ACCOUNT_CONVERT = "accountconvert";
    public static final String CASH_CONVERT = "cashconvert";
    public static final String REVERSE_CONFIG = "reverseconfig";

    /**
     * 迁移过程
     */
    public static final String MIGRATION_FLOW = "migrationflow";
    /**
     * Controls of the migration flow: project creation, the model and scheme panels with their
     * labels, and the card entry.
     */
    public static final String CREATE_PROJECT = "createproject";
    public static final String MIG_MODEL_FLEX = "migmodelflex";
    public static final String MIG_SCHEME_FLEX = "migschemeflex";
    public static final String MIG_MODEL_LABEL = "migmodellabel";
    public static final String MIG_SCHEME_LABEL = "migschemelabel";
    public static final String FILED_CARD_ENTRY = "filedcardentry";
    public static final String MODE_NAME = "modename";
    public static final String CARD_ENTRY_FLEX = "cardentryflex";
    public static final String RIGHT_FLEX = "rightflex";

    public static final String ONE_COLUMN_FLEX = "onecolumnflex";
    public static final String TWO_COLUMN_FLEX = "twocolumnflex";
    public static final String THREE_COLUMN_FLEX = "threecolumnflex";
    /**
     * The only value in the class written in camelCase rather than all lower case.
     */
    public static final String IS_SUPPORT_INIT_ALL = "isSupportInitAll";
    public static final String MODULE_NAME = "modulename";
    public static final String HOOK_IMG = "hookimg";
    public static final String TAB_AP = "tabap";

    /**
     * Same value as MigrateProjectConst.MIGRATION_MODEL.
     */
    public static final String MIGRATION_MODEL = "migrationmodel";
    public static final String MIGRATION_SCHEME = "migrationscheme";
    /**
     * One scheme label per source system.
     */
    public static final String EAS_SCHEME_LABEL = "easschemelabel";
    public static final String NC_SCHEME_LABEL = "ncschemelabel";
    public static final String ECC_SCHEME_LABEL = "eccschemelabel";


    /**
     * Three skip keys, one each for the migrate guide, the scheme and the project example.
     */
    public static final String SKIP_MIGRATE_GUIDE = "skipmigrateguide";
    public static final String SKIP_SCHEME = "skipscheme";
    public static final String SKIP_PROJECT_EXAMPLE = "skipprojectexample";

    // 云上概览
    public static final String EAS_STUDY_LABEL = "easstudylabel";
    /**
     * Study labels per source system; the EAS one is declared just above.
     */
    public static final String NC_STUDY_LABEL = "ncstudylabel";
    public static final String ECC_STUDY_LABEL = "eccstudylabel";


    /**
     * 逆向云迁移方案
     */
    // SAP链接配置弹性域
    public static final String SAP_LINK_FLEX = "saplinkflex";
    // SAP链接配置标签
    public static final String SAP_LINK_LABEL = "saplinklabel";

    // SAP代理配置弹性域
    public static final String SAP_AGENT_FLEX = "sapagentflex";
    // SAP代理配置标签
    public static final String SAP_AGENT_LABEL = "sapagentlabel";

    // SAP_链接配置页面标识
    public static final String SAP_LINK_PAGE = "saplinkpage";
    /**
     * Page key for the SAP agent settings, paired with SAP_LINK_PAGE above.
     */
    public static final String SAP_AGENT_PAGE = "sapagentpage";
    public static final String EAS_CONTENT_LABEL = "eascontentlabel";
    /**
     * Deploy and link keys for ISC, EAS and database connections.
     */
    public static final String ISC_DEPLOY = "iscdeploy";
    public static final String ISC_LINK_MANUAL = "isclinkmanual";
    public static final String EAS_LINK_CONFIG = "easlinkconfig";
    public static final String DB_LINK_CONFIG = "dblinkconfig";

    /**
     * Link config keys for Oracle and SQL, then the sapjcoguide key and the SAP link config.
     */
    public static final String ORACLE_LINK_CONFIG = "oraclelinkconfig";
    public static final String SQL_LINK_CONFIG = "sqllinkconfig";
    public static final String SAP_JCO_GUIDE = "sapjcoguide";
    public static final String SAP_LINK_CONFIG = "saplinkconfig";

    /**
     * Two link config keys, numbered one and two.
     */
    public static final String LINK_CONFIG_ONE = "linkconfigone";
    public static final String LINK_CONFIG_TWO = "linkconfigtwo";
}
