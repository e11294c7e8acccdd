package net.pelvonia.android.work.article;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <文章/新闻列表>
 */
public class ArticleMainActivity extends BaseActivity {
    /**
     * Page number sent with each request. Every fresh query resets it to 1, and only a pull-up
     * increments it.
     */
    private int currentPageIndex;
    private String type;
    private int unreadCount;
    /**
     * Rows backing the adapter. Page 1 replaces the contents and later pages append to it.
     */
    protected List<ArticleModel> mListDate;
    protected ListView mActualListView;
    private PullToRefreshListView lstData;
    private InputMethodManager imm;
    private ArticleListAdapter mAdapter;
    private TextView txtTitle;
    private EditText txtSearch;
    private CheckBox chkOnlyShowUnRead;
    private ArticleModel currentSelectedItem;
    private ProgressDialog mainPd;
    private LinearLayout loadingProgress;
    // 分页标识
    private boolean canPullData = true;
    // 每页加载行数
    private final int pageSize = 10;

    /**
     * 当前是显示所有新闻还是我的收藏
     */
    public boolean showAllArticles = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_article_list);
        // 初始化页面
        init();
    }

    /**
     * 初始化页面
     */
    private void init() {
        // Shown once here and dismissed on every task result, whatever the result code.
        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在加载数据，请稍候...");
        mainPd.show();
        // 标题
        txtTitle = (TextView) findViewById(R.id.tv_title);
        // 获取页面需要显示的数据类型
        int articleType = getIntent().getIntExtra("ArticleType", 0);
        if (articleType == 0)
            type = "单位要闻";
        else if (articleType == 1)
            type = "行业新闻";
        else if (articleType == 2)
            type = "学习资料";
        // 类型
        txtTitle.setText(type);
        // Keeps the keyboard hidden when the screen opens and pans the window rather than resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 只看未读
        chkOnlyShowUnRead = (CheckBox) findViewById(R.id.cb_onlyUnRead);
        // Checking the box always reloads page 1 of the full list, even while favorites are shown.
        chkOnlyShowUnRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPageIndex = 1;
                canPullData = true;
                String param = getArticleParam();
                new ArticleListDownTask(ArticleMainActivity.this, "list", param);
            }
        });
        // 搜索框
        txtSearch = (EditText) findViewById(R.id.et_search);
        txtSearch.setCursorVisible(false);
        // Returns false so the EditText still handles the touch itself.
        txtSearch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                txtSearch.setCursorVisible(true);// 再次点击显示光标
                return false;
            }
        });
        // Every text change reloads page 1 for the current mode, so each keystroke starts a new
        // request.
        txtSearch.addTextChangedListener(watcher);
        // 数据列表
        lstData = (PullToRefreshListView) findViewById(R.id.listview);
        ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("上拉查看更多记录...");
        endLabels.setRefreshingLabel("正在加载，请稍后...");
        endLabels.setReleaseLabel("放开加载更多...");
        // 返回按钮
        ImageButton back_btn = (ImageButton) findViewById(R.id.btn_back);
        back_btn.setOnTouchListener(ToolHelper.TouchDark);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showAllArticles) {
                    finish();
                } else {
                    showAllNews();
                }
            }
        });
        lstData.setMode(PullToRefreshBase.Mode.BOTH);
        lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                currentPageIndex = 1;
                canPullData = true;
                // The mode flag is switched by result code 10 in onPostExecute, not by which
                // request was sent.
                String command = showAllArticles ? "list" : "MyFavoritesList";
                String param = getArticleParam();
                new ArticleListDownTask(ArticleMainActivity.this, command, param);
            }

            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (canPullData) {
                    currentPageIndex++;
                    String command = showAllArticles ? "list" : "MyFavoritesList";
                    String param = getArticleParam();
                    new ArticleListDownTask(ArticleMainActivity.this, command, param);
                } else {
                    // Nothing more to load. This only ends the refresh started by the pull and
                    // shows the end notice.
                    handler.sendEmptyMessage(1);
                }
            }
        });
        mActualListView = lstData.getRefreshableView();
        // 点击其它区域隐藏键盘
        mActualListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so scrolling and item clicks still reach the list.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
        mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 of the refreshable list is the pull-to-refresh header, so data index
                // is position minus one.
                currentSelectedItem = mListDate.get(position - 1);
                viewArticleDetail();
            }
        });
        // 显示列表
        mListDate = new ArrayList<ArticleModel>();
        mAdapter = new ArticleNewsListAdapter(this, mListDate);
        mActualListView.setAdapter(mAdapter);
        // 滚动时背景保持透明
        mActualListView.setCacheColorHint(0);
        final ImageButton message_btn = (ImageButton) findViewById(R.id.right_btn);
        if (type.equals("行业新闻") || type.equals("单位要闻")) {
            message_btn.setVisibility(View.VISIBLE);
            message_btn.setOnTouchListener(ToolHelper.TouchDark);
            message_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArticleTopRightMenu menu = new ArticleTopRightMenu(ArticleMainActivity.this, MenuKind.LIST_HYXW);
                    menu.showAsDropDown(message_btn);
                }
            });
        } else {
            message_btn.setVisibility(View.GONE);
        }
        // Initial load is always the full list, on page 1.
        currentPageIndex = 1;
        canPullData = true;
        String param = getArticleParam();
        new ArticleListDownTask(ArticleMainActivity.this, "list", param);
    }

    // 数据已全部加载时结束刷新并提示
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Used only for message 1, sent when a pull-up finds no more pages.
            if (!Thread.currentThread().isInterrupted()) {
                lstData.onRefreshComplete();
                Toast.makeText(ArticleMainActivity.this, type + "已全部加载", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 查看新闻详情
     */
    private void viewArticleDetail() {
        Intent i = new Intent(this, ArticleDetailActivity.class);
        i.putExtra("ArticleID", currentSelectedItem.ID);
        i.putExtra("ArticleType", getIntent().getIntExtra("ArticleType", 0));
        // Only unread rows ask the detail screen to update their read state.
        i.putExtra("NeedUpdateReadState", currentSelectedItem.readState == 0);
        startActivityForResult(i, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 matches the request code used in viewArticleDetail.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // 更新未读标记
            if (currentSelectedItem.readState == 0) {
                // In unread-only mode a row that is now read no longer belongs in the list.
                if (chkOnlyShowUnRead.isChecked()) {
                    // 只显示未读文章，当然要移除
                    mListDate.remove(currentSelectedItem);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.updateItemRead(currentSelectedItem.ID);
                    mAdapter.notifyDataSetChanged();
                }
                // unreadCount is -1 when the server did not report it. Decrementing then gives -2,
                // so the title is not updated.
                unreadCount--;
                if (unreadCount >= 0)
                    txtTitle.setText(type + "(未读" + unreadCount + "条)");
            }
            // 更新收藏状态
            if (data != null && data.hasExtra("Favorite")) {
                String articleID = data.getStringExtra("ArticleID");
                Boolean isFavorite = data.getBooleanExtra("Favorite", false);
                // Only the first row with a matching ID is changed. The break right after the
                // removal ends iteration, so the loop never continues over the changed list.
                for (ArticleModel item : mListDate) {
                    if (item.ID.equals(articleID)) {
                        if (item.isAddToFavorites != isFavorite) {
                            // In favorites mode a row whose favorite flag changed is dropped
                            // rather than updated.
                            if (showAllArticles) {
                                // 需要更新
                                item.isAddToFavorites = isFavorite;
                            } else {
                                mListDate.remove(item);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        }
    }
    
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            currentPageIndex = 1;
            canPullData = true;
            String command = showAllArticles ? "list" : "MyFavoritesList";
            String param = getArticleParam();
            new ArticleListDownTask(ArticleMainActivity.this, command, param);
        }
    };

    /**
     * 根据状态信息更新标识状态
     */
    public void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 加载所有新闻
     */
    public void showAllNews() {
        currentPageIndex = 1;
        canPullData = true;
        String param = getArticleParam();
        new ArticleListDownTask(ArticleMainActivity.this, "list", param);
    }

    /**
     * 显示我的收藏
     */
    public void showMyFavorites() {
        // setChecked does not fire the click listener, so this sends no extra list request. It
        // also makes the favorites request carry onlyShowUnRead false.
        currentPageIndex = 1;
        canPullData = true;
        if (chkOnlyShowUnRead.isChecked())
            chkOnlyShowUnRead.setChecked(false);

        String param = getArticleParam();
        new ArticleListDownTask(ArticleMainActivity.this, "MyFavoritesList", param);
    }

    /**
     * 设置列表所有新闻为已读
     */
    public void setAllReaded() {
        // -1 (count not reported) is treated like zero and nothing is sent.
        if (unreadCount > 0) {
            String param = getReadStateParam();
            new ArticleListDownTask(ArticleMainActivity.this, "AllReadState", param);
        } else {
            Toast.makeText(ArticleMainActivity.this, "无未读新闻", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be called only with a non-empty list, because it reads the last row's updateTime. If
     * parsing fails, the current time is used instead.
     */
    private String getRefreshLabel() {
        Date date = null;
        try {
            SimpleDateFormat sDateFormat = ToolHelper.dateFormater3.get();
            date = sDateFormat.parse(mListDate.get(mListDate.size() - 1).updateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String label = "查看早于："
                + DateUtils.formatDateTime(this, date != null ? date.getTime() : System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)
                + "的新闻";
        return label;
    }

    public String getReadStateParam() {
        try {
            int articleType = getIntent().getIntExtra("ArticleType", 0);
            JSONObject object = new JSONObject();
            object.put("type", articleType);
            return (object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns "" if building the JSON fails.
     */
    private String getArticleParam() {
        try {
            int articleType = getIntent().getIntExtra("ArticleType", 0);
            JSONObject object = new JSONObject();
            object.put("onlyShowUnRead", chkOnlyShowUnRead.isChecked());
            object.put("condition", txtSearch.getText());
            object.put("type", articleType);
            object.put("pageIndex", currentPageIndex);
            object.put("pageSize", pageSize);
            return (object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In favorites mode Back returns to the full list instead of closing. Returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (showAllArticles) {
                finish();
            } else {
                showAllNews();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 文章数据下载任务
     */
    class ArticleListDownTask extends ArticleDownTask {
        public ArticleListDownTask(Context context, String command, String params) {
            super(context, command, params);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(ArticleResultSet result) {
            // Ends both the initial dialog and any pull refresh before the result is handled.
            mainPd.dismiss();
            lstData.onRefreshComplete();
            /**
             * Resultcode值说明 -1:网络错误 0:服务器异常 1：OK
             * 4:设置已读成功 10:显示我的收藏
             */
            switch (result.resultCode) {
                case -1:
                    Toast.makeText(ArticleMainActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;

                case 0:
                    Toast.makeText(ArticleMainActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                case 10:
                    // Page 1 replaces the list. Later pages append to it.
                    if (currentPageIndex == 1) {
                        mListDate.clear();
                    }
                    mListDate.addAll(result.articleList);
                    mAdapter.notifyDataSetChanged();
                    if (currentPageIndex > 1) {
                        // 不在第一页时，列表定位到新加载的第一行
                        mActualListView.setSelection(mListDate.size() - result.articleList.size());
                    }
                    unreadCount = result.unreadCount;
                    if (unreadCount != -1)
                        txtTitle.setText(type + "(未读" + unreadCount + "条)");
                    ILoadingLayout endLabels = lstData.getLoadingLayoutProxy(false, true);
                    // A short page ends paging, e.g. 7 rows with pageSize 10. The notice is
                    // skipped only for the first page of a fresh query.
                    if ((result.articleList.size() == 0) || (result.articleList.size() < pageSize)) {
                        endLabels.setLastUpdatedLabel(type + "已全部加载");
                        if (canPullData && currentPageIndex <= 1) {
                        } else {
                            Toast.makeText(ArticleMainActivity.this, type + "已全部加载", Toast.LENGTH_SHORT).show();
                        }
                        canPullData = false;
                    } else {
                        if (mListDate.size() > 0) {
                            endLabels.setLastUpdatedLabel(getRefreshLabel());
                        }
                    }
                    // 查看收藏时显示收藏夹标题并隐藏只看未读
                    if (result.resultCode == 10) {
                        txtTitle.setText(type + "(收藏夹)");
                        if (showAllArticles) {
                            showAllArticles = false;
                            chkOnlyShowUnRead.setVisibility(View.GONE);
                        }
                    } else {
                        if (!showAllArticles) {
                            showAllArticles = true;
                            chkOnlyShowUnRead.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case 4:
                    // Marks only the rows already loaded. Later pages come from the server.
                    for (Iterator<ArticleModel> iterator = mListDate.iterator(); iterator.hasNext(); ) {
                        ArticleModel item = iterator.next();
                        item.readState = 1;
                    }
                    unreadCount = 0;
                    mAdapter.notifyDataSetChanged();
                    txtTitle.setText(type + "(未读" + unreadCount + "条)");
                    Toast.makeText(ArticleMainActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
                    // The home page count is updated only for the 单位要闻 type.
                    if (type.equals("单位要闻")) {
                        // 更新首页提醒数量
                        OfflineMsgHelper.updateHomePageNum(ArticleMainActivity.this, 7, 1);
                    }
                    break;
            }
        }
    }
}
