/*
 * Parameters for a batch operation, adding to the shared form id, app number and request: an
 * operation name, ordering, filter and search strings, a schema id and a list of field maps. Every
 * value is stored as given and none is parsed or checked here; each field is null until set.
 */
package kd.bos.nocode.restapi.api.params;

import java.util.List;
import java.util.Map;

/**
 * 批量操作参数
 */
public class RestApiBatchParam extends RestApiParam<Object> {

    private String operation;

    private String orderBy;

    private String filter;

    private String search;

    private String schemaId;

    private List<Map<String, Object>> fields;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public List<Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, Object>> fields) {
        this.fields = fields;
    }
}
