/*
 * Gathers form ids, field keys, operation keys, permission ids, query field lists and format
 * patterns for the data-packet and transfer pages, plus static methods that return localized
 * message text. Each message method looks its text up through ResManager.loadKDString by a
 * resource id of the form CommonConstant_n within the imsc-dmw-platform system type, with the
 * Chinese literal as its default, and some of that text is itself a format pattern.
 */
package kd.imsc.dmw.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 数据迁移模块使用的常量
 */
public final class CommonConstant {
    public static final String ISV_KINGDEE = "kingdee";

    /**
     * The three JSON file names near the end are this id and the two config ids written out with
     * .json, not built from them, so renaming one here leaves the file names unchanged.
     */
    public static final String DATAPACKET_FORMID = "iptm_ct_datapacket";

    public static final String DATAPACKET = "datapacket";

    public static final String PACKET = "packet";

    public static final String IPTM_CT_DESTACCOUNT = "iptm_ct_destaccount";

    public static final String DESTDATACENTER = "destdatacenter";

    public static final String INITCONFIG_FORM = "iptm_ct_initconfig";

    public static final String IPTM_CT_DATA_PORGTESS = "iptm_ct_syncdataprogress";

    public static final String ONEKEYPACK_PORGTESS = "iptm_ct_onekeypack";

    public static final String IPTM_CT_FAST_TRANSFER = "iptm_ct_fasttransfer";

    /**
     * Entry key of the packet form; the sub-packet table name below is t_iptm_ct_ followed by this
     * same text.
     */
    public static final String DATAPACKETENTRY = "subdatapacket";

    public static final String DATAPACKE_LAYOUT = "iptm_ct_datapacket_lo";

    public static final String PACKET_UPLOAD_FORM = "iptm_ct_packetupload";

    public static final String IPTM_CT_CONFIGITEMS = "iptm_ct_configitems";

    public static final String IPTM_CT_CONFIGTREE = "iptm_ct_configtree";

    public static final String IPTM_CT_APPCONTROLLEDLIST = "iptm_ct_appcontrolledlist";

    public static final String IPTM_CT_SHOWCONTENT_DIALOG = "iptm_ct_show_content_dialog";

    public static final String IPTM_CT_ADDPACKETPROGRESS = "iptm_ct_addpacket";

    // form type
    public static final String FORM_TYPE_FORM = "bos_dynamicform";

    public static final String FORM_TYPE_STANDLIST = "bos_list";

    public static final String FORM_TYPE_TEMPLATETREELIST = "bos_templatetreelist";

    public static final String FORM_TYPE_TREELIST = "bos_treelist";

    public static final String CUSTOM = "custom";

    public static final String SUBDATAPAKETTABLE_NAME = "t_iptm_ct_subdatapacket";



    //////////////////////////////// field

    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String BILL_NO = "billno";

    public static final String NUMBER = "number";

    public static final String BILL_STATUS = "billstatus";

    public static final String BASE_STATUS = "status";

    public static final String ATTKEY = "subdatapacketfile";

    public static final String FILE_NAME = "filename";

    public static final String BILL_ENABLE = "enable";

    public static final String BILL_GROUP = "group";

    public static final String BILL_PARENT = "parent";

    public static final String BILL_LONGNUMBER = "longnumber";

    public static final String ALLOW_CHANGE = "allowchange";

    public static final String CREATETIME = "createtime";

    public static final String TRANSFER_STATUS = "transferstatus";

    public static final String TRANSFER_TYPE = "transfertype";

    /**
     * The header sync state key is syncstate, while the entry-level keys carry an entry prefix:
     * entrysyncstate and entryupdatetime.
     */
    public static final String PACKET_SYNSTATUS = "syncstate";

    public static final String SUBPACKET_SYNUPDATETIME = "entryupdatetime";

    public static final String SUBPACKET_SYNSTATUS = "entrysyncstate";

    ////////////////////////////////tree

    public static final String ORDER_FIELD = "orderfield";

    public static final String PAGE_FIELD = "page";

