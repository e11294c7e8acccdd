package net.pelvonia.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.VideoRendererGui;

import stubserver.CallHandlers;

/** 李娜 (5) on the app; 王强's (7) phone is a plain socket.io client on the same signalling server. */
public class CallTest extends OaTest {
    private CallHandlers calls;
    private Socket phone;
    private final Map<String, BlockingQueue<JSONObject>> heard = new ConcurrentHashMap<>();
    private ActivityController<AppMainFrame> frame;

    @Before
    public void bothPhonesOnline() throws Exception {
        login(5);
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        // call records are sent as chat messages: the hub is up and the phone on Wi-Fi
        ConfigHelper.setSignalRStatus(app, true);
        onWifi();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);

        // the app's socket is the one of node_server_web_root; here it is this test's signalling server
        calls = CallHandlers.start(0);
        String url = "http://127.0.0.1:" + calls.port();
        ReflectionHelpers.setStaticField(ToolHelper.class, "socketClient", IO.socket(url));
        frame = Robolectric.buildActivity(AppMainFrame.class).setup();
        settle();
        shadowOf(frame.get()).getNextStartedActivity(); // its home page
        CountDownLatch registered = new CountDownLatch(1);
        ToolHelper.getSocketClient(app).once("id", args -> registered.countDown());
        ToolHelper.activeSocketClient(app); // as the minute ticker does
        assertTrue(registered.await(10, TimeUnit.SECONDS));

