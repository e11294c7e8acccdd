package net.pelvonia.android.broadcast.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMsgDispose;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.IceServerParam;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import stubserver.MessageHandlers;

/** Every minute the background service's TimeTickerReceiver pulls the offline messages and commands. */
public class TimeTickerReceiverTest extends OaTest {

    @Before
    public void freshState() {
        DBManager.releaseInstance();
        IceServerParam.KmebTurnServers().clear();
        CurrentUser.setIsOffDutyDay(false);
        onWifi();
    }

    /** Later tests open their own database. */
    @After
    public void releaseDatabase() {
        DBManager.releaseInstance();
    }

    private void loginAs(int uid, String name) {
        CurrentUser.setUserId(String.valueOf(uid));
        CurrentUser.setUserRealName(name);
    }

    /** Starts the background service and lets one minute tick pass, until cond holds. */
    private void tick(Callable<Boolean> cond) throws Exception {
        ServiceController<AppEndListener> service = Robolectric.buildService(AppEndListener.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (!cond.call() && System.currentTimeMillis() < end);
        assertTrue(cond.call());
        service.destroy();
    }

    /** Waits for the uploads ChatMsgDispose runs on MainActivity's pool and for their replies on the main looper. */
    private void drainSends() throws InterruptedException {
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void tickPullsMessagesSentThroughTheServer() throws Exception {
        // 李娜 (5) writes to 张伟 (3) and to everyone while 张伟's phone is off
        loginAs(5, "李娜");
        // while the realtime page reports no link, nothing goes out
        ChatMsgDispose.sendMessage(app, ChatMsgDispose.getTextMsgEntity(app, 3, "发不出去"), false);
        drainSends();
        assertEquals("即时通讯服务异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("offlineMessages").size());
        ConfigHelper.setSignalRStatus(app, true);
        ChatMsgDispose.sendMessage(app, ChatMsgDispose.getTextMsgEntity(app, 3, "明天九点开会"), false);
        ChatMsgDispose.sendMessage(app, ChatMsgDispose.getTextMsgEntity(app, 100000, "通知：周五大扫除"), false);
        drainSends();
        // her phone keeps both as read and hands them to the realtime page
        assertEquals(2, DBManager.getInstance(app).queryAllMySendChatList().size());
        assertEquals(2, Collections.frequency(broadcastActions(), ChatMsgEntity.SEND_MESSAGE_ACTION));
        DBManager.getInstance(app).closeDB();
        DBManager.releaseInstance();
        app.deleteDatabase("KmebOaDb.db");
        JsonObject today = new JsonObject();
        today.addProperty("DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        today.addProperty("ISOFFDUTYDAY", true);
        server.table("offDutyDays").add(today);

        loginAs(3, "张伟");
        tick(() -> CurrentUser.getIsOffDutyDay());

        ArrayList<ChatHistoryInfo> chats = DBManager.getInstance(app).queryAllMyChatList();
        assertEquals(2, chats.size());
        for (ChatHistoryInfo chat : chats) {
            assertEquals(5, chat.userId);
            assertEquals(0, chat.readStatus);
            assertEquals(chat.sendToUserId == 3 ? "明天九点开会" : "通知：周五大扫除", chat.msgContent);
            assertEquals(chat.sendToUserId == 3 ? 0 : 1, chat.chatMode);
        }
        // the open chat with 李娜 and the main frame are told, the server forgets what was received
        boolean chatTold = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + "5"))
                chatTold = "明天九点开会".equals(((ChatMsgEntity) intent.getSerializableExtra("receiveMessageEntity")).getText());
        }
        assertTrue(chatTold);
        assertTrue(broadcastActions().contains(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION));
        // only 王强 (7) and 刘洋 (8) still wait for the public message
        assertEquals(2, server.table("offlineMessages").size());
        for (JsonElement left : server.table("offlineMessages"))
            assertEquals("通知：周五大扫除", left.getAsJsonObject().get("MsgContent").getAsString());
        // the service is kept running and the WebRTC servers are fetched
        assertEquals(AppEndListener.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("turn:127.0.0.1:3478", IceServerParam.KmebTurnServers().get(0).url);
    }

    @Test
    public void tickCarriesOutCommandMessages() throws Exception {
        // two groups on the server with 张伟 (3) in both; the commands the hub queued for him
        for (String[] g : new String[][] { { "g1", "200001", "5" }, { "g2", "200002", "7" } }) {
            server.table("customGroups").add(JsonParser.parseString("{\"ID\":\"" + g[0] + "\",\"GROUPNAME\":\"" + g[0]
                    + "\",\"MANAGERUSERID\":" + g[2] + ",\"MANAGERUSERNAME\":\"\",\"CREATETIME\":\"2024-01-01 08:00:00\",\"NOTIFYID\":" + g[1] + "}"));
            for (String uid : new String[] { "3", g[2] })
                server.table("customGroupPeople").add(JsonParser.parseString("{\"USERID\":" + uid + ",\"GROUPID\":\"" + g[0] + "\",\"JOINTIME\":\"2024-01-01 08:00:00\"}"));
        }
        command("5", "AddNewCustomGroup#200001");
        command("5", "UpdateCustomGroupName#200001#项目组");
        command("7", "QuitCustomGroup#200002#true#7#g2");
        command("5", "ReceiveLeaveApplicationTask#12#5#[李娜]提交了请假申请，请您审批。");

        // 张伟's phone restarted the app process: only his saved login is left
        ConfigHelper.setLastLoginUser(app, "[{\"USERID\":\"3\",\"U_CNAME\":\"张伟\"}]");
        CurrentUser.setUserId(null);
        tick(() -> server.table("offlineMessages").size() == 0);
        assertEquals("张伟", CurrentUser.getUserRealName());

        ArrayList<CustomGroupInfo> groups = DBManager.getInstance(app).queryMyCustomGroup();
        assertEquals(1, groups.size());
        assertEquals("项目组", groups.get(0).groupName);
        List<String> actions = broadcastActions();
        assertTrue(actions.contains(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION));
        assertTrue(actions.contains(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION));
        assertTrue(actions.contains(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION));
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION))
                assertEquals("g2", intent.getStringExtra("quitCustomGroupId"));
        }
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("[李娜]提交了请假申请，请您审批。", shadowOf(notice).getContentText());
        // commands are not chat messages
        assertEquals(0, DBManager.getInstance(app).queryAllMyChatList().size());
    }

    private void command(String from, String cmd) {
        JsonObject msg = new JsonObject();
        msg.addProperty("MsgId", cmd.hashCode() + "");
        msg.addProperty("UserId", from);
        msg.addProperty("RealName", "");
        msg.addProperty("SendDate", ToolHelper.getCurrentDateTime());
        msg.addProperty("MsgContentType", 4);
        msg.addProperty("MsgContent", cmd);
        MessageHandlers.deliver(server, msg, "3");
    }
}