    public static final String RIGHTPAGE_FIELD = "rightpage";

    ////////////////////////////////app

    public static final String APP_IPTM = "iptm";

    public static final String APP_BOS = "bos";

    public static final long PREINS_CREATOR_ID = 1;

    public static final long PREINS_CREATE_TIME = 1533722888;

    ////////////////////////////////数据

    public static final String IS_PRESET = "ispreset";

    public static final String CONTROLLED = "controlled";

    public static final String CANEXPORTALL = "canexportall";

    /**
     * The two keys that follow extend this one with _tag and desc, the same base-plus-suffix
     * pattern used for tag keys in CheckTestDlgConst.
     */
    public static final String EXPORT_FILTERS = "exportfilters";

    public static final String EXPORT_FILTERS_TAG = "exportfilters_tag";

    public static final String EXPORT_FILTERS_DESC = "exportfiltersdesc";

    public static final String FILTER_EDIT_ACTION = "filtereditaction";

    /**
     * Camel-case entityType, unlike the lower-case field keys around it; a key only matches with
     * the same case.
     */
    public static final String ENTITY_TYPE = "entityType";

    /**
     * Comma-separated select list in which each item is a property path, some with an alias
     * written either as path as alias or path alias, so page.number is named formid and
     * page.modeltype is named modeltype; spaces after commas appear between some items and not
     * others.
     */
    public static final String CONFIG_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry";

    /**
     * Differs from the config list: bizappid comes from page.bizappid.id, appid is added from the
     * app number, canexcel is added, and entityid, plugin, importtype and the other packet fields
     * are left out, while importtemplateid and pageenterparam stay.
     */
    public static final String BDITEM_SELECTFILEDS = "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid.id bizappid, page.bizappid.number appid, canexcel,importtemplateid,pageenterparam";

    /**
     * Six plain property names with no aliases, so the result columns keep these names.
     */
    public static final String CONTROLLEDLIST_SELECTFILEDS = "id,app,page,perm,opuser,createtime";

    /**
     * Permission ids are literal strings that nothing here derives, so they have to be copied
     * exactly.
     */
    public static final String QUERY_PERM = "47150e89000000ac";

    public static final String ADD_PERM = "47156aff000000ac";

    public static final String EDIT_PERM = "4715a0df000000ac";

    public static final String DELETE_PERM = "4715e1f1000000ac";

    public static final String DISABLE_PERM = "47160c2b000000ac";

    public static final String ENABLE_PERM = "4730fc5d000000ac";

    public static final String COPY_PERM = "4730fc9f000020ae";

    public static final String SAVE_PERM = "0=KX5+QVF5+R";

    public static final String IMPORT_PERM = "4730fc9f000003ae";

    public static final String EXPORT_PERM = "4730fc9f000004ae";

    public static final String BATCHPACK_PERM = "2EQ14YWDAHC7";

    public static final String SUBMIT_PERM = "804f6478000000ac";

    public static final String AUDIT_PERM = "47162f66000000ac";

    public static final String TRANSFER_ONLINE_PERM = "1VXY8XGP/EFK";

    public static final String TRANSFER_AND_SYN_PERM = "";

    public static final String MODIFYREPORTORG_PERM = "4GHTGZ3ZP26W";

    /**
     * SAVE_OP_TYPE and IMPORT_DATA_OP_TYPE further down hold the same text as SAVE_OPKEY and
     * IMPORT_OPKEY.
     */
    public static final String NEW_OPKEY = "new";
    public static final String SAVE_OPKEY = "save";
    public static final String DELETE_OPKEY = "delete";
    public static final String MODIFY_OPKEY = "modify";
    public static final String COPY_OPKEY = "copy";
    public static final String ADDNEW_OPKEY = "addnew";
    public static final String REFRESH_OPKEY = "refresh";
    public static final String DISABLE_OPKEY = "disable";
    public static final String ENABLE_OPKEY = "enable";

    public static final String EXPORT_OPKEY = "exportlist";

    public static final String IMPORT_OPKEY = "importdata";
    public static final String ICON_CLICK = "iconclick";

