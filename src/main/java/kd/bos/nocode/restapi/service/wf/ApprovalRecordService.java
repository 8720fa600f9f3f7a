package kd.bos.nocode.restapi.service.wf;

import java.util.List;
import java.util.Map;

import kd.bos.nocode.restapi.api.model.ApprovalRecord;

import org.jetbrains.annotations.NotNull;

/**
 * 流程记录
 */
public interface ApprovalRecordService {

    /**
     * 一条单据的流程记录，按流程实例id分组，每组最新的在前
     */
    @NotNull
    Map<Long, List<ApprovalRecord>> getApprovalRecords(String entityNumber, String businessKey);
}
