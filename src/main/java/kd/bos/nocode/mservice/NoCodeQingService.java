package kd.bos.nocode.mservice;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * 轻分析取数回调：过滤条件、忽略字段、字段类型
 */
public interface NoCodeQingService {

    /**
     * 列表过滤行（JSON）转为过滤条件，无条件时为 null
     */
    QFilter getQFilter(String formId, String configuredFilterRowsStr);

    /**
     * 按表单系统设置不参与分析的字段
     */
    Set<String> getIgnoreFields(String formId);

    /**
     * 字段在轻分析中的类型
     */
    String getFormattedType(IDataEntityProperty fieldProp);
}
