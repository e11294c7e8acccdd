package com.quaritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quaritix.activity.AddContactActivity;
import com.quaritix.activity.EditfamilyContactActivity;
import com.quaritix.activity.EditteamateContactActivity;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.entity.Contact;
import com.quaritix.entity.UserMessage;
import com.quaritix.util.QuariTixUtil;
import com.quaritix.view.SafetyPopuWindow;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import stubserver.OaServer;

/** Safety messages, family and teammate contacts, box registry. */
@RunWith(RobolectricTestRunner.class)
public class SafetyContactsTest {
    /**
     * MainApp reads quaritix.server_url once per JVM; the pom points it at a port reserved for the run, and this
     * one server answers it for the whole JVM (its tables are emptied before each test).
     */
    private static OaServer beidou;

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startBeidouServer() throws Exception {
        if (beidou == null) {
            beidou = OaServer.start(URI.create(System.getProperty("quaritix.server_url")).getPort());
        }
    }

    @Before
    public void linkTheBox() {
        for (String table : new String[] {"family", "partner", "boxes"}) {
            JsonArray rows = beidou.table(table);
            while (rows.size() > 0) {
                rows.remove(0);
            }
        }
        // the box's id and card number, as BeidouHandler stores them once the box has reported them
        MainApp.getInstance().boxSerialNumber = "12345";
        MainApp.getInstance().userCardNumber = "300123";
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        MainApp.getInstance().isBeidouConnectNormal = false;
        CurrentChatToUser.setUserId(null);
        DBManager.releaseInstance();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Opens the screen the activity started last. */
    private <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /** Runs the main looper until the condition holds (the app works on AsyncTasks and threads), at most 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static JsonArray stored(String table) {
        for (int i = 0; i < beidou.table(table).size(); i++) {
            JsonObject row = beidou.table(table).get(i).getAsJsonObject();
            if (row.get("boxSerialNumber").getAsString().equals("12345") && row.get("cardNumber").getAsString().equals("300123")) {
                return row.getAsJsonArray("list");
            }
        }
        return null;
    }

    private static void store(String table, String list) {
        JsonObject row = new JsonObject();
        row.addProperty("boxSerialNumber", "12345");
        row.addProperty("cardNumber", "300123");
        row.add("list", JsonParser.parseString(list));
        beidou.table(table).add(row);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static ListView list(Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    @Test
    public void sendsASafetyMessageToTickedFamilyAndTeammates() throws Exception {
        store("family", "[{\"name\":\"妈妈\",\"phone\":\"13800000001\",\"mail\":\"\"}]");
        store("partner", "[{\"name\":\"队长\",\"boxSerialNumber\":\"101045\"}]");
        // the contact screens fetch both lists into the phone's settings
        SetfamilyContactActivity family = open(SetfamilyContactActivity.class, null);
        SetteammateContactActivity team = open(SetteammateContactActivity.class, null);
        await(() -> list(family, R.id.setfamilycontact_listview_contact).getCount() == 1
                && list(team, R.id.setteammatecontact_listview_contact).getCount() == 1);
        UserMessageDao.getInstance().deleteAll();
        MainApp.getInstance().isBeidouConnectNormal = true;
        MainApp.getInstance().sendFreq = 60;

        Activity host = open(Activity.class, null);
        QuariTixUtil.showSafetyPopuWindow(host, host.getWindow().getDecorView(), SafetyPopuWindow.FLAG_1 + SafetyPopuWindow.FLAG_2);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View panel = popup.getContentView();
        assertEquals("妈妈", text(panel, R.id.popuview_saysafe_checkbox_family1));
        assertEquals("队长", text(panel, R.id.popuview_saysafe_checkbox_teamment1));
        panel.findViewById(R.id.posaysafe_checkbox_family).performClick();
        assertTrue(((CheckBox) panel.findViewById(R.id.popuview_saysafe_checkbox_family1)).isChecked());
        panel.findViewById(R.id.popuview_saysafe_checkbox_teamment1).performClick();
        // over 25 characters: refused, nothing saved
        ((EditText) panel.findViewById(R.id.popuview_saysafe_edittext_input)).setText("平安到达营地一切正常请放心明天继续向北走到达下一营地");
        panel.findViewById(R.id.popuviw_saysafe_button_send).performClick();
        assertEquals("输入内容不能超过25个字符！", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        assertEquals(0, UserMessageDao.getInstance().getOutUserMessages().size());
        ((EditText) panel.findViewById(R.id.popuview_saysafe_edittext_input)).setText("平安到达");
        panel.findViewById(R.id.popuviw_saysafe_button_send).performClick();

        assertTrue(ShadowToast.showedToast("正在发送"));
        assertFalse(ShadowToast.showedToast("请选择发送至相关联系人"));
        assertFalse(popup.isShowing());
        List<UserMessage> sent = UserMessageDao.getInstance().getOutUserMessages();
        assertEquals(2, sent.size());
        for (UserMessage message : sent) {
            assertEquals("平安到达", message.getContent());
            assertEquals(MsgType.MSG_SAFE, message.getMsgType());
            assertEquals(DataStatusType.SENT, message.getDataStatusType());
            assertEquals(1, message.getMsgId());
        }
        assertEquals(1, UserMessageDao.getInstance().getTargetChatMessages(0, "13800000001").get(0).getIsF1());
        assertEquals(1, UserMessageDao.getInstance().getTargetChatMessages(3, "101045").get(0).getIsP1());
    }

    @Test
    public void aSafetyMessageNeedsContentAndALinkedBox() throws Exception {
        store("family", "[{\"name\":\"妈妈\",\"phone\":\"13800000001\"}]");
        SetfamilyContactActivity family = open(SetfamilyContactActivity.class, null);
        await(() -> list(family, R.id.setfamilycontact_listview_contact).getCount() == 1);
        UserMessageDao.getInstance().deleteAll();
        Activity host = open(Activity.class, null);
        QuariTixUtil.showSafetyPopuWindow(host, host.getWindow().getDecorView(), SafetyPopuWindow.FLAG_1);
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        panel.findViewById(R.id.popuview_saysafe_checkbox_family1).performClick();

        // no box linked: the send button opens the box's home screen instead
        panel.findViewById(R.id.popuviw_saysafe_button_send).performClick();
        assertEquals(MainTabActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        MainApp.getInstance().isBeidouConnectNormal = true;
        panel.findViewById(R.id.popuviw_saysafe_button_send).performClick();
        assertTrue(ShadowToast.showedToast("发送内容不能为空！"));
        assertEquals(0, UserMessageDao.getInstance().getOutUserMessages().size());

        // from a chat: the colleague's phone must be a mobile number
        DBManager.releaseInstance();
        DBManager.getInstance(host).addColleagues(new ColleagueInfo(0, "li", 7, "李工", 14, "", "", "", "", "", 0, 0, "0871-1234", "", ""));
        CurrentChatToUser.setUserId("7");
        QuariTixUtil.showSafetyPopuWindow(host, host.getWindow().getDecorView(), SafetyPopuWindow.FLAG_3);
        panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("0871-1234", text(panel, R.id.popuview_saysafe_textview_no_phone));
        panel.findViewById(R.id.posaysafe_checkbox_phone).performClick();
        ((EditText) panel.findViewById(R.id.popuview_saysafe_edittext_input)).setText("你好");
        panel.findViewById(R.id.popuviw_saysafe_button_send).performClick();
        assertEquals("手机号码不合法！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void familyContactsComeFromTheServerAndAreCheckedBeforeSaving() throws Exception {
        store("family", "[{\"name\":\"妈妈\",\"phone\":\"13800000001\",\"mail\":\"\"}]");
        SetfamilyContactActivity family = open(SetfamilyContactActivity.class, null);
        ListView contacts = list(family, R.id.setfamilycontact_listview_contact);
        await(() -> contacts.getCount() == 1);
        assertEquals("13800000001", ((FamilyDto) contacts.getItemAtPosition(0)).getPhone());
        assertEquals("13800000001", family.getSharedPreferences("myfamily_phone", Context.MODE_PRIVATE).getString("myFamily_phone0", null));
        assertEquals(View.GONE, family.findViewById(R.id.setfamilycontact_layout_nomessage).getVisibility());

        contacts.performItemClick(null, 0, 0);
        EditfamilyContactActivity edit = next(family, EditfamilyContactActivity.class);
        assertEquals("妈妈", text(edit, R.id.editfamilycontact_edittext_name));
        type(edit, R.id.editfamilycontact_edittext_name, "");
        edit.findViewById(R.id.editfamilycontact_button_save).performClick();
        assertEquals("家人的名称不得为空", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editfamilycontact_edittext_name, "一二三四五六");
        edit.findViewById(R.id.editfamilycontact_button_save).performClick();
        assertEquals("家人的名称不得大于10个字符", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editfamilycontact_edittext_name, "妈妈");
        type(edit, R.id.editfamilycontact_edittext_phone, "");
        edit.findViewById(R.id.editfamilycontact_button_save).performClick();
        assertEquals("家人的手机号码不得为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored("family").size());

        // deleting the only contact: the server keeps an empty list, the list screen shows none
        edit.findViewById(R.id.editfamilycontact_button_delete).performClick();
        await(edit::isFinishing);
        assertEquals(0, stored("family").size());
        assertEquals(0, contacts.getCount());
        assertEquals(View.VISIBLE, family.findViewById(R.id.setfamilycontact_layout_nomessage).getVisibility());
    }

    @Test
    public void phoneContactsAreListedByPinyinAndFiltered() throws Exception {
        final MatrixCursor phones = new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.DATA3});
        phones.addRow(new Object[] {"张三", "13800000003", 1, null});
        phones.addRow(new Object[] {"Bob", "13800000002", 2, null});
        phones.addRow(new Object[] {"李四", "13800000004", 3, null});
        phones.addRow(new Object[] {"王五", "13800000005", 4, null});
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return phones;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        SetfamilyContactActivity family = open(SetfamilyContactActivity.class, null);
        family.findViewById(R.id.setfamilycontact_imageview_addbtn).performClick();
        EditfamilyContactActivity edit = next(family, EditfamilyContactActivity.class);
        assertEquals("从通讯录中添加", text(edit, R.id.tv_contact_update));
        edit.findViewById(R.id.editfamilycontact_button_add_contact).performClick();
        AddContactActivity pick = next(edit, AddContactActivity.class);

        // sorted by the first letter of the pinyin, each letter's first row shows it
        ListView contacts = list(pick, R.id.addcontact_listview_contact);
        ListAdapter adapter = contacts.getAdapter();
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Contact contact = (Contact) adapter.getItem(i);
            order.append(contact.getSortLetter()).append(contact.getName()).append(' ');
        }
        assertEquals("BBob L李四 W王五 Z张三 ", order.toString());
        assertEquals("Z", text(adapter.getView(3, null, contacts), R.id.addcontact_textview_catalog));

        type(pick, R.id.filter_edit, "李");
        await(() -> adapter.getCount() == 1);
        assertEquals("13800000004", ((Contact) adapter.getItem(0)).getPhone());
    }

    @Test
    public void teammatesAreAddedAndEditedOnTheServer() throws Exception {
        SetteammateContactActivity team = open(SetteammateContactActivity.class, null);
        ListView mates = list(team, R.id.setteammatecontact_listview_contact);
        await(() -> stored("partner") != null);
        assertEquals(View.VISIBLE, team.findViewById(R.id.setteammatecontact_layout_nomessage).getVisibility());

        team.findViewById(R.id.setteammatecontact_imageview_addbtn).performClick();
        EditteamateContactActivity add = next(team, EditteamateContactActivity.class);
        type(add, R.id.editteammatecontact_edittext_name, "队长");
        type(add, R.id.editteammatecontact_edittext_boxid, "101045");
        add.findViewById(R.id.editteammatecontact_button_save).performClick();
        await(add::isFinishing);
        assertEquals("[{\"name\":\"队长\",\"boxSerialNumber\":\"101045\"}]", stored("partner").toString());
        assertEquals(1, mates.getCount());

        mates.performItemClick(null, 0, 0);
        EditteamateContactActivity edit = next(team, EditteamateContactActivity.class);
        assertEquals("101045", text(edit, R.id.editteammatecontact_edittext_boxid));
        type(edit, R.id.editteammatecontact_edittext_boxid, "101046");
        edit.findViewById(R.id.editteammatecontact_button_save).performClick();
        await(edit::isFinishing);
        assertEquals("101046", stored("partner").get(0).getAsJsonObject().get("boxSerialNumber").getAsString());
        assertEquals("101046", team.getSharedPreferences("myteammate_boxId", Context.MODE_PRIVATE).getString("myTeammate_boxId0", null));
    }

    @Test
    public void teammateRulesAndRefusedServerCalls() throws Exception {
        store("partner", "[{\"name\":\"队长\",\"boxSerialNumber\":\"101045\"},{\"name\":\"老王\",\"boxSerialNumber\":\"101046\"}]");
        SetteammateContactActivity team = open(SetteammateContactActivity.class, null);
        ListView mates = list(team, R.id.setteammatecontact_listview_contact);
        await(() -> mates.getCount() == 2);
        mates.performItemClick(null, 0, 0);
        EditteamateContactActivity edit = next(team, EditteamateContactActivity.class);
        type(edit, R.id.editteammatecontact_edittext_boxid, "99999");
        edit.findViewById(R.id.editteammatecontact_button_save).performClick();
        assertEquals("队友的盒子ID输入有误", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.editteammatecontact_edittext_name, "");
        edit.findViewById(R.id.editteammatecontact_button_save).performClick();
        assertEquals("队友的名称不得为空", ShadowToast.getTextOfLatestToast());

        // deleting the first: the second moves up, on the server and in the settings
        edit.findViewById(R.id.editteammatecontact_button_delete).performClick();
        await(edit::isFinishing);
        assertEquals("[{\"name\":\"老王\",\"boxSerialNumber\":\"101046\"}]", stored("partner").toString());
        assertEquals(1, mates.getCount());
        assertEquals("老王", team.getSharedPreferences("myteammate_name", Context.MODE_PRIVATE).getString("myTeammate_name0", null));

        // before the box has reported its card the server refuses: the message is shown, the screen stays
        MainApp.getInstance().userCardNumber = null;
        mates.performItemClick(null, 0, 0);
        EditteamateContactActivity again = next(team, EditteamateContactActivity.class);
        again.findViewById(R.id.editteammatecontact_button_save).performClick();
        await(() -> "盒子编号或卡号为空，保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        open(SetfamilyContactActivity.class, null);
        await(() -> "盒子编号或卡号为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theBoxIsRegisteredAndRenamed() throws Exception {
        MainApp app = MainApp.getInstance();
        JsonObject box = JsonParser.parseString(app.getBox()).getAsJsonObject();
        assertEquals("OK", box.get("status").getAsString());
        assertEquals("12345", box.getAsJsonObject("result").get("name").getAsString());
        assertEquals("OK", JsonParser.parseString(app.updateBox("一号盒子")).getAsJsonObject().get("status").getAsString());
        assertEquals("一号盒子", beidou.find("boxes", "boxSerialNumber", "12345").get("name").getAsString());
        box = JsonParser.parseString(app.getBox()).getAsJsonObject();
        assertEquals("一号盒子", box.getAsJsonObject("result").get("name").getAsString());
        assertEquals(1, beidou.table("boxes").size());

        app.boxSerialNumber = "54321";
        assertEquals("NOT_EXIST", JsonParser.parseString(app.updateBox("二号")).getAsJsonObject().get("status").getAsString());
        app.boxSerialNumber = null;
        assertEquals("BAD_REQUEST", JsonParser.parseString(app.getBox()).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void theSettingTabOpensTheContactListsAndRenamesTheLinkedBox() throws Exception {
        MainApp.getInstance().boxSerialNumber = null;
        MainTabActivity tabs = open(MainTabActivity.class, null);
        tabs.findViewById(R.id.maintab_radiobutton_title_setting).performClick();
        tabs.findViewById(R.id.setting_textview_family).performClick();
        next(tabs, SetfamilyContactActivity.class);
        tabs.findViewById(R.id.setting_textview_teammate).performClick();
        next(tabs, SetteammateContactActivity.class);

        // no box linked: the row says so, a click asks the server nothing
        assertEquals("盒子名称：未连接北斗盒子", text(tabs, R.id.setting_textview_boxname));
        tabs.findViewById(R.id.setting_textview_boxname).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, beidou.table("boxes").size());

        // the box links: back on the tab, its name on the server is shown and can be changed
        MainApp.getInstance().boxSerialNumber = "12345";
        tabs.findViewById(R.id.maintab_radiobutton_title_home).performClick();
        tabs.findViewById(R.id.maintab_radiobutton_title_setting).performClick();
        await(() -> "盒子名称：12345".equals(text(tabs, R.id.setting_textview_boxname)));
        tabs.findViewById(R.id.setting_textview_boxname).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("一号盒子");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "盒子名称：一号盒子".equals(text(tabs, R.id.setting_textview_boxname)));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("一号盒子", beidou.find("boxes", "boxSerialNumber", "12345").get("name").getAsString());
    }
}
