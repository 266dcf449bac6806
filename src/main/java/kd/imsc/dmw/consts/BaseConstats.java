/*
 * Collects shared constants for forms and data: date bounds, separators with their char forms,
 * operation keys, bill and audit status codes, field and control identifiers, digit strings and
 * numbers, event statuses, application identifiers and progress-bar keys. There are no methods and
 * no mutable state. Every field is static final. All except CR and MAX_LOSEEFFECTDATETIME are
 * compile-time constants that javac copies into the classes reading them, so an edited value
 * reaches callers only after they are recompiled. The INITCAPACITY_* sizes have no access modifier
 * and are visible only inside kd.imsc.dmw.consts. Many values repeat under several names, both
 * here and in AppConst, and some names shared with AppConst carry different values.
 */
package kd.imsc.dmw.consts;

public class BaseConstats {
    /** 默认人员头像路径 */
    public static final String DEFAULT_IMAGE = "/images/pc/emotion/default_person_82_82.png";

    /**
     * The two minimums hold one string and the two maximums another, all in zero-padded yyyy-MM-dd
     * form, so String.compareTo against another date in that exact form orders them by date; text
     * in any other pattern, or without padding, does not compare correctly.
     */
    public static final String MIN_STARTDATE = "1900-01-01";
    public static final String MIN_EFFECTDATE = "1900-01-01";
    public static final String MAX_ENDDATE = "2999-12-31";
    public static final String MAX_LOSEEFFECTDATE = "2999-12-31";
    /**
     * A boxed Long, so unlike the strings above it is not a compile-time constant and is unboxed
     * at each numeric use.
     */
    public static final Long MAX_LOSEEFFECTDATETIME = 7258003200000L;

    /**
     * Each String/char pair holds the same character: the String form suits concatenation and
     * String.split, the char form String.indexOf(int) or StringBuilder.append(char). A change to
     * one needs the same change to its partner.
     */
    public static final String COMMA = ",";
    public static final char COMMA_CHAR = ',';
    public static final String SEMICOLON = ";";
    public static final char SEMICOLON_CHAR = ';';
    public static final String COLON = ":";
    public static final char COLON_CHAR = ':';
    /**
     * Passed to String.split, DOT is a regular expression that matches any character, so
     * "a.b".split(DOT) returns an empty array; Pattern.quote(DOT) or "\\." splits on a literal
     * dot.
     */
    public static final String DOT = ".";
    public static final char DOT_CHAR = '.';
    /**
     * Taken from System.lineSeparator() when the class initializes, so it is "\n" on Unix-like
     * systems and "\r\n" on Windows, and text built with it differs by platform, unlike
     * AppConst.ENTER.
     */
    public static final String CR = System.lineSeparator();
    public static final String UNDERLINE = "_";
    /**
     * Four asterisks, not one. Passed to String.split or replaceAll it is an invalid regex and
     * throws PatternSyntaxException, while String.replace treats it literally.
     */
    public static final String ASTERISK = "****";

    /**
     * 拼接全名的分隔符
     */
    public static final String SPLIT_FULL_NAME = "_";
    /**
     * Same character as UNDERLINE; joining "A" and "B" gives "A" + SPLIT_FULL_NAME + "B" = "A_B".
     */
    public static final char SPLIT_FULL_NAME_CHAR = '_';

    /**
     * 拼接长编码分隔符
     */
    public static final String SPLIT_LONG_NUMBER = "!";
    /**
     * Joins code segments, e.g. "01" + SPLIT_LONG_NUMBER + "0102" = "01!0102"; '!' has no regex
     * meaning, so longNumber.split(SPLIT_LONG_NUMBER) recovers ["01", "0102"].
     */
    public static final char SPLIT_LONG_NUMBER_CHAR = '!';

    /**
     * '-' is literal in a regex outside brackets, so split(SPLIT_LEVEL) works without escaping.
     */
    public static final String SPLIT_LEVEL = "-";
    /**
     * '|' is regex alternation, so "a|b".split(SPLIT_FIELD) splits between every character and
     * gives ["a", "|", "b"]; Pattern.quote(SPLIT_FIELD) or "\\|" splits on a literal bar.
     */
    public static final String SPLIT_FIELD = "|";

