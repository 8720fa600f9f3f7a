package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;

/**
 * 表单字段默认值计算
 */
public interface NoCodeDefValueCalculatorService {

    /**
     * 字段默认值：defVal 为默认值配置
     */
    Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal);

    /**
     * 过滤行中的 ${model.x} 替换为表单当前值（原地修改）
     */
    void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model);

    /**
     * 按配置取关联表单的首条记录，返回 目标字段 -> 值
     */
    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model);
}
