package net.pelvonia.android.work.plan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvetec.filechooser.controller.FileChooserActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.controls.ImageViewPagerActivity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.WorkPlanAttachItem;
import net.pelvonia.android.domain.WorkPlanDetailsLogItem;
import net.pelvonia.android.domain.WorkPlanListItem;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OaServer;

/** Work plans: the tabbed list, writing, editing, viewing, completing, reminders, read state, discussion and attachments. */
public class WorkPlanTest extends OaTest {

    @Before
    public void loggedInOnWifi() throws Exception {
        onWifi();
        login(3);
    }

    /** A plan row as the server keeps it. */
    private JsonObject plan(int id, String title, int starter, String assistants, int complete, String todo, String lastTime) {
        JsonObject row = JsonParser.parseString(String.format("{\"ID\":%d,\"TITLE\":\"%s\",\"CONTENT\":\"第一步\\n第二步\","
                + "\"STARTDATE\":\"2024-05-01\",\"ENDDATE\":\"2024-06-01\",\"WORKTYPE\":3,\"CHK1\":1,\"CHK2\":0,\"CHK3\":0,"
                + "\"CHK4\":0,\"GROUPID\":14,\"USERID\":%d,\"ASSISTANTS\":\"%s\",\"CREATETIME\":\"%s\",\"COMPLETE\":%d,"
                + "\"REMIND\":\"\",\"LASTUSER\":\"李娜\",\"LASTTIME\":\"%s\",\"TODO\":\"%s\"}",
                id, title, starter, assistants, lastTime, complete, lastTime, todo)).getAsJsonObject();
        server.table("workplans").add(row);
        return row;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The page of the tab showing this viewType. */
    private static View tab(FragmentActivity list, String viewType) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (viewType.equals(f.getArguments().getString("arg"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + viewType);
    }

    private static ListView listOf(View tab) {
        return ((PullToRefreshListView) tab.findViewById(R.id.listview)).getRefreshableView();
    }

    private static List<String> titles(View tab) {
        ListView list = listOf(tab);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof WorkPlanListItem) {
                titles.add(((WorkPlanListItem) list.getAdapter().getItem(i)).title);
            }
        }
        return titles;
    }

