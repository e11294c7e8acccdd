package net.pelvonia.android.leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import net.pelvonia.android.ApprovalTest;
import net.pelvonia.android.domain.LeaveApplicationItem;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Leave: apply, my applications, audit, against the server replacement. */
public class LeaveTest extends ApprovalTest {
    private final String today = day(0);

    private Intent month() {
        return month(today);
    }

    private static void pickDate(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-day leave of user 8 for today, waiting for the approvers. */
    private String applied(String type, String approvers) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject leave = new JSONObject().put("ID", id).put("userId", "8").put("leavestarttime", today).put("leaveendtime", "")
                .put("leavestarttimeday", "全天").put("leaveendtimeday", "").put("leavestartweekday", "星期一").put("leaveendweekday", "")
                .put("leavetime", "1.0").put("leavetype", type).put("leavereasons", "家中有事").put("isAssignOutWork", 0)
                .put("ApprovalIDGroup", approvers);
        assertTrue(post("LeaveApply", "LeaveParam", leave).getBoolean("Result"));
        return id;
    }

    private JSONObject audit(String id, String approver, boolean pass, String reason) throws Exception {
        return post("LeaveApplyAuditb", "applicationParam", new JSONObject().put("Id", id).put("applyUserId", 8)
                .put("approvalId", approver).put("isPass", pass).put("reason", reason).put("leaveTime", "1.0").put("leaveType", "事假"));
    }

