/*
 * Builds text-like filters for picture fields: CS becomes a LIKE on the wildcard-escaped value,
 * and NC becomes a NOT LIKE that also matches null fields. Other operators and empty values return
 * null and use the default path.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class PicturePropParserStrategy extends AbstractPropParserStrategy {

  private static final Log logger = LogFactory.getLog(PicturePropParserStrategy.class);

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {
    if (StringUtils.isNotEmpty(value) && NC.equalsIgnoreCase(op)) {
      // 不包含, 有空值要查出来
      value = FilterVisitor.escapeWildcard(value);
      return QFilter.notLike(field, value).or(QFilter.isNull(field));
    } else if (StringUtils.isNotEmpty(value) && CS.equalsIgnoreCase(op)) {
      value = FilterVisitor.escapeWildcard(value);
      // The escaped value is logged before and after the like filter is built.
      logger.info("转义后value={}", value);
      QFilter likeFilter = QFilter.like(field, value);
      logger.info("经过QFilter处理后，value={}", value);
      return likeFilter;
    }
    return null;
  }
}