    /** 选项变量-新增 */
    public static final String NEW = "new";
    /** 选项变量-暂存 */
    public static final String SAVE = "save";

    // ---------------------------------------------------------------------------------------------------------------
    // Start 操作
    // ---------------------------------------------------------------------------------------------------------------
    public static final String MODIFY = "modify";
    /** 按钮-编辑 */
    public static final String EDIT = "edit";
    /**
     * Operation keys are lowercase and String.equals is case-sensitive, so "saveAndNew" does not
     * match SAVEANDNEW.
     */
    public static final String SAVEANDNEW = "saveandnew";
    /** 按钮-启用 */
    public static final String ENABLE = "enable";
    /** 按钮-禁用 */
    public static final String DISABLE = "disable";
    /** 按钮-删除 */
    public static final String DELETE = "delete";
    /** 按钮-审核 */
    public static final String AUDIT = "audit";
    /** 按钮-反审核 */
    public static final String UNAUDIT = "unaudit";
    /** 按钮-提交 */
    public static final String SUBMIT = "submit";
    /** 按钮-撤销 */
    public static final String UNSUBMIT = "unsubmit";
    /** 按钮-分配 */
    public static final String ASSIGN = "assign";
    /** 按钮-取消分配 */
    public static final String UNASSIGN = "unassign";
    /** 按钮-donothing */
    public static final String DONOTHING = "donothing";
    /**
     * Operation key "refresh"; the list-control key TBL_REFRESH is the different string
     * "tblrefresh".
     */
    public static final String REFRESH = "refresh";
    /** 按钮-关闭 */
    public static final String CLOSE = "close";
    /**
     * AUDITPASS and UNAUDITPASS are operation keys. They are separate both from the WF* keys below
     * and from AUDITSTATUS_AUDITPASS, which stores the code "C".
     */
    public static final String AUDITPASS = "auditpass";
    public static final String UNAUDITPASS = "unauditpass";
    public static final String NEWENTRY = "newentry";
    public static final String DELETEENTRY = "deleteentry";
    /** 操作-审核 */
    public static final String AUDITOR = "auditor";
    /** 按钮-作废 */
    public static final String DISCARD = "discard";
    /**
     * BAR_SUBMITEFFECT is "bar_" + SUBMITEFFECT, the same prefixing that turns SAVE, EDIT and
     * DISCARD into BAR_SAVE, BAR_EDIT and BAR_DISCARD.
     */
    public static final String SUBMITEFFECT = "submiteffect";
    /**
     * Workflow keys are multi-letter lowercase text, while the audit-status fields below store
     * single letters such as "D" for AUDITSTATUS_AUDITING, or "LD". A workflow key therefore never
     * equals a stored audit status.
     */
    public static final String WFAUDITING = "wfauditing"; // 审批中
    public static final String WFREJECTTOSUBMIT = "wfrejecttosubmit"; // 驳回到提交
    public static final String WFAUDITPASS = "wfauditpass"; // 审核通过
    public static final String WFAUDITNOTPASS = "wfauditnotpass"; // 审核不通过
    /** 按钮-查看 */
    public static final String VIEW = "view";
    // ---------------------------------------------------------------------------------------------------------------
    // End 操作
    // ---------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------
    // Start 单据状态
    // ---------------------------------------------------------------------------------------------------------------

