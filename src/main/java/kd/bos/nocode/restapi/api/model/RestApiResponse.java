/*
 * Generic envelope carrying one response body of type T, null until set.
 */
package kd.bos.nocode.restapi.api.model;

/**
 * 响应体
 */
public class RestApiResponse<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
