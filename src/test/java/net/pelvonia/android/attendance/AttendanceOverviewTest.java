package net.pelvonia.android.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;

import java.util.UUID;

import net.pelvonia.android.attendance.overview.AppAttendanceOverView;
import net.pelvonia.android.attendance.overview.AttendanceBusinessTripList;
import net.pelvonia.android.attendance.overview.AttendanceLeaveList;
import net.pelvonia.android.attendance.overview.AttendanceOverSeasList;
import net.pelvonia.android.attendance.overview.AttendanceOverWorkList;
import net.pelvonia.android.attendance.overview.AttendancePlaceInfoList;
import net.pelvonia.android.attendance.overview.AttendancePlaceList;
import net.pelvonia.android.attendance.overview.MyAttendanceInfoList;
import net.pelvonia.android.attendance.overview.PlaceStatisticList;
import net.pelvonia.android.main.WorkDayConfig;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The managers' overview of a day, its leave/outing/trip/overtime lists, and the work-day settings. */
public class AttendanceOverviewTest extends AttendanceTestBase {

    @Before
    public void chairmanOnWifi() throws Exception {
        login(3);
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        onWifi();
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    @Test
    public void overviewDrillsDownToAPlaceACounterAndAPerson() throws Exception {
        punch(7, TODAY + " 09:10:00", 1, "迟到", 10);
        punch(5, TODAY + " 08:50:00", 1, "正常", 0);
        leave(8, TODAY, "全天");
        AppAttendanceOverView overview = open(AppAttendanceOverView.class, new Intent());
        assertEquals(TODAY.replaceFirst("(\\d+)-(\\d+)-(\\d+)", "$1年$2月$3日"), text(overview, R.id.tv_nowDate));
        assertEquals("2/4", text(overview, R.id.tv_noHeadquartersCount));
        assertEquals("1", text(overview, R.id.tv_noSignInCount)); // the chairman: 刘洋 is on leave
        assertEquals("1", text(overview, R.id.tv_leaveCount));

        tap(overview, R.id.tv_noHeadquartersCount);
        AttendancePlaceList places = open(AttendancePlaceList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("总部", row(places, R.id.app_attendance_place_list_item, 0, R.id.tv_workPlace));
        assertEquals("2", row(places, R.id.app_attendance_place_list_item, 0, R.id.tv_workPlaceCount));
        AttendancePlaceInfoList place = open(AttendancePlaceInfoList.class, clickRow(places, R.id.app_attendance_place_list_item, 0));
        assertEquals("2", text(place, R.id.tv_workPlaceCount));
        assertEquals("1", text(place, R.id.tv_workPlacePunctualA));
        assertEquals("1", text(place, R.id.tv_workPlaceLateA));

        tap(place, R.id.tv_workPlaceLateA);
        PlaceStatisticList late = open(PlaceStatisticList.class, shadowOf(place).getNextStartedActivity());
        assertEquals("王强", row(late, R.id.app_attendance_place_statistic_list_item, 0, R.id.tv_userName));
        assertEquals("09:10:00 迟到", row(late, R.id.app_attendance_place_statistic_list_item, 0, R.id.tv_sginInInfo));
        MyAttendanceInfoList person = open(MyAttendanceInfoList.class, clickRow(place, R.id.gv_userList, 1));
        assertEquals("王强", text(person, R.id.tv_userName));
        assertEquals("上午上班", row(person, R.id.app_myattendance_info_list_item, 0, R.id.tv_sginInIndex));
        ListView punches = (ListView) person.findViewById(R.id.app_myattendance_info_list_item);
        assertEquals(app.getResources().getColor(R.color.a_oa_round_color_late), ((ColorDrawable) punches.getAdapter()
                .getView(0, null, punches).findViewById(R.id.tv_sginInState).getBackground()).getColor());

        // who has not signed in; a counter at 0 opens nothing
        tap(overview, R.id.tv_noSignInCount);
        PlaceStatisticList absent = open(PlaceStatisticList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("张伟", row(absent, R.id.app_attendance_place_statistic_list_item, 0, R.id.tv_userName));
        tap(overview, R.id.tv_overSeasCount);
        assertEquals(null, shadowOf(overview).getNextStartedActivity());
    }

    @Test
    public void theDaysLeaveTripOutingAndOvertimeLists() throws Exception {
        String leaveId = leave(8, TODAY, "全天");
        // the chairman refuses it
        post(R.string.server_leave_apply_auditb_handler, "", "applicationParam", new JSONObject().put("Id", leaveId)
                .put("approvalId", "3").put("isPass", false).put("reason", "人手不够").toString());
        JSONObject trip = new JSONObject().put("ID", UUID.randomUUID().toString()).put("userId", "5").put("BusinessTripAddress", "上海")
                .put("BusinessTripReasons", "会议").put("BusinessTripStartTime", TODAY).put("BusinessTripStartTimeDay", "09:00")
                .put("ExpectEndTime", "").put("ExpectEndTimeDay", "").put("BusinessTripTime", "1").put("ApprovalIDGroup", "|3|");
        assertTrue(post(R.string.server_mybusinesstrip_apply_handler, "", "BusinessTripParam", trip.toString()).contains("true"));
        JSONObject outing = new JSONObject().put("ID", UUID.randomUUID().toString()).put("userId", "7").put("overseasstarttime", TODAY + " 14:00")
                .put("overSeasExpectEndTime", TODAY + " 16:00").put("overseasaddress", "二环内").put("approvalIDGroup", "|3|");
        assertTrue(post(R.string.server_overseas_apply_add_handler, "", "overSeasParam", outing.toString()).contains("true"));
        JsonObject work = new JsonObject();
        String[][] values = {{"PAIRID", "p1"}, {"USERID", "5"}, {"SIGNINPLACE", "a1b2c3d4-0000-4000-8000-000000000001"},
                {"SIGNINDATE", TODAY + " 19:00:00"}, {"SIGNOUTDATE", TODAY + " 21:00:00"}, {"OVERWORKTIME", "2"},
                {"SIGNINSTATE", "正常"}, {"APPROVESTATE", "审批中"}, {"REMARK", "上线"}, {"APPROVALIDGROUP", "|3|"}};
        for (String[] v : values) {
            work.addProperty(v[0], v[1]);
        }
        server.table("overworks").add(work);

        AppAttendanceOverView overview = open(AppAttendanceOverView.class, new Intent());
        assertEquals("1", text(overview, R.id.tv_leaveCount));
        assertEquals("1", text(overview, R.id.tv_businessTripCount));
        assertEquals("1", text(overview, R.id.tv_overSeasCount));
        assertEquals("1", text(overview, R.id.tv_overworkCount));
        assertEquals("2", text(overview, R.id.tv_noSignInCount)); // 刘洋's leave was refused: he and the chairman

        overview.chooseLeaveClick(null);
        AttendanceLeaveList leaves = open(AttendanceLeaveList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("刘洋", row(leaves, R.id.app_attendance_leave_list_item, 0, R.id.tv_userName));
        assertEquals("驳回", row(leaves, R.id.app_attendance_leave_list_item, 0, R.id.tv_applyState));
        assertEquals("已驳回审批：张伟", row(leaves, R.id.app_attendance_leave_list_item, 0, R.id.tv_approvalNameNoPass));
        overview.chooseBusinessTripClick(null);
        AttendanceBusinessTripList trips = open(AttendanceBusinessTripList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("上海", row(trips, R.id.app_attendance_businesstrip_list_item, 0, R.id.tv_address));
        assertEquals("所选审批人：张伟", row(trips, R.id.app_attendance_businesstrip_list_item, 0, R.id.tv_approvalGroupName));
        overview.chooseOverSeasClick(null);
        AttendanceOverSeasList outings = open(AttendanceOverSeasList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("王强", row(outings, R.id.app_attendance_overseas_list_item, 0, R.id.tv_userName));
        assertEquals(TODAY + " 16:00", row(outings, R.id.app_attendance_overseas_list_item, 0, R.id.tv_overSeasExpectEndTime));
        overview.chooseOverWorkClick(null);
        AttendanceOverWorkList works = open(AttendanceOverWorkList.class, shadowOf(overview).getNextStartedActivity());
        assertEquals("2", row(works, R.id.app_attendance_overwork_list_item, 0, R.id.tv_OverWorkTime));
        assertEquals("审批人：张伟", row(works, R.id.app_attendance_overwork_list_item, 0, R.id.tv_ApproveUser));
    }

    @Test
    public void workDaySettingsAreStoredPerUser() throws Exception {
        WorkDayConfig config = open(WorkDayConfig.class, new Intent());
        assertTrue(((RadioButton) config.findViewById(R.id.radioFail)).isChecked());
        config.findViewById(R.id.radioPass).performClick();
        config.findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
        JsonObject stored = server.find("workDays", "USERID", 3);
        assertEquals(1, stored.get("PASS1").getAsInt());
        assertEquals(0, stored.get("PASS2").getAsInt());

        config = open(WorkDayConfig.class, new Intent());
        assertTrue(((RadioButton) config.findViewById(R.id.radioPass)).isChecked());
        assertTrue(((RadioButton) config.findViewById(R.id.radioFail2)).isChecked());
        // without a network nothing is sent
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        config.findViewById(R.id.radioPass2).performClick();
        config.findViewById(R.id.btnOk).performClick();
        settle();
        assertEquals("网络连接不可用，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
        assertEquals(0, server.find("workDays", "USERID", 3).get("PASS2").getAsInt());
        // the server knows no such user: its message is shown
        server.table("users").remove(server.find("users", "USERID", 3));
        open(WorkDayConfig.class, new Intent());
        assertEquals("没有此用户", ShadowToast.getTextOfLatestToast());
    }
}
