/*
 * Adds no operator rules of its own but replaces the empty-value filters: EQ or CS with no value
 * uses FilterVisitor.buildNull, and NQ or NC uses FilterVisitor.buildNotNull, instead of the base
 * class versions.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

public class DecimalPropParserStrategy extends AbstractPropParserStrategy {

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {
    return null;
  }

  /**
   * 字段统一处理等于空
   */
  @Override
  protected QFilter buildNull(String field) {
    return FilterVisitor.buildNull(field);
  }

  /**
   * 字段统一处理不等于空
   */
  @Override
  protected QFilter buildNotNull(String field) {
    return FilterVisitor.buildNotNull(field);
  }
}
