package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OaServer;

/** My profile, password and device unbinding, team groups, complaints and SMS counts. */
public class ProfileAndGroupsTest extends OaTest {

    @Before
    public void loggedInOnWifi() throws Exception {
        onWifi();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login(3);
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
    }

    /** Waits for the work handed to MainActivity's pool and runs what it posted back. */
    private static void drain() throws InterruptedException {
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of the dialog (or picker) the activity started last back to it. */
    private static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Clicks the button of the alert dialog shown last (the dialog hands the click on through the main looper). */
    private static void confirm(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ColleagueListItem colleague(String userId, String name) {
        ColleagueListItem item = new ColleagueListItem();
        item.setUserId(userId);
        item.setName(name);
        return item;
    }

    /** The login page's post of user 3's name and this password to the login handler (as OaTest.login): whether it is let in. */
    private boolean loginAccepted(String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + app.getString(R.string.server_user_login_handler)
                + "?key=" + OaServer.ACCESS_KEY + "&deviceid=" + ConfigHelper.getCurrentDeviceId(app)).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(("loginName=zhangwei&password=" + password).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("Result");
    }

    @Test
    public void myProfileUploadsANewHeadAndChangesThePassword() throws Exception {
        UserDetails me = start(UserDetails.class, new Intent().putExtra("isAccount", true));
        assertEquals("张伟", shown(me, R.id.tv_realName));
        assertEquals("董事长", shown(me, R.id.tv_post));
        assertEquals(View.GONE, me.findViewById(R.id.btnSendMessage).getVisibility());

        // take a picture, crop it, upload it (FileProvider keeps the folders of an earlier test's app)
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        me.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnTakePicture).performClick();
        drain();
        answer(me, Activity.RESULT_OK, null);
        String heads = ToolHelper.getAppCacheDirectoryPath(me) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        try (FileOutputStream crop = new FileOutputStream(heads + "tmpCameraTakeCropedPic.jpg")) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, crop);
        }
        answer(me, Activity.RESULT_OK, null);
        drain();
        assertEquals("头像更新成功", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.exists(server.files().resolve("UserHeadPic/3.jpg")));
        assertEquals(new File(heads + "3.jpg").length(), Files.size(server.files().resolve("UserHeadPic/3.jpg")));

