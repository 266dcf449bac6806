/*
 * Holds string keys and two int values for the ISC service code; there is no state or behaviour.
 */
package kd.imsc.dmw.consts;

/**
 * @Classname IscConst
 * @Description ISC 服务类常量
 **/
public class IscConst {

    /**
     * Same value as EntityConst.ISC_DATABASE_LINK.
     */
    public static final String ISC_DATABASE_LINK = "isc_database_link";

    public static final String NUMBER = "number";

    public static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    public static final String ISC_DATA_COPY = "isc_data_copy";

    public static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";

    public static final String PARENT_FIELD = "parent_field";

    public static final String DEFAULT_ROOT_PARENT = "default_root_parent";

    public static final String ROOT_NODE_CRETERIA = "root_node_creteria";

    /**
     * Plain int 300000; the code that reads it decides the unit.
     */
    public static final int DEFAULT_TIMEOUT = 300000;

    /**
     * Named index constant whose value is 3.
     */
    public final static int INDEX_THREE = 3;

    public static final String DATABASE_TYPE = "database_type";

    public static final String ISC_APIC_SCRIPT = "isc_apic_script";

    public static final String RELEASE = "release";
}
