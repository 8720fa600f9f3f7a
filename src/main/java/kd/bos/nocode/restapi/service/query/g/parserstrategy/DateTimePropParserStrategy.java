/*
 * Builds date filters for EQ, NQ, LQ, BQ, LT and BT. A value for which DateTimeUtils.isLongDate is
 * true is compared as is. Any other value is widened to a range from the start of its day to the
 * bound from DateTimeUtils.getMaxLocalDateTime, and each operator is mapped onto that range.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;

public class DateTimePropParserStrategy extends AbstractPropParserStrategy {

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {

    // IN and NI carry a list of dates, each converted by the default path.
    if (isContainOp(op)) {
      return null;
    }
    Date date = (Date) FilterValueConvertHelper.getConvertResult(property, value);
    // 长日期直接按运算符比较
    if (DateTimeUtils.isLongDate(value)) {
      QFilter filter = new QFilter(field, qcp, date);
      if (NQ.equalsIgnoreCase(op)) {
        filter.or(QFilter.isNull(field));
      }
      return filter;
    }

    LocalDate localDate = DateUtil.toLocalDate(date);
    LocalDateTime endDateTime = DateTimeUtils.getMaxLocalDateTime(date, value);
    LocalDateTime startDateTime = localDate.atStartOfDay();

    Date startDate = DateUtil.toDate(startDateTime);
    Date endDate = DateUtil.toDate(endDateTime);

    // 以输入日期的最小值、最大值作为起始结束时间，进行段查询
    if (EQ.equalsIgnoreCase(op)) {
      // 等于
      return new QFilter(field, ">=", startDate).and(new QFilter(field, "<=", endDate));

    } else if (NQ.equalsIgnoreCase(op)) {
      // 不等于
      return new QFilter(field, "<", startDate).or(new QFilter(field, ">", endDate))
          .or(QFilter.isNull(field));
    } else if (LQ.equalsIgnoreCase(op)) {
      // 小于等于
      return new QFilter(field, "<=", endDate);
    } else if (BQ.equalsIgnoreCase(op)) {
      // 大于等于
      return new QFilter(field, ">=", startDate);
    } else if (LT.equalsIgnoreCase(op)) {
      // 小于
      return new QFilter(field, "<", startDate);
    } else if (BT.equalsIgnoreCase(op)) {
      // 大于
      return new QFilter(field, ">", endDate);
    }

    return null;
  }
}
