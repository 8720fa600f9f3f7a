/*
 * Factory methods for the two kinds of batch results.
 */
package kd.bos.nocode.restapi.service.batch.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;

/**
 * 构建批量处理结果
 */
public final class BatchProcessResultHelper {

    private BatchProcessResultHelper() {
    }

    public static BatchProcessResult success() {
        // Success carries an empty immutable error list, so callers can iterate it without a null
        // check but must not add to it.
        return new BatchProcessResult(true, Collections.emptyList());
    }

    public static BatchProcessResult fail(List<ErrorInfo> errorInfos) {
        // The given list is stored as is, without a copy or a null check.
        return new BatchProcessResult(false, errorInfos);
    }
}
