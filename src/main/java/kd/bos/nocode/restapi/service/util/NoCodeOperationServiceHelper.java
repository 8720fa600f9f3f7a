/*
 * Runs a form operation, named by its key, through OperationServiceHelper. One overload targets
 * records named by primary keys, the other targets data objects the caller already holds. Both
 * pass their arguments through unchanged and return the platform's OperationResult.
 */
package kd.bos.nocode.restapi.service.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行表单操作：按主键（如删除）或按数据对象（如保存）
 */
public final class NoCodeOperationServiceHelper {

    private NoCodeOperationServiceHelper() {
    }

    /**
     * The records are identified only by pkIds; option carries the operation's settings.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
                                                 OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds, option);
    }

    /**
     * The records are given as DynamicObject instances instead of keys.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
    }
}
