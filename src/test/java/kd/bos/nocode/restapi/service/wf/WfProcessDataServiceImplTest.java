/*
 * Tests the approval work of WfProcessDataService and ApprovalRecordService through a gateway
 * seeded with "workflow". Before each test, process 9001 is triggered on expense rows 1001 and
 * 1002. Helpers then move the rows along: user 2 consents at the department step, and user 3
 * approves 1001 and returns 1002 to node audit1. The tests check task boxes and counts, approval
 * records, row lock status, withdrawal and refused actions. wf builds each request, list and count
 * read one box of a user, and task finds a pending task by business key. financeDecides needs
 * departmentConsents first, because task throws when user 3 has no task on a row.
 */
package kd.bos.nocode.restapi.service.wf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.nocode.restapi.TestGateway;
import kd.bos.servicehelper.workflow.NoCodeWorkflowServiceHelper;

class WfProcessDataServiceImplTest {

    private final TestGateway gateway = TestGateway.seed("workflow");

    /** Starts the approval on both rows as the batch button does, as user 1. */
    @BeforeEach
    void start() {
        // Both rows must be running before a test starts, since the first checks expect two tasks
        // for user 2.
        NoCodeWorkflowServiceHelper.tryTriggerProcess(9001L, "1001", "bizOperate");
        NoCodeWorkflowServiceHelper.tryTriggerProcess(9001L, "1002", "bizOperate");
    }

    /**
     * args is placed inside brackets, so it is a comma-separated list of JSON values.
     */
    private JSONObject wf(String method, String args, int user) {
        return gateway.call("{'service':'WfProcessDataService','method':'" + method + "','args':[" + args + "],'user':"
            + user + "}");
    }

    private JSONArray list(String box, int user) {
        // The box owner goes both as first argument and as acting user. theListIsOfTheUserAsked
        // checks that the argument decides whose box is read.
        return wf("getTaskList", user + ",'" + box + "',1,10", user).getJSONArray("data");
    }

    private long count(String box, int user) {
        return wf("getTaskCount", user + ",'" + box + "'", user).getLongValue("data");
    }

    /** The task of the row in the user's to-handle box. */
    private long task(int user, String businessKey) {
        // Only the rows returned by list are searched.
        for (Object row : list("toHandle", user)) {
            if (businessKey.equals(((JSONObject) row).getString("businessKey"))) {
                return ((JSONObject) row).getLongValue("id");
            }
        }
        // Fails the test when the user has no pending task on that row, for example finance before
        // the department step.
        throw new AssertionError("no task on " + businessKey);
    }

    /** Both rows pass the department. */
    private void departmentConsents() {
        wf("consent", task(2, "1001") + ",'同意'", 2);
        wf("consent", task(2, "1002") + ",'同意'", 2);
    }

    /** Finance approves 1001 and sends 1002 back. */
    private void financeDecides() {
        wf("consent", task(3, "1001") + ",'可以'", 3);
        // The third argument is the node to send the row back to. Later checks expect 1002 back in
        // user 2's box at 部门审批.
        assertTrue(wf("reject", task(3, "1002") + ",'发票不全','audit1'", 3).getBooleanValue("success"));
    }

    @Test
    void approversHandleTheirTasksAndTheBoxesFollow() {
        // Lock status is "1" while 1001's process runs and "0" once it ends.
        assertEquals("1", lockStatus(1001));
        assertEquals(2, count("toHandle", 2));
        JSONObject first = list("toHandle", 2).getJSONObject(0);
        assertEquals("部门审批", first.getString("activityName"));
        assertEquals("willApproval", first.getString("handleState"));
        assertEquals("财务报销", first.getString("appName"));
        departmentConsents();
        assertEquals(0, count("toHandle", 2));
        assertEquals(2, count("toHandle", 3));
        financeDecides();
        assertEquals(0, count("toHandle", 3));
        JSONArray handled = list("handled", 3);
        assertEquals(2, handled.size());
        // Handled rows are expected newest first: the later return of 1002 comes before the
        // approval of 1001.
        assertEquals("退回", handled.getJSONObject(0).getString("handleStateDesc"));
        assertEquals("张三", handled.getJSONObject(0).getString("presentAssignee"));
        assertEquals("批准", handled.getJSONObject(1).getString("handleStateDesc"));
        JSONArray back = list("toHandle", 2);
        assertEquals(1, back.size());
        assertEquals("willApproval", back.getJSONObject(0).getString("handleState"));
        // User 1, the initiator, has 1002 still running (toApply) and 1001 finished (applyed).
        assertEquals(1, count("toApply", 1));
        assertEquals(1, count("applyed", 1));
        assertEquals("0", lockStatus(1001));
    }