    /** 单据状态值-暂存*/
    public static final String STATUS_SAVE = "A";
    /** 单据状态值-已提交*/
    public static final String STATUS_SUBMIT = "B";
    /** 单据状态值-已审核*/
    public static final String STATUS_AUDIT = "C";
    /** 单据状态值-已删除*/
    @Deprecated
    public static final String STATUS_LOGICDELETE = "LD";
    // ---------------------------------------------------------------------------------------------------------------
    // End 单据状态
    // ---------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------
    // Start 审核状态
    // ---------------------------------------------------------------------------------------------------------------
    /** 审核状态值-暂存*/
    public static final String AUDITSTATUS_SAVE = "A";
    /** 审核状态值-已提交*/
    public static final String AUDITSTATUS_SUBMIT = "B";
    /** 审核状态值-审核通过*/
    public static final String AUDITSTATUS_AUDITPASS = "C";
    /** 审核状态值-审核中*/
    public static final String AUDITSTATUS_AUDITING = "D";
    /** 审核状态值-审核不通过*/
    public static final String AUDITSTATUS_AUDITNOTPASS = "E";
    /** 审核状态值-作废*/
    public static final String AUDITSTATUS_DISCARD = "F";
    /** 审核状态值-驳回到提交*/
    public static final String AUDITSTATUS_REJECTTOSUBMIT = "G";
    /** 审核状态值-已删除*/
    @Deprecated
    public static final String AUDITSTATUS_LOGICDELETE = "LD";
    // ---------------------------------------------------------------------------------------------------------------
    // End 审核状态
    // ---------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------
    // Start 字段标识
    // ---------------------------------------------------------------------------------------------------------------
    /** 字段标识-ID*/
    public static final String ID = "id";
    /** 字段标识-VID */
    public static final String VID = "vid";
    /** 字段标识-NUMBER */
    public static final String NUMBER = "number";
    /** 字段标识-NAME */
    public static final String NAME = "name";
    /** 字段标识-PARENTID */
    public static final String PARENT = "parent";
    /** 字段标识-状态 */
    public static final String STATUS = "status";
    /** 字段标识-层级 */
    public static final String LEVEL = "level";
    /** 字段标识-是否明细 */
    public static final String IS_LEAF = "isleaf";
    /** 字段标识-长编码 */
    public static final String LONGNUMBER = "longnumber";
    /** 字段标识-全名 */
    public static final String FULLNAME = "fullname";
    /** 字段标识-创建人 */
    public static final String CREATOR = "creator";
    /** 字段标识-创建时间 */
    public static final String CREATETIME = "createtime";
    /** 字段标识-修改时间 */
    public static final String MODIFYTIME = "modifytime";
    /** 字段标识-变更人 */
    public static final String MODIFIER = "modifier";
    /** 字段标识-禁用人 */
    public static final String DISABLER = "disabler";
    /** 字段标识- 禁用日期 */
    public static final String DISABLEDATE = "disabledate";
    /** 字段标识- 分组 */
    public static final String GROUP = "group";
    /** 字段标识- 系统预定义数据 */
    public static final String ISSYSPRESET = "issyspreset";
    /** 字段标识- 审核状态 */
    public static final String AUDITSTATUS = "auditstatus";
    /** 字段标识- 单据状态 */
    public static final String BILLSTATUS = "billstatus";
    /** 字段标识- 简称 */
    public static final String SIMPLE_NAME = "simplename";
    /** 字段标识- 事件生效日期 */
    public static final String EVENTEFFECTDATE = "eventeffectdate";
    /** 字段标识- 行政组织 */
    public static final String ADMINORG = "adminorg";
    /** 字段标识-组织与成员 */
    public static final String ORG_TEAM ="orgteam";
    /** 字段标识-组织 id */
    public static final String ORG_ID = "orgId";
    /** 字段标识-组织 */
    public static final String ORG = "org";
    /** 字段标识-会计期间*/
    public static final String PERIOD = "period";
    /** 字段标识 - 创建组织 */
    public static final String CREATE_ORG = "createorg";
    /** 字段标识 - 使用组织 */
    public static final String USE_ORG = "useorg";

    // ---------------------------------------------------------------------------------------------------------------
    // End 字段标识
    // ---------------------------------------------------------------------------------------------------------------