    public static final String ISC_SYNC_OPKEY = "isc_sync";

    public static final String OK_OPKEY = "ok";

    ////////////////////////////////加载数据

    public static final String BILLSTATUS_A = "A";

    public static final String BILLSTATUS_B = "B";

    public static final String BILLSTATUS_C = "C";

    public static final String DATAPACKET_OPEN_FROM = "dataPacketOpenFrom";

    public static final String DATAPACKET_OPEN_FROM_GUIDE = "openFromGuide";

    public static final String DATAPACKET_OPEN_FROM_METADATA = "openFromMetadata";

    public static final String PATH_SUFFIX = "/";

    public static final String SELECTED_PACKET = "selectedPacket";

    public static final String SELECTED_DATA = "selectedData";

    public static final String IPTM_CT_FORM_ID = "iptmCtFormId";

    public static final String GUIDE_ID = "guideId";

    public static final String PAGE_TYPE = "pageType";

    public static final String MODEL_TYPE = "iptmCtModelType";

    public static final String CUST_PARAM_PAGE = "custParamPage";

    public static final String ADDPACKET_CLOSE = "addPacketClose";

    public static final String ADDTRANSFER_CLOSE = "addTransferClose";

    public static final String IPTM_CT_TRANSFERPROGRESS = "iptm_ct_transferprogress";

    public static final String SELECTROWS = "selectRows";

    public static final String TRANSFER_SUCCESS = "success";

    public static final String IPTM_CT_LOG = "iptm_ct_log";

    public static final String CUSTPARAM = "custparam";

    public static final String OP_TRANSFERONLINE = "transferonline";

    public static final String OP_TRANSFERANDSYN = "transferandsyn";

    public static final int ADDPACKTBYSCHEDULE_NUM = 1000;
    public static final int SQL_IN_QUERY_NUM = 200;

    /**
     * Three positional fields, each of the first two followed by two tabs, ending with a space and
     * %n; String.format with 1, A01 and Cash gives 1, two tabs, A01, two tabs, Cash, a space and
     * the platform line separator, the same two-tab spacing as the header from getSelectedTitle.
     */
    public static final String SELECTED_FORMAT = "%1$s\t\t%2$s\t\t%3$s %n";
    public static final String SELECTED_INFO = "selectedInfo";

    public static final String ENTITYNAME = "entityname";

    public static final String ENTITYNUMBER = "entitynumber";

    public static final String GUIDENUMBER = "guidenumber";

    public static final String PACKET_TYPE = "packettype";

    /**
     * Fully qualified class names kept as text, so a rename or move of those classes is not caught
     * at compile time.
     */
    public static final String BOS_EXPORT_TASK_CLICK="kd.bos.form.plugin.expt.ExportTaskClick";

    public static final String BOS_EXPORT_DATATASK="kd.bos.mvc.export.ExportDataTask";

    public static final String IMPORT_TEMPLATE="importtemplate";

    public static final String IMPORT_TEMPLATEID="importtemplateid";

    public static final String PAGEENTERPARAMS="pageenterparam";

    /**
     * PACKET_VERSION_NUMBER below is this key plus _number.
     */
    public static final String PACKET_VERSION = "packetversion";

    public static final String PACKET_VERSION_NUMBER = "packetversion_number";

    public static final String BILL_SEQ = "seq";

    public static final String REMARKS = "remarks";

    /**
     * Locale tags in Java Locale.toString form, with language and country joined by an underscore.
     */
    public static final String ZH_CN = "zh_CN";

    public static final String ZH_TW = "zh_TW";

    public static final String GLANG = "Glang";

    /**
     * Passed to String.split, this text is read as a regular expression in which $ is an anchor,
     * so it has to be quoted, for example with Pattern.quote, to split on the literal characters.
     */
    public static final String CONNECTOR = "$$$";

    /**
     * A char rather than a String, so String.join needs it converted first, for example with
     * String.valueOf.
     */
    public static final char FIELD_CONNECTOR = '、';