    /** Opens the list's top-right menu and clicks one of its entries. */
    private void menu(Activity list, int entry) {
        list.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listShowsTabsWithCountsAndMarksAllRead() throws Exception {
        plan(1, "季度总结", 5, "3", 0, "|3|", "2024-05-02 10:00:00");
        plan(2, "年度计划", 3, "7", 1, "|7|", "2024-05-01 09:00:00");
        plan(3, "别人的计划", 7, "8", 0, "|8|", "2024-05-03 09:00:00");
        WorkPlanList list = open(WorkPlanList.class, new Intent());

        assertEquals("进行中（共1条，未读1条）", text(list, R.id.tv_title));
        assertEquals("进行中(1)", text(list, R.id.tv_tab1));
        assertEquals("已办结(0)", text(list, R.id.tv_tab2));
        assertEquals("全部(1)", text(list, R.id.tv_tab5));
        View inProgress = tab(list, "2");
        assertEquals(Arrays.asList("季度总结"), titles(inProgress));
        View row = listOf(inProgress).getAdapter().getView(1, null, listOf(inProgress));
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals("最后更新人员：李娜", ((TextView) row.findViewById(R.id.tv_lastuser)).getText().toString());
        assertEquals(Arrays.asList("年度计划"), titles(tab(list, "4")));

        menu(list, R.id.allRead);
        confirm();
        settle();
        assertEquals("", server.find("workplans", "ID", 1).get("TODO").getAsString());
        assertEquals("|8|", server.find("workplans", "ID", 3).get("TODO").getAsString());
        assertTrue(list.isFinishing());
    }

    @Test
    public void onlyUnreadAndSearchFilterTheTab() throws Exception {
        plan(1, "季度总结", 5, "3", 0, "|3|", "2024-05-02 10:00:00");
        plan(2, "客户回访", 3, "5", 0, "|5|", "2024-05-03 10:00:00");
        WorkPlanList list = open(WorkPlanList.class, new Intent());
        View inProgress = tab(list, "2");
        assertEquals(Arrays.asList("客户回访", "季度总结"), titles(inProgress));

        inProgress.findViewById(R.id.cb_onlyUnRead).performClick();
        settle();
        assertEquals(Arrays.asList("季度总结"), titles(inProgress));

        inProgress.findViewById(R.id.cb_onlyUnRead).performClick();
        settle();
        ((EditText) inProgress.findViewById(R.id.et_search)).setText("客户");
        settle();
        assertEquals(Arrays.asList("客户回访"), titles(inProgress));
    }

    @Test
    public void writePlanFromTheMenuThenItIsOpenedAndCounted() throws Exception {
        WorkPlanList list = open(WorkPlanList.class, new Intent());
        menu(list, R.id.addWorkPlan);
        Intent addIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        WorkPlanAdd add = open(WorkPlanAdd.class, addIntent);

        ((EditText) add.findViewById(R.id.et_workname)).setText("新产品发布");
        ((EditText) add.findViewById(R.id.et_workcontent)).setText("准备发布会");
        Spinner types = (Spinner) add.findViewById(R.id.Spinner_workType);
        assertEquals(3, types.getCount());
        types.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btnChoosePerson).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(ChoosePersonOrGroup.class.getName(), pick.getComponent().getClassName());
        ColleagueListItem lina = new ColleagueListItem();
        lina.setUserId("5");
        lina.setName("李娜");
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] {lina}));
        assertEquals("李娜", text(add, R.id.tv_choosedperson));

        add.findViewById(R.id.btn_ok).performClick();
        confirm();
        settle();
        JsonObject stored = server.find("workplans", "ID", 1);
        assertEquals("新产品发布", stored.get("TITLE").getAsString());
        assertEquals("准备发布会", stored.get("CONTENT").getAsString());
        assertEquals(2, stored.get("WORKTYPE").getAsInt());
        assertEquals(3, stored.get("USERID").getAsInt());
        assertEquals("5", stored.get("ASSISTANTS").getAsString());
        assertEquals("|5|", stored.get("TODO").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals("1", shadowOf(add).getResultIntent().getStringExtra("planId"));

        // back in the list: the totals of the tabs the new plan belongs to go up and the plan opens
        shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals(Arrays.asList("进行中#1#0", "已办结#0#0", "我协助的#0#0", "我发起的#1#0", "全部#1#0"), list.mTabName);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkPlanDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("1", details.getStringExtra("planId"));
        // the server counts it in the same tabs
        assertEquals(list.mTabName, open(WorkPlanList.class, new Intent()).mTabName);
    }

    @Test
    public void writingNeedsTitleAndAssistantAndReportsAFailedSave() throws Exception {
        WorkPlanAdd add = open(WorkPlanAdd.class, new Intent());
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入任务名称", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.et_workname)).setText("新产品发布");
        add.findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择计划协助人", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(add).getNextStartedActivity();
        assertEquals(ChoosePersonOrGroup.class.getName(), pick.getComponent().getClassName());

        ColleagueListItem lina = new ColleagueListItem();
        lina.setUserId("5");
        lina.setName("李娜");
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] {lina}));
        server.stop();
        add.findViewById(R.id.btn_ok).performClick();
        confirm();
        settle();
        assertEquals("保存失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, server.table("workplans").size());
    }

    @Test
    public void viewMarksReadSwitchesRemindersAndCompletes() throws Exception {
        plan(1, "季度总结", 5, "3", 0, "|3|", "2024-05-02 10:00:00");
        WorkPlanList list = open(WorkPlanList.class, new Intent());
        listOf(tab(list, "2")).performItemClick(null, 1, 0);
        settle();
        // the list counts it read at once
        assertEquals("进行中(0)", text(list, R.id.tv_tab1));
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkPlanDetails.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("needUpdateRead", false));

        WorkPlanDetails details = open(WorkPlanDetails.class, intent);
        assertEquals("", server.find("workplans", "ID", 1).get("TODO").getAsString());
        assertEquals("季度总结", text(details, R.id.tv_workPlanTitle));
        assertEquals("李娜", text(details, R.id.tv_workStarUser));
        assertEquals("张伟", text(details, R.id.tv_workAssisstantUser));
        assertEquals("第一步\n第二步", text(details, R.id.tv_workContent));
        assertEquals(View.GONE, details.findViewById(R.id.btn_edit).getVisibility());

        View remind = details.findViewById(R.id.sb_alert);
        remind.performClick();
        settle();
        assertEquals("|3|", server.find("workplans", "ID", 1).get("REMIND").getAsString());

        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_ok).getVisibility());
        details.findViewById(R.id.btn_ok).performClick();
        confirm();
        settle();
        assertEquals(1, server.find("workplans", "ID", 1).get("COMPLETE").getAsInt());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());

        // reopened, the plan shows its reminder on and no complete button
        WorkPlanDetails again = open(WorkPlanDetails.class, new Intent().putExtra("planId", "1"));
        assertTrue(((android.widget.CompoundButton) again.findViewById(R.id.sb_alert)).isChecked());
        assertEquals("|3|", server.find("workplans", "ID", 1).get("REMIND").getAsString());
        assertEquals(View.GONE, again.findViewById(R.id.btn_ok).getVisibility());
    }

    @Test
    public void starterEditsThePlanFromItsDetails() throws Exception {
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
        plan(1, "季度总结", 3, "5", 0, "", "2024-05-02 10:00:00");
        WorkPlanDetails details = open(WorkPlanDetails.class, new Intent().putExtra("planId", "1"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_edit).getVisibility());
        details.findViewById(R.id.btn_edit).performClick();
        Intent editIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        WorkPlanEdit edit = open(WorkPlanEdit.class, editIntent);

        assertEquals("季度总结", text(edit, R.id.et_workname));
        assertEquals("2024-06-01", text(edit, R.id.tv_endDate));
        assertEquals("李娜", text(edit, R.id.tv_choosedperson));
        assertEquals(2, ((Spinner) edit.findViewById(R.id.Spinner_workType)).getSelectedItemPosition());

        ((EditText) edit.findViewById(R.id.et_workname)).setText("季度总结（修订）");
        edit.findViewById(R.id.btnOk).performClick();
        confirm();
        settle();
        JsonObject stored = server.find("workplans", "ID", 1);
        assertEquals("季度总结（修订）", stored.get("TITLE").getAsString());
        assertEquals(3, stored.get("WORKTYPE").getAsInt());
        assertEquals("5", stored.get("ASSISTANTS").getAsString());
        assertEquals("|5|", stored.get("TODO").getAsString());
        assertEquals("张伟", stored.get("LASTUSER").getAsString());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        shadowOf(details).receiveResult(editIntent, Activity.RESULT_OK, null);
        assertTrue(details.isFinishing());
    }

    @Test
    public void editingAPlanTheServerDoesNotKnowIsRefused() throws Exception {
        WorkPlanEdit edit = open(WorkPlanEdit.class, new Intent().putExtra("planId", "9"));
        assertEquals("任务计划不存在", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
    }

    /** A page of a plan's details: 0 the plan with its discussion, 1 the attachments. */
    private static View page(WorkPlanDetails details, int index) {
        return details.getSupportFragmentManager().getFragments().get(index).getView();
    }

    /** The rows of a details page's list as shown: "user:text" for log entries, "uploader:name and state" for attachments. */
    private static List<String> rows(View page) {
        ListView list = listOf(page);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            if (item instanceof WorkPlanDetailsLogItem) {
                rows.add(((TextView) row.findViewById(R.id.tv_user)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_content)).getText());
            } else if (item instanceof WorkPlanAttachItem) {
                rows.add(((TextView) row.findViewById(R.id.name)).getText() + ":" + ((TextView) row.findViewById(R.id.tv_content)).getText());
            }
        }
        return rows;
    }

    /** The list row (adapter position) of the i-th entry. */
    private static View row(View page, int i) {
        ListView list = listOf(page);
        int first = list.getAdapter().getItem(0) instanceof WorkPlanDetailsLogItem || list.getAdapter().getItem(0) instanceof WorkPlanAttachItem ? 0 : 1;
        return list.getAdapter().getView(first + i, null, list);
    }

    /** A log entry as the server keeps it. */
    private void logEntry(int id, int userId, String text) {
        server.table("workplanLogs").add(JsonParser.parseString(String.format("{\"ID\":%d,\"PLANID\":1,\"USERID\":%d,"
                + "\"TIME\":\"2024-05-02 1%d:00:00\",\"CONTENTTYPE\":1,\"CONTENT\":\"%s\",\"AUDIOTIME\":\"\",\"ISTOP\":0,\"TOPTIME\":0}",
                id, userId, id, text)));
    }

    /** Opens plan 1 and shows its discussion. */
    private WorkPlanDetails openDiscussion() throws Exception {
        WorkPlanDetails details = open(WorkPlanDetails.class, new Intent().putExtra("planId", "1"));
        page(details, 0).findViewById(R.id.rl_showAndHideLog).performClick();
        settle();
        return details;
    }

    /** Holds the record button for the given time in voice mode; returns the clip's file, written as the recorder would. */
    private File record(WorkPlanDetails details, Duration held) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        View page = page(details, 0);
        if (page.findViewById(R.id.btn_rcd).getVisibility() != View.VISIBLE) {
            page.findViewById(R.id.ivPopUp).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View button = page.findViewById(R.id.btn_rcd);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        Fragment discussion = details.getSupportFragmentManager().getFragments().get(0);
        File clip = new File((String) ReflectionHelpers.getField(discussion, "voiceName"));
        Files.write(clip.toPath(), "ogg data".getBytes(StandardCharsets.UTF_8));
        // the screen times the clip by the wall clock: it started that long ago
        long start = ReflectionHelpers.getField(discussion, "startVoiceT");
        ReflectionHelpers.setField(discussion, "startVoiceT", start - held.toMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, 20, 0));
        settle();
        return clip;
    }

    /** Long-presses the i-th log entry and picks the pin entry of its menu; returns the menu. */
    private WorkPlanLogPopMenu pin(WorkPlanDetails details, int i) throws Exception {
        row(page(details, 0), i).performLongClick();
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        WorkPlanLogPopMenu menu = Robolectric.buildActivity(WorkPlanLogPopMenu.class, request).setup().get();
        menu.findViewById(R.id.ll_topConversation).performClick();
        shadowOf(details).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        settle();
        return menu;
    }

    @Test
    public void discussionTakesTextPictureAndVoiceAndPinsAnEntry() throws Exception {
        plan(1, "季度总结", 3, "5", 0, "", "2024-05-02 10:00:00");
        logEntry(1, 5, "已联系客户");
        WorkPlanDetails details = openDiscussion();
        View page = page(details, 0);
        assertEquals(Arrays.asList("李娜:已联系客户"), rows(page));

        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("方案已提交");
        page.findViewById(R.id.btn_send).performClick();
        settle();
        JsonObject text = server.find("workplanLogs", "ID", 2);
        assertEquals("方案已提交", text.get("CONTENT").getAsString());
        assertEquals("3", text.get("USERID").getAsString());
        assertEquals("|5|", server.find("workplans", "ID", 1).get("TODO").getAsString());
        assertEquals(Arrays.asList("我:方案已提交", "李娜:已联系客户"), rows(page));
        ChatMsgEntity command = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION.equals(sent.getAction())) {
                command = (ChatMsgEntity) sent.getSerializableExtra("sendCommandMessageEntity");
            }
        }
        assertEquals("5", command.getSendToUserId());
        assertEquals("ReceiveAddWorkPlanLogTask#1#3#张伟更新了任务计划。", command.getText());

        // a picture from the gallery: kept on the server where the entry says
        page.findViewById(R.id.btnChooseMore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        page.findViewById(R.id.btn_choosePic).performClick();
        settle();
        Intent gallery = shadowOf(details).getNextStartedActivityForResult().intent;
        File photo = new File(app.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(details).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        JsonObject picture = server.find("workplanLogs", "ID", 3);
        String path = picture.get("CONTENT").getAsString();
        assertTrue(path, path.matches("/MobileUpload/WorkPlanCache/1/[-0-9a-f]+\\.jpg"));
        File sentPicture = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/WorkPlan/1/" + path.substring(path.lastIndexOf('/') + 1));
        assertArrayEquals(Files.readAllBytes(sentPicture.toPath()), Files.readAllBytes(server.files().resolve(path.substring(1))));
        row(page, 0).findViewById(R.id.tv_content).performClick();
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Uri.fromFile(sentPicture).toString(), viewer.getStringArrayExtra("imageUrls")[0]);

        // a voice clip held for three seconds
        File clip = record(details, Duration.ofSeconds(3));
        JsonObject voice = server.find("workplanLogs", "ID", 4);
        assertEquals(3, voice.get("CONTENTTYPE").getAsInt());
        assertEquals("3\"", voice.get("AUDIOTIME").getAsString());
        assertEquals("ogg data", new String(Files.readAllBytes(server.files().resolve(voice.get("CONTENT").getAsString().substring(1))), StandardCharsets.UTF_8));
        assertEquals(clip.getName(), voice.get("CONTENT").getAsString().substring(voice.get("CONTENT").getAsString().lastIndexOf('/') + 1));
        assertEquals(4, rows(page).size());

        // pinning 李娜's entry puts it on top, here and for whoever opens the plan later
        WorkPlanLogPopMenu menu = pin(details, 3);
        assertEquals("李娜 的执行情况", text(menu, R.id.tv_title));
        assertEquals("置顶此执行情况", text(menu, R.id.tv_topC));
        assertEquals(1, server.find("workplanLogs", "ID", 1).get("ISTOP").getAsInt());
        assertTrue(server.find("workplanLogs", "ID", 1).get("TOPTIME").getAsLong() > 0);
        assertEquals("李娜:已联系客户", rows(page).get(0));
        assertTrue(((ImageView) row(page, 0).findViewById(R.id.iv_top)).getDrawable() != null);
        // (on a phone without the files, which the screen fetches from the server)
        assertTrue(sentPicture.delete() && clip.delete());
        List<String> later = rows(page(openDiscussion(), 0));
        assertEquals("李娜:已联系客户", later.get(0));
        assertEquals("我:方案已提交", later.get(3));
        assertArrayEquals(Files.readAllBytes(server.files().resolve(path.substring(1))), Files.readAllBytes(sentPicture.toPath()));
        assertEquals("ogg data", new String(Files.readAllBytes(clip.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void discussionRefusesEmptyTextAndShortClipsAndKeepsFailedPostsOut() throws Exception {
        plan(1, "季度总结", 3, "5", 0, "", "2024-05-02 10:00:00");
        logEntry(1, 5, "已联系客户");
        WorkPlanDetails details = openDiscussion();
        View page = page(details, 0);
        page.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入要发送的内容", ShadowToast.getTextOfLatestToast());

        File clip = record(details, Duration.ofSeconds(1));
        assertFalse(clip.exists());
        assertEquals(1, server.table("workplanLogs").size());

        // a pinned entry can be unpinned
        pin(details, 0);
        assertEquals("取消置顶", text(pin(details, 0), R.id.tv_topC));
        assertEquals(0, server.find("workplanLogs", "ID", 1).get("ISTOP").getAsInt());

        server.stop();
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("方案已提交");
        page.findViewById(R.id.btn_send).performClick();
        settle();
        assertEquals(Arrays.asList("李娜:已联系客户"), rows(page));
        assertEquals(View.GONE, page.findViewById(R.id.ll_progressLog).getVisibility());
        pin(details, 0);
        assertEquals("操作失败，请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(((ImageView) row(page, 0).findViewById(R.id.iv_top)).getDrawable() == null);
    }

    /** An attachment of plan 1 kept on the server, uploaded by userId. */
    private void attachment(int id, int userId, String name, byte[] data) throws Exception {
        String type = name.substring(name.lastIndexOf('.') + 1);
        Path stored = server.files().resolve("MobileUpload/WorkPlanCache/1/attach_" + id + "." + type);
        Files.createDirectories(stored.getParent());
        Files.write(stored, data);
        server.table("workplanAttaches").add(JsonParser.parseString(String.format("{\"ID\":%d,\"PLANID\":1,\"USERID\":%d,"
                + "\"FILENAME\":\"%s\",\"FILEURL\":\"/%s\",\"FILESIZE\":%d,\"FILETYPE\":\"%s\",\"ADDTIME\":\"2024-05-02 10:00:00\"}",
                id, userId, name, server.files().relativize(stored).toString().replace('\\', '/'), data.length, type)));
    }

    @Test
    public void attachmentsAreUploadedSearchedAndDownloadedToOpen() throws Exception {
        plan(1, "季度总结", 5, "3", 0, "", "2024-05-02 10:00:00");
        attachment(1, 5, "会议纪要.txt", "纪要内容".getBytes(StandardCharsets.UTF_8));
        WorkPlanDetails details = open(WorkPlanDetails.class, new Intent().putExtra("planId", "1"));
        View page = page(details, 1);
        assertEquals(Arrays.asList("李娜:（1）会议纪要.txt(未下载)"), rows(page));

        page.findViewById(R.id.btn_uploadFile).performClick();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        File doc = new File(app.getCacheDir(), "方案#2.pdf");
        Files.write(doc.toPath(), "pdf data".getBytes(StandardCharsets.UTF_8));
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(doc)));
        assertEquals("是否确定上传选中的附件？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        settle();
        assertEquals("附件上传成功", ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.find("workplanAttaches", "ID", 2);
        assertEquals("方案#2.pdf", stored.get("FILENAME").getAsString());
        assertEquals("3", stored.get("USERID").getAsString());
        assertEquals("pdf data", new String(Files.readAllBytes(server.files().resolve(stored.get("FILEURL").getAsString().substring(1))), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("我:（新增）方案#2.pdf(已下载)", "李娜:（1）会议纪要.txt(未下载)"), rows(page));
        // a later failed upload leaves the uploaded attachment and its local copy
        File copy = new File(((WorkPlanAttachItem) listOf(page).getAdapter().getItem(1)).localFileUrl);
        server.handle("UploadFileToWorkplan", req -> OaServer.fail("空间不足"));
        page.findViewById(R.id.btn_uploadFile).performClick();
        chooser = Robolectric.buildActivity(FileChooserActivity.class, shadowOf(details).getNextStartedActivity()).setup().get();
        File more = new File(app.getCacheDir(), "附录.txt");
        Files.write(more.toPath(), "附录".getBytes(StandardCharsets.UTF_8));
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(more)));
        confirm();
        settle();
        assertEquals("空间不足", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(page).contains("我:（新增）方案#2.pdf(已下载)"));
        assertTrue(copy.exists());

        ((EditText) page.findViewById(R.id.et_search)).setText("纪要");
        waitFor(() -> rows(page).size() == 1);
        assertEquals("李娜:（1）会议纪要.txt(未下载)", rows(page).get(0));

        ListView list = listOf(page);
        list.performItemClick(row(page, 0), 1, 1);
        File local = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Download/会议纪要_1.txt");
        waitFor(() -> rows(page).get(0).endsWith("(已下载)"));
        assertEquals("纪要内容", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(details).getNextStartedActivity().getAction());
    }

    @Test
    public void picturesOpenInTheViewerWhichFetchesThemAndOnlyThePlansPeopleUpload() throws Exception {
        plan(1, "季度总结", 5, "3", 0, "", "2024-05-02 10:00:00");
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        attachment(1, 5, "现场.png", png);
        WorkPlanDetails details = open(WorkPlanDetails.class, new Intent().putExtra("planId", "1"));
        View page = page(details, 1);
        listOf(page).performItemClick(row(page, 0), 1, 1);
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        File local = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Download/现场_1.png");
        assertEquals("file://" + local.getPath(), viewer.getStringArrayExtra("imageUrls")[0]);
        Robolectric.buildActivity(ImageViewPagerActivity.class, viewer).setup();
        waitFor(() -> rows(page).get(0).endsWith("(已下载)"));
        assertArrayEquals(png, Files.readAllBytes(local.toPath()));

        // someone outside the plan sees its attachments but gets no upload button
        login(8);
        View outsider = page(open(WorkPlanDetails.class, new Intent().putExtra("planId", "1")), 1);
        assertEquals(1, rows(outsider).size());
        assertEquals(View.GONE, outsider.findViewById(R.id.btn_uploadFile).getVisibility());
    }
}
