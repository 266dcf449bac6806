/*
 * Static helpers shared by plugins: an SQL placeholder list, typed reads of a form's custom show
 * parameters, OperateOption variable sets for invoking operations, and turning an OperationResult
 * into messages or into the surviving part of a batch. It also has a broad emptiness test, a
 * one-item attachment collection and a yes/no lookup in the im_invdbparam table. The typed readers
 * all go through getCustomParamValue, and most checks use isNull, so an empty string or empty
 * collection is treated like null throughout.
 */
package kd.imsc.dmw.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 公共工具类
 */
public class CommonUtils {
    private static Log logger = LogFactory.getLog(CommonUtils.class);

    private CommonUtils() {
    }

    /**
     * Builds a parenthesized list of size question marks for an IN clause; size 3 gives "
     * (?,?,?)", and size must be at least 1 for the closing parenthesis to be written.
     */
    public static String getSqlInStr(int size) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(" (");
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                strBuilder.append("?)");
            } else {
                strBuilder.append("?,");
            }
        }
        return strBuilder.toString();
    }

    /**
     * Only a value that is actually a Boolean counts; the string "true" or any other type yields
     * false.
     */
    public static boolean getBooleanCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (obj instanceof Boolean) {
            return Boolean.parseBoolean(obj.toString());
        } else {
            return false;
        }
    }

    /**
     * A missing, null or empty-string parameter gives 0; any other value is parsed from its
     * toString, so a non-numeric value throws NumberFormatException.
     */
    public static long getLongCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (isNull(obj)) {
            return 0L;
        }
        return Long.parseLong(obj.toString());
    }

    public static String getStringCustomParamValue(IFormView formView, String key) {
        Object obj = getCustomParamValue(formView, key);
        if (isNull(obj)) {
            return "";
        }
        return obj.toString();
    }

    /**
     * Returns null when the form has no custom parameters, the map is empty, or the key is absent.
     */
    public static Object getCustomParamValue(IFormView formView, String key) {
        Map<String, Object> customParams = formView.getFormShowParameter().getCustomParams();
        if (isNull(customParams)) {
            return null;
        }
        if (customParams.containsKey(key)) {
            return customParams.get(key);
        }
        return null;
    }

    /**
     * 通用操作参数控制
     *
     * @param strictValidation 是否启用严格校验（框架校验）
     * @return 操作参数
     */
    public static OperateOption getMutexOperateOption(boolean strictValidation) {
        // Unlike getOperateOptionByParam, this keeps validation on (ignoreValidation false) and
        // always sets ishasright to true; only strictvalidation varies.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true)); //调用操作时是否忽略警告
        saveOption.setVariableValue("ignoreinteraction",
                String.valueOf(true)); //调用服务端验证接口时，如果有交互信息（askquestion），将当做异常处理
        saveOption.setVariableValue("strictvalidation",
                String.valueOf(strictValidation)); //是否执行校验器进行校验
        saveOption.setVariableValue("ignoreValidation", String.valueOf(false)); //是否忽略校验
        saveOption.setVariableValue("ishasright", String.valueOf(true)); //是否忽略操作权限
        saveOption.setVariableValue("WF",
                "false");

        return saveOption;
    }

    /**
     * The one-argument form passes hasRight as true.
     */
    public static OperateOption getOperateOption(boolean strictValidation) {
        return getOperateOptionByParam(strictValidation, true);
    }

    public static OperateOption getOperateOption(boolean strictValidation, boolean hasRight) {
        return getOperateOptionByParam(strictValidation, hasRight);
    }

    private static OperateOption getOperateOptionByParam(boolean strictValidation, boolean hasRight) {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true)); //调用操作时是否忽略警告
        saveOption.setVariableValue("ignoreinteraction",
                String.valueOf(true)); //调用服务端验证接口时，如果有交互信息（askquestion），将当做异常处理
        saveOption.setVariableValue("strictvalidation",
                String.valueOf(strictValidation)); //是否执行校验器进行校验
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true)); //是否忽略校验
        saveOption.setVariableValue("ishasright", String.valueOf(hasRight)); //是否忽略操作权限
        saveOption.setVariableValue("WF",
                "false");

        return saveOption;
    }


    /**
     * Joins the result's own message and every error or validation message, each followed by a
     * newline, skipping null or empty ones; a result with none gives "".
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        if (!isNull(optResult.getMessage())) {
            errDetail.append(optResult.getMessage()).append("\n");
        }
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            if (!isNull(errInfo.getMessage())) {
                errDetail.append(errInfo.getMessage()).append("\n");
            }
        }
        return errDetail.toString();
    }

    /**
     * 获取操作成功的
     *
     * @param operationResult 操作结果
     * @param optResult       操作结果
     * @param billDynObjList  操作对象集合
     * @return 操作成功的单据集合
     */
    public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult operationResult,
                                                                  OperationResult optResult,
                                                                  List<DynamicObject> billDynObjList) {
        // A null or empty list, or a null optResult, is returned as is, and nothing is merged into
        // operationResult.
        if (isNull(billDynObjList) || optResult == null) {
            return billDynObjList;
        }
        // Merging first lets the caller's accumulated result also carry this batch's errors.
        operationResult.mergeOperateResult(optResult);
        // Any object whose primary key appears on an error or validation entry counts as failed
        // and is removed; the rest keep their order.
        List<Object> faileBillIdList = optResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getPkValue)
                .collect(Collectors.toList());
        return billDynObjList.stream().filter(obj -> !faileBillIdList.contains(obj.getPkValue()))
                .collect(Collectors.toList());
    }

    /**
     * True for null and for an empty String, StringBuffer, Collection, Map, Object[] or int[];
     * other values, including a blank string such as " ", count as present.
     */
    public static boolean isNull(Object o) {
        return o == null || (o instanceof String && ((String)o).length() == 0) || (
                o instanceof StringBuffer && ((StringBuffer)o).length() == 0) || (
                o instanceof List && ((List)o).isEmpty()) || (
                o instanceof Collection && ((Collection)o).isEmpty()) || (
                o instanceof Object[] && ((Object[])o).length == 0) || (
                o instanceof int[] && ((int[])o).length == 0) || (
                o instanceof Map && ((Map)o).size() == 0) || (
                o instanceof DynamicObjectCollection && ((DynamicObjectCollection)o).isEmpty()) || (
                o instanceof DynamicObject[] && ((DynamicObject[])o).length == 0);
    }

    /**
     * Returns a collection holding one new row of the given type, with a freshly generated FPKID
     * and both fbasedataid and fbasedataid_id set to fbasedataId.
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType dynamicObjectType,
                                                                           long fbasedataId) {
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        DynamicObject dyFile = new DynamicObject(dynamicObjectType);
        dyFile.set("FPKID", ID.genLongId());
        dyFile.set("fbasedataid", fbasedataId);
        dyFile.set("fbasedataid_id", fbasedataId);
        fileList.add(dyFile);
        return fileList;
    }

    /**
     * Produces one message per entity in array order, with "" for a success; a null result or a
     * null or empty array gives an empty list.
     */
    public static List<String> buildOperationResultMessage(OperationResult result, DynamicObject[] dataEntitys) {
        List<String> opMessages = new ArrayList<>(0);
        if (result == null || dataEntitys == null || dataEntitys.length <= 0) {
            return opMessages;
        }
        final int batchSize = dataEntitys.length;
        opMessages = new ArrayList<>(batchSize);

        List<Object> successPkIds = result.getSuccessPkIds();
        // Fast path: when the result reports success and lists at least as many success keys as
        // there are entities, every message is "" without checking keys one by one.
        if (result.isSuccess() && successPkIds.size() >= batchSize) {
            for (int i = 0; i < batchSize; i++) {
                opMessages.add("");
            }
        } else {
            for (DynamicObject dataEntity : dataEntitys) {
                if (successPkIds.contains(dataEntity.getPkValue())) {
                    opMessages.add("");
                } else {
                    opMessages.add(CommonUtils.buildOperationResultMessage(result, dataEntity));
                }
            }
        }

        return opMessages;
    }

    public static String buildOperationResultMessage(OperationResult result, DynamicObject entity) {
        return buildOperationResultMessage(result, entity.getPkValue());
    }

    /**
     * Numbers each error that belongs to pkValue or carries no primary key, giving for example "1.
     * msg A;2. msg B"; when none match, the result's general message is used alone. A null result
     * or pkValue gives null.
     */
    public static String buildOperationResultMessage(OperationResult result, Object pkValue) {
        List<String> errorMessages = null;
        if (result == null || pkValue == null) {
            return null;
        }
        errorMessages = new ArrayList<>(5);
        int seq = 1;

        for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
            if (operateInfo.getPkValue() == null || operateInfo.getPkValue().equals(pkValue)) {
                errorMessages.add(seq++ + ". " + operateInfo.getMessage());
            }
        }
        if (CollectionUtils.isEmpty(errorMessages)) {
            errorMessages.add(result.getMessage());
        }

        return String.join(";", errorMessages);
    }

    /**
     * True only when im_invdbparam has a row with this key whose value is the string "1"; any
     * exception during the query is logged and reported as false.
     */
    public static boolean checkParams(String key) {
        try {
            QFilter qFilter = new QFilter("key", "=", key);
            qFilter.and("value", "=", "1");
            return QueryServiceHelper.exists("im_invdbparam", qFilter.toArray());
        } catch (Exception e) {
            logger.error("checkParams do error,", e);
            return false;
        }
    }

}
