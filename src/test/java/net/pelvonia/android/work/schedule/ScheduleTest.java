package net.pelvonia.android.work.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.broadcast.receiver.ScheduleRemindReceiver;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Schedules: calendar and list, add and edit, view and reply, reminders, against the server replacement. */
public class ScheduleTest extends OaTest {
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
    private final String today = DAY.format(new Date());
    private final String tomorrow = DAY.format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));

    @Before
    public void wifi() {
        onWifi();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view. */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static String row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** A schedule as the form or an application screen fills the model. */
    private static ScheduleAddModel schedule(String name, String date, String time, String endTime, String share, int remindHours) {
        ScheduleAddModel model = new ScheduleAddModel();
        model.setName(name);
        model.setDate(date);
        model.setTime(time);
        model.setEndTime(endTime);
        model.setAddress("会议室");
        model.setKind("会议");
        model.setInfo("");
        model.setSharePerson(share);
        model.aheadTime = remindHours;
        model.setIsRemind(remindHours > 0 ? 1 : 0);
        return model;
    }

    /** Posts a schedule as the user's app does; returns its id. */
    private String add(int userId, ScheduleAddModel model) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + app.getString(R.string.server_add_schedule_handler)
                + "?key=" + stubserver.OaServer.ACCESS_KEY + "&uid=" + userId).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(("AddScheduleParam=" + URLEncoder.encode(model.toJson(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"Result\":true"));
        return rowNamed(model.name).get("ID").getAsString();
    }

    private JsonObject rowNamed(String title) {
        return server.find("schedules", "TITLE", title);
    }

    private ScheduleInfoActivity info(String id) throws InterruptedException {
        ScheduleInfoActivity info = start(ScheduleInfoActivity.class, new Intent().putExtra("ScheduleID", id));
        waitFor(() -> text(info, R.id.tv_name).length() > 0);
        return info;
    }

    @Test
    public void calendarMarksMyAndSharedDaysAndSwitchesToTheSearchableList() throws Exception {
        add(8, schedule("周会", today, "09:00", today + " 10:00", "", 0));
        add(3, schedule("项目评审", today, "14:00", "", "8", 0));
        add(3, schedule("董事会议", today, "15:00", "", "", 0));
        login(8);
        ScheduleMainActivity calendar = start(ScheduleMainActivity.class, new Intent());
        ListView day = (ListView) calendar.findViewById(R.id.lw_schedule);
        waitFor(() -> day.getAdapter().getCount() == 2);
        assertTrue(row(day, 0), row(day, 0).startsWith("09:00-\n10:00\n周会\n会议室\n会议"));
        assertTrue(row(day, 1), row(day, 1).startsWith("14:00\n项目评审\n"));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", text(calendar, R.id.main_year_month));
        GridView grid = (GridView) calendar.findViewById(R.id.gridview);
        DateInfo cell = null;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DateInfo d = (DateInfo) grid.getAdapter().getItem(i);
            if (d.getDate() == now.get(Calendar.DAY_OF_MONTH))
                cell = d;
        }
        assertTrue(cell.getHasSchedule() && cell.getHasSharedSchedule());
        calendar.findViewById(R.id.imageRight).performClick();
        assertEquals(0, day.getAdapter().getCount());
        calendar.findViewById(R.id.bt_today).performClick();
        assertEquals(2, day.getAdapter().getCount());
        day.performItemClick(null, 1, 1);
        assertEquals(rowNamed("项目评审").get("ID").getAsString(), shadowOf(calendar).getNextStartedActivity().getStringExtra("ScheduleID"));

        calendar.findViewById(R.id.ll_switch_view).performClick();
        Intent switched = shadowOf(calendar).getNextStartedActivity();
        ScheduleListActivity list = start(ScheduleListActivity.class, switched);
        ListView rows = (ListView) list.findViewById(R.id.listview).findViewById(android.R.id.list);
        ScheduleListViewAdapter adapter = (ScheduleListViewAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
        waitFor(() -> adapter.getCount() == 2);
        ((TextView) list.findViewById(R.id.et_search)).setText("评审");
        waitFor(() -> adapter.getCount() == 1);
        assertTrue(texts(adapter.getView(0, null, rows)).contains("项目评审\n14:00,会议室\n会议"));
        list.findViewById(R.id.ll_switch_view).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void addAScheduleSharedWithAColleagueThenEditIt() throws Exception {
        login(8);
        ScheduleMainActivity calendar = start(ScheduleMainActivity.class, new Intent());
        calendar.findViewById(R.id.ll_add_new).performClick();
        ScheduleAddNew form = start(ScheduleAddNew.class, shadowOf(calendar).getNextStartedActivity());
        Spinner kinds = (Spinner) form.findViewById(R.id.spinner_kind);
        waitFor(() -> kinds.getAdapter() != null);
        assertEquals(today + " 10:00", text(form, R.id.tv_starttime)); // the day chosen in the calendar
        ((TextView) form.findViewById(R.id.tv_name)).setText("需求讨论");
        ((TextView) form.findViewById(R.id.tv_address)).setText("三楼会议室");
        ((TextView) form.findViewById(R.id.tv_starttime)).setText(tomorrow + " 09:30");
        ((TextView) form.findViewById(R.id.tv_endtime)).setText(tomorrow + " 11:00");
        kinds.setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_day)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_hour)).setSelection(2);
        form.findViewById(R.id.tv_share).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(ChoosePersonOrGroup.class.getName(), pick.getComponent().getClassName());
        ColleagueListItem person = new ColleagueListItem();
        person.setUserId("5");
        person.setName("李娜");
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] { person }));
        assertEquals("李娜", text(form, R.id.tv_share));
        form.findViewById(R.id.button_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals("添加成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject stored = rowNamed("需求讨论");
        assertEquals(tomorrow + "|09:30|" + tomorrow + " 11:00|三楼会议室|拜访|5|26|1|1|5", String.join("|",
                stored.get("DATE").getAsString(), stored.get("TIME").getAsString(), stored.get("ENDTIME").getAsString(),
                stored.get("ADDRESS").getAsString(), stored.get("KIND").getAsString(), stored.get("SHAREPERSON").getAsString(),
                stored.get("AHEADTIME").getAsString(), stored.get("ISREMIND").getAsString(), stored.get("MODIFIABLE").getAsString(),
                stored.get("TODO").getAsString().replace("|", "")));
        assertEquals(ScheduleRemindService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // edit: the form opens filled from the details
        ScheduleInfoActivity info = info(stored.get("ID").getAsString());
        assertEquals("1天2小时", text(info, R.id.tv_remind));
        info.findViewById(R.id.button_submit).performClick();
        ScheduleAddNew edit = start(ScheduleAddNew.class, shadowOf(info).getNextStartedActivity());
        Spinner editKinds = (Spinner) edit.findViewById(R.id.spinner_kind);
        waitFor(() -> editKinds.getAdapter() != null);
        assertEquals("拜访", editKinds.getSelectedItem());
        assertEquals(tomorrow + " 09:30", text(edit, R.id.tv_starttime));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.spinner_hour)).getSelectedItemPosition());
        ((TextView) edit.findViewById(R.id.tv_address)).setText("四楼会议室");
        edit.findViewById(R.id.button_submit).performClick();
        waitFor(edit::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("schedules").size());
        assertEquals("四楼会议室", rowNamed("需求讨论").get("ADDRESS").getAsString());
    }

    @Test
    public void formRefusesWhatTheCodeChecks() throws Exception {
        login(8);
        ScheduleAddNew form = start(ScheduleAddNew.class, new Intent());
        waitFor(() -> ((Spinner) form.findViewById(R.id.spinner_kind)).getAdapter() != null);
        View submit = form.findViewById(R.id.button_submit);
        submit.performClick();
        assertEquals("请填写日程名称！", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.tv_name)).setText("出差准备");
        submit.performClick();
        assertEquals("请填写日程地点！", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.tv_address)).setText("办公室");
        ((TextView) form.findViewById(R.id.tv_starttime)).setText(tomorrow + " 10:00");
        ((TextView) form.findViewById(R.id.tv_endtime)).setText(tomorrow + " 09:00");
        submit.performClick();
        assertEquals("结束时间不能早于开始时间！", ShadowToast.getTextOfLatestToast());
        ((TextView) form.findViewById(R.id.tv_starttime)).setText("2020-01-01 09:00");
        ((TextView) form.findViewById(R.id.tv_endtime)).setText("2020-01-01 10:00");
        submit.performClick();
        assertEquals("不能新建过期日程！", ShadowToast.getTextOfLatestToast());

        // without a network nothing is sent
        ((TextView) form.findViewById(R.id.tv_endtime)).setText(tomorrow + " 10:00");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit.performClick();
        waitFor(() -> "网络连接不可用，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertEquals(0, server.table("schedules").size());
    }

    @Test
    public void sharedScheduleIsAcceptedOrRefusedAndOnlyItsStarterDeletesIt() throws Exception {
        String id = add(3, schedule("项目评审", tomorrow, "14:00", "", "5,8,", 2));
        login(8);
        ScheduleInfoActivity info = info(id);
        assertEquals("由张伟共享", text(info, R.id.tv_comefrom));
        assertEquals("李娜,刘洋", text(info, R.id.tv_share));
        assertEquals(tomorrow + " 14:00", text(info, R.id.tv_date));
        assertEquals("0天2小时", text(info, R.id.tv_remind));
        waitFor(() -> info.findViewById(R.id.tv_xq).getVisibility() == View.VISIBLE); // the replies so far
        Dialog unanswered = info.chooseSkinDialog;
        info.findViewById(R.id.bt_accept).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((TextView) reply.findViewById(R.id.editText2)).setText("准时参加");
        reply.findViewById(R.id.positiveButton).performClick();
        waitFor(() -> info.chooseSkinDialog != unanswered); // accepted, and the replies read again
        assertEquals("已接受", text(info, R.id.bt_accept));
        assertEquals("|5|", rowNamed("项目评审").get("TODO").getAsString());

        // the colleagues' replies: mine, and one not answered yet
        info.findViewById(R.id.tv_xq).performClick();
        ListView replies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertTrue(row(replies, 0), row(replies, 0).startsWith("刘洋\n接受日程\n审批意见：准时参加\n"));
        assertEquals("李娜\n未审批\n", row(replies, 1).substring(0, 7));

        info.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnVideo).performClick();
        assertEquals("共享日程请联系发起人删除！", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.button_submit).performClick();
        assertEquals("共享日程只允许发起人修改！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).getNextStartedActivity());

        login(5);
        ScheduleInfoActivity refuse = info(id);
        refuse.findViewById(R.id.bt_accept).performClick();
        Dialog no = ShadowDialog.getLatestDialog();
        no.findViewById(R.id.radioButton2).performClick();
        ((TextView) no.findViewById(R.id.editText2)).setText("时间冲突");
        no.findViewById(R.id.positiveButton).performClick();
        waitFor(refuse::isFinishing);
        assertEquals("", rowNamed("项目评审").get("TODO").getAsString());
        assertEquals(2, server.table("scheduleChecks").size());

        login(3);
        ScheduleInfoActivity mine = info(id);
        mine.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnVideo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(mine::isFinishing);
        assertNull(rowNamed("项目评审"));
        assertEquals(0, server.table("scheduleChecks").size());

        // opened again after its deletion: nothing to accept
        login(8);
        ScheduleInfoActivity gone = start(ScheduleInfoActivity.class, new Intent().putExtra("ScheduleID", id));
        Dialog before = ShadowDialog.getLatestDialog();
        gone.findViewById(R.id.bt_accept).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void leaveScheduleLinksToTheApplicationCannotBeChangedAndGoesOnRefusal() throws Exception {
        login(8);
        // as AppLeaveApply adds it after the application
        ScheduleAddModel leave = schedule("请假", tomorrow, "09:00", tomorrow + " 17:30", "", 0);
        leave.setKind("请假");
        leave.setAttendanceID("6f1c2a5e-0000-4000-8000-000000000001");
        leave.setModifiable(0);
        ScheduleMainActivity host = start(ScheduleMainActivity.class, new Intent());
        new ScheduleAddTask(host).execute(leave);
        waitFor(host::isFinishing);
        assertEquals("该信息已添加至我的日程！", ShadowToast.getTextOfLatestToast());

        ScheduleInfoActivity info = info(rowNamed("请假").get("ID").getAsString());
        info.findViewById(R.id.button_submit).performClick();
        assertEquals("此类型日程不允许修改！", ShadowToast.getTextOfLatestToast());
        info.findViewById(R.id.tv_name).performClick();
        Intent linked = shadowOf(info).getNextStartedActivity();
        assertEquals(UserLeaveInfo.class.getName(), linked.getComponent().getClassName());
        assertEquals("6f1c2a5e-0000-4000-8000-000000000001", linked.getStringExtra("applicationId"));

        // as UserLeaveAudit removes it when the approver refuses the leave
        login(3);
        ScheduleMainActivity approver = start(ScheduleMainActivity.class, new Intent());
        new ScheduleDeleteTask(approver).execute("6f1c2a5e-0000-4000-8000-000000000001");
        waitFor(() -> rowNamed("请假") == null);
    }

    @Test
    public void reminderAlarmBeforeTheScheduleThenNotificationOpensIt() throws Exception {
        login(8);
        long start = (System.currentTimeMillis() / 60000 + 180) * 60000; // in 3 hours, whole minutes
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String[] when = at.format(new Date(start)).split(" ");
        String id = add(8, schedule("客户拜访", when[0], when[1], "", "", 1));
        add(8, schedule("不提醒的日程", when[0], when[1], "", "", 0));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // the main frame starts the reminders when the app starts
        start(AppMainFrame.class, new Intent());
        Intent reminders = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleRemindService.class.getName(), reminders.getComponent().getClassName());
        Robolectric.buildService(ScheduleRemindService.class, reminders).create().startCommand(0, 1);
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start - 3600 * 1000, alarm.triggerAtTime); // one hour ahead
        assertEquals(0, shadowOf(notifications).size());
        // run again without a network: the alarm stays
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ScheduleRemindService offline = Robolectric.buildService(ScheduleRemindService.class, reminders).create().startCommand(0, 2).get();
        waitFor(() -> shadowOf(offline).isStoppedBySelf());
        alarm = alarms.peekNextScheduledAlarm();
        assertEquals(start - 3600 * 1000, alarm.triggerAtTime);
        onWifi();

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScheduleRemindService.class.getName(), started.getComponent().getClassName());
        assertTrue(ScheduleRemindService.isFromReceiver);
        Robolectric.buildService(ScheduleRemindService.class, started).create().startCommand(0, 2);
        waitFor(() -> shadowOf(notifications).size() > 0);
        Notification reminder = shadowOf(notifications).getNotification(ScheduleRemindService.NOTIFICATION_ID + Integer.parseInt(id));
        assertEquals("客户拜访", shadowOf(reminder).getContentTitle());
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(ScheduleInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getStringExtra("ScheduleID"));
        assertEquals(ScheduleRemindReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
