/*
 * Registered for NoCodeMulRefBillProp but adds no special operators, so every condition uses the
 * base class's empty-value and default rules.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;

public class MulRefBillPropParserStrategy extends AbstractPropParserStrategy {

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {
    return null;
  }
}