    /** 组织职能-编码 */
    public static final String CTRL_STRATEGY		 = "ctrlstrategy";
    // 基础资料
    public static final String POSITION			 = "position";
    public static final String JOB				 = "job";
    public static final String HRBU				 = "hrbu";
    public static final String CMPEMP				 = "cmpemp";
    public static final String DEPEMP				 = "depemp";
    public static final String EMPLOYEE			 = "employee";
    public static final String PERSON				 = "person";
    /**
     * A dotted property path: PERSON + ID_1 produces this same "person.id".
     */
    public static final String PERSON_ID			 = "person.id";
    public static final String SOURCE			 	 = "source";
    public static final String SOURCE_ERFILE		 = "erfile";
    public static final String AFFILIATEADMINORG		= "affiliateadminorg";
    public static final String EMPGROUP             = "empgroup";

    public static final String DEPENDENCY         = "dependency";
    public static final String DEPENDENCYTYPE      = "dependencytype";
    public static final String EMPPOSREL			= "empposrel";
    /**  头像 */
    public static final String HEADSCULPTURE		= "headsculpture";
    /** 建模类型 */
    public static final String modeltype          = "modeltype";
    /** 树列表 */
    public static final String TREEVIEW         = "treeview";
    // ---------------------------------------------------------------------------------------------------------------
    // Start 元素标识
    // ---------------------------------------------------------------------------------------------------------------
    /** 列表控件*/
    public static final String BILL_LIST = "billlistap";
    /** 主面板工具栏元素标识 */
    public static final String TOOLBAR 	= "toolbarap";
    /**
     * A different string from TOOLBAR ("toolbarap"), so a lookup using one does not find anything
     * registered under the other.
     */
    public static final String TOOL_BAR 	= "toolbar";
    /** 页签控件*/
    public static final String TAB_AP 	= "tabap";
    /** 页签控件类型*/
    public static final String TYPE 		= "type";
    /** 页签控件List类型 */
    public static final String LIST 		= "list";
    /** 列表控件-新增*/
    public static final String TBL_NEW 	= "tblnew";
    /** 列表控件-编辑*/
    public static final String TBL_EDIT	= "tbledit";
    /** 列表控件-删除*/
    public static final String TBL_DEL 	= "tbldel";
    /** 列表控件-保存*/
    public static final String TBL_SAVE	= "tblsave";
    /** 列表控件-禁用*/
    public static final String TBL_DISABLE		= "tbldisable";
    /** 列表控件-启用*/
    public static final String TBL_ENABLE			= "tblenable";
    /** 列表控件-刷新*/
    public static final String TBL_REFRESH			= "tblrefresh";
    /** 列表控件-提交*/
    public static final String TBL_SUBMIT			= "tblsubmit";
    /** 列表控件-反提交*/
    public static final String TBL_UNSUBMIT		= "tblunsubmit";
    /** 列表控件-审核*/
    public static final String TBL_AUDIT			= "tblaudit";
    /** 列表控件-反审核*/
    public static final String TBL_UNAUDIT			= "tblunaudit";
    /**卡片视图-保存按钮*/
    public static final String BAR_SAVE   = "bar_save";
    /**卡片视图-删除按钮*/
    public static final String BAR_DELETE = "bar_delete";
    /**卡片视图-编辑按钮*/
    public static final String BAR_EDIT = "bar_edit";
    /**卡片视图-提交按钮*/
    public static final String BAR_SUBMIT = "bar_submit";
    /**卡片视图-撤回按钮*/
    public static final String BAR_UNSUBMIT = "bar_unsubmit";
    /**卡片视图-生效按钮*/
    public static final String BAR_SUBMITEFFECT = "bar_submiteffect";
    /**卡片视图-作废按钮*/
    public static final String BAR_DISCARD = "bar_discard";
    /**卡片视图-审核流程查看按钮*/
    public static final String BAR_VIEWFLOWCHART = "bar_viewflowchart";
    /**卡片视图-构件*/
    public static final String ENTRYENTITY = "entryentity";

