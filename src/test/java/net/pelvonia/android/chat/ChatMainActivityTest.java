package net.pelvonia.android.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garvetec.filechooser.controller.FileChooserActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.baiduai.trans.TransApi;
import net.pelvonia.android.baiduai.trans.TransCallback;
import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.chat.smallvideo.SmallVideoActivity;
import net.pelvonia.android.controls.ImageViewPagerActivity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OaServer;

public class ChatMainActivityTest extends OaTest {

    @Before
    public void loggedInWithMainWindows() throws Exception {
        // this test's own database
        DBManager.releaseInstance();
        login(5);
        // the login page reports the instant-messaging hub connected
        ConfigHelper.setSignalRStatus(app, true);
        // the chat screen is opened from the main frame, over the app's first window
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        AppMainFrame.instance = Robolectric.buildActivity(AppMainFrame.class).get();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // the phone is on Wi-Fi
        onWifi();
    }

    private static final List<ActivityController<ChatMainActivity>> opened = new ArrayList<>();

    @After
    public void closeWindows() {
        for (ActivityController<ChatMainActivity> controller : opened) {
            controller.destroy();
        }
        opened.clear();
        MainActivity.instance = null;
        AppMainFrame.instance = null;
        ChatMainActivity.instance = null;
    }

    /** Waits for the work handed to MainActivity.cachedThreadPool, then runs what it posted to the screen. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            MainActivity.cachedThreadPool.shutdown();
            assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the chat with chatId as the address book does. */
    static ChatMainActivity open(String chatId, String name) throws InterruptedException {
        CurrentChatToUser.setUserId(chatId);
        CurrentChatToUser.setUserRealName(name);
        CurrentChatToUser.setUserHeadPicUrl("");
        CurrentChatToUser.setNotifyId(Integer.parseInt(chatId));
        ActivityController<ChatMainActivity> controller = Robolectric.buildActivity(ChatMainActivity.class).setup();
        opened.add(controller);
        ChatMainActivity chat = controller.get();
        settle();
        return chat;
    }

    /** Opens the "more" panel (pictures, small video, ...) under the input box. */
    static void openMorePanel(ChatMainActivity chat) {
        chat.findViewById(R.id.btnChooseMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sendText(ChatMainActivity chat, String text) throws InterruptedException {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
        settle();
    }

    /** The messages the server queued for user uid. */
    List<JsonObject> queuedFor(int uid) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("offlineMessages")) {
            if (row.getAsJsonObject().get("TOUSERID").getAsString().equals(String.valueOf(uid))) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    @Test
    public void textToColleagueAndPublicChannelIsStoredShownAndRelayed() throws Exception {
        ChatMainActivity chat = open("7", "王强");
        assertEquals("王强", chat.mTitle.getText().toString());
        sendText(chat, "下午三点开会");

        // the server keeps it for 王强's offline pull
        List<JsonObject> forWang = queuedFor(7);
        assertEquals(1, forWang.size());
        assertEquals("下午三点开会", forWang.get(0).get("MsgContent").getAsString());
        assertEquals("5", forWang.get(0).get("UserId").getAsString());
        // it is in the chat history and on the screen
        ArrayList<ChatHistoryInfo> history = DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7");
        assertEquals(1, history.size());
        assertEquals("下午三点开会", history.get(0).msgContent);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // and handed to the instant-messaging bridge
        Intent relayed = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ChatMsgEntity.SEND_MESSAGE_ACTION.equals(sent.getAction())) {
                relayed = sent;
            }
        }
        assertEquals("下午三点开会", ((ChatMsgEntity) relayed.getSerializableExtra("sendMessageEntity")).getText());

        // the public channel reaches everyone else
        chat.cleanAndExit();
        ChatMainActivity publicChat = open(app.getString(R.string.app_public_message_id), "公共消息");
        sendText(publicChat, "全体注意");
        for (int uid : new int[] { 3, 7, 8 }) {
            assertEquals("全体注意", queuedFor(uid).get(queuedFor(uid).size() - 1).get("MsgContent").getAsString());
        }
        assertEquals(0, queuedFor(5).size());
    }

