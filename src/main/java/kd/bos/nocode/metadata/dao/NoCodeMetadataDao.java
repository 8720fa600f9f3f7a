/*
 * Static, non-instantiable entry point that forwards form and entity metadata to
 * FixupEntryEntityMeta.fixup before a save.
 */
package kd.bos.nocode.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * 低代码表单元数据：设计器保存表单前由平台调用，补齐流程锁定状态字段与分录的高级面板
 */
public final class NoCodeMetadataDao {

    private NoCodeMetadataDao() {
    }

    public static void beforeSave(FormMetadata formMeta, EntityMetadata entityMeta) {
        FixupEntryEntityMeta.fixup(formMeta, entityMeta);
    }
}