    // ---------------------------------------------------------------------------------------------------------------
    // End 元素标识
    // ---------------------------------------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------------------------------------
    // Start 单据状态
    // ---------------------------------------------------------------------------------------------------------------
    public static final String STR_ZERO = "0";
    /**
     * Digit strings. STR_ONE equals ENABLED, and STR_ZERO equals both DISABLED and
     * EVENT_STATUS_EFFECTED, so a stored "0" or "1" alone does not say which meaning applies.
     */
    public static final String STR_ONE = "1";
    public static final String STR_TWO = "2";
    public static final String STR_THREE = "3";
    public static final String STR_FOUR = "4";
    public static final String STR_FIVE = "5";

    /**
     * char forms of "0" and "1"; CHAR_ZERO == DISABLED_CHAR and CHAR_ONE == ENABLED_CHAR.
     */
    public static final char CHAR_ZERO = '0';
    public static final char CHAR_ONE = '1';
    /** 数字类型-已启用-1 */
    public static final String ENABLED = "1";
    public static final char ENABLED_CHAR = '1';
    /** 数字类型-已禁用-0 */
    public static final String DISABLED = "0";
    /** 数字类型-启用中 */
    public static final String ENABLING = "10";
    /**
     * ENABLING is the two-character "10", so unlike ENABLED, DISABLED and UNUSING it has no char
     * partner. Testing only the first character of "10" would match ENABLED_CHAR.
     */
    public static final char DISABLED_CHAR = '0';
    /** 数字类型-未启用-2 */
    public static final String UNUSING = "2";
    /**
     * UNUSING shares "2" with STR_TWO; this is its char form.
     */
    public static final char UNUSING_CHAR = '2';
    /**
     * The one negative int here; String.valueOf(INT_LOWERONE) gives "-1", the same text as
     * EVENT_STATUS_DISCARD.
     */
    public static final int INT_LOWERONE = -1;
    public static final int INT_ZERO = 0;
    public static final long LONG_ZERO = 0L;
    /**
     * Numeric form of ID_ADMINORG_ROOT and ID_HRBU_ROOT: String.valueOf(LONG_ROOTID) is "100000",
     * and Long.parseLong(ID_HRBU_ROOT) == LONG_ROOTID holds.
     */
    public static final long LONG_ROOTID = 100000L;
    public static final int INT_ONE = 1;
    public static final int INT_TWO = 2;
    public static final int INT_THREE = 3;
    public static final int INT_FOUR = 4;
    public static final int INT_EIGHT = 8;
    public static final int INT_TWENTY = 20;
    public static final int INT_THIRTY = 30;
    public static final int INT_ONEHUNDRED = 100;
    /**
     * Same value as the package-private INITCAPACITY_HASHMAP and INITCAPACITY_HSAHSET, but visible
     * everywhere.
     */
    public static final int INT_CAPACITY = 16;
    /** 行政组织-根节点标识*/
    public static final String ID_ROOTID = "1010";
    /** 行政组织-根节点标识*/
    public static final String ID_ADMINORG_ROOT = "100000";
    /** 人员/员工看板-人事业务单元根节点id */
    public static final String ID_HRBU_ROOT = "100000";
    /** 系统预定义-第一条数据标识 */
    public static final String ID_SYSPRESET_FIRST = "1010";
    public static final int TREE_MAX_LEVEL = 15;
    /**
     * '#' is literal in a regex when the COMMENTS flag is off, so replaceAll(STRING_REPLACE_CODE,
     * x) replaces every '#'.
     */
    public static final String STRING_REPLACE_CODE = "#";
    /** 树插件的空根值标识*/
    public static final String EMPTY_ROOT = "emptyRoot";
    public static final String TXT_KEY = "key";
    public static final String TXT_VALUE = "value";
    /**人员选择器*/
    public static final String PAGE_DEPEMPTREELISTF7 = "hbss_depemptreelistf7";
    /** 事件执行策略 */
    public static final String EVENTSTRATEGY_ONBOARDING = "onboarding";
    /**
     * EVENTSTRATEGY_ONBOARDING and OP_ONBOARDING share "onboarding", so the text alone does not
     * show whether a strategy or an operation was meant.
     */
    public static final String EVENTSTRATEGY_HWDATAMIGRATION = "hwdatamigration";
    public static final String EVENTSTRATEGY_ERFILECHANGE = "erfilechange";

