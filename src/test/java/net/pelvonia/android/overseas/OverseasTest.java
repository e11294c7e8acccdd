package net.pelvonia.android.overseas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

import net.pelvonia.android.ApprovalTest;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Out-of-office trips: apply, my records and details, finish with the return position, audit. */
public class OverseasTest extends ApprovalTest {

    @Before
    public void deviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h15device"); // logins bind it
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the row of the outing in a list of map rows (mine) or of OverSeasApplicationItem (the approver's). */
    private static void clickRow(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (id.equals(row instanceof Map ? ((Map<?, ?>) row).get("id") : ((OverSeasApplicationItem) row).id))
                clickRow(list, i);
        }
    }

    /** An outing of user 8 on the day, 09:00 to 17:30, waiting for the approvers. */
    private String applied(String day, String approvers) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject out = new JSONObject().put("ID", id).put("userId", "8").put("overseasstarttime", day + " 09:00")
                .put("overseasreasons", "客户现场调试").put("overseasaddress", "高新区").put("overseassubsidiesindex", 1)
                .put("overseassubsidies", "二环外").put("isAssignOutWork", 0).put("overseassubmitinlat", "25.04")
                .put("overseassubmitinLng", "102.71").put("overseassubmitcoordinate", "昆明市五华区")
                .put("overSeasExpectEndTime", day + " 17:30").put("approvalIDGroup", approvers);
        assertTrue(post("OverseasApplyAdd", "overSeasParam", out).getBoolean("Result"));
        return id;
    }

    private JSONObject audit(String id, String approver, boolean pass, String reason) throws Exception {
        return post("OverSeasApplyAudit", "applicationParam", new JSONObject().put("Id", id).put("applyUserId", 8)
                .put("isPass", pass).put("reason", reason).put("approveUserId", approver));
    }

    private JSONObject finish(String id) throws Exception {
        return post("OverseasApplySubmit", "overSeasParam", new JSONObject().put("id", id).put("overseasinlat", "25.05")
                .put("overseasinlng", "102.72").put("overseascoordinate", "昆明市盘龙区"));
    }

    /** The apply form, opened from my list's add button. */
    private AppOverseasApply applyForm() throws Exception {
        AppOverSeasList list = open(AppOverSeasList.class, month(day(0)));
        list.findViewById(R.id.right_btn).performClick();
        return open(AppOverseasApply.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void applyForAnOutingStoresItWithThePositionAndTellsTheApprover() throws Exception {
        login(8);
        AppOverseasApply apply = applyForm();
        assertEquals("刘洋", text(apply, R.id.tv_ApplyName));
        assertEquals(day(0), text(apply, R.id.tv_ApplyStartDate));
        at(25.04, 102.71);
        setText(apply, R.id.et_overSeasReasons, "客户现场调试");
        setText(apply, R.id.et_overSeasAddress, "高新区");
        apply.findViewById(R.id.check_op2).performClick();
        apply.findViewById(R.id.check_opA2).performClick();
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        confirm();
        settle();
        waitFor(apply::isFinishing); // after the schedule entry is asked for

        JsonObject out = server.table("overseas").get(0).getAsJsonObject();
        assertEquals("客户现场调试", out.get("OVERSEASREASONS").getAsString());
        assertEquals("高新区", out.get("OVERSEASADDRESS").getAsString());
        assertEquals("二环外", out.get("OVERSEASSUBSIDIES").getAsString());
        assertEquals(day(0) + " 13:00", out.get("OVERSEASSTARTTIME").getAsString());
        assertEquals(day(0) + " 17:30", out.get("OVERSEASEXPECTENDTIME").getAsString());
        assertEquals("25.04", out.get("OVERSEASSUBMITINLAT").getAsString());
        assertEquals("102.71", out.get("OVERSEASSUBMITINLNG").getAsString());
        assertEquals("|3|", out.get("APPROVALIDGROUP").getAsString());
        assertEquals("审批中", out.get("OVERSEASSTATE").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        assertEquals("ReceiveOverSeasApplicationTask#" + out.get("ID").getAsString() + "#8#刘洋 向您提交了外出审批请求。", command("3"));
        JsonObject schedule = schedule(out.get("ID").getAsString());
        assertEquals("外出", schedule.get("KIND").getAsString());
        assertEquals("8", schedule.get("USERID").getAsString());
        assertEquals(day(0), schedule.get("DATE").getAsString());
    }

    @Test
    public void exactTimeOutingFilesItsScheduleUntilTheEndTime() throws Exception {
        login(8);
        AppOverseasApply apply = applyForm();
        at(25.04, 102.71);
        apply.findViewById(R.id.check_time2).performClick();
        setText(apply, R.id.tv_ApplyDate, day(0) + " 09:00");
        setText(apply, R.id.tv_expectEndTime, day(0) + " 16:00");
        setText(apply, R.id.et_overSeasReasons, "送货");
        setText(apply, R.id.et_overSeasAddress, "物流园");
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        confirm();
        settle();
        waitFor(apply::isFinishing);
        assertEquals(day(0) + " 16:00", schedule(server.table("overseas").get(0).getAsJsonObject().get("ID").getAsString())
                .get("ENDTIME").getAsString());
    }

    @Test
    public void applyFormRefusesWhatTheCodeChecks() throws Exception {
        login(8);
        AppOverseasApply apply = applyForm();
        submit(apply);
        assertEquals("请输入外出原因", ShadowToast.getTextOfLatestToast());
        setText(apply, R.id.et_overSeasReasons, "送货");

        // by start and end time: the same day only, the end after the start
        apply.findViewById(R.id.check_time2).performClick();
        assertEquals(View.VISIBLE, apply.findViewById(R.id.rl_modeB).getVisibility());
        setText(apply, R.id.tv_ApplyDate, day(1) + " 09:00");
        setText(apply, R.id.tv_expectEndTime, day(2) + " 10:00");
        submit(apply);
        assertEquals("外出时间必须为当天内时间段，不允许跨天。", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(apply, R.id.tv_expectEndTime));
        setText(apply, R.id.tv_expectEndTime, day(1) + " 08:30");
        submit(apply);
        assertEquals("预计结束时间不能小于或等于开始时间", ShadowToast.getTextOfLatestToast());
        apply.findViewById(R.id.check_time1).performClick();

        submit(apply);
        assertEquals("请输入外出地点", ShadowToast.getTextOfLatestToast());
        setText(apply, R.id.et_overSeasAddress, "物流园");
        submit(apply);
        assertEquals("请选择审批人员", ShadowToast.getTextOfLatestToast());
        assertEquals(ChoosePersonOrGroup.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());

        // nobody approves his own outing; without a position nothing is asked
        chooseApprover(apply, "8", "刘洋");
        submit(apply);
        assertEquals("不能选择自己进行审批", ShadowToast.getTextOfLatestToast());
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        assertEquals("定位失败，请尝试移动至开阔地带后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("overseas").size());
    }

    @Test
    public void myOutingsByMonthWithCountsAndDetails() throws Exception {
        String pending = applied(day(-1), "|3|,|5|");
        String refused = applied(day(-1), "|3|");
        audit(refused, "3", false, "改派他人");
        String finished = applied(day(-1), "|3|");
        audit(finished, "3", true, "同意");
        assertTrue(finish(finished).getBoolean("Result"));
        login(8);
        AppOverSeasList list = open(AppOverSeasList.class, month(day(-1)));
        ListView rows = (ListView) list.findViewById(R.id.app_overseas_list_item);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("1", text(list, R.id.tv_pending));
        assertEquals("0", text(list, R.id.tv_successpend));
        assertEquals("1", text(list, R.id.tv_failurepend));
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("\n完结\n地点：高新区\n事由：客户现场调试\n"));

        // an open outing goes to the finish page, a refused one to its details
        clickRow(rows, pending);
        assertEquals(AppOverseasApplySubmit.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onFailurePnedClick(null);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        clickRow(rows, refused);
        UserOverSeasInfo info = open(UserOverSeasInfo.class, shadowOf(list).getNextStartedActivity());
        String trail = texts(info.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("你提交了申请。\n") && trail.contains("张伟驳回了该申请。\n") && trail.contains("意见：\n改派他人\n"));
        assertTrue(trail, trail.endsWith("该申请已被驳回。\n"));
        assertEquals("改派他人", text(info, R.id.et_refuseReason));

        // the finished one: its hours, and for an approver the map of both positions
        info = open(UserOverSeasInfo.class, new Intent().putExtra("applicationId", finished));
        assertEquals("你完结了外出工作。", text(info, R.id.tv_overMessage));
        assertTrue(text(info, R.id.tv_OverSeasTime).endsWith(" 小时"));
        assertEquals(View.GONE, info.findViewById(R.id.rl_browselocation).getVisibility());
        login(3);
        info = open(UserOverSeasInfo.class, new Intent().putExtra("applicationId", finished));
        assertEquals("刘洋完结了外出工作。", text(info, R.id.tv_overMessage));
        info.findViewById(R.id.rl_browselocation).performClick();
        AppOverseasLocation map = open(AppOverseasLocation.class, shadowOf(info).getNextStartedActivity());
        assertEquals("昆明市盘龙区", text(map, R.id.tv_overSeasCoordinate));
        assertEquals("昆明市五华区", text(map, R.id.tv_overSeasSubmitCoordinate));
    }

    /** The finish page of the outing, opened from my list of its month. */
    private AppOverseasApplySubmit finishPage(String id, String day) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOverSeasList list = open(AppOverSeasList.class, month(day));
        clickRow((ListView) list.findViewById(R.id.app_overseas_list_item), id);
        return open(AppOverseasApplySubmit.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void finishAnApprovedOutingWithTheReturnPosition() throws Exception {
        String id = applied(day(-1), "|3|");
        audit(id, "3", true, "同意");
        login(8);
        AppOverseasApplySubmit end = finishPage(id, day(-1));
        assertEquals("高新区", text(end, R.id.tv_ApplyOverSeasAddress));
        assertEquals("张伟", text(end, R.id.tv_ApprovalName));
        at(25.05, 102.72);
        submitConfirmed(end);

        assertTrue(end.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
        JsonObject out = server.find("overseas", "ID", id);
        assertEquals("审批通过", out.get("OVERSEASSTATE").getAsString());
        assertEquals(1, out.get("ISOVER").getAsInt());
        assertEquals("25.05", out.get("OVERSEASINLAT").getAsString());
        assertEquals("102.72", out.get("OVERSEASINLNG").getAsString());
        assertTrue(Double.parseDouble(out.get("OVERSEASTIME").getAsString()) > 0);
        assertEquals("", out.get("TODO").getAsString());
    }

    @Test
    public void finishPageRefusesWhatItMustNotFinish() throws Exception {
        login(8);
        // an outing that has not started yet
        String later = applied(day(1), "|3|");
        audit(later, "3", true, "同意");
        AppOverseasApplySubmit end = finishPage(later, day(1));
        at(25.05, 102.72);
        end.findViewById(R.id.tv_Submit).performClick();
        assertEquals("完结时间必须大于外出开始时间!", ShadowToast.getTextOfLatestToast());

        // one still waiting for approval: the server refuses to finish it
        String pending = applied(day(-1), "|3|");
        end = finishPage(pending, day(-1));
        assertTrue(texts(end.findViewById(R.id.ll_process)).endsWith("张伟还未进行审批。\n"));
        at(25.05, 102.72);
        submitConfirmed(end);
        assertEquals("提交失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(end.isFinishing());
        assertEquals(0, server.find("overseas", "ID", pending).get("ISOVER").getAsInt());

        // location refused: no map to switch, and finishing says why
        AppOverSeasList list = open(AppOverSeasList.class, month(day(-1)));
        clickRow((ListView) list.findViewById(R.id.app_overseas_list_item), pending);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        end = open(AppOverseasApplySubmit.class, shadowOf(list).getNextStartedActivity());
        end.findViewById(R.id.btnMapViewType).performClick();
        assertEquals("普通", text(end, R.id.btnMapViewType));
        submitConfirmed(end);
        assertEquals("未获取到当前位置，请检查定位权限后重试", ShadowToast.getTextOfLatestToast());
    }

    /** The approver's page of the outing, opened from his list. */
    private UserOverSeasAuditNew auditPage(String id) throws Exception {
        UserOverSeasAuditList list = open(UserOverSeasAuditList.class, month(day(0)));
        clickRow((ListView) list.findViewById(R.id.listOverSeasApplication), id);
        return open(UserOverSeasAuditNew.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void approverPassesTheOutingAndTheOthersAreTold() throws Exception {
        String id = applied(day(0), "|3|,|5|");
        login(3);
        UserOverSeasAuditList list = open(UserOverSeasAuditList.class, month(day(0)));
        assertEquals("1", text(list, R.id.tv_pending));
        ListView rows = (ListView) list.findViewById(R.id.listOverSeasApplication);
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).startsWith("刘洋\n待审\n地点：高新区\n"));
        clickRow(rows, id);
        Intent auditRequest = shadowOf(list).getNextStartedActivity();
        UserOverSeasAuditNew audit = open(UserOverSeasAuditNew.class, auditRequest);
        assertEquals("客户现场调试", text(audit, R.id.tv_ApplyReasons));
        assertEquals("张伟、李娜", text(audit, R.id.tv_ApprovalNameGroup));
        assertEquals(View.VISIBLE, audit.findViewById(R.id.tv_Submit).getVisibility());
        audit.findViewById(R.id.rl_browselocation).performClick();
        AppOverseasLocationNew map = open(AppOverseasLocationNew.class, shadowOf(audit).getNextStartedActivity());
        assertEquals("昆明市五华区", text(map, R.id.tv_overSeasSubmitCoordinate));
        submitConfirmed(audit);

        assertTrue(audit.isFinishing());
        assertEquals("审批成功", ShadowToast.getTextOfLatestToast());
        assertEquals("ReceiveOverSeasAuditResultTask#" + id + "#3#张伟 通过了您的外出申请。", command("8"));
        assertEquals("ReceiveOverSeasAuditShareResultTask#" + id + "#3#张伟 通过了刘洋的外出申请。", command("5"));
        JsonObject out = server.find("overseas", "ID", id);
        assertEquals("审批中", out.get("OVERSEASSTATE").getAsString());
        assertEquals("|5|", out.get("NOAUDIT").getAsString());
        shadowOf(list).receiveResult(auditRequest, Activity.RESULT_OK, shadowOf(audit).getResultIntent());
        settle();
        assertEquals("0", text(list, R.id.tv_pending));
        assertEquals("1", text(list, R.id.tv_pendingself)); // passed by me, waiting for the others

        // the second approval passes the outing
        login(5);
        audit = auditPage(id);
        assertTrue(texts(audit.findViewById(R.id.ll_process)).contains("张伟审批通过了该申请。\n"));
        submitConfirmed(audit);
        assertEquals("审批通过", server.find("overseas", "ID", id).get("OVERSEASSTATE").getAsString());
        assertEquals("|8|", server.find("overseas", "ID", id).get("TODO").getAsString());
    }

    @Test
    public void auditPageThatCannotLoadDecidesNothing() throws Exception {
        String id = applied(day(0), "|3|");
        login(3);
        UserOverSeasAuditList list = open(UserOverSeasAuditList.class, month(day(0)));
        clickRow((ListView) list.findViewById(R.id.listOverSeasApplication), id);
        server.table("overseas").remove(server.find("overseas", "ID", id)); // withdrawn meanwhile
        UserOverSeasAuditNew audit = open(UserOverSeasAuditNew.class, shadowOf(list).getNextStartedActivity());
        assertFalse(audit.isFinishing());
        assertEquals("加载审批信息失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(null, command("8"));
    }

    @Test
    public void refusalNeedsAReasonAndEndsTheAudit() throws Exception {
        String id = applied(day(0), "|3|,|5|");
        login(3);
        UserOverSeasAuditNew audit = auditPage(id);
        ((RadioGroup) audit.findViewById(R.id.overSeasradioGroup)).getChildAt(1).performClick();
        audit.findViewById(R.id.tv_Submit).performClick();
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("overseasAudits").size());

        setText(audit, R.id.et_OverSeasRefuse, "可电话沟通");
        submitConfirmed(audit);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the schedule entry's removal
        assertEquals("ReceiveOverSeasAuditResultTask#" + id + "#3#张伟 拒绝了您的外出申请。", command("8"));
        JsonObject out = server.find("overseas", "ID", id);
        assertEquals("审批不通过", out.get("OVERSEASSTATE").getAsString());
        assertEquals("可电话沟通", out.get("REFUSEREASON").getAsString());

        // the other approver's page offers no decision any more
        login(5);
        UserOverSeasAuditNew late = open(UserOverSeasAuditNew.class, new Intent().putExtras(audit.getIntent()));
        assertEquals(View.GONE, late.findViewById(R.id.tv_Submit).getVisibility());
        String trail = texts(late.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("张伟驳回了该申请。\n") && trail.contains("意见：\n可电话沟通\n"));
    }
}