    /** The form opened from my list's add button, with a leave type taken from the real type list. */
    private AppLeaveApply applyForm(String leaveType) throws Exception {
        AppLeaveList list = open(AppLeaveList.class, month());
        list.findViewById(R.id.right_btn).performClick();
        AppLeaveApply apply = open(AppLeaveApply.class, shadowOf(list).getNextStartedActivity());
        apply.findViewById(R.id.tv_LeaveType).performClick();
        Intent typeRequest = shadowOf(apply).getNextStartedActivity();
        LeaveTypeList types = open(LeaveTypeList.class, typeRequest);
        ListView typeList = (ListView) types.findViewById(R.id.app_leavetype_list_item);
        for (int i = 0; i < typeList.getAdapter().getCount(); i++) {
            if (texts(typeList.getAdapter().getView(i, null, typeList)).startsWith(leaveType))
                clickRow(typeList, i);
        }
        shadowOf(apply).receiveResult(typeRequest, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        return apply;
    }

    @Test
    public void applyForLeaveStoresItAndTellsTheApprover() throws Exception {
        login(8);
        AppLeaveApply apply = applyForm("病假");
        assertEquals("刘洋", text(apply, R.id.tv_ApplyName));
        assertEquals("病假", text(apply, R.id.tv_LeaveType));
        apply.findViewById(R.id.check_op3).performClick();
        assertEquals("1.0", text(apply, R.id.tv_ApplySumDay));
        ((TextView) apply.findViewById(R.id.et_LeaveReasons)).setText("发烧就医");
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        confirm();
        settle();
        waitFor(apply::isFinishing); // after the schedule entry is asked for

        JsonObject leave = server.table("leaves").get(0).getAsJsonObject();
        assertEquals("病假", leave.get("LEAVETYPE").getAsString());
        assertEquals("1.0", leave.get("LEAVETIME").getAsString());
        assertEquals("发烧就医", leave.get("LEAVEREASONS").getAsString());
        assertEquals(today, leave.get("LEAVESTARTTIME").getAsString());
        assertEquals("|3|", leave.get("APPROVALIDGROUP").getAsString());
        assertEquals("审批中", leave.get("LEAVESTATE").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        assertEquals("ReceiveLeaveApplicationTask#" + leave.get("ID").getAsString() + "#8#刘洋 向您提交了请假申请。", command("3"));
        JsonObject schedule = schedule(leave.get("ID").getAsString());
        assertEquals("请假", schedule.get("KIND").getAsString());
        assertEquals("8", schedule.get("USERID").getAsString());
        assertEquals(today, schedule.get("DATE").getAsString());
    }

    /** Over https the type list keeps the certificate checks: no trust-all socket factory is put in place. */
    @Test
    public void overHttpsTheTypeListKeepsTheCertificateChecks() throws Exception {
        login(8);
        SSLSocketFactory checked = HttpsURLConnection.getDefaultSSLSocketFactory();
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        ConfigHelper.setServerWebRoot(app, "https://127.0.0.1:" + closed.getLocalPort());
        ConfigHelper.setUseHttps(app, true);
        open(LeaveTypeList.class, new Intent());
        assertSame(checked, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void applyFormRefusesWhatTheCodeChecks() throws Exception {
        login(8);
        AppLeaveApply apply = applyForm("事假");
        apply.findViewById(R.id.check_op3).performClick();
        submit(apply);
        assertEquals("请输入请假原因", ShadowToast.getTextOfLatestToast());

        // an end before the start is taken back
        ((View) apply.findViewById(R.id.tv_ApplyEndDate).getParent()).performClick();
        pickDate(-1);
        assertEquals("结束日期不能小于或等于开始日期", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(apply, R.id.tv_ApplyEndDate));

        // nobody may approve his own leave
        ((TextView) apply.findViewById(R.id.et_LeaveReasons)).setText("办理证件");
        chooseApprover(apply, "8", "刘洋");
        submit(apply);
        assertEquals("不能选择自己进行审批", ShadowToast.getTextOfLatestToast());

        // without a network nothing is sent and the user is told
        chooseApprover(apply, "3", "张伟");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(apply);
        confirm();
        settle();
        assertEquals("网络连接不可用，请稍后再试", ShadowToast.getTextOfLatestToast());
        wifi();

        // annual leave: 5 days a year for user 8, less what waits for approval
        applied("年假", "|3|");
        AppLeaveApply annual = applyForm("年假");
        assertEquals("年假", text(annual, R.id.tv_LeaveType));
        annual.findViewById(R.id.check_op3).performClick();
        ((View) annual.findViewById(R.id.tv_ApplyEndDate).getParent()).performClick();
        pickDate(4);
        annual.findViewById(R.id.checkB_op3).performClick();
        assertEquals("5.0", text(annual, R.id.tv_ApplySumDay));
        ((TextView) annual.findViewById(R.id.et_LeaveReasons)).setText("探亲");
        submit(annual);
        assertEquals("对不起，扣除今年您还未审批的年假天数后，今年您只有4.0天的年假额度了!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("leaves").size());
    }

    @Test
    public void myApplicationsByMonthWithCountsFilterAndDetails() throws Exception {
        applied("事假", "|3|,|5|");
        String passed = applied("病假", "|3|");
        audit(passed, "3", true, "注意休息");
        login(8);
        AppLeaveList list = open(AppLeaveList.class, month());
        ListView rows = (ListView) list.findViewById(R.id.app_leave_list_item);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("1", text(list, R.id.tv_pending));
        assertEquals("1", text(list, R.id.tv_successpend));
        assertEquals("0", text(list, R.id.tv_failurepend));
        assertTrue(texts(rows.getAdapter().getView(1, null, rows)).contains("所选审批人：张伟、李娜"));

        list.onSuccessPendClick(null);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("通过", texts(rows.getAdapter().getView(0, null, rows)).split("\n")[2]);
        clickRow(rows, 0);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(passed, details.getStringExtra("applicationId"));
        UserLeaveInfo info = open(UserLeaveInfo.class, details);
        assertEquals("病假", text(info, R.id.tv_LeaveType));
        assertEquals("张伟", text(info, R.id.tv_ApprovalNameGroup));
        String trail = texts(info.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("你提交了申请。\n"));
        assertTrue(trail, trail.contains("张伟审批通过了该申请。\n"));
        assertTrue(trail, trail.contains("意见：\n注意休息\n"));
        assertTrue(trail, trail.endsWith("该申请已通过审批。\n"));

        // a month without applications: its label, no counts
        list.findViewById(R.id.ll_YearMonth).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("qyear", "2020").putExtra("qmonth", "1"));
        settle();
        assertEquals("2020年", text(list, R.id.tv_qyear));
        assertEquals("1月", text(list, R.id.tv_qmonth));
        assertEquals("0", text(list, R.id.tv_pending));
        assertEquals("0", text(list, R.id.tv_successpend));
    }

    @Test
    public void approverPassesTheLeaveAndTheApplicantSeesIt() throws Exception {
        String id = applied("事假", "|3|");
        login(3);
        ActivityController<AppMainFrame> frame = Robolectric.buildActivity(AppMainFrame.class).setup();
        settle();
        assertEquals("1", text(frame.get(), R.id.tv_num_leaveaudit));
        frame.destroy(); // its receivers want the frame as their context
        UserLeaveAuditList list = open(UserLeaveAuditList.class, month());
        ListView rows = (ListView) list.findViewById(R.id.listLeaveApplication);
        assertEquals("1", text(list, R.id.tv_pending));
        clickRow(rows, 0);
        Intent auditRequest = shadowOf(list).getNextStartedActivity();
        UserLeaveAudit audit = open(UserLeaveAudit.class, auditRequest);
        assertEquals("刘洋", text(audit, R.id.tv_ApplyName));
        assertEquals(View.VISIBLE, audit.findViewById(R.id.tv_Submit).getVisibility());
        ((TextView) audit.findViewById(R.id.et_leaveRefuse)).setText("同意");
        submitConfirmed(audit);

        assertTrue(audit.isFinishing());
        assertEquals("审批成功", ShadowToast.getTextOfLatestToast());
        assertEquals("ReceiveLeaveAuditResultTask#" + id + "#3#张伟 通过了您的请假申请。", command("8"));
        JsonObject leave = server.find("leaves", "ID", id);
        assertEquals("审批通过", leave.get("LEAVESTATE").getAsString());
        shadowOf(list).receiveResult(auditRequest, Activity.RESULT_OK, shadowOf(audit).getResultIntent());
        settle();
        assertEquals("0", text(list, R.id.tv_pending));
        assertEquals("1", text(list, R.id.tv_successpend));

        login(8);
        UserLeaveInfo info = open(UserLeaveInfo.class, new Intent().putExtra("applicationId", id));
        String trail = texts(info.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("你提交了申请。\n"));
        assertTrue(trail, trail.contains("张伟审批通过了该申请。\n"));
        assertTrue(trail, trail.contains("意见：\n同意\n"));
        assertTrue(trail, trail.endsWith("该申请已通过审批。\n"));
    }

    @Test
    public void refusalNeedsAReasonTellsTheOthersAndEndsTheAudit() throws Exception {
        String id = applied("事假", "|3|,|5|");
        login(3);
        UserLeaveAudit audit = openAudit(id);
        ((RadioGroup) audit.findViewById(R.id.leaveradioGroup)).getChildAt(1).performClick();
        assertEquals("", text(audit, R.id.et_leaveRefuse));
        audit.findViewById(R.id.tv_Submit).performClick();
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("leaveAudits").size());

        ((TextView) audit.findViewById(R.id.et_leaveRefuse)).setText("项目上线期间");
        submitConfirmed(audit);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the schedule entry's removal
        assertEquals("ReceiveLeaveAuditResultTask#" + id + "#3#张伟 拒绝了您的请假申请。", command("8"));
        assertEquals("ReceiveLeaveAuditShareResultTask#" + id + "#3#张伟 拒绝了刘洋的请假申请。", command("5"));
        JsonObject leave = server.find("leaves", "ID", id);
        assertEquals("审批不通过", leave.get("LEAVESTATE").getAsString());
        assertEquals("项目上线期间", leave.get("REFUSEREASON").getAsString());

        // an approver whose page was open when another refused: his decision is not taken, nobody is told, the page closes
        String other = applied("病假", "|3|,|5|");
        login(5);
        UserLeaveAudit late = openAudit(other);
        assertEquals(View.VISIBLE, late.findViewById(R.id.tv_Submit).getVisibility());
        assertFalse(audit(other, "3", false, "人手不足").has("ErrorMsg"));
        submitConfirmed(late);
        assertTrue(late.isFinishing());
        assertEquals("该信息已被其他审核人审批", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.table("leaveAudits").size());
        assertFalse(command("8").contains(other));
    }

    /** The approver's page of the application, opened from his list. */
    private UserLeaveAudit openAudit(String id) throws Exception {
        UserLeaveAuditList list = open(UserLeaveAuditList.class, month());
        ListView rows = (ListView) list.findViewById(R.id.listLeaveApplication);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((LeaveApplicationItem) rows.getAdapter().getItem(i)).id.equals(id))
                clickRow(rows, i);
        }
        return open(UserLeaveAudit.class, shadowOf(list).getNextStartedActivity());
    }
}
