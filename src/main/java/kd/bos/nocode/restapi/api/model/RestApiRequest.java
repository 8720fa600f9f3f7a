/*
 * Mutable holder for one incoming request's URL, form id, query parameters and body. The query map
 * starts as an empty HashMap, so getHttpQueryString returns null only if setHttpQueryString was
 * given null.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求信息：路径、查询参数、请求体
 */
public class RestApiRequest {

    private String url;

    private String formId;

    private Map<String, String> httpQueryString = new HashMap<>();

    /**
     * Untyped body; callers must cast it to the shape they expect.
     */
    private Object data;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, String> getHttpQueryString() {
        return httpQueryString;
    }

    public void setHttpQueryString(Map<String, String> httpQueryString) {
        this.httpQueryString = httpQueryString;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
