package net.pelvonia.android.work.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.WorkAuditListItem;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OaServer;

/** Work audits: the tabbed list; the web form's part is played by calling the plugins as cordova.exec does. */
public class WorkAuditTest extends OaTest {

    /** One cordova.exec call as the page sees it. */
    private static class Call extends CallbackContext {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Call() {
            super("WorkAuditTest", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** The next answer (NO_RESULT keeps the call open), "error:..." for a failure; runs the main looper meanwhile. */
        String next() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                PluginResult r = results.poll(20, TimeUnit.MILLISECONDS);
                if (r != null && r.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                    String text = r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
                    return r.getStatus() == PluginResult.Status.OK.ordinal() ? text : "error:" + text;
                }
            }
            throw new AssertionError("no answer");
        }
    }

    @Before
    public void loggedInOnWifi() throws Exception {
        onWifi();
        login(3);
    }

    /** An audit row as the server keeps it. */
    private JsonObject audit(String id, String name, int starter, String todo, String done, String addTime) {
        JsonObject row = new JsonObject();
        row.addProperty("ID", id);
        row.addProperty("WORKNAME", name);
        row.addProperty("CONTENT", "");
        row.addProperty("USERID", starter);
        row.add("ADDUSERNAME", server.find("users", "USERID", starter).get("U_CNAME"));
        row.addProperty("ADDTIME", addTime);
        row.addProperty("STEPNAME", "审批");
        row.addProperty("STATE", "审批中");
        row.addProperty("TODO", todo);
        row.addProperty("DONE", done);
        row.add("OPINIONS", new JsonArray());
        row.add("ATTACHS", new JsonArray());
        server.table("workaudits").add(row);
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

    private static List<String> names(View tab) {
        ListView list = listOf(tab);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof WorkAuditListItem) {
                names.add(((WorkAuditListItem) list.getAdapter().getItem(i)).workName);
            }
        }
        return names;
    }

    private static SystemWebView web(Activity page) {
        return (SystemWebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static CordovaPlugin plugin(Activity page, String name) {
        return web(page).getCordovaWebView().getPluginManager().getPlugin(name);
    }

    private static Call call(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Call call = new Call();
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), call));
        return call;
    }

    /** The last command the app handed to the messaging bridge for a user. */
    private String command(String userId) {
        String text = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION.equals(sent.getAction())) {
                ChatMsgEntity cmd = (ChatMsgEntity) sent.getSerializableExtra("sendCommandMessageEntity");
                if (Arrays.asList(cmd.getSendToUserId().split(",")).contains(userId))
                    text = cmd.getText();
            }
        }
        return text;
    }

    /** The details page's load: its one audit, as workAuditDetails.js asks for it. */
    private JSONObject pageLoad(String workId) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + app.getString(R.string.server_download_work_audit_data_handler)
                + "?key=" + OaServer.ACCESS_KEY + "&uid=" + net.pelvonia.android.domain.CurrentUser.getUserId()
                + "&viewType=4&pgi=1&workId=" + workId).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        post.getOutputStream().write(("--xyz\r\nContent-Disposition: form-data; name=\"downWorkAuditDataParam\"\r\n\r\n"
                + "[{\"viewType\":\"4\",\"condition\":\"\"}]\r\n--xyz--\r\n").getBytes(StandardCharsets.UTF_8));
        JSONArray list = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("MyWorkAuditList");
        return list.length() == 0 ? null : list.getJSONObject(0);
    }

    /** The page's save, answered {success:false, errorInfo}: the error shown. */
    private static String refusal(CordovaPlugin my, String form) throws Exception {
        JSONObject answer = new JSONObject(call(my, "saveWorkForm", form).next());
        assertFalse(answer.getBoolean("success"));
        return answer.getString("errorInfo");
    }

    @Test
    public void listShowsTabsWithCountsSearchesAndOpensAnAudit() throws Exception {
        audit("101", "采购申请", 5, "|3|", "|5|", "2024-05-02 10:00:00");
        audit("102", "报销审批", 3, "|7|", "|3|", "2024-05-01 09:00:00");
        audit("103", "别人的审批", 7, "|8|", "|7|", "2024-05-03 09:00:00");
        WorkAuditList list = open(WorkAuditList.class, new Intent());

        assertEquals("待办工作（共1条）", text(list, R.id.tv_title));
        assertEquals(Arrays.asList("待办(1)", "已办(1)", "我的(1)", "全部(2)"), Arrays.asList(text(list, R.id.tv_tab1),
                text(list, R.id.tv_tab2), text(list, R.id.tv_tab3), text(list, R.id.tv_tab4)));
        View todo = tab(list, "2");
        assertEquals(Arrays.asList("采购申请"), names(todo));
        View row = listOf(todo).getAdapter().getView(1, null, listOf(todo));
        assertEquals("发起人：李娜", ((TextView) row.findViewById(R.id.tv_startUser)).getText().toString());
        assertEquals("当前步骤：审批", ((TextView) row.findViewById(R.id.tv_stepName)).getText().toString());
        assertEquals("当前状态：审批中", ((TextView) row.findViewById(R.id.tv_workState)).getText().toString());
        assertEquals("2024-05-02 10:00", ((TextView) row.findViewById(R.id.tv_startDate)).getText().toString());

        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(3);
        settle();
        assertEquals("全部工作（共2条）", text(list, R.id.tv_title));
        View all = tab(list, "4");
        assertEquals(Arrays.asList("采购申请", "报销审批"), names(all));
        ((EditText) all.findViewById(R.id.et_search)).setText("报销");
        settle();
        assertEquals(Arrays.asList("报销审批"), names(all));
        // a search while offline shows the error and leaves search working
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((EditText) all.findViewById(R.id.et_search)).setText("采购");
        settle();
        assertEquals("网络连接不可用，请稍后再试", ShadowToast.getTextOfLatestToast());
        onWifi();
        ((EditText) all.findViewById(R.id.et_search)).setText("采购");
        settle();
        assertEquals(Arrays.asList("采购申请"), names(all));

        listOf(todo).performItemClick(row, 1, 1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(WorkAuditDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("101", details.getStringExtra("workId"));
    }

    @Test
    public void newAuditIsSavedAsDraftThenSentToTheChosenPersonFromItsDetails() throws Exception {
        WorkAuditList list = open(WorkAuditList.class, new Intent());
        list.findViewById(R.id.right_btn).performClick();
        Intent newRequest = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(WorkAuditNew.class.getName(), newRequest.getComponent().getClassName());
        WorkAuditNew page = open(WorkAuditNew.class, newRequest);
        assertEquals("file:///android_asset/www/kmeboa/workAuditNew.html?uid=3", shadowOf((WebView) web(page)).getLastLoadedUrl());

        // the page's save button, then the page hands the new id back
        CordovaPlugin my = plugin(page, "myActivity");
        assertEquals("{\"success\":true}", call(my, "saveWorkForm",
                "{\"WorkId\":\"w1\",\"Action\":\"new\",\"WorkName\":\"设备采购\",\"Content\":\"两台服务器\"}").next());
        JsonObject work = server.find("workaudits", "ID", "w1");
        assertEquals("设备采购", work.get("WORKNAME").getAsString());
        assertEquals("张伟", work.get("ADDUSERNAME").getAsString());
        assertEquals("|3|", work.get("TODO").getAsString());
        call(my, "addWorkSuccess", "w1");
        waitFor(page::isFinishing);
        shadowOf(list).receiveResult(newRequest, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        settle();
        assertEquals("待办(1)", text(list, R.id.tv_tab1));

        // the list opens the new audit, whose page sends it on
        Intent detailsRequest = shadowOf(list).getNextStartedActivityForResult().intent;
        WorkAuditDetails details = open(WorkAuditDetails.class, detailsRequest);
        assertEquals("file:///android_asset/www/kmeboa/workAuditDetails.html?workId=w1&uid=3",
                shadowOf((WebView) web(details)).getLastLoadedUrl());
        assertTrue(pageLoad("w1").getBoolean("CanHandle"));
        my = plugin(details, "myActivity");
        Call choose = call(my, "chooseSendWorkPerson", "", "", "all");
        ShadowActivity shadow = shadowOf(details);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ChooseSendWorkPerson.class.getName(), pick.getComponent().getClassName());
        ColleagueListItem lina = new ColleagueListItem();
        lina.setUserId("5");
        lina.setName("李娜");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] {lina}).putExtra("stepType", "all"));
        JSONObject chosen = new JSONObject(choose.next());
        assertEquals("5", chosen.getString("choosePersonIds"));
        assertEquals("李娜", chosen.getString("choosePersonNames"));

        assertEquals("{\"success\":true}", call(my, "saveWorkForm",
                "{\"WorkId\":\"w1\",\"Action\":\"send\",\"Opinion\":\"请审批\",\"NextUserIds\":\"5\"}").next());
        assertEquals("|5|", work.get("TODO").getAsString());
        assertEquals("|3|", work.get("DONE").getAsString());
        assertEquals("审批中", work.get("STATE").getAsString());
        call(my, "sendWorkNotify", "5", "w1", true);
        waitFor(details::isFinishing);
        assertEquals("ReceiveWorkAuditTask#w1#3#[张伟]发送了工作审批给您。", command("5"));
        shadowOf(list).receiveResult(detailsRequest, shadow.getResultCode(), shadow.getResultIntent());
        settle();
        assertEquals("待办(0)", text(list, R.id.tv_tab1));
        assertEquals("已办(1)", text(list, R.id.tv_tab2));
    }

    @Test
    public void nextPersonOpensTheAttachmentAndFinishesTheAudit() throws Exception {
        login(5);
        JsonObject work = audit("201", "合同审批", 3, "|5|", "|3|", "2024-05-06 09:00:00");
        JsonObject attach = new JsonObject();
        attach.addProperty("Name", "合同.txt");
        attach.addProperty("Url", "/MobileUpload/WorkAudit/合同 2.txt"); // sent percent-encoded
        work.getAsJsonArray("ATTACHS").add(attach);
        Path stored = server.files().resolve("MobileUpload/WorkAudit/合同 2.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, "合同正文".getBytes(StandardCharsets.UTF_8));

        WorkAuditDetails details = open(WorkAuditDetails.class, new Intent().putExtra("workId", "201"));
        assertEquals("file:///android_asset/www/kmeboa/workAuditDetails.html?workId=201&uid=5",
                shadowOf((WebView) web(details)).getLastLoadedUrl());
        JSONObject item = pageLoad("201");
        assertEquals("合同审批", item.getString("WorkName"));
        String url = item.getJSONArray("Attachs").getJSONObject(0).getString("Url");

        // the attachment link: downloaded to the place getWorkAuditFileParam names, then opened
        // (FileProvider keeps the folders of an earlier test's app)
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        JSONObject local = new JSONObject(call(plugin(details, "ConfigHelper"), "getWorkAuditFileParam", "", "合同 2", "txt").next());
        assertFalse(local.getBoolean("isFileExist"));
        CordovaPlugin my = plugin(details, "myActivity");
        assertEquals(local.getString("fileLocalUrl"), call(my, "downloadWorkAuditAttach", url, local.getString("fileLocalUrl"), "txt").next());
        assertEquals("合同正文", new String(Files.readAllBytes(new File(local.getString("fileLocalUrl")).toPath()), StandardCharsets.UTF_8));
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // once there, the link opens it at once, also while the finish is being saved, whose answer still comes
        Call finish = call(my, "saveWorkForm", "{\"WorkId\":\"201\",\"Action\":\"finish\",\"Opinion\":\"同意\",\"NextUserIds\":\"\"}");
        call(my, "downloadWorkAuditAttach", url, local.getString("fileLocalUrl"), "txt");
        assertEquals("text/plain", shadowOf(details).getNextStartedActivity().getType());
        assertEquals("{\"success\":true}", finish.next());
        assertEquals("", work.get("TODO").getAsString());
        assertEquals("|3|,|5|", work.get("DONE").getAsString());
        assertEquals("已办结", work.get("STATE").getAsString());
        assertEquals("同意", work.getAsJsonArray("OPINIONS").get(0).getAsJsonObject().get("Opinion").getAsString());
        call(my, "sendWorkNotify", "3", "201#办结了您发起的工作审批。", true);
        waitFor(details::isFinishing);
        assertEquals("ReceiveWorkAuditTask#201#5#[李娜]办结了您发起的工作审批。", command("3"));
    }

    @Test
    public void refusedSavesFailedDownloadsAndNoNoticeToOneself() throws Exception {
        audit("101", "采购申请", 5, "|5|", "|3|", "2024-05-02 10:00:00");
        JsonObject mine = audit("102", "报销审批", 3, "|3|", "", "2024-05-01 09:00:00");
        audit("103", "别人的审批", 7, "|8|", "|7|", "2024-05-03 09:00:00");
        WorkAuditDetails details = open(WorkAuditDetails.class, new Intent().putExtra("workId", "102"));
        CordovaPlugin my = plugin(details, "myActivity");

        assertEquals("请输入标题", refusal(my,
                "{\"WorkId\":\"w2\",\"Action\":\"new\",\"WorkName\":\" \",\"Content\":\"\"}"));
        assertNull(server.find("workaudits", "ID", "w2"));
        assertEquals("您不是当前处理人", refusal(my,
                "{\"WorkId\":\"101\",\"Action\":\"send\",\"Opinion\":\"\",\"NextUserIds\":\"7\"}"));
        assertEquals("请选择下一步处理人", refusal(my,
                "{\"WorkId\":\"102\",\"Action\":\"send\",\"Opinion\":\"\",\"NextUserIds\":\"\"}"));
        assertEquals("|3|", mine.get("TODO").getAsString());
        // an audit the user has no part in is not shown to him
        assertNull(pageLoad("103"));
        assertNotNull(pageLoad("101"));

        // a missing attachment: the page is told, nothing is left behind
        String local = ToolHelper.getAppCacheDirectoryPath(app) + "/Download/gone.txt";
        assertTrue(call(my, "downloadWorkAuditAttach", "/MobileUpload/WorkAudit/gone.txt", local, "txt").next().startsWith("error:"));
        assertFalse(new File(local).exists());

        // the starter finishing his own audit sends himself no notice
        call(my, "sendWorkNotify", "3", "102#办结了您发起的工作审批。", true);
        waitFor(details::isFinishing);
        assertNull(command("3"));
    }
}
