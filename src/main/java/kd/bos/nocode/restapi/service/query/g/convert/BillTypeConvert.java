/*
 * Converts a bill type filter value exactly as LongConvert does and adds no behaviour of its own.
 */
package kd.bos.nocode.restapi.service.query.g.convert;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 过滤值转换为单据类型主键（Long）
 */
public class BillTypeConvert extends LongConvert {

    public BillTypeConvert(IDataEntityProperty property, Object value) {
        super(property, value);
    }
}
