package net.pelvonia.android.businesstrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

import net.pelvonia.android.ApprovalTest;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.overseas.AppOverseasLocation;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Business trips: apply, my trips and details, end a trip, audit, against the server replacement. */
public class BusinessTripTest extends ApprovalTest {

    @Before
    public void deviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h14device"); // logins bind it
    }

    /** Clicks the row of the trip in a list of map rows (mine) or of BusinessTripItem (the approver's). */
    private static void clickTrip(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (id.equals(row instanceof Map ? ((Map<?, ?>) row).get("id") : ((BusinessTripItem) row).ID))
                clickRow(list, i);
        }
    }

    /** A trip of user 8 from the start day to the day after tomorrow, waiting for the approvers. */
    private String applied(String start, String approvers) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject trip = new JSONObject().put("ID", id).put("userId", "8").put("UserPosition", "工程师")
                .put("BusinessTripAddress", "上海").put("BusinessTripReasons", "客户现场部署").put("BusinessTripDistanceType", "省外")
                .put("TripMode", "飞机").put("BusinessTripStartTime", start).put("BusinessTripStartTimeDay", "09:00")
                .put("BusinessTripStartTimeWeekDay", "星期一").put("ExpectEndTime", day(2)).put("ExpectEndTimeDay", "17:30")
                .put("ExpectEndTimeWeekDay", "星期三").put("BusinessTripTime", "3.0").put("ApprovalIDGroup", approvers)
                .put("SubmitInLat", "31.2").put("SubmitInLng", "121.4").put("SubmitCoordinate", "上海市").put("isAssignOutWork", 0);
        assertTrue(post("MybusinesstripApply", "BusinessTripParam", trip).getBoolean("Result"));
        return id;
    }

    private JSONObject audit(String id, String approver, boolean pass, String reason) throws Exception {
        return post("MybusinesstripAudit", "applicationParam", new JSONObject().put("ID", id).put("userId", 8)
                .put("isPass", pass).put("reason", reason).put("approveUserId", approver));
    }

    /** The apply form, opened from my list's add button. */
    private BusinessTripApply applyForm() throws Exception {
        AppBusinesStripList list = open(AppBusinesStripList.class, month(day(0)));
        list.findViewById(R.id.right_btn).performClick();
        return open(BusinessTripApply.class, shadowOf(list).getNextStartedActivity());
    }

    /** The trip's form asks the picker for its type 1. */
    private static void chooseApprover(BusinessTripApply apply, String userId, String name) {
        assertEquals("1", chooseApprover((Activity) apply, userId, name).getStringExtra("type"));
    }

    @Test
    public void applyForATripStoresItWithThePositionAndTellsTheApprover() throws Exception {
        login(8);
        BusinessTripApply apply = applyForm();
        assertEquals("刘洋", text(apply, R.id.tv_ApplyName));
        assertEquals(day(0), text(apply, R.id.tv_BusinessTripStartTime));
        at(30.59, 114.31);
        ((TextView) apply.findViewById(R.id.et_BusinessTripAddress)).setText("武汉");
        ((TextView) apply.findViewById(R.id.et_BusinessTripReasons)).setText("设备验收");
        apply.findViewById(R.id.check_opT2).performClick();
        apply.findViewById(R.id.check_opTripMode3).performClick();
        apply.findViewById(R.id.check_op3).performClick();
        assertEquals("1.0", text(apply, R.id.tv_ApplySumDay));
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        confirm();
        settle();
        waitFor(apply::isFinishing); // after the schedule entry is asked for

        JsonObject trip = server.table("businesstrips").get(0).getAsJsonObject();
        assertEquals("武汉", trip.get("BUSINESSTRIPADDRESS").getAsString());
        assertEquals("设备验收", trip.get("BUSINESSTRIPREASONS").getAsString());
        assertEquals("省外", trip.get("BUSINESSTRIPDISTANCETYPE").getAsString());
        assertEquals("火车", trip.get("TRIPMODE").getAsString());
        assertEquals(day(0), trip.get("BUSINESSTRIPSTARTTIME").getAsString());
        assertEquals("1.0", trip.get("BUSINESSTRIPTIME").getAsString());
        assertEquals("30.59", trip.get("SUBMITINLAT").getAsString());
        assertEquals("114.31", trip.get("SUBMITINLNG").getAsString());
        assertEquals("|3|", trip.get("APPROVALIDGROUP").getAsString());
        assertEquals("审批中", trip.get("BUSINESSTRIPSTATE").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
        assertEquals("ReceiveBusinessTripApplicationTask#" + trip.get("ID").getAsString() + "#8#刘洋 向您提交了出差申请。", command("3"));
        JsonObject schedule = schedule(trip.get("ID").getAsString());
        assertEquals("出差", schedule.get("KIND").getAsString());
        assertEquals("8", schedule.get("USERID").getAsString());
        assertEquals(day(0), schedule.get("DATE").getAsString());
    }

    @Test
    public void applyFormRefusesWhatTheCodeChecks() throws Exception {
        login(8);
        BusinessTripApply apply = applyForm();
        // each check in turn, then what it asks for is given
        String[] toasts = {"请输入出差地点", "请输入出差事由", "请选择出差距离", "请选择出差出行交通方式", "出差时间不能为0天", "请选择审批人员"};
        int[] given = {R.id.et_BusinessTripAddress, R.id.et_BusinessTripReasons, R.id.check_opT1, R.id.check_opTripMode1, R.id.check_op1};
        for (int i = 0; i < toasts.length; i++) {
            submit(apply);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            if (i < 2)
                ((TextView) apply.findViewById(given[i])).setText("某值");
            else if (i < given.length)
                apply.findViewById(given[i]).performClick();
        }
        assertEquals(ChoosePersonOrGroup.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0.5", text(apply, R.id.tv_ApplySumDay));

        // an expected end before the start is taken back
        ((View) apply.findViewById(R.id.tv_ExpectEndTime).getParent()).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("结束日期不能小于或等于开始日期", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(apply, R.id.tv_ExpectEndTime));

        // nobody approves his own trip; without a position nothing is asked
        chooseApprover(apply, "8", "刘洋");
        submit(apply);
        assertEquals("不能选择自己进行审批", ShadowToast.getTextOfLatestToast());
        chooseApprover(apply, "3", "张伟");
        submit(apply);
        assertEquals("定位失败，请尝试移动至开阔地带后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("businesstrips").size());

        // a GPS fix is a position too
        at(LocationManager.GPS_PROVIDER, 30.59, 114.31);
        submit(apply);
        confirm();
        settle();
        waitFor(apply::isFinishing);
        assertEquals("30.59", server.table("businesstrips").get(0).getAsJsonObject().get("SUBMITINLAT").getAsString());
    }

    @Test
    public void myTripsByMonthWithCountsFilterAndDetails() throws Exception {
        String pending = applied(day(0), "|3|,|5|");
        String refused = applied(day(0), "|3|");
        audit(refused, "3", false, "预算不足");
        String ended = applied(day(0), "|3|");
        audit(ended, "3", true, "同意");
        assertTrue(post("MybusinesstripEnd", "bsinessTripParam", new JSONObject().put("id", ended).put("inlat", "30.6").put("inlng", "114.3")
                .put("coordinate", "武汉市").put("AdvanceTime", "1.5").put("AdvanceExpectEndTime", day(2) + " 星期三 17:30")).getBoolean("Result"));
        login(8);
        AppBusinesStripList list = open(AppBusinesStripList.class, month(day(0)));
        ListView rows = (ListView) list.findViewById(R.id.app_businesstrip_info_list_item);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("1", text(list, R.id.tv_pending));
        assertEquals("0", text(list, R.id.tv_successpend));
        assertEquals("1", text(list, R.id.tv_failurepend));
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("\n完结\n地点：上海\n"));

        // a pending trip opens the end page, a refused one its details
        clickTrip(rows, pending);
        assertEquals(BusinessTripEnd.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onFailurePnedClick(null);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        clickTrip(rows, refused);
        BusinessTripInfo info = open(BusinessTripInfo.class, shadowOf(list).getNextStartedActivity());
        String trail = texts(info.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("你提交了申请。\n"));
        assertTrue(trail, trail.contains("张伟驳回了该申请。\n") && trail.contains("意见：\n预算不足\n"));
        assertTrue(trail, trail.endsWith("该申请已被驳回。\n"));

        // the finished trip: the early end, and for an approver the map of both positions
        info = open(BusinessTripInfo.class, new Intent().putExtra("applicationId", ended));
        assertEquals("你完结了出差工作。", text(info, R.id.tv_overMessage));
        assertEquals("1.5", text(info, R.id.tv_AdvanceTime));
        assertEquals(day(2) + " 星期三", text(info, R.id.tv_ExpectTime));
        assertTrue(texts(info.findViewById(R.id.ll_process)).endsWith("该出差申请已完结。\n"));
        assertEquals(View.GONE, info.findViewById(R.id.rl_browselocation).getVisibility());
        login(3);
        info = open(BusinessTripInfo.class, new Intent().putExtra("applicationId", ended));
        assertEquals("刘洋完结了出差工作。", text(info, R.id.tv_overMessage));
        info.findViewById(R.id.rl_browselocation).performClick();
        AppOverseasLocation map = open(AppOverseasLocation.class, shadowOf(info).getNextStartedActivity());
        assertEquals("武汉市", text(map, R.id.tv_overSeasCoordinate));
        assertEquals("上海市", text(map, R.id.tv_overSeasSubmitCoordinate));
    }

    /** The end page of the trip, opened from my list of its month. */
    private BusinessTripEnd endPage(String id, String start) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppBusinesStripList list = open(AppBusinesStripList.class, month(start));
        clickTrip((ListView) list.findViewById(R.id.app_businesstrip_info_list_item), id);
        return open(BusinessTripEnd.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void endAnApprovedTripEarlyWithTheReturnPosition() throws Exception {
        String id = applied(day(-1), "|3|");
        audit(id, "3", true, "同意");
        login(8);
        BusinessTripEnd end = endPage(id, day(-1));
        assertEquals("上海", text(end, R.id.tv_BusinessTripAddress));
        assertEquals(View.VISIBLE, end.findViewById(R.id.tv_Submit).getVisibility());
        at(30.6, 114.3);
        submitConfirmed(end);

        assertTrue(end.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(end).getResultCode());
        JsonObject trip = server.find("businesstrips", "ID", id);
        assertEquals("已完结", trip.get("BUSINESSTRIPSTATE").getAsString());
        assertEquals(1, trip.get("ISOVER").getAsInt());
        assertEquals("30.6", trip.get("BUSINESSTRIPINLAT").getAsString());
        assertEquals("114.3", trip.get("BUSINESSTRIPINLNG").getAsString());
        assertTrue(trip.get("ADVANCEEXPECTENDTIME").getAsString().startsWith(day(2) + " "));
        assertFalse(trip.get("ADVANCETIME").getAsString().isEmpty());
    }

    @Test
    public void endPageRefusesWhatItMustNotEnd() throws Exception {
        login(8);
        // a trip that has not started yet
        String later = applied(day(1), "|3|");
        audit(later, "3", true, "同意");
        BusinessTripEnd end = endPage(later, day(1));
        at(30.6, 114.3);
        end.findViewById(R.id.tv_Submit).performClick();
        assertEquals("完结时间必须大于外出开始时间!", ShadowToast.getTextOfLatestToast());

        // a trip still waiting for approval: the server refuses to end it
        String pending = applied(day(-1), "|3|");
        end = endPage(pending, day(-1));
        at(30.6, 114.3);
        submitConfirmed(end);
        assertEquals("提交失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(end.isFinishing());
        assertEquals(0, server.find("businesstrips", "ID", pending).get("ISOVER").getAsInt());

        // with mock positions allowed the page offers no end
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        end = endPage(pending, day(-1));
        assertEquals(View.GONE, end.findViewById(R.id.tv_Submit).getVisibility());
        assertTrue(text(end, R.id.tv_invalidDeviceIdInfo).contains("允许模拟位置"));
    }

    /** The approver's page of the trip, opened from his list. */
    private BusinessTripAudit auditPage(String id) throws Exception {
        AppBusinessTripAuditList list = open(AppBusinessTripAuditList.class, month(day(0)));
        clickTrip((ListView) list.findViewById(R.id.app_businesstrip_audit_list_item), id);
        return open(BusinessTripAudit.class, shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void approverPassesTheTripAndTheOthersAreTold() throws Exception {
        String id = applied(day(0), "|3|,|5|");
        login(3);
        AppBusinessTripAuditList list = open(AppBusinessTripAuditList.class, month(day(0)));
        assertEquals("1", text(list, R.id.tv_pending));
        ListView rows = (ListView) list.findViewById(R.id.app_businesstrip_audit_list_item);
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).startsWith("刘洋\n"));
        clickTrip(rows, id);
        Intent auditRequest = shadowOf(list).getNextStartedActivity();
        BusinessTripAudit audit = open(BusinessTripAudit.class, auditRequest);
        assertEquals("客户现场部署", text(audit, R.id.tv_BusinessTripReasons));
        assertEquals("张伟、李娜", text(audit, R.id.tv_ApprovalNameGroup));
        assertEquals(View.VISIBLE, audit.findViewById(R.id.tv_Submit).getVisibility());
        submitConfirmed(audit);

        assertTrue(audit.isFinishing());
        assertEquals("审批成功", ShadowToast.getTextOfLatestToast());
        assertEquals("ReceiveBusinessTripAuditResultTask#" + id + "#3#张伟 通过了您的出差申请。", command("8"));
        assertEquals("ReceiveBusinessTripAuditShareResultTask#" + id + "#3#张伟 通过了刘洋的出差申请。", command("5"));
        JsonObject trip = server.find("businesstrips", "ID", id);
        assertEquals("审批中", trip.get("BUSINESSTRIPSTATE").getAsString());
        assertEquals("|5|", trip.get("NOAUDIT").getAsString());

        // the second approval passes the trip
        login(5);
        audit = auditPage(id);
        assertTrue(texts(audit.findViewById(R.id.ll_process)).contains("张伟审批通过了该申请。\n"));
        submitConfirmed(audit);
        assertEquals("审批通过", server.find("businesstrips", "ID", id).get("BUSINESSTRIPSTATE").getAsString());
        shadowOf(list).receiveResult(auditRequest, Activity.RESULT_OK, shadowOf(audit).getResultIntent());
        settle();
        assertEquals("0", text(list, R.id.tv_pending));
        assertEquals("1", text(list, R.id.tv_successpend));
    }

    @Test
    public void auditListMarksOnlyTheTripsTheUserHasActedOn() throws Exception {
        String mine = applied(day(0), "|3|,|5|");
        audit(mine, "3", true, "同意");
        String others = applied(day(0), "|3|,|5|");
        server.find("businesstrips", "ID", others).addProperty("APPROVALID", "|13|");
        login(3);
        ListView rows = (ListView) open(AppBusinessTripAuditList.class, month(day(0))).findViewById(R.id.app_businesstrip_audit_list_item);
        assertEquals(2, rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            boolean acted = ((BusinessTripItem) rows.getAdapter().getItem(i)).ID.equals(mine);
            assertEquals(acted ? View.VISIBLE : View.GONE, rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_isAudit).getVisibility());
        }
    }

    @Test
    public void refusalNeedsAReasonAndEndsTheAudit() throws Exception {
        String id = applied(day(0), "|3|,|5|");
        login(3);
        BusinessTripAudit audit = auditPage(id);
        ((RadioGroup) audit.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        audit.findViewById(R.id.tv_Submit).performClick();
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("businesstripAudits").size());

        ((TextView) audit.findViewById(R.id.et_Refuse)).setText("行程可远程处理");
        submitConfirmed(audit);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the schedule entry's removal
        assertEquals("ReceiveBusinessTripAuditResultTask#" + id + "#3#张伟 拒绝了您的出差申请。", command("8"));
        JsonObject trip = server.find("businesstrips", "ID", id);
        assertEquals("审批不通过", trip.get("BUSINESSTRIPSTATE").getAsString());
        assertEquals("行程可远程处理", trip.get("REFUSEREASON").getAsString());

        // the other approver's page offers no decision any more
        login(5);
        BusinessTripAudit late = open(BusinessTripAudit.class, new Intent().putExtras(audit.getIntent()));
        assertEquals(View.GONE, late.findViewById(R.id.tv_Submit).getVisibility());
        String trail = texts(late.findViewById(R.id.ll_process));
        assertTrue(trail, trail.contains("张伟驳回了该申请。\n") && trail.contains("意见：\n行程可远程处理\n"));
    }
}
