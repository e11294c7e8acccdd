/*
 * Shows a multi-select list of approval candidates and returns the chosen ones to the caller.
 * Candidate IDs come from the current user's approver ID string. On a pool thread, each ID is
 * looked up in the local colleague database, turned into a list item, and stored in both a master
 * list and the display list the adapter shows. Worker threads only post message codes to
 * searchHandler, which does all UI work: 0 shows the spinner, 1 binds or refreshes the adapter and
 * title, and 7 redraws one avatar. Typing filters the display list from the master list, and the
 * adapter calls back into chooseColleague and chooseJudge.
 */
package net.pelvonia.android.overseas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.pelvonia.android.adapters.ListMultiChooseApprovalPersonDataViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

/**
 * 类描述：多选可选审核人员列表
 */
public class MultiChooseApprovalPerson extends BaseActivity {
    private ConnectivityManager sockMan;
    private ListView listColleagueInfo;
    /**
     * List the adapter displays; message 1 refills it in place from the list that initData or
     * searchData built, so the adapter keeps the same reference and notifyDataSetChanged is
     * enough to refresh it.
     */
    private ArrayList<ColleagueListItem> mDataArrays;
    private ArrayList<ColleagueListItem> mDataSearchGroupArrays;// 搜索出来分组的List
    /**
     * Master list filled once by addDataForAdapter; every search and every clearing of the search
     * box rebuilds mDataArrays from it without touching the database.
     */
    private ArrayList<ColleagueListItem> mOrignalArrays;
    /**
     * Items currently ticked, seeded with items whose IDs appear in checkPersons; its size drives
     * the OK button label and its contents become the result.
     */
    private ArrayList<ColleagueListItem> mChoosedColleague;
    private ListMultiChooseApprovalPersonDataViewAdapter mAdapter;
    private TextView mTitle;
    /**
     * Count of child rows (display mode 2) currently shown, written into the title when message 1
     * is handled.
     */
    private int personTotleNum = 0;
    private EditText txtSearch;
    private Button btnOk;
    private String userHeadPicCache;
    private String checkPerson;//传过来的默认选择人员ID，逗号分割
    private String[] checkPersons;//传过来的默认选择人员ID，逗号分割
    private String[] checkPersonstemp;
    /**
     * From the Intent extra "isMust"; any non-zero value makes chooseJudge reject user ID "3".
     */
    private int isMust = 0;
    private String type;
    private Object[] cobjs;
    protected ProgressDialog pd;
    private static String TAG = "MultiChooseApprovalPerson";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colleague_info_list_approval_person_multi);

        // 设置软键盘不显示
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // 获取用户头像的缓存路径
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(MultiChooseApprovalPerson.this)
                + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

        // The lists must exist before the pool task starts, since initData writes to them off the
        // UI thread.
        mDataArrays = new ArrayList<ColleagueListItem>();
        mOrignalArrays = new ArrayList<ColleagueListItem>();
        mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
        mChoosedColleague = new ArrayList<ColleagueListItem>();
        // 设置加载动画Dialog
        pd = new ProgressDialog(MultiChooseApprovalPerson.this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在加载人员数据，请稍候...");
        pd.setCancelable(false);
        // Shown before any work starts and dismissed when message 1 is handled after the data is
        // bound.
        pd.show();
        // initView must run first: it reads checkPerson and splits checkPersons, which
        // addDataForAdapter relies on, and it sets btnOk, which the message 1 handler uses.
        initView();
        // Passing false makes initData build the items from the database and makes the handler
        // create the adapter.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initData(false);
            }
        });
    }

    /**
     * 描述：Init页面UI
     */
    private void initView() {
        listColleagueInfo = (ListView) findViewById(R.id.listColleagueAppPersonInfo);
        mTitle = (TextView) findViewById(R.id.tv_title);
        // 返回按钮(左上角)
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiChooseApprovalPerson.this.finish();
            }
        });

        // checkPerson is dereferenced directly below, so the caller must pass this extra; an empty
        // string means nothing is preselected.
        checkPerson = getIntent().getStringExtra("checkPerson");
        isMust = getIntent().getIntExtra("isMust", 0);
        type = getIntent().getStringExtra("type");

        // For example, "12,40" splits into {"12","40"}; an empty string leaves checkPersons null,
        // and addDataForAdapter tests for that same empty string before calling isContainUser.
        if (!checkPerson.equals("")) {
            checkPersons = checkPerson.split(",");
        }

        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnTouchListener(ToolHelper.TouchDark);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtSearch.setCursorVisible(false);
                // Pressing OK with nothing chosen only shows a toast, and the screen stays open.
                if (mChoosedColleague.size() == 0) {
                    Toast.makeText(MultiChooseApprovalPerson.this, "请至少选择一个人", Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent();
                    // The chosen items go back as an Object[] under the key "chooseList" with
                    // RESULT_OK.
                    i.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
                    MultiChooseApprovalPerson.this.setResult(RESULT_OK, i);
                    MultiChooseApprovalPerson.this.finish();
                }
            }
        });

        // ///实现加载搜索
        txtSearch = (EditText) findViewById(R.id.et_search);
        txtSearch.setCursorVisible(false);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 如果搜索框内容为空，则加载所有联系人
                if (txtSearch.getText().toString().equals("")) {
                    // An empty box restores the full list through initData(true), which copies the
                    // master list back and recounts.
                    MainActivity.singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            initData(true);
                        }
                    });
                } else {
                    // Non-empty text is filtered on the single-thread pool, so keystroke tasks run
                    // in submission order; each task reads the box again when it runs, so it may
                    // filter on newer text than the keystroke that queued it.
                    MainActivity.singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            searchData(txtSearch.getText().toString());
                        }
                    });
                }
            }
        });
        txtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The cursor appears only after a touch and is hidden again by OK and by
                // chooseColleague; returning false lets the EditText still handle the touch.
                txtSearch.setCursorVisible(true);
                return false;
            }
        });
    }

    /**
     * 描述：Init页面数据
     */
    private void initData(boolean isSearch) {
        // Re-shows the spinner; the what=1 message sent at the end dismisses it.
        searchHandler.sendEmptyMessage(0);
        ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
        Bundle searchBundle = new Bundle();
        searchBundle.putBoolean("isSearch", isSearch);

        // False on the first load builds items from the database; true copies every master item
        // back, so with three candidates the title again shows 3.
        if (!isSearch) {
            addDataForAdapter();
        } else {
            // 为搜索准备数据
            personTotleNum = 0;
            for (ColleagueListItem entity : mOrignalArrays) {
                shown.add(entity);
                if (entity.getDisplayMode() == 2) {
                    personTotleNum++;
                }
            }
        }
        // The isSearch flag tells the handler whether to create a new adapter or only notify the
        // existing one.
        Message msg = searchHandler.obtainMessage();
        msg.what = 1;
        msg.obj = shown; // the shown list is replaced on the UI thread (case 1, search)
        msg.setData(searchBundle);
        msg.sendToTarget();
    }


    /**
     * 描述：准备Adapter需要用的数据
     */
    private void addDataForAdapter() {
        try {
            // Approver IDs arrive comma-separated; for example, "5,12" yields two candidates,
            // minus the current user.
            String usrids = CurrentUser.getOverWorkApprovePersonIds();
            String[] usrsidarr = usrids.split(",");

            for (String id : usrsidarr
                    ) {
                if(id.equals(CurrentUser.getUserId())) continue;

                // A non-numeric ID, or one with no local colleague record, is skipped, and the
                // remaining IDs are still loaded.
                ColleagueInfo colleague;
                try {
                    colleague = DBManager.getInstance(this).queryColleagueByUserId(Integer.parseInt(id));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                if (colleague == null) continue;
                ColleagueListItem entity = new ColleagueListItem();
                // 列表显示模式:child
                entity.setDisplayMode(2);
                // The local avatar path built below is the cache folder, then the user ID, then
                // the resource extension; downloadUserHeadFromServer writes the file there.
                entity.setUserId(String.valueOf(colleague.userId));
                entity.setPhone(colleague.cellPhone);
                entity.setUserLoginName(colleague.userLoginName);
                // 设置本地保存头像的路径
                entity.setLocalHeadFile(userHeadPicCache + entity.getUserId()
                        + getString(R.string.user_head_extension));
                entity.setHeadCacheUrl(userHeadPicCache);
                entity.setName(colleague.realName);
                entity.setPost(colleague.post);
                entity.setNotifyId(colleague.userId);
                // Preselection: a matching item starts ticked and already counts in
                // mChoosedColleague, so with two matching IDs the button later reads 确定(2).
                if(!checkPerson.equals("")) {
                    if (isContainUser(String.valueOf(colleague.userId))) {
                        entity.setIsChecked(true);
                        mChoosedColleague.add(entity);
                    }
                }
                // The same object goes into both lists, so state stored on the item survives
                // filtering and clearing the filter.
                mDataArrays.add(entity);
                mOrignalArrays.add(entity);
                personTotleNum++;
            }
            // This message carries no bundle, so getBoolean reads isSearch as false and the
            // handler binds an adapter; initData then posts its own message 1 as well.
            searchHandler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            searchHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Linear scan with exact string equality; requires checkPersons to be non-null, which holds
     * whenever checkPerson is non-empty.
     */
    private boolean isContainUser(String usrid){
        boolean isContain = false;
        for (String user: checkPersons
             ) {
            if (user.equals(usrid)){
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * 描述：搜索数据
     */
    private void searchData(String key) {
        searchHandler.sendEmptyMessage(0);
        ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
        personTotleNum = 0;
        for (ColleagueListItem entity : mOrignalArrays) {

            if (entity.getDisplayMode() == 2) {

                // Only child rows (mode 2) are matched; name and phone are matched
                // case-sensitively and the login name case-insensitively, so the key "LI" matches
                // login "lilei".
                if (entity.getName().contains(key)
                        || entity.getUserLoginName().toLowerCase().contains(key.toLowerCase())
                        || entity.getPhone().contains(key)) {
                    shown.add(entity);
                    personTotleNum++;
                }
            }
        }
        mDataSearchGroupArrays.clear();
        // Always flagged as a search, so the handler only refills mDataArrays and calls
        // notifyDataSetChanged on the adapter that already holds it.
        Message msg = searchHandler.obtainMessage();
        msg.what = 1;
        msg.obj = shown; // the shown list is replaced on the UI thread (case 1, search)
        Bundle searchBundle = new Bundle();
        searchBundle.putBoolean("isSearch", true);
        msg.setData(searchBundle);
        msg.sendToTarget();
    }

    /**
     * 描述：该分组是否已经被插入了
     */
    private boolean isGroupAdded(ArrayList<ColleagueListItem> arrayList, int group_id) {
        // Returns true at the first item with the given group ID; an empty list gives false.
        for (ColleagueListItem entity : arrayList) {
            if (entity.getGroupId() == group_id) {
                return true;
            }
        }
        return false;
    }

    /**
     * 描述：执行UI线程功能
     */
    private Handler searchHandler = new Handler() {
        // The handler is created with the activity on the UI thread, so every case runs on the
        // main looper and may touch views and the dialog.
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    // 显示加载状态对话框
                    case 0:
                        pd.show();
                        break;
                    // 刷新用户头像
                    case 7:
                        // 查找该view在ListView里是否可见
                        String updateUserId = msg.getData().getString("userId");
                        // getChildAt only covers rows currently attached to the ListView; a stored
                        // position outside them gives null, and the row is left unchanged.
                        ColleagueListItem item = mAdapter.getItemByUserId(updateUserId);
                        if (item != null) {
                            final View v = listColleagueInfo.getChildAt(item
                                    .getListViewPosition());
                            if (v != null) {
                                mAdapter.updateItemHead(v, item);
                            }
                        }
                        break;
                    // 数据加载完成
                    case 1:

                        boolean isSearchRequest = msg.getData().getBoolean("isSearch");
                        // The first load creates the adapter over mDataArrays in mode 2 and shows
                        // the preselected count on OK; later loads reuse the adapter because the
                        // list was refilled in place.
                        if (!isSearchRequest) {
                            mAdapter = new ListMultiChooseApprovalPersonDataViewAdapter(
                                    MultiChooseApprovalPerson.this,
                                    mDataArrays, 2);

                            listColleagueInfo.setAdapter(mAdapter);
                            listColleagueInfo.setCacheColorHint(Color.TRANSPARENT);
                            if (mChoosedColleague.size() > 0) {
                                btnOk.setText("确定(" + mChoosedColleague.size() + ")");
                            }
                            // Avatar downloads start only if the message bundle sets this flag;
                            // getBoolean returns false when the key is absent.
                            boolean isFirstDownload = msg.getData().getBoolean("isFirstDownloadFromServer");
                            if(isFirstDownload){
                                // 后台异步线程下载用户头像
                                downloadUserHeadPic();
                            }
                        } else {
                            mDataArrays.clear();
                            mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
                            mAdapter.notifyDataSetChanged();
                        }
                        // Updated after every load and search; for example, a search that matches
                        // four people shows 4 in the title.
                        mTitle.setText("可选审核人员（" + personTotleNum + "人）");
                        pd.dismiss();
                        break;
                    // 数据准备出错
                    case 2:
                        pd.show();
                        break;
                    // 数据加载失败
                    case 8:
                        Toast.makeText(MultiChooseApprovalPerson.this, "数据加载失败，请重试", Toast.LENGTH_LONG)
                                .show();
                        // 关闭加载状态对话框
                        pd.dismiss();
                        break;
                    // 更新人员数据
                    case 5:
                        pd.setMessage("正在更新人员数据，请稍候...");
                        break;
                    // 网络不可用
                    case 3:
                        // 关闭加载状态对话框
                        pd.dismiss();
                        // 提示网络连接不可用，并删除本地数据
                        Toast.makeText(MultiChooseApprovalPerson.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG)
                                .show();
                        // After a network or initialization failure, both local tables are emptied
                        // once the toast is shown.
                        DBManager.getInstance(MultiChooseApprovalPerson.this).clearDepartmentTable();
                        DBManager.getInstance(MultiChooseApprovalPerson.this).clearColleagueTable();
                        break;
                    // 数据初始化失败
                    case 4:
                        // 关闭加载状态对话框
                        pd.dismiss();
                        // 提示初始化失败，并删除本地数据
                        Toast.makeText(MultiChooseApprovalPerson.this, "数据初始化失败", Toast.LENGTH_LONG)
                                .show();
                        DBManager.getInstance(MultiChooseApprovalPerson.this).clearDepartmentTable();
                        DBManager.getInstance(MultiChooseApprovalPerson.this).clearColleagueTable();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 描述：下载用户的头像
     */
    private void downloadUserHeadPic() {
        // 遍历每一行数据source
        for (final ColleagueListItem item : mDataArrays) {
                    // One task is queued per row on the fixed pool; the mode check runs inside the
                    // task, so rows that are not children only cost an empty task.
                    MainActivity.fixedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // 后台从服务器下载用户头像并刷新已经显示出来的ListView里的头像
                            if (item.getDisplayMode() == 2) {
                                downloadUserHeadFromServer(item);
                            }
                        }
                    });
        }
    }

    /**
     * 描述：后台从服务器下载用户头像并刷新已经显示出来的ListView里的头像
     */
    private void downloadUserHeadFromServer(ColleagueListItem item) {
        // The file is streamed in 1 KB chunks from server root, avatar path, user ID and extension
        // to the local path set in addDataForAdapter, replacing any older file.
        InputStream in = null;
        FileOutputStream fos = null;
        boolean isDownload = false;
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getString(R.string.user_head_server_root) + item.getUserId()
                    + getString(R.string.user_head_extension));
            in = url.openStream();
            File fileOut = new File(item.getLocaHeadFile());
            fos = new FileOutputStream(fileOut);
            int byteread = 0;
            // 分块读取并写入本地文件
            byte[] buffer = new byte[1024];
            while ((byteread = in.read(buffer)) != -1) {
                fos.write(buffer, 0, byteread);
            }
            in.close();
            fos.close();
            // This flag is reached only after every chunk is written and both streams are closed;
            // any exception leaves it false, and finally closes whatever is still open.
            isDownload = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(in);
            DownloadHelper.safeClose(fos);
        }

        // 下载失败则不需要刷新
        if (!isDownload) {
            if (fos != null) {
                new File(item.getLocaHeadFile()).delete();
            }
            return;
        }

        // 下载已经完成，发送消息来刷新界面的View
        Message msg = searchHandler.obtainMessage();
        Bundle searchBundle = new Bundle();
        searchBundle.putString("userId", item.getUserId());
        msg.setData(searchBundle);
        msg.what = 7;
        msg.sendToTarget();
    }

    /**
     * 描述：选择同事
     */
    public void chooseColleague(ColleagueListItem item, boolean isCheck) {
        // Adding does not check for duplicates and remove drops only the first equal item, so the
        // caller must report real state changes only; the label reads, for example, 确定(3), or
        // plain 确定 at zero.
        txtSearch.setCursorVisible(false);
        if (isCheck) {
            mChoosedColleague.add(item);
        } else {
            mChoosedColleague.remove(item);
        }
        if (mChoosedColleague.size() == 0) {
            btnOk.setText("确定");
        } else {
            btnOk.setText("确定(" + mChoosedColleague.size() + ")");
        }

    }

    /**
     * 描述：判断审核人是否匹配，isMust不为0且审核人用户ID为"3"时提示并返回false，否则返回true
     */
    public boolean chooseJudge(ColleagueListItem item){
        if (isMust == 0) return true;

        if (item.getUserId().equals("3")){
            // The wording depends on type: "0" and "1" pick two fixed words, and anything else a
            // third; type must be non-null whenever isMust is non-zero.
            Toast.makeText(MultiChooseApprovalPerson.this, "大于2天" + (type.equals("0") ? "请假" : (type.equals("1") ? "出差" : "未明确类型")) + "，审批人必须包括董事长", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // 清空内存
        System.gc();
        // 销毁加载状态对话框
        if (pd != null) {
            // Dismissing here keeps the dialog from outliving the activity window if loading is
            // still running.
            pd.dismiss();
        }
        super.onDestroy();
    }
}
