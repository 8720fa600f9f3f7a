/*
 * Single entry point for filter value conversion: FactoryConvert picks the converter for the
 * property, and that converter's result is returned.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 按属性类型转换过滤值
 */
public final class FilterValueConvertHelper {

    private FilterValueConvertHelper() {
    }

    public static Object getConvertResult(IDataEntityProperty property, Object value) {
        return FactoryConvert.getConvert(property, value).convert();
    }
}
