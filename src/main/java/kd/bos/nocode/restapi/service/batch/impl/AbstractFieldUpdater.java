/*
 * Applies one pending change to a loaded data object by dispatching on the change's update mode to
 * a subclass's add or update logic. Subclasses convert the raw incoming values through the shared
 * helper before they write them.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;
import kd.bos.nocode.restapi.service.batch.helper.FieldValueHelper;
import kd.bos.nocode.restapi.service.batch.pojo.FieldUpdateModeEnum;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

public abstract class AbstractFieldUpdater implements FieldUpdater {

    @Override
    public void execute(DynamicObject dynObj, PendingField pendingField) {
        FieldUpdateModeEnum mode = pendingField.getUpdateMode();
        // Only add and update are handled, and any other mode fails the whole call with an
        // exception. A null mode throws NullPointerException at the switch.
        switch (mode) {
            case add: doAdd(dynObj, pendingField); break;
            case update: doUpdate(dynObj, pendingField); break;
            default: throw new RestApiException("无效的更新模式");
        }
    }

    protected abstract void doAdd(DynamicObject dynObj, PendingField pendingField);

    protected abstract void doUpdate(DynamicObject dynObj, PendingField pendingField);

    protected List<Object> getConvertedFieldValues(PendingField pendingField) {
        return FieldValueHelper.getConvertedFieldValues(pendingField);
    }
}
