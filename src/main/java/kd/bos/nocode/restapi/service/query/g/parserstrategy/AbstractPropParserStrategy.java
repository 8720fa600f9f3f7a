/*
 * Turns one field, operator and value condition into a QFilter. parse maps the operator code to a
 * query comparison through FilterVisitor.operators and strips quotes from the value. It then
 * tries, in turn, the attachment case, the empty-value rules, the subclass hook
 * doParseForSpecialOp and the default conversion, and returns the first non-null filter.
 * Subclasses supply the hook and may override buildNull and buildNotNull.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractPropParserStrategy implements PropParserStrategy {

  static final String EQ = "EQ";
  static final String NQ = "NQ";
  static final String NC = "NC";
  static final String CS = "CS";
  static final String IN = "IN";
  static final String NI = "NI";
  static final String LQ = "LQ";
  static final String BQ = "BQ";
  static final String LT = "LT";
  static final String BT = "BT";

  static final String ID = "id";


  @Override
  public QFilter parse(IDataEntityProperty property, final String field, final String op,
      String value) {
    String qcp = FilterVisitor.operators.get(op.toUpperCase());
    value = FilterVisitor.replaceQuotes(value);

    //附件特殊处理，没有值表示查没有有附件的数据，只能使用exists或者in,
    if ("bd_attachment".equalsIgnoreCase(
        property.getParent().getName())) {
      QFilter filter = new AttachmentPropParserStrategy().doParseForSpecialOp(property, field, qcp,
          op, value);
      if (Objects.nonNull(filter)) {
        return filter;
      }
    }

    // An empty (null or "") value with EQ or CS means the field has no value, and with NQ or NC
    // below it means the field has some value, so hooks never see empty values for these four
    // operators.
    if (StringUtils.isEmpty(value) && (EQ.equalsIgnoreCase(op) || CS.equalsIgnoreCase(op))) {
      return buildNull(field);
    }

    if (StringUtils.isEmpty(value) && (NQ.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op))) {
      return buildNotNull(field);
    }

    // 空值场景已在上面处理，特殊处理方法不需要再处理value为空的情况
    QFilter filter = doParseForSpecialOp(property, field, qcp, op, value);
    if (Objects.nonNull(filter)) {
      return filter;
    }

    return getDefaultFilter(property, field, qcp, op, value);
  }

  private QFilter getDefaultFilter(IDataEntityProperty property, String field, String qcp, String op,
      String value) {
    Object convertResult;
    // IN and NI convert each list item separately into a list; other operators convert the single
    // value.
    if (isContainOp(op)) {
      Object[] itemValues = getItemValues(value);
      convertResult = Arrays.stream(itemValues)
          .map(e -> FilterValueConvertHelper.getConvertResult(property, e))
          .collect(Collectors.toList());
    } else {
      convertResult = FilterValueConvertHelper.getConvertResult(property, value);
    }

    QFilter filter = new QFilter(field, qcp, convertResult);

    // NQ, NI and NC also match rows where the field is null, e.g. NQ 5 returns rows holding 3 and
    // rows holding nothing.
    if (isNegativeOp(op)) {
      return filter.or(FilterVisitor.buildNull(field));
    }

    return filter;
  }

  protected boolean isNegativeOp(String op) {
    return  NQ.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op) || NC.equalsIgnoreCase(op);
  }

  /**
   * 是否是包含的操作（IN或NI）
   */
  protected boolean isContainOp(String op) {
    return IN.equalsIgnoreCase(op) || NI.equalsIgnoreCase(op);
  }

  protected Object[] getItemValues(String value) {
    String[] splitObjs;
    // A bracketed list drops the outer brackets and splits with limit -1, keeping trailing empty
    // items: "(1,2,)" gives ["1","2",""], while the bare "1,2," gives ["1","2"].
    if (value.startsWith("(") && value.endsWith(")")) {
      splitObjs = value.substring(1, value.lastIndexOf(")")).split(",", -1);
    } else {
      splitObjs = value.split(",");
    }
    return splitObjs;
  }

  protected abstract QFilter doParseForSpecialOp(IDataEntityProperty property, String field,
      String qcp, String op, String value);


  /**
   * 字段统一处理等于空
   */
  protected QFilter buildNull(String field) {
    return QFilter.emptyOrNotExists(field);
  }

  /**
   * 字段统一处理不等于空
   */
  protected QFilter buildNotNull(String field) {
    return FilterVisitor.buildExists(field);
  }

}
