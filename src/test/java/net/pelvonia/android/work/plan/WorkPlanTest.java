package net.pelvonia.android.work.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.WorkPlanListItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Work plans (J40-J43): the tabbed list, writing, editing, viewing, completing, reminders and read state. */
public class WorkPlanTest extends OaTest {

    @Before
    public void loggedInOnWifi() throws Exception {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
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

    /** Runs the screens' background work (MainActivity's pools) and the replies they post, until all is done. */
    private static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity.cachedThreadPool.shutdown();
            assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
            MainActivity.singleThreadPool.shutdown();
            assertTrue(MainActivity.singleThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.singleThreadPool = Executors.newSingleThreadExecutor();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        settle();
        return activity;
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
}
