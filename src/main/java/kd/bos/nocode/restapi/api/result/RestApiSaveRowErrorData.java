/*
 * Holds the messages for one row whose save failed; each response error entry lists them under
 * rowMsg.
 */
package kd.bos.nocode.restapi.api.result;

import java.util.Collection;

/**
 * 单条保存的错误信息
 */
public class RestApiSaveRowErrorData {

    /**
     * Null until set; the setter keeps the caller's collection itself, not a copy.
     */
    private Collection<String> rowMsg;

    public Collection<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Collection<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
