/*
 * Gathers shared constants in one class with no methods or state: entity and field keys, form and
 * page identifiers, operation and status codes, separators, permission item identifiers and hex
 * color strings. Every field is static final. All except USER_HOME, LIST_SIZE, MAP_SIZE, INT_FIVE
 * and LONG_ONE are compile-time constants, so javac copies their values into each class that reads
 * them, and a changed value reaches callers only after they are recompiled. USER_HOME is read from
 * the system properties once, when the class is first initialized.
 */
package kd.imsc.dmw.consts;

/**
 * 主要存储定义按钮操作和表單 ID
 *
 */
public class AppConst {
	public static final String BIZAPPID = "bizappid";
    /**
     * 字符串的0
     */
    public static final String STR_ZERO = "0";

    /**
     * 逗号
     */
    public static final String COMMA = ",";

    /**
     * 启用
     */
    public static final String ENABLED = "1";

    /**
     * 禁用
     */
    public static final String DISABLED = "0";

    /**
     * 保存
     */
    public static final String SAVE = "A";

    /**
     * 提交
     */
    public static final String SUBMIT = "B";

    /**
     * 审核
     */
    public static final String AUDIT = "C";

    /**
     * 逗号字符
     */
    public static final char COMMA_CHAR = ',';

    /**
     * 整型 0
     */
    public static final int INT_ZERO = 0;

    /**
     * 整型 1
     */
    public static final int INT_ONE = 1;
    /**
     * 人员F7表单标识
     */
    public static final String BOS_USER_F7 =  "hric_bosuserlayout";

    public static final String APPID = "dmw";

    public static final String ROUTE_KEY = "imsc";

    public static final String APPMETAID = "2WJ6SB0XBM3L";
   
    public static final String ID				= "id";

    public static final String NUMBER			= "number";

    public static final String NAME				= "name";


    public static final String ENABLE = "enable";
	public static final String STATUS = "status";


 public static final String DESCRIPTION		= "description";

    public static final String SEQ				= "seq";
    public static final String BOS_USER_GENDER = "gender";

    /**
     * EMPTY has length 0, while EMPTY_STRING holds a single space whatever its name suggests, so
     * EMPTY_STRING.isEmpty() is false and EMPTY_STRING.trim().equals(EMPTY) is true.
     */
    public static final String EMPTY			= "";
    public static final String EMPTY_STRING	= " ";
    /**
     * A regular expression, not a literal: a '#' followed by exactly one character other than a
     * line terminator, so "a#1b".split(GROUP_SPLIT) gives ["a", "b"], while a trailing "#" with
     * nothing after it is not matched.
     */
    public static final String GROUP_SPLIT     = "\\#.{1}";
    public static final String BASE_CONFIG_CACHEKEY_PREFIX = "base_config_key";
    
    /**
     * Together with WHY and EQUAL these are the query-string delimiters: "p" + WHY + "k" + EQUAL +
     * "v" + SEPARATOR + "k2" + EQUAL + "v2" yields "p?k=v&k2=v2".
     */
    public static final String SEPARATOR		= "&";
    public static final String WHY				= "?";
    public static final String EQUAL			= "=";
    public static final String PHONE			= "phone";
    public static final String DISCARD_TASK   = "discardTask";
    /**
     * ASCII parentheses, whereas BaseConstats.LEFT_BRACKET and RIGHT_BRACKET hold full-width ones,
     * so "(".equals(BaseConstats.LEFT_BRACKET) is false and the class a caller imports decides
     * which pair it gets.
     */
    public static final String LEFT_BRACKET	= "(";
    public static final String RIGHT_BRACKET	= ")";
    public static final String PAGE_RESOURCE   = "pageResource";
    public static final String PAGE_LINK_TYPE  = "pageLinkType";
    public static final String INIT_BATCH		= "initbatch";
    public static final String SHORT_HORIZONTAL_LINE = "-";
    public static final String MULILANG_SUFFIX = "_l";

    public static final String FBASEDATAID		= "fbasedataid";

    public static final String FBASEDATAID_ID	= "fbasedataid_id";

    public static final String BOS_IMPORT_TEMPLATE	= "bos_importtemplate";
    //单据列表引用元素标识
    public static final String ADV_CON_TOOL_BAR_RAP	= "advcontoolbarap";

    public static final String UTF_8 = "UTF-8";

    public static final String BASEDATA_PKID		= "pkid";


    /**
     * 前台自定义表格的字段添加标记
     *
     */
    public static final String FIELD_SUFFIX_TAG = "_tag";

    public static final String KEY_DATA = "data";

    public static final String KEY_ALIAS = "aliasMapping";

    public static final String SYMBLE_AT = "@";
    public static final String BOS_LIST = "bos_list";
    public static final String BOS_TREELIST = "bos_treelist";
    public static final String HRIC_INNERLIST = "hric_innerlist";

