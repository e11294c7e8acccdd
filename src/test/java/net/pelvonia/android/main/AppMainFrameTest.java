package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.services.RemindService;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stubserver.MessageHandlers;

public class AppMainFrameTest extends OaTest {

    @Before
    public void loginAsChairman() throws Exception {
        DBManager.releaseInstance();
        login(3);
    }

    /** Waits for the work the screens handed to a pool of MainActivity, runs what it posted back, gives a new pool. */
    private static ExecutorService drain(ExecutorService pool) throws InterruptedException {
        pool.shutdown();
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return Executors.newCachedThreadPool();
    }

    private AppMainFrame startFrame() throws InterruptedException {
        AppMainFrame frame = Robolectric.buildActivity(AppMainFrame.class).setup().get();
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);
        return frame;
    }

    /** A stored chat message; day and minute are the digits of time. */
    private void chat(int from, String fromName, int to, String toName, String time, String text) {
        ChatHistoryInfo info = new ChatHistoryInfo();
        info.msgId = from + "-" + to + "-" + time;
        info.userId = from;
        info.userName = fromName;
        info.sendToUserId = to;
        info.sendToUserName = toName;
        info.sendDate = "2024-05-0" + time.charAt(0);
        info.sendTime = "10:0" + time.charAt(1) + ":00";
        info.msgContent = text;
        info.msgType = "true";
        info.readStatus = from == 3 ? 1 : 0;
        DBManager.getInstance(app).addChatHistory(info);
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static String startedClass(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    private static JsonObject row(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    @Test
    public void frameShowsChatListBadgesAndOpensModules() throws Exception {
        chat(5, "李娜", 3, "张伟", "11", "明天开会");
        chat(3, "张伟", 100015, "行政部", "22", "收到");
        server.table("leaves").add(row("{\"ID\":\"l1\",\"USERID\":5,\"TODO\":\"|3|\"}"));
        server.table("workplans").add(row("{\"ID\":1,\"TODO\":\"|3|,|5|\"}"));
        server.table("workplans").add(row("{\"ID\":2,\"TODO\":\"|5|\"}"));
        AppMainFrame frame = startFrame();

        // the home page comes first
        assertEquals(AppHome.class.getName(), startedClass(frame));
        // chats from T_ChatHistory, newest first, with the unread count
        ListView list = (ListView) frame.findViewById(R.id.listChatData);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("行政部", ((ChatListItem) list.getAdapter().getItem(0)).getName());
        assertEquals("李娜", ((ChatListItem) list.getAdapter().getItem(1)).getName());
        assertEquals("1", text(frame, R.id.tv_num_message));
        // counts from what the server stores
        assertEquals("1", text(frame, R.id.tv_num_workplan));
        assertEquals("1", text(frame, R.id.tv_num_work));
        assertEquals("1", text(frame, R.id.tv_num_leaveaudit));
        assertEquals("", text(frame, R.id.tv_num_leave));
        assertEquals("1", text(frame, R.id.tv_num_attendance));

        // module entries open their screens
        frame.findViewById(R.id.ll_menu_workplan).performClick();
        assertEquals(View.VISIBLE, frame.findViewById(R.id.menu_workplan).getVisibility());
        assertEquals(View.GONE, frame.findViewById(R.id.menu_message).getVisibility());
        frame.findViewById(R.id.rl_WorkPlan).performClick();
        assertEquals("net.pelvonia.android.work.plan.WorkPlanList", startedClass(frame));
        frame.findViewById(R.id.ll_LeaveAudit).performClick();
        assertEquals("net.pelvonia.android.leave.UserLeaveAuditList", startedClass(frame));
        frame.findViewById(R.id.rl_liftlocation).performClick();
        assertEquals(LiftLocationReportActivity.class.getName(), startedClass(frame));
        for (String activity : AppMainFrame.ENTRY_ACTIVITIES) {
            assertTrue(activity, new File("src/main/java/net/pelvonia/android/" + activity.replace('.', '/') + ".java").exists());
        }
        frame.findViewById(R.id.ll_menu_addressbook).performClick();
        assertEquals(View.VISIBLE, frame.findViewById(R.id.menu_addressbook).getVisibility());
        // the top-right menu of the chat list scans a QR code
        frame.findViewById(R.id.ll_menu_message).performClick();
        frame.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnScanOrCode).performClick();
        assertEquals(CaptureActivity.class.getName(), startedClass(frame));
    }

    @Test
    public void homeDownloadsBannersAndShowsCounts() throws Exception {
        Path banners = Files.createDirectories(server.files().resolve("MobileUpload/BannerCache"));
        Files.write(banners.resolve("0.jpg"), new byte[] {1, 2, 3});
        Files.write(banners.resolve("1.jpg"), new byte[] {4, 5});
        CurrentUser.setBannerCount(2);
        server.table("announces").add(row("{\"ID\":1,\"TODO\":\"|3|\"}"));
        server.table("businesstrips").add(row("{\"ID\":\"b1\",\"USERID\":3,\"TODO\":\"|3|\"}"));
        AppMainFrame frame = startFrame();
        AppHome home = Robolectric.buildActivity(AppHome.class).setup().get();
        MainActivity.fixedThreadPool = drain(MainActivity.fixedThreadPool);
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);

        String cache = ToolHelper.getAppCacheDirectoryPath(app) + ConfigHelper.LOCAL_BANNER_CACHE_FOLDER_NAME;
        assertEquals(3, new File(cache + "0.jpg").length());
        assertEquals(2, new File(cache + "1.jpg").length());
        assertEquals(1, server.find("users", "USERID", 3).get("SYNCBANNERSTATE").getAsInt());
        assertEquals(1, CurrentUser.getSyncBannerState());
        assertEquals("1", text(home, R.id.tv_num_announce));
        assertEquals("1", text(home, R.id.tv_num_attendance));

        // attendance goes back to the frame's page, the other modules open their screens
        home.findViewById(R.id.rl_Announce).performClick();
        assertEquals("net.pelvonia.android.work.announce.AnnounceMainPager", startedClass(home));
        home.findViewById(R.id.rl_Attendance).performClick();
        assertTrue(home.isFinishing());
        assertEquals(3, frame.currentTabIndex);
    }

    @Test
    public void moduleNumbersFollowTheBroadcasts() throws Exception {
        server.table("leaves").add(row("{\"ID\":\"l1\",\"USERID\":5,\"TODO\":\"|3|\"}"));
        server.table("leaves").add(row("{\"ID\":\"l2\",\"USERID\":3,\"TODO\":\"|3|\"}"));
        AppMainFrame frame = startFrame();
        receiversGet(frame);
        assertEquals("1", text(frame, R.id.tv_num_leaveaudit));
        assertEquals("1", text(frame, R.id.tv_num_leave));
        assertEquals("2", text(frame, R.id.tv_num_attendance));

        // op 1: one item done, counted down without asking the server, never below 0; an unknown module changes nothing
        OfflineMsgHelper.updateAttandenceModuleNum(frame, 3, 1);
        OfflineMsgHelper.updateAttandenceModuleNum(frame, 12, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(frame, R.id.tv_num_leaveaudit));
        assertEquals("1", text(frame, R.id.tv_num_attendance));
        OfflineMsgHelper.updateAttandenceModuleNum(frame, 3, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(frame, R.id.tv_num_attendance));

        // op 3: asked again from the server
        server.table("schedules").add(row("{\"ID\":7,\"TODO\":\"|3|\"}"));
        OfflineMsgHelper.updateWorkModuleNum(frame, 4, 3);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);
        assertEquals("1", text(frame, R.id.tv_num_schedule));
        assertEquals("1", text(frame, R.id.tv_num_leaveaudit));
    }

    @Test
    public void chatListMenuPinsMarksReadAndDeletes() throws Exception {
        chat(5, "李娜", 3, "张伟", "11", "明天开会");
        chat(16, "王强", 3, "张伟", "22", "好的");
        AppMainFrame frame = startFrame();
        ListView list = (ListView) frame.findViewById(R.id.listChatData);
        assertEquals("王强", ((ChatListItem) list.getAdapter().getItem(0)).getName());
        assertEquals("2", text(frame, R.id.tv_num_message));

        ChatListItem lina = (ChatListItem) list.getAdapter().getItem(1);
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1));
        Intent menu = shadowOf(frame).getNextStartedActivityForResult().intent;
        assertEquals("net.pelvonia.android.chat.ChatPopMenu", menu.getComponent().getClassName());
        // 4 pins the chat on top
        shadowOf(frame).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("popMenuEntity", lina).putExtra("menuIndex", 4));
        assertEquals("李娜", ((ChatListItem) list.getAdapter().getItem(0)).getName());
        assertTrue(ConfigHelper.getChatDataTopParam(app).contains("5"));
        // 3 marks it read
        shadowOf(frame).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("popMenuEntity", lina).putExtra("menuIndex", 3));
        assertEquals("1", text(frame, R.id.tv_num_message));
        // 2 deletes the conversation
        shadowOf(frame).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("popMenuEntity", lina).putExtra("menuIndex", 2));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("王强", ((ChatListItem) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void fontSizeSettingChangesTheTextSize() throws Exception {
        AppMainFrame frame = startFrame();
        assertEquals("标准", text(frame, R.id.tv_fontsize));
        frame.findViewById(R.id.rl_fontsize).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        assertEquals("huge", BaseActivity.getFontScaleType(app));
        shadowOf(Looper.getMainLooper()).idle();
        AppMainFrame again = startFrame();
        assertEquals("特大", text(again, R.id.tv_fontsize));
        TextView title = (TextView) again.findViewById(R.id.tv_title);
        assertEquals(27f * app.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.5f);
        BaseActivity.getSharedPreferencesInstance(app).edit().putString("FontScale", "normal").apply();
    }

    @Test
    public void meRowsSwitchTheSettingsTheirReadersSee() throws Exception {
        AppMainFrame frame = startFrame();
        CompoundButton reminders = (CompoundButton) frame.findViewById(R.id.sb_alarmAttendence);
        assertTrue(reminders.isChecked());
        assertFalse(((CompoundButton) frame.findViewById(R.id.sb_collapseaddress)).isChecked());
        for (int row : new int[] {R.id.rl_autostartapp, R.id.rl_alarmAttendence, R.id.rl_soundmessage, R.id.rl_vibratemessage,
                R.id.rl_collapseaddress}) {
            frame.findViewById(row).performClick();
        }
        assertFalse(reminders.isChecked());
        assertEquals(RemindService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ConfigHelper.getMessageSoundNotify(app));
        assertFalse(ConfigHelper.getMessageVibrateNotify(app));
        assertTrue(ConfigHelper.getCollapseAddress(app));
        // a boot starts neither the reminders nor the app
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        // reminders on again: the service works out the next reminder
        frame.findViewById(R.id.rl_alarmAttendence).performClick();
        assertEquals(RemindService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // face login on: the login page's ConfigHelper plugin tells the page to offer it
        frame.findViewById(R.id.rl_face).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView web = (SystemWebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        CordovaPlugin config = web.getCordovaWebView().getPluginManager().getPlugin("ConfigHelper");
        assertEquals("true", LoginTest.exec(config, "getFaceLoginEnabled"));
    }

    @Test
    public void newVersionIsOfferedAndDownloaded() throws Exception {
        server.table("versions").add(row("{\"VERNAME\":\"1.2\",\"VERINFO\":\"修复考勤\\\\n新增首页\",\"FILE\":\"oa-1.2.apk\"}"));
        Path apk = Files.createDirectories(server.files().resolve("MobileUpload/Apk")).resolve("oa-1.2.apk");
        Files.write(apk, new byte[] {9, 8, 7, 6});
        AppMainFrame frame = startFrame();
        receiversGet(frame);

        assertTrue(frame.hasNewVer);
        assertEquals("发现新版本：1.2", text(frame, R.id.tv_newversionname));
        assertEquals(View.VISIBLE, frame.findViewById(R.id.iv_reddot).getVisibility());
        Intent offer = shadowOf(frame).getNextStartedActivity();
        assertEquals(NewVersionDialog.class.getName(), offer.getComponent().getClassName());
        NewVersionDialog dialog = Robolectric.buildActivity(NewVersionDialog.class, offer).setup().get();
        assertEquals("更新内容:\n修复考勤\n新增首页", text(dialog, R.id.tv_newverDetail));
        dialog.findViewById(R.id.exitBtn0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isFinishing());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(frame.newVerUrl, request.getUri().toString());
        assertEquals("新版本下载", request.getTitle().toString());
        assertTrue(request.getDestination().toString().endsWith("/MobileOA_1.2.apk"));
        // the url the download manager fetches serves the stored apk
        assertEquals(4, new URL(frame.newVerUrl).openStream().readAllBytes().length);
    }

    @Test
    public void versionCheckOffersOnlyANewerVersionAndOnceUntilPutOff() throws Exception {
        server.table("versions").add(row("{\"VERNAME\":\"0.9\",\"VERINFO\":\"\",\"FILE\":\"oa-0.9.apk\"}"));
        server.table("versions").add(row("{\"VERNAME\":\"1.0\",\"VERINFO\":\"\",\"FILE\":\"oa-1.0.apk\"}"));
        AppMainFrame frame = startFrame();
        assertFalse(frame.hasNewVer);
        assertEquals("已是最新版本", text(frame, R.id.tv_newversionname));
        assertEquals(AppHome.class.getName(), startedClass(frame));
        assertNull(startedClass(frame));

        // 1.10 is newer than 1.0
        server.table("versions").add(row("{\"VERNAME\":\"1.10\",\"VERINFO\":\"\",\"FILE\":\"oa-1.10.apk\"}"));
        frame.checkUpdateOnline();
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);
        Intent offer = shadowOf(frame).getNextStartedActivity();
        assertEquals(NewVersionDialog.class.getName(), offer.getComponent().getClassName());
        // while the offer is open a second check shows no second dialog
        frame.checkUpdateOnline();
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);
        assertNull(startedClass(frame));
        // put off: the next check offers it again
        NewVersionDialog dialog = Robolectric.buildActivity(NewVersionDialog.class, offer).setup().get();
        dialog.findViewById(R.id.exitBtn1).performClick();
        assertTrue(frame.needShowNewVersionDialog);
        frame.checkUpdateOnline();
        MainActivity.cachedThreadPool = drain(MainActivity.cachedThreadPool);
        assertEquals(NewVersionDialog.class.getName(), startedClass(frame));
    }

    @Test
    public void qrCodePageShowsTheCodeAndOpensTheScanner() throws Exception {
        AppMainFrame frame = startFrame();
        startedClass(frame);
        frame.findViewById(R.id.ll_qrcode).performClick();
        Intent open = shadowOf(frame).getNextStartedActivity();
        assertEquals(ViewKembQrCode.class.getName(), open.getComponent().getClassName());
        ViewKembQrCode page = Robolectric.buildActivity(ViewKembQrCode.class, open).setup().get();
        assertNotNull(((ImageView) page.findViewById(R.id.iv_kmebQrCode)).getDrawable());
        page.findViewById(R.id.btnScanQrCode).performClick();
        Intent scan = shadowOf(page).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(page.isFinishing());
        // the scanner shows what the code says
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        scanner.decodeFrame(qrCode("三楼会议室"));
        assertEquals("三楼会议室", text(scanner, R.id.contents_text_view));
    }

    @Test
    public void languageChosenInTheFrameTranslatesReceivedTexts() throws Exception {
        // the languages came with the login
        AppMainFrame frame = startFrame();
        frame.findViewById(R.id.rl_trans).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("英语", text(frame, R.id.tv_trans_lang));
        assertEquals("英语", text(startFrame(), R.id.tv_trans_lang)); // and after a restart

        // 李娜's text is translated by the server as it is pulled, the translation kept for reading aloud
        JsonObject msg = row("{\"MsgId\":\"m1\",\"UserId\":\"5\",\"RealName\":\"李娜\",\"MsgContentType\":\"IMCT_TEXT\",\"MsgContent\":\"你好\"}");
        msg.addProperty("SendDate", ToolHelper.getCurrentDateTime());
        MessageHandlers.deliver(server, msg, "3");
        OfflineMsgHelper.getMyOfflineMessage(app);
        waitFor(() -> DBManager.getInstance(app).queryAllChatListOnSpecifyUser("5").size() == 1);
        ChatHistoryInfo received = DBManager.getInstance(app).queryAllChatListOnSpecifyUser("5").get(0);
        assertEquals("[英语] 你好", received.msgContent);
        assertEquals("[英语] 你好", new JSONObject(received.extra).getString("TTSTranslation"));
        assertEquals("英语", server.table("translations").get(0).getAsJsonObject().get("to").getAsString());
    }
}
