/*
 * Runs a batch action over a list of record ids in three ordered steps: init prepares state,
 * validate collects per-record errors, and doProcess does the work. Subclasses keep what init
 * loads in their own fields for the later steps, so those steps assume init has already run.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.List;

import kd.bos.nocode.restapi.service.batch.ListDataBatchProcessor;
import kd.bos.nocode.restapi.service.batch.helper.BatchProcessResultHelper;
import kd.bos.nocode.restapi.service.batch.pojo.BatchProcessResult;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.util.CollectionUtils;

public abstract class AbstractListDataBatchProcessor implements ListDataBatchProcessor {

    @Override
    public BatchProcessResult process(String appId, String entityNumber, List<Object> idList) {
        init(appId, entityNumber, idList);

        // Any validation error returns a failure before doProcess touches a single record, so no
        // partial processing happens at this stage.
        List<ErrorInfo> errorInfos = validate(appId, entityNumber, idList);
        if (CollectionUtils.isNotEmpty(errorInfos)) {
            return BatchProcessResultHelper.fail(errorInfos);
        }

        errorInfos = doProcess(appId, entityNumber, idList);
        if (CollectionUtils.isNotEmpty(errorInfos)) {
            return BatchProcessResultHelper.fail(errorInfos);
        }

        return BatchProcessResultHelper.success();
    }

    protected abstract void init(String appId, String entityNumber, List<Object> idList);

    protected abstract List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList);

    protected abstract List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList);
}
