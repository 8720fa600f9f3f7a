/*
 * Handles empty-value conditions for attachment fields: EQ or CS with no value becomes
 * FilterVisitor.buildNull, and NQ or NC becomes buildNotNull. Any other input returns null, so the
 * caller falls through to its default handling.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class AttachmentPropParserStrategy extends AbstractPropParserStrategy {

  @Override
  protected QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {
    if (StringUtils.isEmpty(value) && (EQ.equalsIgnoreCase(op) || CS.equalsIgnoreCase(op))) {
      return FilterVisitor.buildNull(field);
    }

    if (StringUtils.isEmpty(value) && (NQ.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op))) {
      return FilterVisitor.buildNotNull(field);
    }
    //  返回null，走默认处理方式
    return  null;
  }
}
