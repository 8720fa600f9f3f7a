/*
 * Contract for turning one parsed field, operator code and raw value into a QFilter for the given
 * property.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * 把一个 字段/操作符/值 解析为 QFilter
 */
public interface PropParserStrategy {

    QFilter parse(IDataEntityProperty property, String field, String op, String value);
}
