/*
 * Pairs a record id with the message explaining why that record failed; both fields are fixed at
 * construction.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

/**
 * 一条数据的处理错误
 */
public class ErrorInfo {

    private final Object id;

    private final String message;

    public ErrorInfo(Object id, String message) {
        this.id = id;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