    /** 事件单据控件Operation标识 */
    public static final String OP_ADDNEWERFILE = "addNewERFile";
    /**
     * Operation keys in camelCase; String.equals is case-sensitive, so "updateerfile" does not
     * match OP_UPDATEERFILE.
     */
    public static final String OP_UPDATEERFILE = "updateERFile";
    public static final String OP_ONBOARDING = "onboarding";
    public static final String OP_TRANSFER="transfer";
    public static final String OP_QUIT="quit";
    public static final String OP_REGULAR="regular";

    // ---------------------------------------------------------------------------------------------------------------
    // End 单据状态
    // ---------------------------------------------------------------------------------------------------------------
    /** 字段名-年假基数 */
    public static final String NUMBER_1010 = "1010";
    /** 字段名-省份 */
    public static final String NUMBER_1020 = "1020";
    /** 字段名-城市 */
    public static final String NUMBER_1030 = "1030";
    /** 字段名-计算规则 */
    public static final String NUMBER_1040 = "1040";
    /** 字段名-计算规则 */
    public static final String NUMBER_1050 = "1050";
    /** 字段名-带薪假 */
    public static final String NUMBER_1060 = "1060";
    /** 字段名-长期病假 1970岁 */
    public static final String NUMBER_1070 = "1070";
    /** 字段名-长期病假基数 */
    public static final String NUMBER_1080 = "1080";
    /** 字段名-工龄1~9年*/
    public static final String NUMBER_1090 = "1090";
    /** 字段名-工龄10~19年*/
    public static final String NUMBER_1100 = "1100";
    /** 字段名-工龄20年以上*/
    public static final String NUMBER_1110 = "1110";
    /** 字段名-产假天数*/
    public static final String NUMBER_1120 = "1120";
    /** 字段名-难产增加天数*/
    public static final String NUMBER_1130 = "1130";
    /** 字段名-双胞胎增加天数*/
    public static final String NUMBER_1140 = "1140";
    /** 字段名-多胞胎增加天数*/
    public static final String NUMBER_1150 = "1150";
    /** 字段名-男方陪产假天数*/
    public static final String NUMBER_1160 = "1160";
    /** 字段名-男方双胞胎增加天数*/
    public static final String NUMBER_1170 = "1170";
    /** 字段名-男方多胞胎增加天数*/
    public static final String NUMBER_1180 = "1180";
    /** 考勤规则-迟到截图适用范围*/
    public static final String NUMBER_1190 = "1190";


    /**
     * KEY_IMG_CREATE_TIME equals CREATETIME, and KEY_IMG_URL, URL and KEY_IMG_URLS_KEY all hold
     * "url", so map entries written under any of these names share one key.
     */
    public static final String KEY_IMG_CREATOR_ID = "creatorid";
    public static final String KEY_IMG_CREATE_TIME = "createtime";
    public static final String KEY_IMG_URL = "url";
    public static final String URL= "url";
    public static final String KEY_IMG_ENTITIY_ID = "entityid";
    /** 数据包里单据编号的名称*/
    public static final String BILL_NO = "billno";

    /** 数据包里单据对应的附件的key */
    public static final String KEY_IMG_ATTM_KEY = "attmkey";

    /** 数据包里图片url的key */
    public static final String KEY_IMG_URLS_KEY = "url";


    public static final String KEY_BTN_SAVE = "btnsave";
    public static final String KEY_BTN_CANCEL = "btncancel";
    public static final String KEY_BTN_CLOSE = "btnclose";

    /**
     * Full-width parentheses, one character each, unlike the ASCII ones in AppConst under the same
     * names; "（".equals(AppConst.LEFT_BRACKET) is false.
     */
    public static final String LEFT_BRACKET		= "（";
    public static final String RIGHT_BRACKET	= "）";


