/*
 * Mutable bean for one node of a workflow instance: node identity and type, who handled it and
 * how, the process it belongs to, and flags and option lists for the actions open to the current
 * user. Each getter and setter only reads or stores its field, with no validation, derivation or
 * copying, so list and Date values are shared with the caller. wfNodeEnum is the only transient
 * field, so Java serialization skips it.
 */
package kd.bos.nocode.restapi.api.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.nocode.constant.FlowChartStatusEnum;
import kd.bos.nocode.constant.WfNodeEnum;

/**
 * 流程记录：流程实例中的一个节点（发起、审批、填写、自动节点、结束）及其处理人、处理结果和当前用户可做的操作
 */
public class ApprovalRecord {

    /**
     * Primitive long, so an unset record reports 0 rather than null, unlike the boxed procInstId
     * and procDefId.
     */
    private long id;

    private String taskId;

    private String nodeId;

    private String nodeName;

    /**
     * Holds the node type as text, while wfNodeEnum holds a typed form; this class does not keep
     * the two in step, so whoever sets one should set the other.
     */
    private String nodeType;

    private String nodeTypeName;

    /** 节点类型，仅供内部判断，不输出 */
    private transient WfNodeEnum wfNodeEnum;

    /**
     * Null until set; the setter keeps the caller's list itself, so later changes to that list
     * show through this record.
     */
    private List<ApproverInfo> approverInfos;

    private String entityNumber;

    private String businessKey;

    private String message;

    /**
     * Boxed Long, so null can stand for an unknown process instance, unlike the primitive id and
     * messageId.
     */
    private Long procInstId;

    private Long procDefId;

    private String processName;

    private String channel;

    /**
     * Primitive long, so it defaults to 0 when never set.
     */
    private long messageId;

    /**
     * handleState and handleStateDesc are independent strings; nothing here derives the
     * description from the state.
     */
    private String handleState;

    private String handleStateDesc;

    /**
     * Null until set.
     */
    private FlowChartStatusEnum flowChartStatus;

    /**
     * Date is mutable and is stored and returned by reference, so changing the returned Date
     * changes this record.
     */
    private Date handleTime;

    private String bg;

    private String icon;

    private String endType;

    private String nodeEntityNumber;

    private String nodeBusinessKey;

    /**
     * The four can* flags are primitive and default to false, so a record built without setting
     * them offers no input/view, handling, disallow or withdraw action.
     */
    private boolean canInputOrView;

    private boolean canHandle;

    private boolean canDisallow;

    /**
     * Entries are untyped maps with no key rule in this class; the list may be null even when
     * canDisallow is true, because the two are set separately.
     */
    private List<Map<String, Object>> disAllowNodeList;

    private boolean canWithdraw;

    /**
     * Holds immutable DecisionOptionVO items, but the list itself is the caller's and is not
     * copied.
     */
    private List<DecisionOptionVO> decisionOptions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    /**
     * Returns null unless setWfNodeEnum was called, since setting nodeType does not fill it.
     */
    public WfNodeEnum getWfNodeEnum() {
        return wfNodeEnum;
    }

    public void setWfNodeEnum(WfNodeEnum wfNodeEnum) {
        this.wfNodeEnum = wfNodeEnum;
    }

    public List<ApproverInfo> getApproverInfos() {
        return approverInfos;
    }

    public void setApproverInfos(List<ApproverInfo> approverInfos) {
        this.approverInfos = approverInfos;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * May return null; unboxing the result into a long throws NullPointerException.
     */
    public Long getProcInstId() {
        return procInstId;
    }

    public void setProcInstId(Long procInstId) {
        this.procInstId = procInstId;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public String getHandleStateDesc() {
        return handleStateDesc;
    }

    public void setHandleStateDesc(String handleStateDesc) {
        this.handleStateDesc = handleStateDesc;
    }

    public FlowChartStatusEnum getFlowChartStatus() {
        return flowChartStatus;
    }

    public void setFlowChartStatus(FlowChartStatusEnum flowChartStatus) {
        this.flowChartStatus = flowChartStatus;
    }

    public Date getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(Date handleTime) {
        this.handleTime = handleTime;
    }

    public String getBg() {
        return bg;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public String getNodeEntityNumber() {
        return nodeEntityNumber;
    }

    public void setNodeEntityNumber(String nodeEntityNumber) {
        this.nodeEntityNumber = nodeEntityNumber;
    }

    public String getNodeBusinessKey() {
        return nodeBusinessKey;
    }

    public void setNodeBusinessKey(String nodeBusinessKey) {
        this.nodeBusinessKey = nodeBusinessKey;
    }

    public boolean isCanInputOrView() {
        return canInputOrView;
    }

    public void setCanInputOrView(boolean canInputOrView) {
        this.canInputOrView = canInputOrView;
    }

    public boolean isCanHandle() {
        return canHandle;
    }

    public void setCanHandle(boolean canHandle) {
        this.canHandle = canHandle;
    }

    public boolean isCanDisallow() {
        return canDisallow;
    }

    public void setCanDisallow(boolean canDisallow) {
        this.canDisallow = canDisallow;
    }

    public List<Map<String, Object>> getDisAllowNodeList() {
        return disAllowNodeList;
    }

    public void setDisAllowNodeList(List<Map<String, Object>> disAllowNodeList) {
        this.disAllowNodeList = disAllowNodeList;
    }

    public boolean isCanWithdraw() {
        return canWithdraw;
    }

    public void setCanWithdraw(boolean canWithdraw) {
        this.canWithdraw = canWithdraw;
    }

    public List<DecisionOptionVO> getDecisionOptions() {
        return decisionOptions;
    }

    public void setDecisionOptions(List<DecisionOptionVO> decisionOptions) {
        this.decisionOptions = decisionOptions;
    }
}