    /**
     * Same text as CommonConst.SPIT_KEY_SEG.
     */
    public static final String FIELD_CONNECTOR_LINE = "-";

    public static final String NUMBER_PREFIX = "c_";
    public static final String NUMBER_SUFFIX = "_copy";

    public static final String IPTM_CT_ITEM_CONFIG_ADD = "iptm_ct_itemcfg_add";

    public static final String IPTM_CT_SELECT_CONFIG_ITEM = "iptm_ct_itemcfg_select";

    public static final String BOS_BASETPL = "bos_basetpl";

    public static final String BOS_BILLTPL = "bos_billtpl";

    public static final String SAVE_OP_TYPE = "save";

    public static final String IMPORT_DATA_OP_TYPE = "importdata";

    public static final String DATA_PACKET_JSON = "iptm_ct_datapacket.json";

    public static final String CONFIG_ITEM_JSON = "iptm_ct_configitems.json";

    public static final String CONFIG_TREE_JSON = "iptm_ct_configtree.json";

    public static final String JSON_SUFFIX = ".json";

    public static final String FAST_TRANSFER_KEY = "fasttransfer";

    ////////////////////////////////button

    public static final String TEXT = "text";

    public static final String BTN_OK = "btnok";
    public static final String BTN_CANCEL = "btncancel";

    /**
     * 传输包动作标题
     *
     * @return
     */
    public static String getMsgTransferPacketName() {
        // Looks the title up on every call with resource id CommonConstant_0 and an empty argument
        // array; nothing is cached, and the system type is written out rather than taken from
        // CommonConst.SYSTEM_TYPE, though the text is the same.
        String title = ResManager.loadKDString("传输包", "CommonConstant_0", "imsc-dmw-platform", new Object[0]);
        return title;
    }

    /**
     * 传输任务动作标题
     *
     * @return
     */
    public static String getMsgTransferTaskName() {
        // Same lookup pattern as the previous method, under resource id CommonConstant_1.
        String title = ResManager.loadKDString("传输任务", "CommonConstant_1", "imsc-dmw-platform", new Object[0]);
        return title;
    }

    /**
     * 传输选中项动作标题
     *
     * @return
     */
    public static String getSelectedTitle() {
        // The default text is itself a format pattern with two positional fields placed before 编码
        // and 名称; String.format with X for both gives 序号, two tabs, X编码, two tabs, X名称 and a CRLF,
        // whose tab spacing lines up with SELECTED_FORMAT.
        String title = ResManager.loadKDString("序号\t\t%1$s编码\t\t%2$s名称\r\n", "CommonConstant_2", "imsc-dmw-platform", new Object[0]);
        return title;
    }

    public static String getImportFileErrorTip() {
        // The default text holds one %s; formatting it with a.json gives 导入[a.json]文件时发生未知错误。
        String msg = ResManager.loadKDString("导入[%s]文件时发生未知错误。", "CommonConstant_3", "imsc-dmw-platform", new Object[0]);
        return msg;
    }

    public static String getExportFileErrorTip() {
        // Same single %s pattern as the import tip, for exports.
        String msg = ResManager.loadKDString("导出[%s]发生未知错误。", "CommonConstant_4", "imsc-dmw-platform", new Object[0]);
        return msg;
    }

    public static String getBatchPackPerm() {
        String msg = ResManager.loadKDString("当前环境类型为生产环境，仅管理员（基础服务-权限管理-管理员中授权）可使用批量打包功能，请联系系统管理员授权", "CommonConstant_5", "imsc-dmw-platform", new Object[0]);
        return msg;
    }

    public static String getNameSuffix() {
        // The default text is the Chinese form of NUMBER_SUFFIX's _copy, but it comes through the
        // resource lookup, so it can differ by language.
        String msg = ResManager.loadKDString("_复制", "CommonConstant_6", "imsc-dmw-platform", new Object[0]);
        return msg;
    }

    /**
     * Private constructor on a final class, so no instances or subclasses can be made.
     */
    private CommonConstant() { }

}
