package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.baiduai.face.FaceLivenessExpActivity;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.cordova.dingtalk.DingTalkAuthCallbackActivity;
import net.pelvonia.oa.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.MessageHandlers;
import stubserver.OaServer;

/** The login page's part is played by calling the plugins' execute() as cordova.exec does. */
public class LoginTest extends OaTest {

    /** One cordova.exec call as the page sees it: the results the plugin sends back. */
    private static class Call extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call() {
            super("LoginTest", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next answer (a call kept open with NO_RESULT is no answer), as the page's callback gets it. */
        String next() throws InterruptedException {
            PluginResult result;
            do {
                result = results.poll(10, TimeUnit.SECONDS);
                assertNotNull(result);
            } while (result.getStatus() == PluginResult.Status.NO_RESULT.ordinal());
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }
    }

    private ActivityController<MainActivity> page;
    private MainActivity main;

    @Before
    public void setDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** The app ends as it does when MainActivity goes: its database is closed. */
    @After
    public void stopPage() {
        if (page != null)
            page.destroy();
    }

    private void startPage() throws Exception {
        startPage(null);
    }

    /** MainActivity, the page's host, with the plugins of config.xml, started by intent. */
    private void startPage(Intent intent) throws Exception {
        page = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = page.get();
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the first-launch guide
        }
        shadowOf(main).clearNextStartedActivities();
    }

