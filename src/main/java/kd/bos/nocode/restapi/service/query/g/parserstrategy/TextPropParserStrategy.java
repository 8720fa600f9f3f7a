/*
 * Parses text conditions. Encrypted fields always get an exact "=" match whatever the operator,
 * and desensitised fields in list display for the current language use the default path. Otherwise
 * CS becomes LIKE and NC becomes NOT LIKE or null, both on the wildcard-escaped value; other
 * operators return null.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.lang.Lang;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;

public class TextPropParserStrategy extends AbstractPropParserStrategy {

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {
    if (PrivacyCenterUtils.isEncryptField(property)) {
      return new QFilter(field, "=", value);
    }

    if (PrivacyCenterUtils.isDesensitizeField(property, Lang.get()
        .toString(), "LIST")) {
      return null;
    }

    if (NC.equalsIgnoreCase(op)) {
      // 不包含, 有空值要查出来
      value = FilterVisitor.escapeWildcard(value);
      return QFilter.notLike(field, value).or(QFilter.isNull(field));
    } else if (CS.equalsIgnoreCase(op)) {
      // 包含
      value = FilterVisitor.escapeWildcard(value);
      return QFilter.like(field, value);
    }

    return null;
  }

}