    @Test
    public void imageToDepartmentAndSmallVideoToTeamAreUploadedWithTheirFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // a picture from the gallery, through the file chooser, to 技术部 (王强 and 刘洋)
        ChatMainActivity chat = open("100016", "技术部");
        openMorePanel(chat);
        chat.findViewById(R.id.btn_choosePic).performClick();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        settle();
        for (int uid : new int[] { 7, 8 }) {
            JsonObject image = queuedFor(uid).get(0);
            assertEquals("IMCT_IMG", image.get("MsgContentType").getAsString());
            ChatHistoryInfo sent = DBManager.getInstance(app).queryAllChatListOnSpecifyUser("100016").get(0);
            assertArrayEquals(Files.readAllBytes(new File(sent.localImgFile).toPath()), download(image.get("ResourceUrl").getAsString()));
        }
        // tapping the picture opens the viewer at it
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View picture = list.getChildAt(i).findViewById(R.id.iv_imgcontent);
            if (picture != null && picture.getVisibility() == View.VISIBLE) {
                picture.performClick();
            }
        }
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getStringArrayExtra("imageUrls").length);
        assertEquals(0, viewer.getIntExtra("position", -1));
        chat.cleanAndExit();

        // a small video to the team group 项目组 (李娜 and 王强): the video and its cover are both uploaded
        server.table("customGroups").add(JsonParser.parseString("{\"ID\":\"g1\",\"GROUPNAME\":\"项目组\",\"NOTIFYID\":200001}"));
        server.table("customGroupPeople").add(JsonParser.parseString("{\"GROUPID\":\"g1\",\"USERID\":5}"));
        server.table("customGroupPeople").add(JsonParser.parseString("{\"GROUPID\":\"g1\",\"USERID\":7}"));
        chat = open("200001", "项目组");
        openMorePanel(chat);
        chat.findViewById(R.id.btn_smallVideo).performClick();
        Intent record = shadowOf(chat).getNextStartedActivityForResult().intent;
        SmallVideoActivity recorder = Robolectric.buildActivity(SmallVideoActivity.class, record).setup().get();
        recorder.findViewById(R.id.iv_recordbutton).performClick();
        String videoPath = record.getStringExtra("VideoPath");
        Files.write(new File(videoPath).toPath(), "mp4 data".getBytes());
        ShadowMediaMetadataRetriever.addFrame(videoPath, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        recorder.findViewById(R.id.iv_recordbutton).performClick();
        assertTrue(recorder.isFinishing());
        shadowOf(chat).receiveResult(record, shadowOf(recorder).getResultCode(), null);
        settle();
        JsonObject video = queuedFor(7).get(1);
        assertEquals("IMCT_VIDEO", video.get("MsgContentType").getAsString());
        assertArrayEquals("mp4 data".getBytes(), download(video.get("ResourceUrl").getAsString()));
        String cover = video.get("ResourceUrl").getAsString().replace("VideoCache", "ImgCache").replace(".mp4", ".jpg");
        assertTrue(download(cover).length > 0);
        assertEquals(3, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("200001").get(0).msgContentType);
    }

    @Test
    public void voiceClipHeldToTalkIsUploadedWithItsRecording() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatMainActivity chat = open("7", "王强");
        chat.findViewById(R.id.ivPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // press on the hold-to-talk button, speak for two seconds, let go on it
        int[] at = new int[2];
        chat.findViewById(R.id.btn_rcd).getLocationInWindow(at);
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        File clip = new File((String) ReflectionHelpers.getField(chat, "voiceName"));
        Files.write(clip.toPath(), "ogg data".getBytes());
        Thread.sleep(2100);
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 2100, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        settle();
        JsonObject voice = queuedFor(7).get(0);
        assertEquals("IMCT_AUDIO", voice.get("MsgContentType").getAsString());
        assertArrayEquals("ogg data".getBytes(), download(voice.get("ResourceUrl").getAsString()));
        assertEquals(2, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7").get(0).msgContentType);
    }

    static byte[] download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void emptyTextIsRefusedAndAMessageSentWhileTheHubIsDownFailsUntilResent() throws Exception {
        ChatMainActivity chat = open("7", "王强");
        sendText(chat, "   ");
        assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());

        ConfigHelper.setSignalRStatus(app, false);
        sendText(chat, "收到请回复");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("即时通讯服务异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, queuedFor(7).size());
        assertEquals(0, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7").size());

        // the failed message offers a resend, which goes through once the hub is back
        ConfigHelper.setSignalRStatus(app, true);
        View resend = null;
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i).findViewById(R.id.iv_resendaudio);
            if (row != null && row.getVisibility() == View.VISIBLE) {
                resend = row;
            }
        }
        resend.performClick();
        settle();
        assertEquals("收到请回复", queuedFor(7).get(0).get("MsgContent").getAsString());
        assertEquals(1, DBManager.getInstance(app).queryAllChatListOnSpecifyUser("7").size());
    }

    @Test
    public void tickedSmsBoxTextsACopyToTheColleaguesPhone() throws Exception {
        // the address book has been downloaded
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        ChatMainActivity chat = open("7", "王强");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("明天出差");
        ((CheckBox) chat.findViewById(R.id.chkSms)).setChecked(true);
        chat.findViewById(R.id.btn_send).performClick();
        settle();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13800000007", sms.getDestinationAddress());
        assertEquals("系统转发：明天出差", sms.getText());
        assertEquals("明天出差", queuedFor(7).get(0).get("MsgContent").getAsString());
    }

    @Test
    public void chosenLanguageTranslatesThroughTheServersAndTheChatReadsTheTranslationAloud() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the language list as the app is handed it; the chat's menu picks one
        TransUtils.setLanguageList(app, "[{\"key\":\"none\",\"value\":\"不翻译\"},{\"key\":\"en\",\"value\":\"英语\"}]");
        ChatMainActivity chat = open("7", "王强");
        chat.findViewById(R.id.btnTrans).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("英语", TransUtils.getMyTransLanguage(app));
        chat.cleanAndExit();

        // a received text goes through the API server's translate path
        ChatMsgEntity hello = OfflineMsgHelper.getChatMsgEntity(app, UUID.randomUUID().toString(), "7", 7, "5",
                ToolHelper.getCurrentDateTime(), "王强", "", "IMCT_TEXT", "你好", "", "", 0, true, false);
        CountDownLatch translated = new CountDownLatch(1);
        TransUtils.trans(app, hello, new TransCallback() {
            @Override
            public void onResult() {
                translated.countDown();
            }
        });
        assertTrue(translated.await(10, TimeUnit.SECONDS));
        assertEquals("[英语] 你好", hello.getText());
        assertEquals("你好", server.table("translations").get(0).getAsJsonObject().get("q").getAsString());
        // or straight through Baidu Translate, whose address is a setting
        TransApi.TRANS_API_HOST = server.root() + "/MobileClientAjaxServices/BaiduTransHandler.ashx?key=" + OaServer.ACCESS_KEY;
        ChatMsgEntity morning = OfflineMsgHelper.getChatMsgEntity(app, UUID.randomUUID().toString(), "7", 7, "5",
                ToolHelper.getCurrentDateTime(), "王强", "", "IMCT_TEXT", "早上好", "", "", 0, true, false);
        TransUtils.trans(app, morning);
        assertEquals("[en] 早上好", morning.getText());
        morning.setText("1+1"); // the answer is plain text, not URL-encoded
        TransUtils.trans(app, morning);
        assertEquals("[en] 1+1", morning.getText());

        // in the chat, the read-aloud button speaks the translation
        OfflineMsgHelper.sendMsgToClient(app, hello, 0, hello.getExtra());
        chat = open("7", "王强");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        chat.findViewById(R.id.btnSpeech).performClick();
        settle();
        assertEquals("[英语] 你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void forwardedMessageGoesToEachChosenColleague() throws Exception {
        ChatMainActivity chat = open("7", "王强");
        sendText(chat, "周报已发");
        // the message's long-press menu: forward
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        View message = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_chatcontent) != null) {
                message = list.getChildAt(i).findViewById(R.id.tv_chatcontent);
            }
        }
        message.performLongClick();
        Intent menuIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        ChatItemPopMenu menu = Robolectric.buildActivity(ChatItemPopMenu.class, menuIntent).setup().get();
        menu.findViewById(R.id.ll_resend).performClick();
        shadowOf(chat).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());

        // the colleague picker: 张伟 and 刘洋
        Intent pickIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        ColleagueInfoList picker = Robolectric.buildActivity(ColleagueInfoList.class, pickIntent).setup().get();
        settle();
        ListView people = (ListView) picker.findViewById(R.id.listColleagueInfo);
        shadowOf(people).populateItems();
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            ColleagueListItem item = (ColleagueListItem) people.getAdapter().getItem(i);
            if (item.getDisplayMode() == 2 && (item.getUserId().equals("3") || item.getUserId().equals("8"))) {
                people.getChildAt(i - people.getFirstVisiblePosition()).findViewById(R.id.rl_ColleagueItem).performClick();
            }
        }
        picker.findViewById(R.id.btn_ok).performClick();
        shadowOf(chat).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // confirmed, it is sent to each of them
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        for (int uid : new int[] { 3, 8 }) {
            assertEquals(1, queuedFor(uid).size());
            assertEquals("周报已发", queuedFor(uid).get(0).get("MsgContent").getAsString());
        }
        assertEquals(1, queuedFor(7).size());
    }
}
