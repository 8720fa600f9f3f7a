/*
 * Contract for writing one pending field's new value into one data object; FieldUpdaterFactory
 * chooses the implementation per field.
 */
package kd.bos.nocode.restapi.service.batch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.service.batch.pojo.PendingField;

/**
 * 把待更新字段的值写入一条数据
 */
public interface FieldUpdater {

    void execute(DynamicObject dynObj, PendingField pendingField);
}
