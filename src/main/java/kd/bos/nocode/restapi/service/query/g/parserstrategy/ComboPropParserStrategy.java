/*
 * Handles IN and NI for combo fields; other operators return null and take the default path. A
 * plain combo matches its field against the split items. A multi-select combo with two or more
 * items is instead resolved to a set of record ids by scanning the main entity.
 */
package kd.bos.nocode.restapi.service.query.g.parserstrategy;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.restapi.service.query.g.FilterVisitor;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ComboPropParserStrategy extends AbstractPropParserStrategy {

  @Override
  public QFilter doParseForSpecialOp(IDataEntityProperty property, String field, String qcp,
      String op, String value) {

    if (! isContainOp(op)){
      return null;
    }
    Object[] itemValues = getItemValues(value);

    // A multi-select combo with a single item skips the scan and uses the plain filter below.
    if (property instanceof NoCodeMulComboProp && itemValues.length >= 2) {
      return buildMulComboPropFilter(field, op, qcp, itemValues);
    }

    QFilter qFilter = new QFilter(field, qcp, itemValues);

    if (NI.equalsIgnoreCase(op)) {
      qFilter.or(QFilter.emptyOrNotExists(field));
    }

    return qFilter;
  }

  /**
   * 适用于多选枚举，支持多个查询值
   * <br/>
   * 取出主实体所有记录，库中存储的选项（逗号分隔）全部落在查询值内的记录，
   * 其id作为查询条件；与顺序无关
   */
  private QFilter buildMulComboPropFilter(String field, String op, String qcp, Object[] values) {
    Set<Object> valueSet = Sets.newHashSet(values);
    List<Long> ids = new ArrayList<>(50);
    // Every row of the main entity is read with its id and this field. For query items A,B a
    // stored "B,A" or "A" is kept but "A,C" is not, because each stored option must be among the
    // query items.
    try (DataSet dataSet = QueryServiceHelper.queryDataSet("buildMulComboPropFilter",
        FilterVisitor.mainEntityType.get().getName(), "id," + field, null, "")) {
      while (dataSet.hasNext()) {
        Row row = dataSet.next();
        String dbValueStr = row.getString(field);
        if (StringUtils.isEmpty(dbValueStr)) {
          continue;
        }
        //每行数据做比较
        Set<String> dbValueSet = Sets.newHashSet(Splitter.on(",").split(dbValueStr));
        if (valueSet.containsAll(dbValueSet)) {
          ids.add(row.getLong("id"));
        }
      }
    }
    QFilter qFilter = new QFilter(ID, qcp, ids);
    if (NI.equalsIgnoreCase(op)) {
      qFilter.or(QFilter.emptyOrNotExists(field));
    }

    return qFilter;
  }
}
