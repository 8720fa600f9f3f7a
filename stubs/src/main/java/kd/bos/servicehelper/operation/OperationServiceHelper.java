// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs save and delete.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import standin.Store;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /** Deletes the rows with these keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        // Only the delete key is handled here and any other key throws; the platform's helper
        // instead runs whatever operation the form defines, such as submit or audit, through its
        // operation pipeline.
        if (!"delete".equals(operationKey)) {
            throw new KDBizException("不支持的操作:" + operationKey);
        }
        ValidateResult errors = new ValidateResult();
        for (Object pk : pks) {
            if (Store.delete(entityNumber, pk)) {
                result.getSuccessPkIds().add(pk);
            } else {
                errors.getAllErrorInfo().add(new OperateErrorInfo(pk, "数据不存在，可能已被删除"));
            }
        }
        finish(result, errors);
        return result;
    }

    /** Saves the objects; an object missing a required field is not saved. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            throw new KDBizException("不支持的操作:" + operationKey);
        }
        ValidateResult errors = new ValidateResult();
        for (DynamicObject object : objects) {
            // Only required fields and decimal values are checked before saving; the platform's
            // save also runs the form's other validators and its operation plugins, which this
            // stub skips.
            String missing = missingRequired(object);
            String error = missing != null ? "请填写“" + missing + "”。" : notNumber(object);
            if (error != null) {
                errors.getAllErrorInfo().add(new OperateErrorInfo(object.getPkValue(), error,
                    java.util.Arrays.asList(objects).indexOf(object)));
                continue;
            }
            Store.save(object);
            result.getSuccessPkIds().add(object.getPkValue());
        }
        finish(result, errors);
        return result;
    }

    private static void finish(OperationResult result, ValidateResult errors) {
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().getValidateErrors().add(errors);
            result.setSuccess(false);
        }
    }

    private static String missingRequired(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object required = ((DynamicProperty) property).getCustomProperty("FieldRequired");
            Object value = object.get(property.getName());
            if (("2".equals(required) || "3".equals(required)) && (value == null || "".equals(value.toString().trim()))) {
                return property.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }

    /** A decimal field holding text that is no number (kept as set), as the save's type check reports it. */
    private static String notNumber(DynamicObject object) {
        for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof DecimalProp && value != null && !(value instanceof java.math.BigDecimal)) {
                return "“" + property.getDisplayName().getLocaleValue() + "”的值“" + value + "”不是数值。";
            }
        }
        return null;
    }
}
