/*
 * Picks the updater for a field; every property, whatever its type, gets the same shared
 * CommonFieldUpdater instance.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.batch.FieldUpdater;

/**
 * 按字段属性取字段更新器：可批量编辑的字段都按值写入
 */
public final class FieldUpdaterFactory {

    /**
     * Shared across all calls, so CommonFieldUpdater must not hold per-call state.
     */
    private static final FieldUpdater COMMON_FIELD_UPDATER = new CommonFieldUpdater();

    private FieldUpdaterFactory() {
    }

    public static FieldUpdater getFieldUpdater(IDataEntityProperty property) {
        return COMMON_FIELD_UPDATER;
    }
}
