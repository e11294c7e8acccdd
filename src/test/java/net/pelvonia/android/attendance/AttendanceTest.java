package net.pelvonia.android.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.UUID;

import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** My attendance: the month, a day, the late/early/absent lists, the history and the month picker. */
public class AttendanceTest extends AttendanceTestBase {
    @Before
    public void loginAsWangQiang() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the screens' android.text.format.Time reads this clock
        login(7);
    }

    @Test
    public void myMonthCountsThePunchesAndOpensTheDay() throws Exception {
        onlyWorkingDays(TODAY);
        punch(7, TODAY + " 09:05:00", 1, "迟到", 5);
        String leaveId = leave(7, TODAY, "下午(上班)");
        leave(5, TODAY, "全天"); // someone else's

        AppAttendanceList month = Robolectric.buildActivity(AppAttendanceList.class).setup().get();
        settle();
        assertEquals("1", text(month, R.id.tv_late));
        assertEquals("0", text(month, R.id.tv_zt));
        assertEquals("0", text(month, R.id.tv_qq));
        assertEquals("1", text(month, R.id.tv_leave));
        ListView days = (ListView) month.findViewById(R.id.app_attendance_list_item);
        assertEquals(1, days.getAdapter().getCount());

        // the day: the late punch, the noon punch still to come, the afternoon on leave
        Intent open = clickRow(month, R.id.app_attendance_list_item, 0);
        assertEquals(String.valueOf(Integer.parseInt(TODAY.substring(8))), open.getStringExtra("SginDay"));
        AppAttendanceInfo day = Robolectric.buildActivity(AppAttendanceInfo.class, open).setup().get();
        settle();
        assertEquals("09:05迟到", text(day, R.id.tv_sign1));
        assertEquals("总部", text(day, R.id.tv_signaddress1));
        assertEquals("未打卡", text(day, R.id.tv_sign2));
        assertEquals("请假", text(day, R.id.tv_sign3));
        assertEquals("请假", text(day, R.id.tv_sign4));
        day.findViewById(R.id.tv_sign3).performClick();
        Intent details = shadowOf(day).getNextStartedActivity();
        assertEquals("net.pelvonia.android.leave.UserLeaveInfo", details.getComponent().getClassName());
        assertEquals(leaveId, details.getStringExtra("applicationId"));
    }

    @Test
    public void aPastDayShowsAbsenceAndTheOutingOrTripThatHoldsASlot() throws Exception {
        String day = lastMonth(3);
        onlyWorkingDays(day);
        punch(7, day + " 08:55:00", 1, "正常", 0);
        punch(7, day + " 17:40:00", 4, "早退", 0);
        String outing = UUID.randomUUID().toString();
        JSONObject p = new JSONObject().put("ID", outing).put("userId", "7").put("overseasstarttime", day + " 13:00")
                .put("overSeasExpectEndTime", day + " 15:00").put("overseasreasons", "客户").put("overseasaddress", "二环内")
                .put("approvalIDGroup", "|3|");
        assertTrue(post(R.string.server_overseas_apply_add_handler, "", "overSeasParam", p.toString()).contains("true"));

        AppAttendanceInfo info = Robolectric.buildActivity(AppAttendanceInfo.class, new Intent().putExtra("SginYear", day.substring(0, 4))
                .putExtra("SginMonth", day.substring(5, 7)).putExtra("SginDay", day.substring(8))).setup().get();
        settle();
        assertEquals("08:55正常", text(info, R.id.tv_sign1));
        assertEquals("缺勤", text(info, R.id.tv_sign2));
        assertEquals("外出", text(info, R.id.tv_sign3));
        assertEquals("17:40早退", text(info, R.id.tv_sign4));
        info.findViewById(R.id.tv_sign3).performClick();
        assertEquals(outing, shadowOf(info).getNextStartedActivity().getStringExtra("applicationId"));
        // the remark folds out
        info.showRemarkClickA(null);
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_attendanceremarka).getVisibility());
        assertEquals("无备注", text(info, R.id.et_attendanceremarka));

        // a day on a business trip links to the trip
        String tripDay = lastMonth(4), trip = UUID.randomUUID().toString();
        p = new JSONObject().put("ID", trip).put("userId", "7").put("BusinessTripStartTime", tripDay).put("BusinessTripStartTimeDay", "09:00")
                .put("ExpectEndTime", "").put("ExpectEndTimeDay", "17:30").put("BusinessTripAddress", "上海").put("ApprovalIDGroup", "|3|");
        assertTrue(post(R.string.server_mybusinesstrip_apply_handler, "", "BusinessTripParam", p.toString()).contains("true"));
        info = Robolectric.buildActivity(AppAttendanceInfo.class, new Intent().putExtra("SginYear", tripDay.substring(0, 4))
                .putExtra("SginMonth", tripDay.substring(5, 7)).putExtra("SginDay", tripDay.substring(8))).setup().get();
        settle();
        assertEquals("出差", text(info, R.id.tv_sign1));
        info.findViewById(R.id.tv_sign1).performClick();
        Intent details = shadowOf(info).getNextStartedActivity();
        assertEquals("net.pelvonia.android.businesstrip.BusinessTripInfo", details.getComponent().getClassName());
        assertEquals(trip, details.getStringExtra("applicationId"));
    }

    @Test
    public void lateEarlyAndAbsentListsOfAMonth() throws Exception {
        String worked = lastMonth(2), partly = lastMonth(3);
        onlyWorkingDays(worked, partly, lastMonth(4));
        punch(7, worked + " 09:20:00", 1, "迟到", 20);
        punch(7, worked + " 12:00:00", 2, "正常", 0);
        punch(7, worked + " 13:30:00", 3, "正常", 0);
        punch(7, worked + " 17:00:00", 4, "早退", 0);
        punch(7, partly + " 09:00:00", 1, "正常", 0);
        leave(7, partly, "下午(上班)");
        leave(7, lastMonth(4), "全天");
        // a refused leave excuses nothing
        server.table("leaves").get(1).getAsJsonObject().addProperty("LEAVESTATE", "审批不通过");

        AppAttendanceList month = Robolectric.buildActivity(AppAttendanceList.class, month(worked)).setup().get();
        settle();
        assertEquals(View.GONE, month.findViewById(R.id.ll_historylist).getVisibility());
        assertEquals("1", text(month, R.id.tv_late));
        assertEquals("1", text(month, R.id.tv_zt));
        assertEquals("5", text(month, R.id.tv_qq)); // the noon out on the 3rd, all four on the 4th
        assertEquals("1", text(month, R.id.tv_leave));

        tap(month, R.id.tv_late);
        AppAttendanceLateList late = Robolectric.buildActivity(AppAttendanceLateList.class, shadowOf(month).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("迟到记录", text(late, R.id.tv_statetittle));
        ListView rows = (ListView) late.findViewById(R.id.app_attendance_late_list_item);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("上午上班", ((TextView) row.findViewById(R.id.tv_sindex)).getText().toString());
        assertEquals("09:20 迟到20分钟", ((TextView) row.findViewById(R.id.tv_stateinfo)).getText().toString());

        tap(month, R.id.tv_qq);
        AppAttendanceLateList absent = Robolectric.buildActivity(AppAttendanceLateList.class, shadowOf(month).getNextStartedActivity()).setup().get();
        settle();
        rows = (ListView) absent.findViewById(R.id.app_attendance_late_list_item);
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals("上午下班", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv_sindex)).getText().toString());

        // a counter at 0 opens nothing; an unknown user gets no figures
        month = Robolectric.buildActivity(AppAttendanceList.class, month("2020-01-15")).setup().get();
        settle();
        tap(month, R.id.tv_late);
        assertNull(shadowOf(month).getNextStartedActivity());
        assertTrue(post(R.string.server_attendance_main_info_handler, "&uid=99&qyear=2020&qmonth=1", "getattendancelist", "x")
                .contains("\"Result\":false"));
    }

    @Test
    public void historyByYearAndTheMonthPicker() throws Exception {
        String year = TODAY.substring(0, 4), lastYear = String.valueOf(Integer.parseInt(year) - 1);
        punch(7, TODAY + " 09:00:00", 1, "正常", 0);
        punch(7, lastYear + "-06-15 09:00:00", 1, "正常", 0);
        punch(5, lastYear + "-03-15 09:00:00", 1, "正常", 0); // someone else's year

        AppAttendanceList month = Robolectric.buildActivity(AppAttendanceList.class).setup().get();
        settle();
        month.onHistoryListClick(null);
        AttendanceHistoryList history = Robolectric.buildActivity(AttendanceHistoryList.class, shadowOf(month).getNextStartedActivity()).setup().get();
        settle();
        ListView months = (ListView) history.findViewById(R.id.app_attendance_history_list_item);
        assertEquals(1, months.getAdapter().getCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.tv_subyear).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.tv_addyear).getVisibility());
        Intent open = clickRow(history, R.id.app_attendance_history_list_item, 0);
        assertEquals(TODAY.substring(5, 7), open.getStringExtra("qmonth"));
        history.findViewById(R.id.tv_subyear).performClick();
        settle();
        assertEquals(lastYear + "年", text(history, R.id.tv_qyear));
        assertEquals("06月 打卡1次", ((java.util.Map<?, ?>) months.getAdapter().getItem(0)).get("tv_monthAttendance"));

        // the picker of the leave lists: my months, with the applications still waiting
        leave(7, TODAY, "全天");
        DialogHistoryList picker = Robolectric.buildActivity(DialogHistoryList.class,
                new Intent().putExtra("stype", "1").putExtra("qyear", year)).setup().get();
        settle();
        ListView list = (ListView) picker.findViewById(R.id.app_dialog_history_list_item);
        TextView badge = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_auditCount);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        clickRow(picker, R.id.app_dialog_history_list_item, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(year, shadowOf(picker).getResultIntent().getStringExtra("qyear"));
        assertEquals(TODAY.substring(5, 7), shadowOf(picker).getResultIntent().getStringExtra("qmonth"));
        // the approver's picker counts what waits for him; another user's has nothing
        JSONObject audit = new JSONObject(post(R.string.server_get_history_list_handler, "&uid=3&qyear=" + year + "&stype=4", "getattendancelist", "x"));
        assertEquals("1", audit.getJSONArray("HistoryList").getJSONObject(0).getString("tv_auditCount"));
        assertEquals(0, new JSONObject(post(R.string.server_get_history_list_handler, "&uid=5&qyear=" + year + "&stype=4", "getattendancelist", "x"))
                .getJSONArray("HistoryList").length());
    }
}
