/*
 * Field keys, each prefixed res, for a row on the pre-online deploy page: type, number, name and
 * id, and a package with its id and number.
 */
package kd.imsc.dmw.consts;

/**
 * @Classname PreonlineDeployConst
 * @Description 上线前部署页面常量
 **/
public class PreonlineDeployConst {
    public static final String RES_TYPE = "restype";
    public static final String RES_NUMBER = "resnumber";
    public static final String RES_NAME = "resname";
    public static final String RES_ID = "resid";
    public static final String RES_PACKAGE = "respackage";
    public static final String RES_PACKAGE_ID = "respackageid";
    public static final String RES_PACKAGE_NUM = "respackagenum";
}