    /**
     * Uppercase values. String.equals is case-sensitive, so "pc" matches INPUTDEVICETYPE_PC only
     * through equalsIgnoreCase.
     */
    public static final String INPUTDEVICETYPE_PC	= "PC";
    public static final String INPUTDEVICETYPE_MOBILE	= "MOBILE";
    public static final String INPUTDEVICETYPE_OTHERS	= "OTHERS";
    /** 年假规则-最后一条规则*/
    public static final String WORKLIFE_RULE_LAST = "1";

    /** 年假规则-第一条规则*/
    public static final String WORKLIFE_RULE_FIRST = "2";

    /** 年假规则-总计*/
    public static final String WORKLIFE_RULE_TOTAL = "3";

    /**人员/员工默认头像路径*/
    public static final String DEFAULT_PROTRAIT = "/images/pc/emotion/default_person_82_82.png";

    /** 字段标识-员工基础资料ID*/
    public static final String MASTERID = "masterid";

    /** 数字类型-生效-0 */
    public static final String EVENT_STATUS_EFFECTED = "0";
    /** 数字类型-生效中-1 */
    public static final String EVENT_STATUS_EFFECTING = "1";
    /** 数字类型-已失效-2 */
    public static final String EVENT_STATUS_INVALID = "2";
    /** 数字类型-已作废-(-1) */
    public static final String EVENT_STATUS_DISCARD = "-1";
    /** 数字类型-已删除-(-2) */
    public static final String EVENT_STATUS_DELETE = "-2";

    /**
     * Opaque identifiers compared as whole strings. Some contain '+', '/' or '=', which need
     * escaping inside a URL query or a regex.
     */
    public static final String APPID_HAOS = "W11R1282DJK";
    public static final String APPID_HBOM = "14GH=AK7SK2N";
    public static final String APPID_HBSS = "XYRL3+A8Z+Z";
    public static final String APPID_HEO = "198LGT61FE1D";
    public static final String APPID_HERS = "1830FD9OF/PY";
    public static final String APPID_HJMS = "YJ77I0+4B7J";
    public static final String APPID_HCLS = "/UHHATA9CLWU";
    public static final String APPID_HPBS = "0MKMDD=Z19GD";
    /**
     * Same name as AppConst.APPID_HRCS but a different value, so the class a caller refers to
     * decides which identifier it gets.
     */
    public static final String APPID_HRCS = "15NPDX/GJFOO";
    /**
     * These match Boolean.toString output, so String.valueOf(true).equals(STR_TRUE) holds and
     * Boolean.parseBoolean(STR_FALSE) is false.
     */
    public static final String STR_TRUE = "true";
    public static final String STR_FALSE = "false";

    // 行政组织单据标识
    public static final String PAGE_ADMINORG = "haos_adminorghr";
    public static final String PAGE_ADMINORG_STRUCT = "haos_adminorgstruct";
    public static final String FIELD_PARENTADMINORG = "parentorg";
    // 组织与成员单据标识
    public static final String PAGE_ORGTEAM = "haos_adminorgteam";
    public static final String PAGE_ORGTEAM_STRUCT = "haos_adminorgstructure";
    public static final String FIELD_PARENTORGTEAM = "parentorgteam";
    // 行政组织公共字段标识
    public static final String FIELD_STRUCTNUMBER = "structnumber";
    public static final String FIELD_STRUCTLONGNUMBER = "structlongnumber";
    public static final String FIELD_ISCURRENTVERSION = "iscurrentversion";
    public static final String FIELD_ORG_TYPE = "orgtype";
    /**
     * BIZAPPID, BIZ_APP_ID and AppConst.BIZAPPID all hold "bizappid".
     */
    public static final String BIZAPPID = "bizappid";
    public static final String BILL_STATUS= "bill@#$status";
    public static final String BAR_AUDIT = "bar_audit"; // 审核
    public static final String BAR_UNAUDIT = "bar_unaudit"; // 反审核

    /**
     * Hyphen-joined module identifiers; MODULE_ID_HBP_BUSINESS.split(SPLIT_LEVEL) gives ["hrmp",
     * "hbp", "business"].
     */
    public static final String MODULE_ID_HBP_BUSINESS = "hrmp-hbp-business";
    public static final String MODULE_ID_HBP_COMMON = "hrmp-hbp-common";