        IO.Options own = new IO.Options();
        own.forceNew = true;
        phone = IO.socket(url, own);
        for (String event : new String[] { "id", "receiveCall", "acceptcall", "ejectcall", "removecall", "message" }) {
            BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
            heard.put(event, queue);
            phone.on(event, args -> queue.add(args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject()));
        }
        phone.connect();
        phone.emit("resetId", new JSONObject("{myId:'7',myName:'王强'}"));
        heard("id");
    }

    @After
    public void hangUpAll() throws Exception {
        frame.destroy();
        ToolHelper.getSocketClient(app).disconnect();
        ReflectionHelpers.setStaticField(ToolHelper.class, "socketClient", null);
        phone.disconnect();
        calls.stop();
        settle();
    }

    /** What 王强's phone heard next of this event. */
    private JSONObject heard(String event) throws InterruptedException {
        JSONObject data = heard.get(event).poll(10, TimeUnit.SECONDS);
        assertNotNull(event, data);
        return data;
    }

    /** Runs the screen's work until the condition holds (socket events arrive on their own thread). */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static void settle() throws InterruptedException {
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the call screen; Robolectric has no GL surface, so the test runs what its renderer runs once the surface is ready. */
    private static ActivityController<RtcActivity> callScreen(Intent intent) {
        ActivityController<RtcActivity> rtc = Robolectric.buildActivity(RtcActivity.class, intent).setup();
        ReflectionHelpers.<Runnable>getStaticField(VideoRendererGui.class, "eglContextReady").run();
        return rtc;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The call records the server queued as chat messages for 王强. */
    private JsonObject lastRecordFor7() {
        JsonObject last = null;
        for (JsonElement row : server.table("offlineMessages")) {
            if (row.getAsJsonObject().get("TOUSERID").getAsString().equals("7")) {
                last = row.getAsJsonObject();
            }
        }
        return last;
    }

    @Test
    public void voiceCallRingsTheColleagueAndIsChattedInAndRecorded() throws Exception {
        ChooseMode chooser = Robolectric.buildActivity(ChooseMode.class,
                new Intent(app, ChooseMode.class).putExtra("callNumber", "7")).setup().get();
        chooser.findViewById(R.id.btnVoiceCall).performClick();
        Intent call = shadowOf(chooser).getNextStartedActivity();
        assertEquals(RtcActivity.class.getName(), call.getComponent().getClassName());
        ActivityController<RtcActivity> rtc = callScreen(call);
        RtcActivity screen = rtc.get();
        assertEquals("王强", text(screen, R.id.namevoice));

        JSONObject ring = heard("receiveCall");
        assertEquals("5", ring.getString("callerId"));
        assertEquals("李娜", ring.getString("callerName"));
        assertTrue(ring.getBoolean("isVoiceCall"));
        // 王强 answers: the app sends init, his phone offers, the app answers and the call is up
        phone.emit("acceptcall", new JSONObject("{myId:'7',callerId:'5'}"));
        assertEquals("init", heard("message").getString("type"));
        phone.emit("message", new JSONObject("{to:'5',type:'offer',payload:{type:'offer',sdp:'m=audio'}}"));
        assertEquals("answer", heard("message").getString("type"));
        await(() -> screen.findViewById(R.id.chronometer).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_btnMuteVoice).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_chat_box).getVisibility());

        // a word each way in the call's chat
        phone.emit("message", new JSONObject("{to:'5',type:'chat',payload:{to:'5',user_id:'7',user_name:'王强',msg:'听得到吗'}}"));
        ListView list = screen.getListView();
        await(() -> list.getAdapter().getCount() == 1);
        screen.findViewById(R.id.btnSendMsg).performClick();
        assertEquals("说点啥呗~", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.chat_input)).setText("听得到");
        screen.findViewById(R.id.btnSendMsg).performClick();
        JSONObject chat = heard("message");
        assertEquals("chat", chat.getString("type"));
        assertEquals("听得到", chat.getJSONObject("payload").getString("msg"));
        assertEquals(2, list.getAdapter().getCount());

        // hanging up tells his phone; the call is recorded in their chat with its length
        screen.findViewById(R.id.btnHangUp).performClick();
        assertEquals("5", heard("removecall").getString("from"));
        rtc.pause().stop().destroy();
        settle();
        JSONObject record = new JSONObject(lastRecordFor7().get("MsgContent").getAsString());
        assertEquals("VoiceCall", record.getString("InfoType"));
        assertEquals(0, record.getInt("Type"));
    }

    @Test
    public void incomingVideoCallIsAnsweredOnTheCallScreen() throws Exception {
        phone.emit("receiveCall", new JSONObject("{to:'5',isVoiceCall:false,isFromComputer:false}"));
        Intent ring = await(() -> shadowOf(frame.get()).getNextStartedActivity());
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.ll_callerName).getVisibility());
        assertEquals("王强", text(incoming, R.id.callerName));

        incoming.findViewById(R.id.btnAccept).performClick();
        JSONObject accepted = heard("acceptcall");
        assertEquals("5", accepted.getString("myId"));
        assertEquals("7", accepted.getString("callerId"));
        assertTrue(incoming.isFinishing());
        Intent call = shadowOf(incoming).getNextStartedActivity();
        assertEquals(RtcActivity.class.getName(), call.getComponent().getClassName());

        // the call screen signs in and waits for the caller's init; it offers, and the caller's answer connects it
        ActivityController<RtcActivity> rtc = callScreen(call);
        RtcActivity screen = rtc.get();
        assertEquals("王强", text(screen, R.id.name));
        phone.emit("message", new JSONObject("{to:'5',type:'init'}"));
        assertEquals("offer", heard("message").getString("type"));
        phone.emit("message", new JSONObject("{to:'5',type:'answer',payload:{type:'answer',sdp:'m=audio'}}"));
        await(() -> screen.findViewById(R.id.ll_btnStopVideo).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.ll_callerName).getVisibility());
        rtc.pause().stop().destroy();
    }

    @Test
    public void ringingStopsWhenTheCallerWithdrawsOrTheCallIsRejected() throws Exception {
        phone.emit("receiveCall", new JSONObject("{to:'5',isVoiceCall:true,isFromComputer:false}"));
        Intent ring = await(() -> shadowOf(frame.get()).getNextStartedActivity());
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.ll_voiceCall).getVisibility());
        // while it rings another call is not put through; a hang-up by someone else does not stop it, the caller's does
        phone.emit("receiveCall", new JSONObject("{to:'5',isVoiceCall:true,isFromComputer:false}"));
        phone.emit("removecall", new JSONObject("{to:'5',from:'8'}"));
        phone.emit("removecall", new JSONObject("{to:'5',from:'7'}"));
        await(incoming::isFinishing);
        assertNull(shadowOf(frame.get()).getNextStartedActivity());
        assertFalse(frame.get().isCallReady);

        // the next call is rejected: the caller's phone is told
        phone.emit("receiveCall", new JSONObject("{to:'5',isVoiceCall:true,isFromComputer:false}"));
        ring = await(() -> shadowOf(frame.get()).getNextStartedActivity());
        incoming = Robolectric.buildActivity(IncomingCallActivity.class, ring).setup().get();
        incoming.findViewById(R.id.btnReject).performClick();
        JSONObject rejected = heard("ejectcall");
        assertEquals("5", rejected.getString("myId"));
        assertEquals("7", rejected.getString("callerId"));
        assertTrue(incoming.isFinishing());
        assertNull(shadowOf(incoming).getNextStartedActivity());
    }

    @Test
    public void aRejectedCallIsRecordedAsUnansweredAndCallingNeedsTheMainWindow() throws Exception {
        ChooseMode chooser = Robolectric.buildActivity(ChooseMode.class,
                new Intent(app, ChooseMode.class).putExtra("callNumber", "7")).setup().get();
        chooser.findViewById(R.id.btnVideoCall).performClick();
        ActivityController<RtcActivity> rtc = callScreen(shadowOf(chooser).getNextStartedActivity());
        assertFalse(heard("receiveCall").getBoolean("isVoiceCall"));
        phone.emit("ejectcall", new JSONObject("{myId:'7',callerId:'5'}"));
        await(rtc.get()::isFinishing);
        rtc.pause().stop().destroy();
        settle();
        JSONObject record = new JSONObject(lastRecordFor7().get("MsgContent").getAsString());
        assertEquals("VideoCall", record.getString("InfoType"));
        assertEquals(3, record.getInt("Type"));

        // without the main window (logged out) no call is started
        AppMainFrame.instance = null;
        chooser = Robolectric.buildActivity(ChooseMode.class, new Intent(app, ChooseMode.class).putExtra("callNumber", "7")).setup().get();
        chooser.findViewById(R.id.btnVoiceCall).performClick();
        assertNull(shadowOf(chooser).getNextStartedActivity());
        assertEquals("视频组件异常，请重新登录后重试~", ShadowToast.getTextOfLatestToast());
        AppMainFrame.instance = frame.get();
    }
}
