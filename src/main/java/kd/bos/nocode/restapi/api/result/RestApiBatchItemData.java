/*
 * Outcome of one record in a batch operation: its id, position, status and error texts. Every
 * field is boxed or a collection, so each is null when not set; billStatus is a Boolean, so
 * callers that unbox it must check for null first.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Set;

/**
 * 单条批量操作结果
 */
public class RestApiBatchItemData {

    private String id;

    private Integer billIndex;

    private Boolean billStatus;

    private Set<String> errors;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(Integer billIndex) {
        this.billIndex = billIndex;
    }

    public Boolean getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(Boolean billStatus) {
        this.billStatus = billStatus;
    }

    public Set<String> getErrors() {
        return errors;
    }

    public void setErrors(Set<String> errors) {
        this.errors = errors;
    }
}