    /** 默认初始化大小：10 */
    static final int INITCAPACITY_ARRAYLIST = 10;

    /** 默认初始化大小：16 */
    static final int INITCAPACITY_HASHMAP = 16;

    /** 默认初始化大小：16 */
    static final int INITCAPACITY_HSAHSET = 16;

    /** 默认初始化大小：11 */
    static final int INITCAPACITY_HASHTABLE = 11;
    /**
     * 处理状态，成功
     */
    public static final String HANDLE_STATUS_SUCCESS = "1";
    /**
     * 处理状态，部分失败
     */
    public static final String HANDLE_STATUS_PART_FAILURE = "2";
    /**
     * 处理状态，失败
     */
    public static final String HANDLE_STATUS_FAILURE = "3";

    /**
     * Equals F_BASEDATA_ID + "_id", the same text as AppConst.FBASEDATAID_ID.
     */
    public static final String MUL_BASEDATA_ID = "fbasedataid_id";

    public static final String DESCRIPTION = "description";

    public static final String ENTITY_OBJ_SCOPE = "entityobjscope";

    public static final String BIZ_APP_ID = "bizappid";

    /**
     * Holds "group", the same string as GROUP, so it addresses the same field key under another
     * name.
     */
    public static final String BIZ_AREA = "group";

    public static final String BIZ_SUB_AREA = "bizsubarea";

    public static final String TREE_ENTRY_ENTITY = "treeentryentity";

    public static final String INTER_MEDIATE_TABLE = "intermediatetable";

    public static final String UNIQUE_STRING = "uniquestring";

    public static final String GROUP_FIELD = "groupfield";

    public static final String IS_IMPORT = "isimport";

    public static final String IS_MUST_INPUT = "ismustinput";

    public static final String IS_VALIDATE_EXIST = "isvalidateexist";

    public static final String ENTITY_DESCRIPTION = "entitydescription";

    public static final String IMPORT_PROP = "importprop";

    public static final String IS_TABLE_HEAD = "istablehead";

    public static final String ENTITY_NAME = "entityname";

    public static final String ENTITY_NUMBER = "entitynumber";

    public static final String NUMBER_ALIAS = "numberalias";

    public static final String IMPORT_TEMPLATE_ID = "importtemplateid";

    public static final String IS_FIELD = "isfield";

    public static final String IS_BASE_DATA = "isbasedata";

    public static final String PID = "pid";

    /**
     * PID_1 and ID_1 carry a leading dot and are appended to a field key: PERSON + ID_1 =
     * "person.id", the value of PERSON_ID. PID and ID are the bare keys without the dot.
     */
    public static final String PID_1 = ".pid";

    public static final String ID_1 = ".id";

    public static final String GENERATE_TABLE_TIME = "generatetabletime";

    /**
     * SEQ and F_BASEDATA_ID repeat the values of AppConst.SEQ and AppConst.FBASEDATAID.
     */
    public static final String SEQ = "seq";

    public static final String F_BASEDATA_ID = "fbasedataid";

    public static final String BTN_OK = "btnok";

    public static final String PROGRESS_BAR_AP = "progressbarap";


    /* 进度条相关 */
    public static final String EAS = "eas";
    public static final String SCHEDULE = "schedule";
    public static final String COLOR = "color";
    public static final String MSG = "msg";
    public static final String ERR_MSG = "errmsg";
    public static final String FAIL = "fail";
    public static final String SUCCESS = "success";
    public static final String UNDERWAY = "underway";
    /**
     * Equal to INT_ONEHUNDRED.
     */
    public static final int HUNDRED = 100;
    /**
     * Lowercase, so "YES" does not equal YES. These are separate from the STR_TRUE and STR_FALSE
     * pair.
     */
    public static final String YES = "yes";
    public static final String NO = "no";

    /**
     * 文件上传和显示面板
     */
    public static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

    public static final String TB_MAIN = "tbmain";
    /**
     * traceid
     */
    public static final String TRACE_ID = "traceid";
}
