/*
 * Contract for turning one field, compare type and value list into platform filter rows; it
 * returns a list, so one condition can map to several rows.
 */
package kd.bos.nocode.restapi.filter;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.nocode.ext.constant.CompareTypeEnum;

/**
 * 无代码过滤行转为平台过滤行
 */
public interface SimpleFilterRowConverter {

    List<SimpleFilterRow> convert(IDataEntityProperty property, CompareTypeEnum compareType, List<Object> values);
}
