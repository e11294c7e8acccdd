package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.work.audit.ChooseSendWorkPerson;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The shared pickers: each downloads the directory into an empty database and returns what is chosen. */
public class ColleaguePickersTest extends OaTest {

    @Before
    public void freshDatabaseOnWifi() throws Exception {
        DBManager.releaseInstance();
        onWifi();
        login(3);
    }

    /** The shown row of the colleague, as the list lays it out. */
    private static android.view.View row(Activity activity, String userId) {
        ListView list = (ListView) activity.findViewById(R.id.listColleagueInfo);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ColleagueListItem item = (ColleagueListItem) list.getAdapter().getItem(i);
            if (item.getDisplayMode() == 2 && item.getUserId().equals(userId))
                return list.getChildAt(i - list.getFirstVisiblePosition());
        }
        fail("no row for user " + userId);
        return null;
    }

    private static void click(Activity activity, String userId) {
        row(activity, userId).findViewById(R.id.rl_ColleagueItem).performClick();
    }

    private static List<String> chosenIds(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<String> ids = new ArrayList<>();
        for (Object item : (Object[]) shadow.getResultIntent().getSerializableExtra("chooseList"))
            ids.add(((ColleagueListItem) item).getUserId());
        return ids;
    }

    @Test
    public void colleagueInfoListDownloadsDirectoryAndReturnsTheOneChosen() throws Exception {
        ColleagueInfoList picker = open(ColleagueInfoList.class, new Intent()
                .putExtra("isSingleChoose", true).putExtra("singleContainCommon", false).putExtra("showTitle", "选择投诉对象"));

        // the directory went from the server into T_Department and T_Colleagues
        assertEquals(1, DBManager.getInstance(app).queryCompanyDepartment().size());
        assertEquals(3, DBManager.getInstance(app).queryDepartmentByParentId(1).size());
        assertEquals(2, DBManager.getInstance(app).queryColleagueByGroupId(16).size());
        assertEquals("选择投诉对象", ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());

        click(picker, "7");
        assertTrue(picker.isFinishing());
        ColleagueListItem chosen = (ColleagueListItem) shadowOf(picker).getResultIntent().getSerializableExtra("chooseEntity");
        assertEquals("7", chosen.getUserId());
        assertEquals("王强", chosen.getName());
    }

    @Test
    public void choosePersonOrGroupReturnsPreCheckedAndChosenColleagues() throws Exception {
        ChoosePersonOrGroup picker = open(ChoosePersonOrGroup.class, new Intent().putExtra("checkPerson", "5"));
        // everyone but the user (3)
        assertEquals("可选人员（3人）", ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((CheckBox) row(picker, "5").findViewById(R.id.cb_choose)).isChecked());

        click(picker, "7");
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(java.util.Arrays.asList("5", "7"), chosenIds(picker));

        // 57, pre-checked as a leave passes it (no last comma) and taken off: my groups tick no 5 in its place
        JsonObject colleague57 = server.find("users", "USERID", 8).deepCopy();
        colleague57.addProperty("USERID", 57);
        DBManager.getInstance(app).addColleaguesFromJsonString("[" + colleague57 + "]");
        myTeamGroup();
        ChoosePersonOrGroup again = open(ChoosePersonOrGroup.class, new Intent().putExtra("checkPerson", "57"));
        click(again, "57");
        settle();
        again.findViewById(R.id.cb_myCustomGroup).performClick();
        settle();
        again.findViewById(R.id.btn_ok).performClick();
        assertEquals("请至少选择一个人", ShadowToast.getTextOfLatestToast());
    }

    /** My team group 项目组 of 3, 5 and 7 in the local tables. */
    private void myTeamGroup() {
        DBManager.getInstance(app).addCustomGroupFromJsonString("[{\"ID\":\"g1\",\"GROUPNAME\":\"项目组\",\"MANAGERUSERID\":3,"
                + "\"MANAGERUSERNAME\":\"张伟\",\"CREATETIME\":\"2024-01-02 10:00:00\",\"NOTIFYID\":200001}]");
        DBManager.getInstance(app).addCustomGroupPeopleFromJsonString("[{\"USERID\":3,\"GROUPID\":\"g1\",\"JOINTIME\":\"\"},"
                + "{\"USERID\":5,\"GROUPID\":\"g1\",\"JOINTIME\":\"\"},{\"USERID\":7,\"GROUPID\":\"g1\",\"JOINTIME\":\"\"}]");
    }

    @Test
    public void choosePersonOrGroupReturnsAWholeCustomGroup() throws Exception {
        myTeamGroup();
        ChoosePersonOrGroup picker = open(ChoosePersonOrGroup.class, new Intent().putExtra("checkPerson", ""));
        // 刘洋 (8), in no group, stays chosen when the list shows my groups
        click(picker, "8");
        settle(); // lays the list out before the box empties it on the worker thread
        picker.findViewById(R.id.cb_myCustomGroup).performClick();
        settle();
        assertEquals("可选人员（2人）", ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());

        // the group's box chooses its members but me
        ListView list = (ListView) picker.findViewById(R.id.listColleagueInfo);
        shadowOf(list).populateItems();
        assertEquals("项目组（共2人）", ((ColleagueListItem) list.getAdapter().getItem(0)).getGroupName());
        list.getChildAt(0).findViewById(R.id.cb_chooseAll).performClick();
        settle();
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(java.util.Arrays.asList("8", "5", "7"), chosenIds(picker));
    }

    @Test
    public void choosePersonOrGroupRules() throws Exception {
        // a leave of more than 2 days: the chairman (user 3) can't be taken off the approvers
        login(8);
        ChoosePersonOrGroup picker = open(ChoosePersonOrGroup.class,
                new Intent().putExtra("checkPerson", "3").putExtra("isMust", 1).putExtra("type", "0"));
        click(picker, "3");
        assertEquals("大于2天的请假，审批人必须包括董事长", ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBox) row(picker, "3").findViewById(R.id.cb_choose)).isChecked());

        // at least one person must be chosen
        ChoosePersonOrGroup empty = open(ChoosePersonOrGroup.class, new Intent().putExtra("checkPerson", ""));
        empty.findViewById(R.id.btn_ok).performClick();
        assertEquals("请至少选择一个人", ShadowToast.getTextOfLatestToast());
        assertTrue(!empty.isFinishing());
    }

    @Test
    public void chooseSendWorkPersonLeavesOutLimitedPersonsAndEchoesTheStep() throws Exception {
        myTeamGroup();
        ChooseSendWorkPerson picker = open(ChooseSendWorkPerson.class, new Intent().putExtra("limitGroupId", "")
                .putExtra("limitPerson", "5").putExtra("checkPerson", "").putExtra("stepType", "2"));
        // neither the user (3) nor the limited person (5) is offered
        ListView list = (ListView) picker.findViewById(R.id.listColleagueInfo);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ColleagueListItem item = (ColleagueListItem) list.getAdapter().getItem(i);
            if (item.getDisplayMode() == 2)
                offered.add(item.getUserId());
        }
        assertEquals(java.util.Arrays.asList("7", "8"), offered);

        click(picker, "8");
        // 王强 (7) is added from my group; 刘洋 (8), in no group, stays chosen
        settle(); // lays the list out before the box empties it on the worker thread
        picker.findViewById(R.id.cb_myCustomGroup).performClick();
        settle();
        click(picker, "7");
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(java.util.Arrays.asList("8", "7"), chosenIds(picker));
        assertEquals("2", shadowOf(picker).getResultIntent().getStringExtra("stepType"));
    }

    @Test
    public void failedDownloadTellsTheUserAndLeavesTheDirectoryEmpty() throws Exception {
        server.stop();
        open(ColleagueInfoList.class, new Intent());
        assertEquals("数据初始化失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, DBManager.getInstance(app).queryCompanyDepartment().size());
    }
}
