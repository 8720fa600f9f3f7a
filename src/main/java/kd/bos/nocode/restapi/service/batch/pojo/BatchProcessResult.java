/*
 * Immutable outcome of a batch run: a success flag and an error list, which the caller passes in
 * and which is stored without a copy.
 */
package kd.bos.nocode.restapi.service.batch.pojo;

import java.util.List;

/**
 * 批量处理结果：失败时带各条数据的错误
 */
public class BatchProcessResult {

    private final boolean success;

    /**
     * Empty for results built by BatchProcessResultHelper.success; the constructor itself also
     * accepts null.
     */
    private final List<ErrorInfo> errorInfoList;

    public BatchProcessResult(boolean success, List<ErrorInfo> errorInfoList) {
        this.success = success;
        this.errorInfoList = errorInfoList;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<ErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
