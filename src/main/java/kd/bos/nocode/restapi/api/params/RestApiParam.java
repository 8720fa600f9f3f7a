/*
 * Base of the REST parameter types, holding form id, app number and request. request starts as a
 * fresh RestApiRequest, so getRequest is non-null unless setRequest receives null; the request
 * carries its own formId, and nothing here keeps it equal to this one.
 */
package kd.bos.nocode.restapi.api.params;

import kd.bos.nocode.restapi.api.model.RestApiRequest;

/**
 * 请求参数基类
 */
public class RestApiParam<T> {

    private String formId;

    private String appNumber;

    private RestApiRequest request = new RestApiRequest();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public RestApiRequest getRequest() {
        return request;
    }

    public void setRequest(RestApiRequest request) {
        this.request = request;
    }
}
