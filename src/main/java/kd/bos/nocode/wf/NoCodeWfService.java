/*
 * Five operations share one shape: a query by relation, a query by filter, a calculation, an
 * update of form data and a creation of form data. Each maps configured parameter rows to a result
 * map.
 */
package kd.bos.nocode.wf;

import java.util.List;
import java.util.Map;

/**
 * 无代码工作流自动节点（查询、计算、修改表单数据、新增表单数据）调用的服务
 * 入参为节点配置的参数行，返回值按出参编码取值
 */
public interface NoCodeWfService {

    Map<String, Object> queryByRela(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> queryByFilter(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> calc(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> updateBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);

    Map<String, Object> newBill(List<Map<String, Object>> inParams, List<Map<String, Object>> outParams);
}