    private CordovaPlugin plugin(String name) {
        SystemWebView web = (SystemWebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        return web.getCordovaWebView().getPluginManager().getPlugin(name);
    }

    static String exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Call call = new Call();
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), call));
        return call.next();
    }

    /** The page's post to the login handler. */
    private JSONObject postLogin(String deviceId, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + app.getString(R.string.server_user_login_handler)
                + "?key=" + OaServer.ACCESS_KEY + "&deviceid=" + deviceId).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void pageLogsInThroughConfigHelperPlugin() throws Exception {
        startPage();
        CordovaPlugin config = plugin("ConfigHelper");
        assertEquals(server.root(), exec(config, "getServerWebRoot"));
        String deviceId = exec(config, "getCurrentDeviceId");

        // a wrong password is refused, and the page saves nothing
        JSONObject refused = postLogin(deviceId, "loginName=zhangwei&password=wrong");
        assertFalse(refused.getBoolean("Result"));
        assertEquals("用户名或密码错误", refused.getString("ErrorMsg"));
        assertEquals("", exec(config, "getLastLoginUser"));

        JSONObject user = postLogin(deviceId, "loginName=zhangwei&password=123456").getJSONObject("UserInfo").put("PASSWORD", "123456");
        exec(config, "setSavePwdSign", "true");
        exec(config, "setAutoLoginSign", "true");
        exec(config, "setLastLoginUser", new JSONArray().put(user).toString());
        exec(config, "setCurrentUserLoginStatus", true);

        assertEquals("true", exec(config, "getCurrentUserLoginStatus"));
        assertEquals("true", exec(config, "getSavePwdSign"));
        assertEquals("true", exec(config, "getAutoLoginSign"));
        assertEquals("zhangwei", new JSONArray(exec(config, "getLastLoginUser")).getJSONObject(0).getString("U_LOGINNAME"));
        assertEquals("device-1", server.find("users", "USERID", 3).get("U_DEVICEID").getAsString());
        assertEquals("3", CurrentUser.getUserId());
        assertEquals("张伟", CurrentUser.getUserRealName());
        assertEquals("123456", CurrentUser.getUserPassword());
        assertEquals(14, CurrentUser.getUserDepId());
        assertEquals(100014, CurrentUser.getGroupNotifyId());
        assertEquals(300, CurrentUser.getUserSignInRadius());
        assertTrue(CurrentUser.getIsAttendanceManager());
        assertEquals("device-1", CurrentUser.getUserDeviceId());
        assertEquals(server.root() + "/UserHeadPic/3.jpg", CurrentUser.getUserHeadPicUrl());
    }

    @Test
    public void faceLoginRecordKeepsPasswordOfSameUserAndResetsFlagsForAnother() throws Exception {
        ConfigHelper.setLastLoginUser(app, "[{\"USERID\":3,\"U_LOGINNAME\":\"zhangwei\",\"PASSWORD\":\"123456\"}]");
        ConfigHelper.setSavePwdSign(app, "true");
        ConfigHelper.setAutoLoginSign(app, "true");

        ConfigHelper.setLastLoginUser(app, "[{\"USERID\":3,\"U_LOGINNAME\":\"zhangwei\",\"ISFACELOGIN\":true}]");
        ConfigHelper.setCurrentUserLoginStatus(app, true);
        assertEquals("123456", CurrentUser.getUserPassword());
        assertEquals("true", ConfigHelper.getAutoLoginSign(app));

        ConfigHelper.setLastLoginUser(app, "[{\"USERID\":5,\"U_LOGINNAME\":\"lina\",\"ISFACELOGIN\":true}]");
        assertEquals("false", ConfigHelper.getSavePwdSign(app));
        assertEquals("false", ConfigHelper.getAutoLoginSign(app));
        assertFalse(new JSONArray(ConfigHelper.getLastLoginUser(app)).getJSONObject(0).has("PASSWORD"));
    }

    private void faceLogin(CordovaPlugin config) throws Exception {
        assertEquals("true", exec(config, "loginByFace"));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("FaceLogin", false));
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, intent).setup().get();
        waitFor(face::isFinishing);
    }

    @Test
    public void faceLoginHandsTheBoundUsersRecordToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FaceUtils.setFaceLoginEnabled(app, true);
        startPage();
        CordovaPlugin config = plugin("ConfigHelper");
        assertEquals("true", exec(config, "getFaceLoginEnabled"));

        // no user is bound to this device yet
        faceLogin(config);
        assertEquals("本设备没有绑定用户，请先用密码登录", ShadowToast.getTextOfLatestToast());

        login(3);
        Call signalR = new Call();
        plugin("SendSignalRMessage").execute("sendSignalRMessage", new JSONArray(), signalR);
        assertEquals("firstCallIgnore", signalR.next());
        faceLogin(config);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = new JSONObject(signalR.next());
        assertEquals(9, message.getInt("MsgContentType"));
        JSONObject record = new JSONObject(message.getString("Result"));
        assertEquals(3, record.getInt("USERID"));
        assertEquals("device-1", record.getString("DEVICEID"));
    }

    @Test
    public void dingTalkAuthAnswersThePageThroughOnAuthResult() throws Exception {
        startPage();
        CordovaPlugin dingTalk = plugin("DingTalkAuth");
        Call call = new Call();
        dingTalk.execute("authLogin", new JSONArray("[{\"appId\":\"app1\",\"redirectUri\":\"http://oa\",\"state\":\"s1\"}]"), call);
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(main).getNextStartedActivity();
        Activity callback = Robolectric.buildActivity(DingTalkAuthCallbackActivity.class, answer).setup().get();
        assertTrue(callback.isFinishing());
        JSONObject result = new JSONObject(call.next());
        assertEquals("s1", result.getString("state"));
        assertEquals("code", result.getString("type"));
        assertFalse(result.getString("authCode").isEmpty());
        // the page posts it to the login handler: the user bound to this device is logged in
        String form = "authCode=" + result.getString("authCode") + "&state=s1";
        assertEquals("用户名或密码错误", postLogin("device-1", form).getString("ErrorMsg"));
        login(3);
        assertEquals(3, postLogin("device-1", form).getJSONObject("UserInfo").getInt("USERID"));

        // the options the plugin checks
        Call refused = new Call();
        dingTalk.execute("authLogin", new JSONArray("[{\"appId\":\"app1\"}]"), refused);
        assertEquals("钉钉登录参数 appId/redirectUri 不能为空", refused.next());
    }

    /** myActivity.callActivity as the page calls it: the screen it starts for a result. */
    private ShadowActivity.IntentForResult callActivity(Call call, Class<?> screen) throws Exception {
        assertTrue(plugin("myActivity").execute("callActivity", new JSONArray().put(screen.getName()), call));
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void cloudQrCodeBindsServerRootAndOrgId() throws Exception {
        startPage();
        Call call = new Call();
        Intent intent = callActivity(call, ScanKmebCloudOAQrCode.class).intent;
        ScanKmebCloudOAQrCode scan = Robolectric.buildActivity(ScanKmebCloudOAQrCode.class, intent).setup().get();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.tv_tips).getVisibility());
        String orgId = "3f2a9c1e-7b4d-4e8a-9c6f-1d2e3f4a5b6c"; // a fixed id: about one random code in 80 is not found in one frame

        // not root#36-character org id#unit: refused, nothing stored
        scan.decodeFrame(qrCode("ftp://oa.example#" + orgId + "#云单位"));
        scan.decodeFrame(qrCode("http://oa.example#" + orgId.substring(1) + "#云单位"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(scan.isFinishing());
        assertEquals("", ConfigHelper.getCloudOAOrgId(app));

        scan.decodeFrame(qrCode("http://oa.example#" + orgId + "#云单位"));
        assertTrue(scan.isFinishing());
        assertEquals("http://oa.example", ConfigHelper.getServerWebRoot(app));
        assertEquals(orgId, ConfigHelper.getCloudOAOrgId(app));
        assertFalse(ConfigHelper.getUseHttps(app));
        // the returnValue reaches the page
        shadowOf(main).receiveResult(intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        JSONObject returnValue = new JSONObject(call.next());
        assertEquals("云单位", returnValue.getString("UnitName"));
        assertEquals(orgId, returnValue.getString("OrgId"));

        // an https root is taken too, and turns https on
        scan = Robolectric.buildActivity(ScanKmebCloudOAQrCode.class, intent).setup().get();
        scan.decodeFrame(qrCode("https://oa.example#" + orgId + "#云单位"));
        assertTrue(scan.isFinishing());
        assertTrue(ConfigHelper.getUseHttps(app));
    }

    @Test
    public void callActivityHandsTheOfflineMessageOnlyWhenAutoLoginIsNeeded() throws Exception {
        startPage();
        MainActivity.offlineChatEntity = new ChatMsgEntity();
        assertNull(callActivity(new Call(), ExitPopMenu.class).intent.getSerializableExtra("receiveOfflineMessageEntity"));

        ConfigHelper.setNeedAutoLogin(app, true);
        assertNotNull(callActivity(new Call(), ExitPopMenu.class).intent.getSerializableExtra("receiveOfflineMessageEntity"));
        assertFalse(ConfigHelper.getNeedAutoLogin(app));
        assertNull(MainActivity.offlineChatEntity);
    }

    @Test
    public void chatMessageNotificationOpensItsChatThroughTheLoginPage() throws Exception {
        // 刘洋 (8) has used the app: his login is saved and the address book downloaded
        login(8);
        ActivityController<AppMainFrame> before = Robolectric.buildActivity(AppMainFrame.class).setup();
        before.get().findViewById(R.id.ll_menu_addressbook).performClick();
        waitFor(() -> DBManager.getInstance(app).queryCompanyDepartment().size() > 0);
        before.destroy();
        // 王强 (7) writes to him and to 技术部 while the app is in the background; the minute tick pulls both
        for (String to : new String[] { "8", "100016" }) {
            JsonObject msg = new JsonObject();
            msg.addProperty("MsgId", UUID.randomUUID().toString());
            msg.addProperty("UserId", "7");
            msg.addProperty("RealName", "王强");
            msg.addProperty("SendDate", ToolHelper.getCurrentDateTime());
            msg.addProperty("MsgContentType", "IMCT_TEXT");
            msg.addProperty("MsgContent", to.equals("8") ? "下午三点开会" : "周报今天交");
            MessageHandlers.deliver(server, msg, to);
        }
        onWifi();
        Robolectric.buildService(AppEndListener.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 2);
        Notification notice = notifications.getNotification(7);
        assertEquals("王强", shadowOf(notice).getContentTitle());
        assertEquals("下午三点开会", shadowOf(notice).getContentText());

        // the tap starts the app; the page logs in by itself and opens the frame, which opens the chat
        startPage(shadowOf(notice.contentIntent).getSavedIntent());
        assertEquals("true", exec(plugin("ConfigHelper"), "getNeedAutoLogin"));
        AppMainFrame frame = Robolectric.buildActivity(AppMainFrame.class, callActivity(new Call(), AppMainFrame.class).intent)
                .setup().get();
        ListView chats = (ListView) frame.findViewById(R.id.listChatData);
        assertEquals(2, chats.getAdapter().getCount());
        assertTrue(((ChatListItem) chats.getAdapter().getItem(0)).getName().equals("技术部")
                || ((ChatListItem) chats.getAdapter().getItem(1)).getName().equals("技术部"));
        receiversGet(frame);
        ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, shadowOf(frame).getNextStartedActivity()).setup().get();
        settle();
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals("王强", chat.mTitle.getText().toString());
        assertEquals("下午三点开会", DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7").get(0).msgContent);
        assertNull(notifications.getNotification(7));
        chat.cleanAndExit();
    }

    @Test
    public void exitDialogAndPopMenuCloseTheAppOrSendItToTheBack() throws Exception {
        startPage();
        ExitDialog stay = Robolectric.buildActivity(ExitDialog.class).setup().get();
        stay.findViewById(R.id.exitBtn1).performClick();
        assertTrue(stay.isFinishing());
        assertFalse(main.isFinishing());
        ExitDialog exit = Robolectric.buildActivity(ExitDialog.class).setup().get();
        exit.findViewById(R.id.exitBtn0).performClick();
        assertTrue(exit.isFinishing());
        assertTrue(main.isFinishing());

        ExitPopMenu back = Robolectric.buildActivity(ExitPopMenu.class).setup().get();
        back.findViewById(R.id.btnExitSystem).performClick();
        assertTrue(back.isFinishing());
        assertTrue(shadowOf(back).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        ExitPopMenu cancel = Robolectric.buildActivity(ExitPopMenu.class).setup().get();
        cancel.findViewById(R.id.btnCancle).performClick();
        assertTrue(cancel.isFinishing());
        assertNull(shadowOf(cancel).getNextStartedActivity());
    }
}