        // change the password: the server keeps the new one for the next login
        me.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btnChangePwd).performClick();
        Intent dialogIntent = shadowOf(me).peekNextStartedActivityForResult().intent;
        ChangePasswordDialog dialog = Robolectric.buildActivity(ChangePasswordDialog.class, dialogIntent).setup().get();
        text(dialog, R.id.et_nowpd, "123456");
        text(dialog, R.id.et_newpd, "654321");
        text(dialog, R.id.et_confirmpd, "654321");
        dialog.findViewById(R.id.btnOk).performClick();
        answer(me, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        drain();
        assertFalse(loginAccepted("123456"));
        assertTrue(loginAccepted("654321"));
        assertEquals("密码修改成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(broadcast(ChatMsgEntity.LOGOUT_ACTION));
    }

    @Test
    public void changePasswordDialogChecksItsFields() {
        ChangePasswordDialog dialog = start(ChangePasswordDialog.class, new Intent());
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入现有密码", ShadowToast.getTextOfLatestToast());
        text(dialog, R.id.et_nowpd, "wrong");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("现有密码输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
        text(dialog, R.id.et_nowpd, "123456");
        text(dialog, R.id.et_newpd, "a");
        text(dialog, R.id.et_confirmpd, "b");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("两次密码输入不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
    }

    @Test
    public void adminSeesAColleagueAndUnbindsHisDevice() throws Exception {
        // a plain user sees the colleague without the unbind button
        UserDetails details = start(UserDetails.class, new Intent().putExtra("userId", 7));
        assertEquals("王强", shown(details, R.id.tv_realName));
        assertEquals("13800000007", shown(details, R.id.tv_cellPhone));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btnCall).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.btnReBindUser).getVisibility());

        JsonObject admin = JsonParser.parseString("{\"USERID\":9,\"U_LOGINNAME\":\"admin\",\"PASSWORD\":\"1\",\"U_CNAME\":\"管理员\","
                + "\"U_GROUPID\":15}").getAsJsonObject();
        server.table("users").add(admin);
        server.find("users", "USERID", 7).addProperty("U_DEVICEID", "phone-of-7");
        login(9);
        details = start(UserDetails.class, new Intent().putExtra("userId", 7));
        details.findViewById(R.id.btnReBindUser).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertEquals("", server.find("users", "USERID", 7).get("U_DEVICEID").getAsString());
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsATeamGroupFromThePicker() throws Exception {
        ColleagueInfoList picker = start(ColleagueInfoList.class, new Intent());
        drain();
        ListView list = (ListView) picker.findViewById(R.id.listColleagueInfo);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ColleagueListItem item = (ColleagueListItem) list.getAdapter().getItem(i);
            if (item.getDisplayMode() == 2 && (item.getUserId().equals("5") || item.getUserId().equals("7")))
                list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.rl_ColleagueItem).performClick();
        }
        picker.findViewById(R.id.btn_ok).performClick();

        InputCustomGroupNameDialog name = Robolectric.buildActivity(InputCustomGroupNameDialog.class,
                shadowOf(picker).peekNextStartedActivityForResult().intent).setup().get();
        name.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入群组名称", ShadowToast.getTextOfLatestToast());
        text(name, R.id.et_groupname, "项目组");
        name.findViewById(R.id.btnOk).performClick();
        answer(picker, shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        drain();

        JsonObject group = server.find("customGroups", "GROUPNAME", "项目组");
        assertEquals(3, group.get("MANAGERUSERID").getAsInt());
        assertEquals(3, server.table("customGroupPeople").size());
        CustomGroupInfo local = DBManager.getInstance(app).queryCustomGroupByNotifyId(group.get("NOTIFYID").getAsInt());
        assertEquals(group.get("ID").getAsString(), local.groupId);
        assertEquals(3, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId(local.groupId).size());
        assertEquals(ChatMainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    /** A group of 3 (manager), 5 and 7 on the server and in the local tables; its chat is the current one. */
    private void seedGroup() {
        server.table("customGroups").add(JsonParser.parseString("{\"ID\":\"g1\",\"GROUPNAME\":\"项目组\",\"MANAGERUSERID\":3,"
                + "\"MANAGERUSERNAME\":\"张伟\",\"CREATETIME\":\"2024-01-02 10:00:00\",\"NOTIFYID\":200001}"));
        for (int uid : new int[] {3, 5, 7})
            server.table("customGroupPeople").add(JsonParser.parseString("{\"USERID\":" + uid + ",\"GROUPID\":\"g1\",\"JOINTIME\":\"\"}"));
        DBManager.getInstance(app).addCustomGroupFromJsonString(server.table("customGroups").toString());
        DBManager.getInstance(app).addCustomGroupPeopleFromJsonString(server.table("customGroupPeople").toString());
        CurrentChatToUser.setUserId("200001");
        CurrentChatToUser.setUserRealName("项目组");
        CurrentChatToUser.setNotifyId(200001);
    }

    private List<String> serverMembers() {
        List<String> ids = new ArrayList<>();
        for (JsonElement person : server.table("customGroupPeople"))
            ids.add(person.getAsJsonObject().get("USERID").getAsString());
        return ids;
    }

    private boolean broadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** The main frame under the group's screens, which keeps the local tables. */
    private void frameUnder() throws Exception {
        final AppMainFrame frame = start(AppMainFrame.class, new Intent());
        receiversGet(frame);
        drain();
    }

    /** Long press on the second member, then "remove" in the member menu; returns that menu. */
    private static GroupDetailPopMenu removeSecondMember(GroupDetails details) throws InterruptedException {
        GridView grid = (GridView) details.findViewById(R.id.gridview);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        GroupDetailPopMenu menu = Robolectric.buildActivity(GroupDetailPopMenu.class,
                shadowOf(details).peekNextStartedActivityForResult().intent).setup().get();
        menu.findViewById(R.id.ll_delPerson).performClick();
        answer(details, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        drain();
        return menu;
    }

    @Test
    public void managerRenamesAddsRemovesAndDismissesTheGroup() throws Exception {
        seedGroup();
        frameUnder();
        GroupDetails details = start(GroupDetails.class, new Intent());
        assertEquals("接收消息成员(3人)", shown(details, R.id.tv_title));
        assertEquals("张伟", shown(details, R.id.tv_createUser));

        details.findViewById(R.id.rl_groupName).performClick();
        answer(details, Activity.RESULT_OK, new Intent().putExtra("groupName", "新项目组"));
        drain();
        assertEquals("新项目组", server.find("customGroups", "ID", "g1").get("GROUPNAME").getAsString());
        assertEquals("新项目组", shown(details, R.id.tv_groupName));
        assertTrue(broadcast(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION));
        assertEquals("新项目组", DBManager.getInstance(app).queryCustomGroupById("g1").groupName);

        details.findViewById(R.id.right_btn).performClick();
        answer(details, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] {colleague("8", "刘洋")}));
        drain();
        assertTrue(serverMembers().contains("8"));
        assertEquals(4, DBManager.getInstance(app).queryCustomGroupPeopleByGroupId("g1").size());
        assertEquals("接收消息成员(4人)", shown(details, R.id.tv_title));

        assertEquals("李娜", shown(removeSecondMember(details), R.id.tv_title));
        assertFalse(serverMembers().contains("5"));
        for (CustomGroupPeopleInfo person : DBManager.getInstance(app).queryCustomGroupPeopleByGroupId("g1"))
            assertTrue(person.userId != 5);
        assertEquals("接收消息成员(3人)", shown(details, R.id.tv_title));

        ((CompoundButton) details.findViewById(R.id.sb_sound)).setChecked(true);
        assertEquals("200001,", ConfigHelper.getUserGroupNotifyParam(app));

        details.findViewById(R.id.btnQuitGroup).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertNull(server.find("customGroups", "ID", "g1"));
        assertTrue(serverMembers().isEmpty());
        assertTrue(broadcast(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION));
        assertNull(DBManager.getInstance(app).queryCustomGroupByNotifyId(200001));
        assertTrue(DBManager.getInstance(app).queryCustomGroupPeopleByGroupId("g1").isEmpty());
        assertTrue(details.isFinishing());
    }

    @Test
    public void managerLeftAloneInTheGroupStillRenamesIt() throws Exception {
        seedGroup();
        frameUnder();
        GroupDetails details = start(GroupDetails.class, new Intent());
        removeSecondMember(details); // 5
        removeSecondMember(details); // 7
        assertEquals(Arrays.asList("3"), serverMembers());
        details.findViewById(R.id.rl_groupName).performClick();
        answer(details, Activity.RESULT_OK, new Intent().putExtra("groupName", "新项目组"));
        drain();
        assertEquals("新项目组", shown(details, R.id.tv_groupName));
    }

    @Test
    public void aMemberOnlyQuitsAndARefusedCallIsReported() throws Exception {
        seedGroup();
        login(7);
        GroupDetails details = start(GroupDetails.class, new Intent());
        assertEquals(View.GONE, details.findViewById(R.id.right_btn).getVisibility());

        details.findViewById(R.id.btnQuitGroup).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertNotNull(server.find("customGroups", "ID", "g1"));
        assertEquals(Arrays.asList("3", "5"), serverMembers());

        // the group is gone on the server: quitting again is refused
        server.table("customGroups").remove(server.find("customGroups", "ID", "g1"));
        details.findViewById(R.id.btnQuitGroup).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertEquals("操作失败，请重试", ShadowToast.getTextOfLatestToast());

        // a group that the phone's tables don't hold opens with no members
        CurrentChatToUser.setUserId("200002");
        CurrentChatToUser.setNotifyId(200002);
        GroupDetails unknown = start(GroupDetails.class, new Intent());
        assertEquals("接收消息成员(0人)", shown(unknown, R.id.tv_title));
    }

    @Test
    public void complaintAboutAColleagueIsStored() throws Exception {
        Complaint complaint = start(Complaint.class, new Intent());
        complaint.findViewById(R.id.rl_choosePerson).performClick();
        answer(complaint, Activity.RESULT_OK, new Intent().putExtra("chooseEntity", colleague("7", "王强")));
        assertEquals("王强", shown(complaint, R.id.tv_choosedPerson));
        text(complaint, R.id.et_workcontent, "上班迟到");
        complaint.findViewById(R.id.btnOk).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        JsonObject stored = server.table("complaints").get(0).getAsJsonObject();
        assertEquals("7", stored.get("toUserId").getAsString());
        assertEquals("上班迟到", stored.get("complaintContent").getAsString());
        assertEquals("3", stored.get("fromUserId").getAsString());
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertTrue(complaint.isFinishing());
    }

    @Test
    public void complaintNeedsAPersonAndAContentAndShowsARefusal() throws Exception {
        Complaint complaint = start(Complaint.class, new Intent());
        complaint.findViewById(R.id.btnOk).performClick();
        assertEquals("请选择举报对象", ShadowToast.getTextOfLatestToast());
        answer(complaint, Activity.RESULT_OK, new Intent().putExtra("chooseEntity", colleague("99", "离职人员")));
        text(complaint, R.id.et_workcontent, "  ");
        complaint.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入举报内容", ShadowToast.getTextOfLatestToast());

        text(complaint, R.id.et_workcontent, "内容");
        complaint.findViewById(R.id.btnOk).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        drain();
        assertEquals("举报对象不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("complaints").size());
        assertFalse(complaint.isFinishing());
    }

    /** Waits (at most 10 s) for the screen's AsyncTask and lets the count-up animation end. */
    private static void settle(Activity activity, int id, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !shown(activity, id).equals(expected); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void smsStatisticsShowTheServersCounts() throws Exception {
        // chat messages also sent as SMS: two from me to 7, one from 7 to my department, one between others
        for (String row : new String[] {"{\"UserId\":\"3\",\"SendToUserId\":\"7\"}", "{\"UserId\":\"3\",\"SendToUserId\":\"7\"}",
                "{\"UserId\":\"7\",\"SendToUserId\":\"100014\"}", "{\"UserId\":\"5\",\"SendToUserId\":\"8\"}"})
            server.table("smsMessages").add(JsonParser.parseString(row));
        SMSStatisticsActivity sms = start(SMSStatisticsActivity.class, new Intent());
        settle(sms, R.id.tv_receive_num, "1");
        settle(sms, R.id.tv_send_num, "2");
        assertEquals("2", shown(sms, R.id.tv_send_num));
        assertEquals("1", shown(sms, R.id.tv_receive_num));

        server.stop();
        sms = start(SMSStatisticsActivity.class, new Intent());
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("服务器异常，操作失败！", ShadowToast.getTextOfLatestToast());
    }
}