    @Test
    void approvalRecordsShowEachRowNewestFirst() {
        departmentConsents();
        // Records are newest first, so index 0 is the step now waiting on finance.
        JSONObject pending = records("1002", 3).getJSONObject(0);
        assertEquals("财务审批", pending.getString("nodeName"));
        assertTrue(pending.getBooleanValue("canHandle"));
        assertEquals("audit1", pending.getJSONArray("disAllowNodeList").getJSONObject(0).getString("nodeId"));
        assertEquals("退回", pending.getJSONArray("decisionOptions").getJSONObject(1).getString("name"));
        financeDecides();
        JSONArray done = records("1001", 1);
        // 1001's four records, newest first: process end, finance approval, department approval,
        // initiator.
        assertEquals(4, done.size());
        assertEquals("流程结束", done.getJSONObject(0).getString("nodeName"));
        assertEquals("done", done.getJSONObject(0).getString("handleState"));
        assertEquals("批准", done.getJSONObject(1).getString("handleStateDesc"));
        assertEquals("发起人", done.getJSONObject(3).getString("nodeName"));
        assertEquals("管理员", done.getJSONObject(3).getJSONArray("approverInfos").getJSONObject(0).getString("name"));
        JSONArray back = records("1002", 2);
        assertEquals("部门审批", back.getJSONObject(0).getString("nodeName"));
        assertTrue(back.getJSONObject(0).getBooleanValue("canHandle"));
        assertEquals("发票不全", back.getJSONObject(1).getString("message"));
    }

    private JSONArray records(String businessKey, int user) {
        JSONObject data = gateway.call("{'service':'ApprovalRecordService','method':'getApprovalRecords','args':"
            + "['expense','" + businessKey + "'],'user':" + user + "}").getJSONObject("data");
        // data holds exactly one entry, whatever its key, and its array is returned.
        assertEquals(1, data.size());
        return data.getJSONArray(data.keySet().iterator().next());
    }

    @Test
    void theInitiatorWithdrawsARunningProcessButNotAFinishedOne() {
        departmentConsents();
        financeDecides();
        // The combined box lists both of user 1's processes, the finished 1001 expected at index
        // 1.
        JSONArray mine = list("toApply_and_applyed", 1);
        assertEquals(2, mine.size());
        String finished = mine.getJSONObject(1).getString("procInstId");
        assertEquals("done", mine.getJSONObject(1).getString("handleState"));
        assertEquals("撤回失败，原因：当前流程已结束", wf("withdraw", "'" + finished + "'", 1).getString("message"));
        // Withdrawing 1002, which was returned and is running again, should clear user 2's box and
        // unlock the row.
        assertTrue(wf("withdraw", "'" + mine.getJSONObject(0).getString("procInstId") + "'", 1).getBooleanValue("success"));
        assertEquals("已撤回", records("1002", 1).getJSONObject(0).getString("handleStateDesc"));
        assertEquals(0, count("toHandle", 2));
        assertEquals("0", lockStatus(1002));
    }

    /**
     * Reads the lockstatus column of every expense row and returns the first entry's value. It
     * gives null when no row has that id.
     */
    private String lockStatus(long id) {
        for (Object row : gateway.call("{'method':'GET','app':'fin','form':'expense','query':{'select':'lockstatus'}}")
            .getJSONObject("data").getJSONArray("rows")) {
            if (((JSONObject) row).getLongValue("id") == id) {
                return ((JSONObject) row).getJSONArray("lockstatus").getJSONObject(0).getString("value");
            }
        }
        return null;
    }

    @Test
    void aLongOpinionOrATaskHandledTwiceIsRefused() {
        long taskId = task(2, "1001");
        // 256 copies of one character, one more than the 255 allowed.
        String opinion = new String(new char[256]).replace('\0', '好');
        assertEquals("审批意见字数不能超过255", wf("consent", taskId + ",'" + opinion + "'", 2).getString("message"));
        assertTrue(wf("consent", taskId + ",'同意'", 2).getBooleanValue("success"));
        // After the first consent the task has moved on, so a second consent by user 2 is refused.
        assertEquals("您已经不是任务的处理人，不能操作", wf("consent", taskId + ",'同意'", 2).getString("message"));
    }

    @Test
    void aRejectWithoutTheRequiredOpinionIsNotReportedAsDone() {
        wf("consent", task(2, "1001") + ",'同意'", 2);
        // A return with an empty opinion is refused, and the task stays in user 3's box.
        JSONObject response = wf("reject", task(3, "1001") + ",'','audit1'", 3);
        assertFalse(response.getBooleanValue("success"));
        assertEquals("请填写审批意见", response.getString("message"));
        assertEquals(1, count("toHandle", 3));
    }

    @Test
    void theListIsOfTheUserAsked() {
        // Acting user 1 asks for user 2's box and gets user 2's two tasks.
        assertEquals(2, wf("getTaskList", "2,'toHandle',1,10", 1).getJSONArray("data").size());
    }
}
