package net.pelvonia.cordova.sendmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The page keeps SendSignalRMessage's callback, and every event the native side broadcasts reaches it. */
public class SendSignalRMessageTest extends OaTest {
    private MainActivity activity;
    private CordovaWebView appView;
    private final List<PluginResult> results = new ArrayList<>();
    private final List<String> receivers = new ArrayList<>();

    /** The login page's plugin, as cordova.exec reaches it. */
    private SendSignalRMessage plugin() throws Exception {
        DBManager.releaseInstance();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        return (SendSignalRMessage) appView.getPluginManager().getPlugin("SendSignalRMessage");
    }

    /** Later tests open their own database. */
    @After
    public void releaseDatabase() {
        DBManager.releaseInstance();
    }

    private CallbackContext callback(String id) {
        return new CallbackContext(id, appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                assertTrue(result.getKeepCallback());
                results.add(result);
                receivers.add(getCallbackId());
            }
        };
    }

    private JSONObject broadcast(Intent intent) throws Exception {
        int before = results.size();
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, results.size());
        return new JSONObject(results.get(before).getMessage());
    }

    private void addGroup(String groupId, int notifyId, String createTime) {
        CustomGroupInfo group = new CustomGroupInfo();
        group.groupId = groupId;
        group.groupName = groupId;
        group.createTime = createTime;
        group.notifyId = notifyId;
        DBManager.getInstance(activity).addCustomGroup(Arrays.asList(group));
    }

    @Test
    public void keptCallbackReceivesEveryBroadcast() throws Exception {
        SendSignalRMessage plugin = plugin();
        CurrentUser.setUserId("3");
        assertTrue(plugin.execute("sendSignalRMessage", new JSONArray(), callback("cb1")));
        assertEquals("firstCallIgnore", results.get(0).getStrMessage());

        ChatMsgEntity text = new ChatMsgEntity();
        text.setMsgId("m1");
        text.setUserId("3");
        text.setSendToUserId("5");
        text.setNotifyId(3);
        text.setName("张伟");
        text.setSendDate("2024年05月06日 09:10:11");
        text.setText("你好");
        Intent send = new Intent(ChatMsgEntity.SEND_MESSAGE_ACTION);
        send.putExtra("sendMessageEntity", text);
        JSONObject msg = broadcast(send);
        assertEquals("IMCT_TEXT", msg.getString("MsgContentType"));
        assertEquals("你好", msg.getString("MsgContent"));
        assertEquals("5", msg.getString("SendToUserId"));
        assertEquals("张伟", msg.getString("RealName"));

        // a command goes to a list of users with the numeric content type
        int before = results.size();
        OfflineMsgHelper.sendCmdBroadCast(activity, "5,7", "ReceiveWorkAuditTask#w1#3#[张伟]发送了工作审批给您。");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject command = new JSONObject(results.get(before).getMessage());
        assertEquals(4, command.getInt("MsgContentType"));
        assertEquals("5,7", command.getString("SendToUserId"));
        assertEquals("3", command.getString("UserId"));
        assertEquals("ReceiveWorkAuditTask#w1#3#[张伟]发送了工作审批给您。", command.getString("MsgContent"));

        addGroup("g1", 200001, "2024-01-01 08:00:00");
        addGroup("g2", 200002, "2024-02-01 08:00:00");
        // the page asks for the team list through myActivity, and hands back the online users it got
        CordovaPlugin myActivity = appView.getPluginManager().getPlugin("myActivity");
        int before2 = results.size();
        myActivity.execute("sendJoinTeamBroadcast", new JSONArray(), callback("cb2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("g2,g1", new JSONObject(results.get(before2 + 1).getMessage()).getString("TeamIds"));
        myActivity.execute("sendOnlineUserResultBroadcast", new JSONArray().put("5,7"), callback("cb3"));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals("5,7", sent.get(sent.size() - 1).getStringExtra("onlineUserIds"));
        Intent leave = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION).putExtra("quitCustomGroupId", "g1");
        JSONObject left = broadcast(leave);
        assertEquals(7, left.getInt("MsgContentType"));
        assertEquals("g1", left.getString("TeamId"));
        assertEquals(8, broadcast(new Intent(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION)).getInt("MsgContentType"));
        JSONObject face = broadcast(new Intent(ChatMsgEntity.FACE_LOGIN_ACTION).putExtra("Result", "{\"success\":true}"));
        assertEquals(9, face.getInt("MsgContentType"));
        assertEquals("{\"success\":true}", face.getString("Result"));
        activity.sendBroadcast(new Intent(ChatMsgEntity.LOGOUT_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app_logout", results.get(results.size() - 1).getStrMessage());
    }

    @Test
    public void eventsGoOnlyToTheLatestCallback() throws Exception {
        SendSignalRMessage plugin = plugin();
        // nothing is kept before the page calls: the event is dropped
        activity.sendBroadcast(new Intent(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, results.size());
        plugin.execute("sendSignalRMessage", new JSONArray(), callback("old"));
        plugin.execute("sendSignalRMessage", new JSONArray(), callback("new"));
        // no custom group: no join message at all
        activity.sendBroadcast(new Intent(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        broadcast(new Intent(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION));
        assertEquals(Arrays.asList("old", "new", "new"), receivers);
        assertEquals(false, plugin.execute("unknownAction", new JSONArray(), callback("x")));
    }
}
