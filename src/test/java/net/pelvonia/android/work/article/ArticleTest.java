package net.pelvonia.android.work.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.main.AppHome;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.announce.AnnounceAdd;
import net.pelvonia.android.work.announce.AnnounceMainPager;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Articles and news: list, favourites, mark all read, the red dot; comments; detail, convert, attachments. */
public class ArticleTest extends OaTest {

    @Before
    public void wifiAndLogin() throws Exception {
        onWifi();
        login(8);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
    }

    /** The titles of the article list, an unread (red) one marked '*', a favourite (red dot) '♥'. */
    private static String rows(Activity activity) {
        ListView list = list(activity);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (!(list.getItemAtPosition(i) instanceof ArticleModel))
                continue;
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.tv_title);
            rows.append(rows.length() > 0 ? "," : "").append(title.getText()).append(title.getCurrentTextColor() == 0xffff0000 ? "*" : "")
                    .append(row.findViewById(R.id.tv_favorite).getVisibility() == View.VISIBLE ? "♥" : "");
        }
        return rows.toString();
    }

    /** The comments the list shows. */
    private static int comments(Activity activity) {
        int n = 0;
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++)
            n += list(activity).getItemAtPosition(i) instanceof ArticleComment ? 1 : 0;
        return n;
    }

    private void menu(Activity activity, int button) {
        activity.findViewById(R.id.right_btn).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    private void favourite(int articleId, int userId) {
        JsonObject f = new JsonObject();
        f.addProperty("ARTICLEID", articleId);
        f.addProperty("USERID", userId);
        server.table("articleFavorites").add(f);
    }

    private boolean unread(int articleId) {
        return server.find("articles", "ID", articleId).get("TODO").getAsString().contains("|8|");
    }

    @Test
    public void listFavouritesAndMarkAllRead() throws Exception {
        favourite(1, 8);
        ArticleMainActivity news = start(ArticleMainActivity.class, new Intent());
        waitFor(() -> !rows(news).isEmpty());
        assertEquals("新办公楼投入使用*,公司召开年度工作会议*♥", rows(news));
        assertEquals("单位要闻(未读2条)", text(news, R.id.tv_title));

        ((TextView) news.findViewById(R.id.et_search)).setText("办公楼");
        waitFor(() -> rows(news).equals("新办公楼投入使用*"));
        ((TextView) news.findViewById(R.id.et_search)).setText("");
        waitFor(() -> rows(news).contains(","));

        menu(news, R.id.btn_myfavorate);
        waitFor(() -> text(news, R.id.tv_title).equals("单位要闻(收藏夹)"));
        assertEquals("公司召开年度工作会议*♥", rows(news));
        assertEquals(View.GONE, news.findViewById(R.id.cb_onlyUnRead).getVisibility());
        news.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> news.showAllArticles);
        assertFalse(news.isFinishing());

        menu(news, R.id.btnSendPublicMessage);
        waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新办公楼投入使用,公司召开年度工作会议♥", rows(news));
        assertEquals("单位要闻(未读0条)", text(news, R.id.tv_title));
        assertFalse(unread(1) || unread(2));
        assertTrue(unread(3)); // industry news stay unread
        menu(news, R.id.btnSendPublicMessage);
        assertEquals("无未读新闻", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragTheRedDotAwayToUnfavourite() throws Exception {
        favourite(2, 8);
        // the frame's and the home page's news entries open it
        for (Activity page : new Activity[] { start(AppMainFrame.class, new Intent()), start(AppHome.class, new Intent()) }) {
            page.findViewById(R.id.rl_UnitNews).performClick();
            assertEquals(NewsListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        }
        NewsListActivity news = start(NewsListActivity.class, new Intent());
        waitFor(() -> !rows(news).isEmpty());
        TextView dot = (TextView) list(news).findViewWithTag("0");
        int[] at = new int[2];
        dot.getLocationInWindow(at);
        float x = at[0] + dot.getWidth() / 2f, y = at[1] + dot.getHeight() / 2f;

        // let go near the dot: it comes back
        drag(news, x, y, x + 10, y + 10);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // pulled far away: the favourite is dropped
        drag(news, x, y, x - 400, y + 400);
        assertEquals(View.GONE, dot.getVisibility());
        waitFor(() -> server.table("articleFavorites").size() == 0);
        waitFor(() -> !news.mListDate.get(0).isAddToFavorites);
    }

    private static void drag(Activity activity, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void detailIsReadFavouritedAndItsAttachmentOpens() throws Exception {
        Path stored = server.files().resolve("MobileUpload/ArticleFiles/1.txt");
        Files.createDirectories(stored.getParent());
        Files.write(stored, "一楼大厅".getBytes(StandardCharsets.UTF_8));
        server.table("articleFiles").add(JsonParser.parseString("{\"ID\":\"1\",\"ARTICLEID\":2,\"File_Name\":\"平面图.txt\","
                + "\"File_Path\":\"/MobileUpload/ArticleFiles/1.txt\",\"File_Size\":2048}"));
        ArticleMainActivity news = start(ArticleMainActivity.class, new Intent());
        waitFor(() -> !rows(news).isEmpty());
        ListView rows = list(news);
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        Intent request = shadowOf(news).getNextStartedActivity();
        assertEquals("2", request.getStringExtra("ArticleID"));
        assertTrue(request.getBooleanExtra("NeedUpdateReadState", false));

        ArticleDetailActivity detail = start(ArticleDetailActivity.class, new Intent(request));
        ListView files = (ListView) detail.findViewById(R.id.file_list_view);
        waitFor(() -> files.getAdapter().getCount() == 1 && !text(detail, R.id.tv_cTitle).isEmpty()
                && shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        assertFalse(unread(2));
        assertEquals("新办公楼投入使用", text(detail, R.id.tv_cTitle));
        assertEquals("发布人：李娜", text(detail, R.id.tv_name));
        assertEquals("各部门于本月内完成搬迁。", text(detail, R.id.tv_content).trim());
        assertEquals("评论(0)", text(detail, R.id.tv_commentCount));

        menu(detail, R.id.btn_favorate);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.table("articleFavorites").size());
        shadowOf(news).receiveResult(request, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals("新办公楼投入使用♥,公司召开年度工作会议*", rows(news));
        assertEquals("单位要闻(未读1条)", text(news, R.id.tv_title));
        menu(detail, R.id.btn_removeFromFavorate);
        waitFor(() -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, server.table("articleFavorites").size());
        assertFalse(shadowOf(detail).getResultIntent().getBooleanExtra("Favorite", true));

        View row = files.getAdapter().getView(0, null, files);
        assertEquals("平面图.txt [2K] (未下载)", ((TextView) row.findViewById(R.id.tv_filename)).getText().toString());
        files.performItemClick(row, 0, 0);
        File local = new File(ToolHelper.getAppCacheDirectoryPath(app) + "/Download/平面图_1.txt");
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("一楼大厅", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());

        ArticleDetailActivity missing = start(ArticleDetailActivity.class, new Intent().putExtra("ArticleID", "99"));
        waitFor(() -> "服务器异常，操作失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(missing.article);
    }

    @Test
    public void industryNewsConvertToLearningMaterialsOnce() throws Exception {
        ArticleDetailActivity detail = start(ArticleDetailActivity.class, new Intent().putExtra("ArticleID", "3").putExtra("ArticleType", 1));
        waitFor(() -> detail.article != null);
        for (String toast : new String[] { "已转为学习资料", "该文章已在学习资料中" }) {
            menu(detail, R.id.btn_change);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        }
        JsonObject material = server.find("articles", "SOURCEID", 3);
        assertEquals(2, material.get("TYPE").getAsInt());
        assertEquals("行业标准修订发布", material.get("TITLE").getAsString());

        // learning materials have no menu, and are not converted again
        ArticleDetailActivity study = start(ArticleDetailActivity.class, new Intent().putExtra("ArticleID", "4").putExtra("ArticleType", 2));
        assertEquals(View.GONE, study.findViewById(R.id.right_btn).getVisibility());
        ArticleMainActivity materials = start(ArticleMainActivity.class, new Intent().putExtra("ArticleType", 2));
        waitFor(() -> !rows(materials).isEmpty());
        assertEquals("行业标准修订发布,安全生产知识手册*", rows(materials)); // read by who converted it
    }

    @Test
    public void readAndPostComments() throws Exception {
        ArticleDetailActivity detail = start(ArticleDetailActivity.class, new Intent().putExtra("ArticleID", "1"));
        waitFor(() -> detail.article != null);
        detail.findViewById(R.id.tv_commentCount).performClick();
        Intent request = shadowOf(detail).getNextStartedActivity();
        ArticleCommentsListActivity comments = start(ArticleCommentsListActivity.class, new Intent(request));
        waitFor(() -> comments.findViewById(R.id.tv_none).getVisibility() == View.VISIBLE);

        comments.findViewById(R.id.bt_send).performClick(); // nothing typed: nothing sent
        ((TextView) comments.findViewById(R.id.et_content)).setText("会议精神要落实");
        comments.findViewById(R.id.bt_send).performClick();
        waitFor(() -> comments(comments) == 1);
        assertEquals(1, server.table("articleComments").size());
        JsonObject stored = server.table("articleComments").get(0).getAsJsonObject();
        assertEquals("8", stored.get("USERID").getAsString());
        assertEquals("1", stored.get("ARTICLEID").getAsString());
        View row = list(comments).getAdapter().getView(1, null, list(comments));
        assertEquals("#1 刘洋 会议精神要落实", text(row, R.id.tv_number) + " " + text(row, R.id.tv_name) + " " + text(row, R.id.tv_content));
        assertEquals("", text(comments, R.id.et_content));
        assertEquals(Activity.RESULT_OK, shadowOf(comments).getResultCode());

        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> text(detail, R.id.tv_commentCount).equals("评论(1)"));

        // ten a page: a pull up loads the rest
        for (int i = 0; i < 10; i++) {
            server.table("articleComments").add(JsonParser.parseString("{\"ID\":" + (i + 2) + ",\"ARTICLEID\":1,\"USERID\":3,"
                    + "\"TIME\":\"2024-05-01 10:00:00\",\"CONTENT\":\"第" + i + "条\"}"));
        }
        ArticleCommentsListActivity paged = start(ArticleCommentsListActivity.class, new Intent(request));
        waitFor(() -> comments(paged) == 10);
        PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(paged.findViewById(R.id.listview), "mOnRefreshListener2");
        pull.onPullUpToRefresh(null);
        waitFor(() -> comments(paged) == 11);
    }

    @Test
    public void announcementScreensOpenTheMenu() throws Exception {
        AnnounceMainPager pager = start(AnnounceMainPager.class, new Intent());
        MainActivity.cachedThreadPool.shutdown(); // its lists load there
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        menu(pager, R.id.btnAddAnnounce);
        assertEquals(AnnounceAdd.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.btn_favorate).getVisibility());
        menu.findViewById(R.id.btnVideo).performClick();
        assertTrue(pager.isFinishing());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
