package net.pelvonia.android.overwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.main.UserOverWorkApplication;
import net.pelvonia.android.main.UserOverWorkAudit;
import net.pelvonia.android.main.UserOverWorkAuditList;
import net.pelvonia.android.main.UserOverWorkSignIn;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Overwork: clock in and out, approval, temporary overwork, my records, audit. */
public class OverworkTest extends OaTest {
    static final String PLACE = "a1b2c3d4-0000-4000-8000-000000000001";
    static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final String today = TIME.format(new Date()).substring(0, 10);

    @Before
    public void device() throws Exception {
        onWifi();
        offDuty(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h16device");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.thanks),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        FaceUtils.setFaceAttendanceEnabled(app, false);
    }

    @After
    public void clock() {
        MainActivity.getScheduledThreadPool().shutdownNow(); // the screens' server clocks
    }

    void offDuty(boolean off) {
        server.table("offDutyDays").remove(server.find("offDutyDays", "DATE", today));
        JsonObject day = new JsonObject();
        day.addProperty("DATE", today);
        day.addProperty("ISOFFDUTYDAY", off);
        server.table("offDutyDays").add(day);
    }

    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) { // a load's screen update may start the next load
            MainActivity.cachedThreadPool.shutdown();
            assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    int fixes;

    /** The device reports this position (GPS, or the network's). */
    void at(String provider, double lat, double lng) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(10 * ++fixes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    UserOverWorkSignIn signIn() throws Exception {
        UserOverWorkSignIn activity = Robolectric.buildActivity(UserOverWorkSignIn.class).setup().get();
        settle();
        at(LocationManager.GPS_PROVIDER, 39.915, 116.404);
        return activity;
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        settle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void yes() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static Intent picked(String userId, String name) {
        ColleagueListItem item = new ColleagueListItem();
        item.setUserId(userId);
        item.setName(name);
        return new Intent().putExtra("chooseEntity", item);
    }

    /** The overwork session of the user (the last one). */
    JsonObject session() {
        return server.table("overworks").get(server.table("overworks").size() - 1).getAsJsonObject();
    }

    /** Moves the start of the session back by some hours. */
    void startedHoursAgo(int hours) {
        session().addProperty("SIGNINDATE", TIME.format(new Date(System.currentTimeMillis() - hours * 3600000L)));
    }

    String lastCommand() {
        Intent sent = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent = ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION.equals(i.getAction()) ? i : sent;
        }
        return ((ChatMsgEntity) sent.getSerializableExtra("sendCommandMessageEntity")).getText();
    }

    @Test
    public void clockInThenOut() throws Exception {
        login(7);
        UserOverWorkSignIn activity = signIn();
        assertEquals("当前位置处于有效的签到范围内", text(activity, R.id.tv_currentState));
        assertTrue(activity.findViewById(R.id.btn_ok).isEnabled());
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        JsonObject work = session();
        assertEquals("7", work.get("USERID").getAsString());
        assertEquals(PLACE, work.get("SIGNINPLACE").getAsString());
        assertEquals("加班中", work.get("APPROVESTATE").getAsString());
        assertEquals("", work.get("SIGNOUTDATE").getAsString());

        // an hour later the same session is closed, no approval needed under the limit
        startedHoursAgo(1);
        activity = signIn();
        assertEquals("加班签退", text(activity, R.id.tv_title));
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("是否确定结束本次加班？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        yes();
        assertEquals("签退成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("overworks").size());
        assertEquals(1.0, work.get("OVERWORKTIME").getAsDouble(), 0);
        assertEquals("无需审批", work.get("APPROVESTATE").getAsString());
        assertTrue(work.get("SIGNOUTDATE").getAsString().startsWith(today));
        assertEquals("1.0小时", text(activity, R.id.tv_record3));
    }

    @Test
    public void permissionPromptOnFirstLaunchLeavesTheScreenOpen() throws Exception {
        login(7);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<UserOverWorkSignIn> screen = Robolectric.buildActivity(UserOverWorkSignIn.class).setup();
        settle();
        assertEquals(1001, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        screen.pause(); // the prompt covers the screen
        assertFalse(screen.get().isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.get().onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.resume();
        at(LocationManager.GPS_PROVIDER, 39.915, 116.404);
        assertEquals("当前位置处于有效的签到范围内", text(screen.get(), R.id.tv_currentState));
    }

    @Test
    public void clockRules() throws Exception {
        login(7);
        UserOverWorkSignIn activity = signIn();
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        // ending at once: under 6 minutes
        activity = signIn();
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        yes();
        assertEquals("加班时间小于6分钟，不能签退", ShadowToast.getTextOfLatestToast());
        assertEquals("", session().get("SIGNOUTDATE").getAsString());
        // a temporary overwork can't be added while a session is open
        activity.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddOverWork).performClick();
        assertEquals("您还有未签退的加班记录！无法继续登记.", ShadowToast.getTextOfLatestToast());

        // on a working day, not before the evening rule
        server.table("overworks").remove(0);
        offDuty(false);
        server.table("usersettings").get(0).getAsJsonObject().addProperty("FIRSTSIGNINTIMELIMIT", "00:00:00");
        server.find("signInRules", "CLOCKININDEX", 4).addProperty("CLOCKINTIME", "23:59:59");
        login(7);
        activity = signIn();
        assertEquals("现在还未到正常下班时间，若需要加班，请下班后再到此处进行登记", text(activity, R.id.tv_invalidDeviceIdInfo));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_invalidDeviceIdInfo).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
    }

    @Test
    public void longSessionAsksForApproval() throws Exception {
        login(7);
        UserOverWorkSignIn activity = signIn();
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        startedHoursAgo(4); // the 30 minutes of dinner come off
        activity = signIn();
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        yes();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UserOverWorkApplication.class.getName(), ask.getComponent().getClassName());
        assertEquals("", session().get("SIGNOUTDATE").getAsString());

        UserOverWorkApplication apply = open(UserOverWorkApplication.class, ask);
        assertEquals("总部", text(apply, R.id.tv_signOutPlace));
        assertEquals("3.5小时", text(apply, R.id.tv_overworkTime));
        // no approver yet: the picker opens; not oneself
        apply.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请选择审批人员", ShadowToast.getTextOfLatestToast());
        Intent picker = shadowOf(apply).getNextStartedActivityForResult().intent;
        shadowOf(apply).receiveResult(picker, Activity.RESULT_OK, picked("7", "王强"));
        apply.findViewById(R.id.btnSubmit).performClick();
        assertEquals("不能选择自己进行审批", ShadowToast.getTextOfLatestToast());
        shadowOf(apply).receiveResult(picker, Activity.RESULT_OK, picked("3", "张伟"));
        apply.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入情况说明", ShadowToast.getTextOfLatestToast());
        ((EditText) apply.findViewById(R.id.et_brief)).setText("版本上线");
        apply.findViewById(R.id.btnSubmit).performClick();
        yes();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject work = session();
        assertEquals("审批中", work.get("APPROVESTATE").getAsString());
        assertEquals("|3|", work.get("APPROVALIDGROUP").getAsString());
        assertEquals("|3|", work.get("TODO").getAsString());
        assertEquals("版本上线", work.get("APPLYEXPLAIN").getAsString());
        assertEquals(3.5, work.get("OVERWORKTIME").getAsDouble(), 0);
        assertTrue(lastCommand().startsWith("ReceiveOverWorkApplicationTask#" + work.get("ID").getAsString() + "#7#"));

        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(apply).getResultIntent());
        assertEquals("3.5小时", text(activity, R.id.tv_record3));
        // the next application offers the last approver
        assertEquals("张伟", text(open(UserOverWorkApplication.class, ask), R.id.tv_choosedPerson));
    }

    @Test
    public void temporaryOverwork() throws Exception {
        login(7);
        UserOverWorkSignIn activity = signIn();
        activity.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnAddOverWork).performClick();
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AppOverWorkTemporaryApply.class.getName(), add.getComponent().getClassName());

        AppOverWorkTemporaryApply apply = open(AppOverWorkTemporaryApply.class, add);
        at(LocationManager.NETWORK_PROVIDER, 39.9, 116.4);
        ((EditText) apply.findViewById(R.id.et_Reasons)).setText("机房搬迁");
        apply.SubmitAppClick(null);
        assertEquals("加班时间不能为0小时时间", ShadowToast.getTextOfLatestToast());
        // from yesterday at this time
        apply.findViewById(R.id.tv_startTime).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) pick.findViewById(R.id.datepicker)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("24.0", text(apply, R.id.tv_ApplySumDay));
        apply.chooseApprovalPersonClick(null);
        shadowOf(apply).receiveResult(shadowOf(apply).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked("3", "张伟"));
        apply.SubmitAppClick(null);
        yes();
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject work = session();
        assertEquals("临时", work.get("SIGNINSTATE").getAsString());
        assertEquals("审批中", work.get("APPROVESTATE").getAsString());
        assertEquals(text(apply, R.id.tv_startTime), work.get("SIGNINDATE").getAsString());
        assertEquals(text(apply, R.id.tv_expectEndTime), work.get("SIGNOUTDATE").getAsString());
        assertEquals("39.9", work.get("SIGNINLAT").getAsString());
        assertEquals("|3|", work.get("APPROVALIDGROUP").getAsString());
        assertTrue(lastCommand().startsWith("ReceiveOverWorkApplicationTask#" + work.get("PAIRID").getAsString() + "#7#"));
    }

    /** A closed session of user 7 that started today. */
    JsonObject stored(String pairId, String state, String hours, String signInState) {
        JsonObject work = new JsonObject();
        String[][] values = {{"PAIRID", pairId}, {"ID", pairId}, {"USERID", "7"}, {"SIGNINPLACE", PLACE}, {"SIGNOUTPLACE", PLACE},
                {"SIGNINDATE", today + " 19:00:00"}, {"SIGNOUTDATE", today + " 21:00:00"}, {"OVERWORKTIME", hours},
                {"SIGNINSTATE", signInState}, {"APPROVESTATE", state}, {"REMARK", ""}, {"APPLYUSERREALNAME", "王强"},
                {"APPLYEXPLAIN", "上线"}, {"APPROVALIDGROUP", "|3|"}, {"APPROVENAME", "张伟"}, {"REFUSEREASON", ""},
                {"TODO", state.equals("审批中") ? "|3|" : ""}};
        for (String[] v : values) {
            work.addProperty(v[0], v[1]);
        }
        server.table("overworks").add(work);
        return work;
    }

    Intent month() {
        return new Intent().putExtra("qyear", today.substring(0, 4)).putExtra("qmonth", String.valueOf(Integer.parseInt(today.substring(5, 7))));
    }

    @Test
    public void myRecords() throws Exception {
        stored("p1", "无需审批", "1.5", "正常");
        stored("p2", "审批通过", "2", "正常");
        stored("p3", "审批不通过", "3", "临时").addProperty("REFUSEREASON", "未报备");
        login(7);
        UserOverWorkSignIn signIn = signIn();
        signIn.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnMyOverWork).performClick();
        assertEquals(AppOverWorkList.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());

        AppOverWorkList list = open(AppOverWorkList.class, month());
        assertEquals("1", text(list, R.id.tv_over));
        assertEquals("1", text(list, R.id.tv_successpend));
        assertEquals("1", text(list, R.id.tv_failurepend));
        assertEquals("0", text(list, R.id.tv_pending));
        assertEquals("3.5", text(list, R.id.tv_sumvalidoverworktime));
        ListView rows = (ListView) list.findViewById(R.id.app_overwork_list_item);
        assertEquals(3, rows.getAdapter().getCount());
        // only the refused one
        list.onFailurePnedClick(null);
        settle();
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("驳回", ((TextView) row.findViewById(R.id.tv_sapprovestate)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_isTemporary).getVisibility());
        rows.performItemClick(row, 0, 0);

        AppOverWorkInfo info = open(AppOverWorkInfo.class, shadowOf(list).getNextStartedActivity());
        assertEquals("王强", text(info, R.id.tv_owname));
        assertEquals("3 小时", text(info, R.id.tv_owoverworktime));
        assertEquals(today + " 21:00:00", text(info, R.id.tv_owendttime));
        assertEquals("审批不通过", text(info, R.id.tv_owsapprovestate));
        info.owApproveStateClick(null);
        AppOverWorkApprovalInfo approval = open(AppOverWorkApprovalInfo.class, shadowOf(info).getNextStartedActivity());
        assertEquals("张伟", text(approval, R.id.tv_owsapprovename));
        assertEquals("未报备", text(approval, R.id.et_owrefusereason));
        assertEquals("没有备注", text(approval, R.id.et_owexplain)); // a temporary one explains in its remark
        assertEquals(View.VISIBLE, approval.findViewById(R.id.rl_owrefusereason).getVisibility());

        // another month has none
        list = open(AppOverWorkList.class, new Intent().putExtra("qyear", "2001").putExtra("qmonth", "1"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_HintEmpty).getVisibility());
    }

    @Test
    public void approverDecides() throws Exception {
        JsonObject pending = stored("p1", "审批中", "3", "正常");
        stored("p2", "审批通过", "2", "正常");
        login(3);
        UserOverWorkAuditList list = open(UserOverWorkAuditList.class, month());
        assertEquals("1", text(list, R.id.tv_pending));
        assertEquals("1", text(list, R.id.tv_successpend));
        ListView rows = (ListView) list.findViewById(R.id.listApplication);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // the older, pending one
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("p1", ((OverWorkApplicationItem) open.getSerializableExtra("selectedItem")).pairId);

        UserOverWorkAudit audit = open(UserOverWorkAudit.class, open);
        assertEquals("总部", text(audit, R.id.tv_signOutPlace));
        // the sign-out time picker cancelled: no hours left to approve
        audit.findViewById(R.id.tv_signOutDate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        audit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("加班时间不能为0小时间", ShadowToast.getTextOfLatestToast());
        RadioGroup decision = (RadioGroup) audit.findViewById(R.id.radioGroup);
        decision.getChildAt(1).performClick();
        decision.getChildAt(0).performClick(); // the approver changes his mind, and back again
        assertFalse(((RadioButton) decision.getChildAt(1)).isChecked());
        ((RadioButton) decision.getChildAt(1)).setChecked(true);
        audit.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入拒绝理由", ShadowToast.getTextOfLatestToast());
        ((EditText) audit.findViewById(R.id.et_reason)).setText("未报备");
        audit.findViewById(R.id.btnSubmit).performClick();
        yes();
        assertEquals("审批成功", ShadowToast.getTextOfLatestToast());
        assertEquals("审批不通过", pending.get("APPROVESTATE").getAsString());
        assertEquals("未报备", pending.get("REFUSEREASON").getAsString());
        assertEquals("|7|", pending.get("TODO").getAsString());
        assertTrue(lastCommand().startsWith("ReceiveOverWorkAuditResultTask#p1#3#"));
        // decided: a second decision is refused
        audit = open(UserOverWorkAudit.class, open);
        audit.findViewById(R.id.btnSubmit).performClick();
        yes();
        assertEquals("审批失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals("审批不通过", pending.get("APPROVESTATE").getAsString());

        // the applicant reads the decision: off his badge
        login(7);
        open(AppOverWorkInfo.class, new Intent().putExtra("pairid", "p1"));
        assertEquals("", pending.get("TODO").getAsString());
    }
}
