/*
 * Gathers the parameters of a list-filter request from a REST parameter object into one bean.
 * build reads each key from the URL query first and, only when that is absent, from the first data
 * row of a save request; the user id always comes from the current request context. A field stays
 * null when neither source has its key.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.params.RestApiSaveParam;

/**
 * 列表筛选请求：表单、应用、表头字段、分组字段、搜索文本与当前用户
 */
public class ListFilterRequestBO {

    private String appId;

    private String formId;

    private String headField;

    private String groupField;

    private String searchText;

    private long userId;

    /**
     * 先取查询参数（appid、formid、headField、groupField、searchText），没有时取保存请求的第一行
     */
    public static ListFilterRequestBO build(RestApiParam<?> param) {
        // Precondition: param.getRequest() and its query map must be non-null; RestApiParam starts
        // with both, but setters can replace them with null.
        Map<String, String> query = param.getRequest().getHttpQueryString();
        // Only a RestApiSaveParam with at least one row supplies a fallback; rows after the first
        // are ignored, and any other parameter type leaves row null.
        Map<String, Object> row = param instanceof RestApiSaveParam && !((RestApiSaveParam) param).isEmptyOfDataList()
            ? ((RestApiSaveParam) param).getDataList().get(0) : null;
        ListFilterRequestBO requestBO = new ListFilterRequestBO();
        // appid and formid are read in lowercase from both sources, unlike the camelCase keys
        // below; the form id here is not taken from param.getFormId().
        requestBO.setAppId(read(query, row, "appid"));
        requestBO.setFormId(read(query, row, "formid"));
        requestBO.setHeadField(read(query, row, "headField"));
        requestBO.setGroupField(read(query, row, "groupField"));
        requestBO.setSearchText(read(query, row, "searchText"));
        requestBO.setUserId(RequestContext.get().getCurrUserId());
        return requestBO;
    }

    private static String read(Map<String, String> query, Map<String, Object> row, String key) {
        String value = query.get(key);
        // A query value wins whenever it is non-null, even if blank, because only null triggers
        // the fallback. Example: query {headField=a} with row {headField=b} gives a, while an
        // empty query with row {headField=7} gives 7.
        if (value == null && row != null && row.get(key) != null) {
            // Non-string row values become text via toString, so the number 7 turns into "7".
            value = row.get(key).toString();
        }
        return value;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getHeadField() {
        return headField;
    }

    public void setHeadField(String headField) {
        this.headField = headField;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