    public static final String DATA_SOURCE = "datasource";
    public static final String OPERATEKEY_RETRY = "retry";

    public static final String PERCENT	= "%";
    public static final String CHINESE_SEPARATE = "、";

    /**
     * 初始化任务回调队列名称
     */
    public static final String HRIC_INIT_CALLBACK_QUEUE = "hric_init_callback_queue";
    public static final String REGION_HRMP = "hrmp";
    public static final String LOWERCASE_LETTER_A = "a";
    /** HRCLOUD 账套识别*/
    public static final String CLOUD = "hrmp";
    /**
     * Same name as BaseConstats.APPID_HRCS but an unrelated value, so the two fields are not
     * interchangeable.
     */
    public static final String APPID_HRCS = "hrcs";
    public static final String PERM_COPY = "4730fc9f000020ae";
    public static final String PERM_SHOW_ALL_LOG = "2DA5R551WK78";
    public static final String PERM_REPORT_COMPLETE = "4730fc9f000021ae";
    /**
     * Boxed Integer, like MAP_SIZE and INT_FIVE, so it is not a compile-time constant; compare it
     * with equals or intValue() rather than == when mixing it with other Integer references.
     */
    public static final Integer LIST_SIZE = 10;
    public static final Integer MAP_SIZE = 16;
    public static final Integer INT_FIVE = 5;
    /** 跳转方式 0-弹出窗口**/
    public static final String IS_PLAN_JUMP = "isPlanJump";
    /** 引导计划 / 引导任务 **/
    public static final String PLAN = "plan";
    public static final String TASK = "task";
    /**
     * Same text as SAVE, so a stored "A" on its own does not tell which of the two meanings
     * produced it.
     */
    public static final String INIT_FINISH_A = "A";
    /** logger标记字符**/
    public static final String FLAG_IMPLITEM = "implitem";
    public static final String FLAG_INITTASK = "inittask";
    public static final String NEW_ADD = "newAdd";
    public static final String REPEAT_OPENING = "RepeatOpening";

    /**
     * Always a single line feed, unlike BaseConstats.CR, which follows System.lineSeparator() and
     * is "\r\n" on Windows.
     */
    public static final String ENTER = "\n";
    /**流程追踪表格控件*/
    public static final String TEXTFIELD = "textareafield";
    public static final String WF_MSG_CENTER = "wf_msg_center";

    /**
     * 是否复制标志位
     */
    public static final String IS_COPY 				= "iscopy";

    /**查询方案*/
    public static final String HOME_QFILTER_SCHEME	= "home_qfilter_scheme";

    public static final String FID = "fid";

    public static final String BIZAPPIDS = "bizappids";
    public static final String BIZERROR_INFO = "bizErrorInfo";
    /**
     * 字符串的4
     */
    public static final String STR_FOUR = "4";
    /**
     * 字符串的5
     */
    public static final String STR_FIVE = "5";
    /**
     * 长整型的1
     */
    public static final Long LONG_ONE = 1L;


    /**
     * Unlike the color fields below, DEFAULT holds a key name rather than a '#' plus six hex
     * digits value, so it cannot be parsed as a color.
     */
    public static final String DEFAULT = "themeColor";
    public static final String WHITE = "#FFFFFF";
    public static final String DARKGREY = "#666666";
    public static final String BLUE_4 = "#40A9FF";
    public static final String CYAN = "#45DAD1";
    public static final String LIGHT_RED = "#F57582";
    public static final String RED = "#FB2323";
    public static final String GREEN = "#1BA854";
    public static final String LIGHT_GREEN = "#00CC06";
    public static final String BLUE = "#276FF5";
    public static final String BLUE_1 = "#5582F3";
    public static final String BLUE_2 = "#F2F6FF";
    public static final String PINK = "#F273B5";
    public static final String YELLOW = "#FBC53D";
    public static final String ORANGE = "#F9752A";
    public static final String BLUE_3 = "#6682F5";
    public static final String PALEORANGE = "#FF991C";
    public static final String BLACK = "#000000";

    /**
     * 是否模板
     */
    public static final String ISTEMPLATE = "istemplate";
    /**
     * 编码
     */
    public static final String CODENUMBER = "codenumber";

    /**
     * 引用了编码规则的单据类型
     */
    public static final String BILLTYPE = "billtype";
    /**
     * Computed once at class initialization through System.getProperty, which returns null when
     * the property is unset; later changes to the property are not seen here.
     */
    public static final String USER_HOME = System.getProperty("user.home");
    public static final String DOWNLOADPATH = "KINGDEEDOWNLOAD";

    /**
     * 工作流
     */
    public static final String WORKFLOW				= "workflow";

    /**
     * 由源单下推生成
     */
    public static final String BOTP					= "botp";

    /**
     * 由凭证生成
     */
    public static final String VOUCHER					= "voucher";

}
