/*
 * Runs platform operations such as save through OperationServiceHelper, always with one fixed set
 * of option variables. The two OperateSingleDynamic overloads throw DmwBizException with
 * getErrDetail's text when the result is not successful. OperatebyId returns the result unchecked
 * and leaves the caller to test isSuccess.
 */
package kd.imsc.dmw.utils;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 执行操作服务类
 */
public class OperationUtils {

    /**
     * 执行一个操作，失败时抛出异常
     *
     * @param operationKey  操作key
     * @param entityNumber  实体编码
     * @param dataEntities  要执行操作的单据
     * @return 操作结果
     */
    public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, DynamicObject dataEntities) {
        // The same four variables are set in all three methods: ignoreinteraction and ishasright
        // true, WF and ignoreValidation false. A change here must be repeated in the other two to
        // keep them alike.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(false));

        // The single object is wrapped in a one-element array so that it takes the same
        // executeOperate path as the collection overload.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, new DynamicObject[] { dataEntities }, option);
        if (!operationResult.isSuccess()) {
            String errMsg = getErrDetail(operationResult);
            throw new DmwBizException("OperationUtils.OperateSingleDynamic do operat error," + errMsg);
        }
        return operationResult;
    }

    /**
     * 按ID执行一个操作，返回操作结果
     *
     * @param operationKey  操作key
     * @param entityNumber  实体编码
     * @param idSet         要执行的操作ID集合
     * @return 操作结果
     */
    public static OperationResult OperatebyId(String operationKey, String entityNumber, Set<Object> idSet) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(false));

        // Failures are not thrown here, so callers must check the returned result; the ids come
        // from a set, so none repeats.
        Object[] ids = idSet.toArray();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }

    /**
     * 执行一个操作，失败时抛出异常
     *
     * @param operationKey  操作key
     * @param entityNumber  实体编码
     * @param dataEntities  要执行操作的单据集合
     * @return 操作结果
     */
    public static OperationResult OperateSingleDynamic(String operationKey, String entityNumber, Collection<DynamicObject> dataEntities) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(false));

        // An empty collection gives an empty array, which is still handed to executeOperate.
        DynamicObject[] objects = dataEntities.toArray(new DynamicObject[dataEntities.size()]);
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
        if (!operationResult.isSuccess()) {
            String errMsg = getErrDetail(operationResult);
            throw new DmwBizException("OperationUtils.OperateSingleDynamic do operat error," + errMsg);
        }
        return operationResult;
    }

    /**
     * Joins the overall message with each error or validation message, in order and with no
     * separator between them.
     */
    public static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage());
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage());
        }
        return errDetail.toString();
    }
}
