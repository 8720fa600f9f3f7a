/*
 * Outcome of saving one record: id, number, type, a success flag, row errors and an extra map.
 * errors starts empty and grows through addError.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单条保存结果
 */
public class RestApiSaveItemData {

    private String id;

    private String number;

    private String type;

    /**
     * Primitive, so a new item counts as failed in RestApiSaveResult.of until setBillStatus(true)
     * is called.
     */
    private boolean billStatus;

    private List<RestApiSaveRowErrorData> errors = new ArrayList<>();

    private Map<String, Object> extra = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<RestApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<RestApiSaveRowErrorData> errors) {
        this.errors = errors;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    /**
     * Wraps the exception message as one row error; recording an error leaves billStatus
     * unchanged.
     */
    public void addError(Exception e) {
        RestApiSaveRowErrorData errorData = new RestApiSaveRowErrorData();
        // String.valueOf turns a null message into the text "null" instead of failing.
        errorData.setRowMsg(Collections.singleton(String.valueOf(e.getMessage())));
        // Throws if setErrors was given null or an unmodifiable list.
        errors.add(errorData);
    }
}
