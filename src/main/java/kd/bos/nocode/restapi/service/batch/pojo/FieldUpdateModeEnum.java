package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * 更新模式：add 在原值上追加，update 替换原值
 */
public enum FieldUpdateModeEnum {
    add,
    update
}
