package net.pelvonia.android.work.announce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Announcements: list, details, read states and replies, publish, group announcements. */
public class AnnounceTest extends OaTest {

    @Before
    public void wifiAndDirectory() {
        onWifi();
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The titles the announcement list shows, an unread (red) one marked with '*'. */
    private static String rows(Activity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof AnnounceListItem) {
                TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_title);
                rows.append(rows.length() > 0 ? "," : "").append(title.getText()).append(title.getCurrentTextColor() == 0xffff0000 ? "*" : "");
            }
        }
        return rows.toString();
    }

    /** User and text of a row of the replies list. */
    private static String reply(Activity activity, int row) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        View view = list.getAdapter().getView(row + 1, null, list);
        return ((TextView) view.findViewById(R.id.tv_user)).getText() + ":" + ((TextView) view.findViewById(R.id.tv_content)).getText();
    }

    private static void clickRow(Activity activity, int row) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row + 1);
    }

    /** Calls a handler as another user's app would: query, then one field. */
    private JSONObject post(String handler, String query, String field, String value) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + "/MobileClientAjaxServices/" + handler
                + "Handler.ashx?key=" + stubserver.OaServer.ACCESS_KEY + query).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write((field + "=" + URLEncoder.encode(value, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A company announcement of the first kind (shareMan "" = everyone), or a group's (groupId not null). */
    private String publish(int userId, String title, String shareMan, String groupId) throws Exception {
        JSONObject p = new JSONObject().put("Title", title).put("Info", title + "<br>详见附件").put("sms", false);
        if (groupId == null)
            p.put("Type", 0).put("ShareMan", shareMan);
        else
            p.put("groupid", groupId);
        return post("DownloadAnnounceOther", "&uid=" + userId + "&kind=AddAnnounce", "AnnounceParam", p.toString()).getString("AnnounceId");
    }

    /** Group g1 "项目组" (chat id 200001) of users 3 (manager), 7 and 8, on the server and in the app's tables. */
    private void group() throws Exception {
        JsonObject g = new JsonObject();
        g.addProperty("ID", "g1");
        g.addProperty("GROUPNAME", "项目组");
        g.addProperty("MANAGERUSERID", 3);
        g.addProperty("MANAGERUSERNAME", "张伟");
        g.addProperty("CREATETIME", "2024-01-02 09:00:00");
        g.addProperty("NOTIFYID", 200001);
        server.table("customGroups").add(g);
        for (int uid : new int[] { 3, 7, 8 }) {
            JsonObject person = new JsonObject();
            person.addProperty("USERID", uid);
            person.addProperty("GROUPID", "g1");
            person.addProperty("JOINTIME", "2024-01-02 09:00:00");
            server.table("customGroupPeople").add(person);
        }
        DBManager.getInstance(app).addCustomGroupFromJsonString(server.table("customGroups").toString());
        DBManager.getInstance(app).addCustomGroupPeopleFromJsonString(server.table("customGroupPeople").toString());
    }

    private boolean read(String announceId, int userId) {
        for (JsonElement row : server.table("announceReads"))
            if (row.getAsJsonObject().get("ANNOUNCEID").getAsString().equals(announceId)
                    && row.getAsJsonObject().get("USERID").getAsString().equals(String.valueOf(userId)))
                return true;
        return false;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listSearchAndMarkAllRead() throws Exception {
        publish(3, "放假安排", "", null);
        publish(3, "项目会议", "7", null);
        publish(3, "周会纪要", "8", null);
        login(8);
        AnnounceMainPager pager = open(AnnounceMainPager.class, new Intent());
        assertEquals("周会纪要*,放假安排*", rows(pager));
        assertEquals("通知公告\n(2/2)", text(pager, R.id.tv_tab1));

        ((TextView) pager.findViewById(R.id.et_search)).setText("放假");
        settle();
        assertEquals("放假安排*", rows(pager));
        ((TextView) pager.findViewById(R.id.et_search)).setText("");
        settle();

        pager.setAllReaded(); // the top-right menu's 全部已读
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("周会纪要,放假安排", rows(pager));
        assertEquals("通知公告\n(0/2)", text(pager, R.id.tv_tab1));
        assertTrue(read("1", 8) && read("3", 8));
        assertFalse(read("2", 8));
        pager.setAllReaded();
        assertEquals("无未读通知", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadOnlyAndFavourites() throws Exception {
        String holiday = publish(3, "放假安排", "", null);
        publish(3, "周会纪要", "", null);
        login(8);
        AnnounceMainPager pager = open(AnnounceMainPager.class, new Intent());
        post("UpdateAnnounceReadState", "&uid=8&aid=" + holiday, "updateAnnounceRead", "IWantToUpdateAnnounceRead");
        pager.findViewById(R.id.cb_onlyUnRead).performClick();
        settle();
        assertEquals("周会纪要*", rows(pager));

        JsonObject favourite = new JsonObject();
        favourite.addProperty("ANNOUNCEID", holiday);
        favourite.addProperty("USERID", 8);
        server.table("announceFavorites").add(favourite);
        pager.showMyFavorites();
        waitFor(() -> "放假安排".equals(rows(pager)));
        assertEquals("通知公告\n(收藏夹)", text(pager, R.id.tv_tab1));
        assertEquals(View.GONE, pager.findViewById(R.id.cb_onlyUnRead).getVisibility());
    }

    @Test
    public void detailsWithAttachmentAreMarkedRead() throws Exception {
        String id = publish(3, "放假安排", "", null);
        Path stored = server.files().resolve("MobileUpload/AnnounceFiles/1.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, "五一放假五天".getBytes(StandardCharsets.UTF_8));
        JsonObject file = new JsonObject();
        for (String[] kv : new String[][] { { "ID", "1" }, { "int_AnnounceID", id }, { "File_Size", "2048" }, { "vc_FileCode", "F1" },
                { "vc_FileName", "安排.txt" }, { "int_DeptID", "14" }, { "dat_UpLoadTime", "2024-04-20 10:00:00" }, { "Edit_Status", "0" },
                { "Edit_Man", "" }, { "LastEditTime", "" }, { "vc_FileUrl", "/MobileUpload/AnnounceFiles/1.txt" } })
            file.addProperty(kv[0], kv[1]);
        server.table("announceFiles").add(file);
        login(8);
        AnnounceMainPager pager = open(AnnounceMainPager.class, new Intent());
        clickRow(pager, 0);
        Intent request = shadowOf(pager).getNextStartedActivity();
        assertEquals(id, request.getStringExtra("announceId"));
        assertTrue(request.getBooleanExtra("needUpdateRead", false));

        AnnounceDetails details = open(AnnounceDetails.class, request);
        waitFor(() -> details.findViewById(R.id.file_list_view).getVisibility() == View.VISIBLE);
        assertEquals("放假安排", text(details, R.id.tv_announceTitle));
        assertEquals("放假安排\n详见附件", text(details, R.id.tv_announce));
        assertEquals("一般通知", text(details, R.id.tv_announce_type));
        assertEquals("张伟", text(details, R.id.tv_start_person));
        assertEquals(View.GONE, details.findViewById(R.id.indicator).getVisibility()); // no read-state page for company ones
        assertTrue(read(id, 8));
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

        ListView files = (ListView) details.findViewById(R.id.file_list_view);
        assertEquals("安排.txt [2K] (未下载)", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.tv_filename)).getText().toString());
        files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
        File local = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Download/安排_1.txt");
        waitFor(local::exists);
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        assertEquals("五一放假五天", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(details).getNextStartedActivity().getAction());

        AnnounceDetails missing = open(AnnounceDetails.class, new Intent().putExtra("announceId", "99"));
        assertEquals("网络连接不可用，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, missing.findViewById(R.id.ll_announce).getVisibility());
    }

    @Test
    public void whoReadAGroupAnnouncementAndReplies() throws Exception {
        group();
        String id = publish(3, "周五聚餐", null, "g1");
        JSONObject reply = new JSONObject().put("planId", id).put("uploadHtmlContent", "请大家准时").put("contentType", 1).put("audioTime", "");
        post("AddMsgGroupAnnounceReply", "&uid=3", "uploadLogContent", reply.toString());
        login(8);
        AnnounceDetails details = open(AnnounceDetails.class, new Intent().putExtra("announceId", id).putExtra("type", 2)
                .putExtra("needUpdateRead", true));
        assertEquals("项目组", text(details, R.id.tv_groupName));
        assertEquals("阅读情况(2/3)：", text(details, R.id.tv_lable1));
        String readers = text(details, R.id.expandable_text).replace('\u00a0', ' ');
        assertTrue(readers, readers.startsWith("张伟 王强 刘洋"));
        assertEquals("张伟:请大家准时", reply(details, 0));

        TextView input = (TextView) details.findViewById(R.id.et_sendmessage);
        details.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());
        input.setText("收到");
        details.findViewById(R.id.btn_send).performClick();
        settle();
        JsonObject text = server.table("announceReplies").get(1).getAsJsonObject();
        assertEquals("收到", text.get("CONTENT").getAsString());
        assertEquals("8", text.get("USERID").getAsString());
        assertEquals("", input.getText().toString());
        assertEquals("我:收到", reply(details, 0));

        // a picture chosen from the gallery goes up as the reply's file
        details.findViewById(R.id.btnChooseMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        details.findViewById(R.id.btn_choosePic).performClick();
        settle();
        Intent chooser = shadowOf(details).getNextStartedActivityForResult().intent;
        File gif = new File(app.getCacheDir(), "pic.gif");
        byte[] pixel = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        Files.write(gif.toPath(), pixel);
        shadowOf(details).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gif)));
        settle();
        String picture = server.table("announceReplies").get(2).getAsJsonObject().get("CONTENT").getAsString();
        assertTrue(picture, picture.matches("/MobileUpload/AnnounceCache/" + id + "/[-0-9a-f]+\\.gif"));
        assertTrue(Arrays.equals(pixel, Files.readAllBytes(server.files().resolve(picture.substring(1)))));

        // a voice clip held for three seconds: the recorder writes no file, so the test writes it at the chosen path
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        details.findViewById(R.id.ivPopUp).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the shown button out
        View button = details.findViewById(R.id.btn_rcd);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        Object matters = details.getSupportFragmentManager().getFragments().get(1);
        Files.write(Path.of((String) ReflectionHelpers.getField(matters, "voiceName")), "ogg data".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(matters, "startVoiceT", (long) ReflectionHelpers.getField(matters, "startVoiceT") - 3000);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        settle();
        JsonObject voice = server.table("announceReplies").get(3).getAsJsonObject();
        assertEquals(3, voice.get("CONTENTTYPE").getAsInt());
        assertEquals("3\"", voice.get("AUDIOTIME").getAsString());
        String clip = voice.get("CONTENT").getAsString();
        assertTrue(clip, clip.matches("/MobileUpload/AnnounceCache/" + id + "/[-0-9a-f]+\\.ogg"));
        assertEquals("ogg data", new String(Files.readAllBytes(server.files().resolve(clip.substring(1))), StandardCharsets.UTF_8));
    }

    @Test
    public void publishToChosenColleaguesWithSms() throws Exception {
        login(3);
        AnnounceMainPager pager = open(AnnounceMainPager.class, new Intent());
        pager.addAnnounce(); // the top-right menu's 发布通知
        Intent addRequest = shadowOf(pager).getNextStartedActivity();
        AnnounceAdd add = open(AnnounceAdd.class, addRequest);
        Spinner kinds = (Spinner) add.findViewById(R.id.spinner);
        waitFor(() -> kinds.getAdapter() != null);
        assertEquals("会议通知", kinds.getAdapter().getItem(2));
        kinds.setSelection(2, false);
        shadowOf(Looper.getMainLooper()).idle();

        add.findViewById(R.id.tv_submit).performClick();
        assertEquals("通知公告标题不能为空！", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.et_announce_title)).setText("周一例会");
        add.findViewById(R.id.tv_submit).performClick();
        assertEquals("通知公告内容不能为空！", ShadowToast.getTextOfLatestToast());
        ((TextView) add.findViewById(R.id.et_announce_info)).setText("九点\n三楼会议室");

        add.findViewById(R.id.tv_share).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(ChoosePersonOrGroup.class.getName(), pick.getComponent().getClassName());
        Object[] chosen = new Object[2];
        for (int i = 0; i < 2; i++) {
            ColleagueListItem person = new ColleagueListItem();
            person.setUserId(i == 0 ? "7" : "8");
            person.setName(i == 0 ? "王强" : "刘洋");
            person.setPhone(i == 0 ? "13800000007" : "");
            chosen[i] = person;
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", chosen));
        assertEquals("王强、刘洋", text(add, R.id.tv_persons));
        add.findViewById(R.id.sb_sms).performClick();
        add.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        confirm();
        waitFor(add::isFinishing);

        JsonObject a = server.find("announces", "TITLE", "周一例会");
        assertEquals("九点<br>三楼会议室", a.get("INFO").getAsString());
        assertEquals(3, a.get("KIND").getAsInt());
        assertEquals("7,8", a.get("SHAREMAN").getAsString());
        assertTrue(a.get("SMS").getAsBoolean());
        assertEquals("7", a.get("SMSPERSONS").getAsString()); // those of the chosen with a mobile number
        assertEquals("13800000007", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        String command = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            ChatMsgEntity cmd = (ChatMsgEntity) sent.getSerializableExtra("sendCommandMessageEntity");
            if (ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION.equals(sent.getAction()) && cmd.getSendToUserId().equals("7,8"))
                command = cmd.getText();
        }
        assertEquals("ReceiveAnnounceTask#" + a.get("ID").getAsString() + "#0", command);

        shadowOf(pager).receiveResult(addRequest, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        settle();
        assertEquals("周一例会", rows(pager));
    }

    @Test
    public void groupAnnouncementsInATeamChat() throws Exception {
        group();
        login(8);
        Intent chat = new Intent().putExtra("NotifyId", 200001).putExtra("GroupName", "项目组(一期)");
        AnnounceMain main = open(AnnounceMain.class, chat);
        assertEquals("群通知-项目组(一期)(0/0)", text(main, R.id.tv_title));
        main.addAnnounce();
        Intent addRequest = shadowOf(main).getNextStartedActivity();
        AnnounceAdd add = open(AnnounceAdd.class, addRequest);
        assertEquals(View.VISIBLE, add.findViewById(R.id.tv_type).getVisibility());
        assertEquals("项目组", text(add, R.id.tv_share));
        ((TextView) add.findViewById(R.id.et_announce_title)).setText("周五聚餐");
        ((TextView) add.findViewById(R.id.et_announce_info)).setText("六点出发");
        add.findViewById(R.id.tv_submit).performClick();
        confirm();
        waitFor(add::isFinishing);
        JsonObject a = server.find("announces", "TITLE", "周五聚餐");
        assertEquals("g1", a.get("GROUPID").getAsString());
        shadowOf(main).receiveResult(addRequest, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        JSONObject article = new JSONObject(shadowOf(main).getResultIntent().getStringExtra("GroupAnnounceJson"));
        assertEquals("GroupAnnounce", article.getString("ArticleType"));
        assertEquals(a.get("ID").getAsString(), article.getString("AnnounceId"));
        assertTrue(main.isFinishing());

        publish(3, "项目验收", null, "g1");
        publish(3, "公司年会", "", null);
        AnnounceMain again = open(AnnounceMain.class, chat);
        assertEquals("群通知-项目组(一期)(1/2)", text(again, R.id.tv_title));
        assertEquals("项目验收*,周五聚餐", rows(again));
        assertEquals("群组通知(1/2)", AnnounceMain.getAnnounceNum(app, "g1"));
        clickRow(again, 0);
        Intent details = shadowOf(again).getNextStartedActivity();
        assertEquals(AnnounceDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("type", 0));

        again.setAllReaded(); // the top-right menu's 全部已读
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("群通知-项目组(一期)(0/2)", text(again, R.id.tv_title));
        assertTrue(shadowOf(again).getResultIntent().getBooleanExtra("SetAllRead", false));
        assertTrue(read(a.get("ID").getAsString(), 8) && read("2", 8));
        assertFalse(read("3", 8)); // the company one stays unread
        Intent update = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION.equals(sent.getAction()))
                update = sent;
        assertEquals("200001", update.getStringExtra("NotifyId"));
        assertEquals("群组通知(0/2)", AnnounceMain.getAnnounceNum(app, "g1"));
    }
}
