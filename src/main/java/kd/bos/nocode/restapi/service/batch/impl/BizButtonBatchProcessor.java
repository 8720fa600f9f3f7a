/*
 * Triggers the workflow configured on a business button for each selected record. init looks up
 * the button's design metadata by entity and operation. validate rejects the whole batch when the
 * button is unusable and flags each record on which the button is not visible. doProcess then
 * submits one trigger task per id to a shared executor.
 */
package kd.bos.nocode.restapi.service.batch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.nocode.ext.metadata.form.control.NoCodeBizButtonAp;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.batch.pojo.ErrorInfo;
import kd.bos.nocode.restapi.service.util.NoCodeBizButtonUtils;
import kd.bos.nocode.util.BizButtonUtil;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;
import kd.bos.threads.ThreadPools;

public class BizButtonBatchProcessor extends AbstractListDataBatchProcessor {
    private static final Log log = LogFactory.getLog(BizButtonBatchProcessor.class);
    /**
     * One pool serves all instances, and trigger tasks run on its threads rather than the
     * caller's.
     */
    private static final ExecutorService es = ThreadPools.newCachedExecutorService("BizButtonBatchProcessor",0,10);
    private final String operation;
    /**
     * Set by init and read by validate and doProcess, so an instance holds state for one batch at
     * a time.
     */
    private NoCodeBizButtonAp bizButton;

    public BizButtonBatchProcessor(String operation) {
        this.operation = operation;
    }

    @Override
    protected void init(String appId, String entityNumber, List<Object> idList) {
        bizButton = BizButtonUtil.getBizButtonDesignMeta(entityNumber, operation);
        if (Objects.isNull(bizButton)) {
            throw new RestApiException("该业务操作已不存在，可能已被删除");
        }
    }

    @Override
    protected List<ErrorInfo> validate(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        if (StringUtils.isEmpty(bizButton.getTriggerProcess())) {
            throw new RestApiException("未配置触发流程");
        }

        // Any operation type other than "1", compared ignoring case, fails the whole batch instead
        // of producing per-record errors.
        if (!bizButton.getOperationType().equalsIgnoreCase("1")) {
            throw new RestApiException("暂时只支持操作类型为[触发流程]的业务操作");
        }

        for (Object id : idList) {
            if (!NoCodeBizButtonUtils.isVisibleByEnableFilterSetting(bizButton, entityNumber, id.toString())) {
                errorInfos.add(new ErrorInfo(id, "不支持" + bizButton.getName()));
            }
        }
        return errorInfos;
    }

    @Override
    protected List<ErrorInfo> doProcess(String appId, String entityNumber, List<Object> idList) {
        List<ErrorInfo> errorInfos = new ArrayList<>();
        // The trigger process setting is parsed as a numeric model id, so a non-numeric value
        // throws NumberFormatException out of doProcess.
        final long modelId = Long.parseLong(bizButton.getTriggerProcess());
        for (Object id : idList) {
            // 提交异常时记录错误并继续执行下一个
            try {
                // The task runs asynchronously, so this method can return before the processes are
                // triggered, and exceptions thrown inside tryTriggerProcess are not added to
                // errorInfos.
                es.execute(() -> NoCodeWorkflowServiceHelper.tryTriggerProcess(modelId, id.toString(), "bizOperate"));
            } catch (Exception e) {
                errorInfos.add(new ErrorInfo(id, "操作失败：" + e.getMessage()));
                log.error(e.getMessage(), e);
            }
        }

        return errorInfos;
    }
}
