/*
 * Converts a flex field filter value exactly as LongConvert does and adds no behaviour of its own.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 过滤值转换为弹性域主键（Long）
 */
public class FlexConvert extends LongConvert {

    public FlexConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }
}
