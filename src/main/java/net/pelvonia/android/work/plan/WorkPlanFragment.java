/*
 * Shows one tab of a paged work-plan list, loading it from the server, filtering it through a
 * search box and an unread-only checkbox, and opening a details screen when a row is tapped.
 * Background jobs on MainActivity's thread pools call initData, which checks the network,
 * downloads page 1 and posts the list to initialDataHandler. The handler dispatches on msg.what to
 * update the list, the progress views and the tab counters held by the host WorkPlanList activity.
 * Pulling up on the list runs GetMoreWorkPlanDataTask, which appends the next page until a page
 * shorter than 15 items arrives. Opening details and its result remove or mark the selected row
 * and adjust the "name#total#unread" tab strings, using the flags isRemoved and clickItemIsRed to
 * pass state between the two steps.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkPlanDataItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanListItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a WorkPlanList, because the tab-counter code casts getActivity() to it
 * and edits its mTabName list, index field and title methods.
 */
public class WorkPlanFragment extends Fragment {
    private final static String TAG = "WorkPlanFragment";
    /**
     * Taken from the "arg" fragment argument; it is sent as the viewType query value and also
     * picks which stored filter entry setWorkPlanParam replaces.
     */
    private String viewType;
    /**
     * Id of a status-bar notification to cancel when a plan is opened; 0 means there is none to
     * cancel.
     */
    private int notifyUserId = 0;
    private TextView txtTitle;
    protected ProgressDialog mainPd;
    private InputMethodManager imm;
    private ConnectivityManager sockMan;
    private EditText txtSearch;
    private CheckBox chkOnlyShowUnRead;
    private LinearLayout loadingProgress;
    private View contextView;
    private PullToRefreshListView lstData;
    private ListView mActualListView;
    private ListWorkPlanDataItemViewAdapter mAdapter;
    private ArrayList<WorkPlanListItem> mDataArrays;
    /**
     * Raw LastTimeMobile string of the last item on the most recently loaded page, which
     * getRefreshLabel turns into the pull-up hint.
     */
    private String currentEarliestDate;
    /**
     * 1-based page number sent as "pgi"; initData resets it to 1 and the pull-up task moves it
     * forward.
     */
    private int currentPageIndex;
    /**
     * Row whose details were opened last; messages 5 and 6 act on it.
     */
    private WorkPlanListItem currentSelectedItem;
    /**
     * When non-empty after loading, the matching row is opened automatically; null from the
     * arguments is normalized to "" so equals checks are possible.
     */
    private String planId = "";
    /**
     * Set back to true by each fresh load and to false once a page with fewer than 15 items, or
     * none, shows there is nothing more to fetch.
     */
    private boolean canPullData = true;
    /**
     * Keeps a second search or filter job from being queued while one is running; messages 2 and 4
     * clear it.
     */
    private boolean isSearching = false;
    /**
     * Set when an opened unread row was taken off the list at once because only unread rows were
     * shown, so the later "remove" result neither removes it again nor lowers the unread count.
     */
    private boolean isRemoved = false;
    /**
     * True when the opened row was unread and was removed rather than marked read; the "remove"
     * tab update reads it together with isRemoved.
     */
    private boolean clickItemIsRed = false;

    /**
     * Runs on the main thread and is the only place the background jobs touch views: 0 shows the
     * dialog, 1 and 4 replace the list, 2 reports an error, 3 shows the inline spinner, 5 removes
     * and 6 marks read the selected row, 7 updates the tab counters.
     */
    private Handler initialDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any exception while handling a message is caught and dropped, so one bad message
            // leaves the UI as it was.
            if (!Thread.currentThread().isInterrupted()) {
                try {
                    switch (msg.what) {
                        case 0:
                            mainPd.show();
                            break;
                        // Full load: builds a new adapter each time, unlike message 4, which
                        // reuses the existing one through notifyAdapter.
                        case 1:
                            try {
                                mDataArrays.clear();
                                mDataArrays.addAll((ArrayList<WorkPlanListItem>) msg.obj);
                                mAdapter = new ListWorkPlanDataItemViewAdapter(getActivity(), mDataArrays);
                                mActualListView.setAdapter(mAdapter);
                                mActualListView.setCacheColorHint(0);
                                mainPd.dismiss();
                                loadingProgress.setVisibility(View.GONE);
                                ILoadingLayout layoutProxy = lstData.getLoadingLayoutProxy();
                                // A page holds at most 15 items, so a shorter first page,
                                // including an empty one, means everything is loaded and further
                                // pulls are turned off.
                                if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                                    canPullData = false;
                                    layoutProxy.setLastUpdatedLabel("工作已全部加载");
                                } else {
                                    layoutProxy.setLastUpdatedLabel(getRefreshLabel());
                                }
                                //指定了planId时，自动打开详情
                                if (!planId.equals("")) {
                                    // The 2-second delay runs off the main thread before looking
                                    // the id up in the adapter; if no row carries planId, nothing
                                    // is opened.
                                    MainActivity.getScheduledThreadPool().schedule(new Runnable() {
                                        @Override
                                        public void run() {
                                            currentSelectedItem = mAdapter.getItemById(planId);
                                            if (currentSelectedItem != null) {
                                                viewWorkPlanDetails();
                                            }
                                        }
                                    }, 2, TimeUnit.SECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // Failure from initData; clearing isSearching here lets the next search or
                        // filter change run again.
                        case 2:
                            isSearching = false;
                            mainPd.dismiss();
                            loadingProgress.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                            loadingProgress.setVisibility(View.VISIBLE);
                            break;
                        // Search or filter result; the same 15-item rule as message 1 decides
                        // whether pulling up stays enabled.
                        case 4:
                            //搜索或筛选后
                            mDataArrays.clear();
                            mDataArrays.addAll((ArrayList<WorkPlanListItem>) msg.obj);
                            notifyAdapter();
                            ILoadingLayout layoutProxy2 = lstData.getLoadingLayoutProxy();
                            if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
                                canPullData = false;
                                layoutProxy2.setLastUpdatedLabel("工作已全部加载");
                            } else {
                                layoutProxy2.setLastUpdatedLabel(getRefreshLabel());
                            }
                            isSearching = false;
                            loadingProgress.setVisibility(View.GONE);
                            break;
                        case 5:
                            //从列表删除当前项
                            if (currentSelectedItem != null) {
                                // Removal is by object identity against the list, so it only
                                // affects the row object the user tapped.
                                mDataArrays.remove(currentSelectedItem);
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 6:
                            //将当前项标记为已读
                            if (currentSelectedItem != null) {
                                // Looks the row up again by id, since a reload may have replaced
                                // the list objects since the row was tapped.
                                WorkPlanListItem data = mAdapter.getItemById(currentSelectedItem.id);
                                if (data != null) {
                                    data.colorType = 1;
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                            break;
                        // Tab strings have the form "name#total#unread"; the opType in the bundle
                        // chooses which counters change.
                        case 7:
                            //更新Actionbar的名称
                            ArrayList<String> mTab = ((WorkPlanList) getActivity()).mTabName;
                            // An empty tab list means the activity has not set its tabs up yet;
                            // returning here also skips super.handleMessage.
                            if (mTab.size() == 0) {
                                //Tab未初始化，禁用操作
                                return;
                            }
                            int index = ((WorkPlanList) getActivity()).index;
                            // For example "Mine#10#3" splits into ["Mine", "10", "3"]; the entry
                            // is removed and re-inserted at the same index so the tab order is
                            // kept.
                            String[] arr = mTab.get(index).split("#");
                            int countT, countR, countU;
                            mTab.remove(index);

                            // Opening an unread row lowers only the unread count, so "Mine#10#3"
                            // becomes "Mine#10#2".
                            if (msg.getData().getString("opType").equals("unread")) {
                                countU = Integer.parseInt(arr[2]);
                                countU = countU - 1;
                                mTab.add(index, arr[0] + "#" + arr[1] + "#" + String.valueOf(countU));
                            } else {
                                // A plan completed in details leaves this tab: "Mine#10#3" becomes
                                // "Mine#9#3", or "Mine#9#2" when the unread count was not already
                                // lowered by the earlier unread step.
                                countT = Integer.parseInt(arr[1]);
                                countT = countT - 1;
                                countU = Integer.parseInt(arr[2]);
                                if (!isRemoved && clickItemIsRed) {
                                    countU = countU - 1;
                                }
                                mTab.add(index, arr[0] + "#" + String.valueOf(countT) + "#" + String.valueOf(countU));
                                //第二个Tab的总数加一
                                String[] arr1 = mTab.get(1).split("#");
                                // The total of tab 1 goes up by one, as the completed plan now
                                // counts there; its unread part is copied unchanged.
                                countR = Integer.parseInt(arr1[1]);
                                countR = countR + 1;
                                mTab.remove(1);
                                mTab.add(1, arr1[0] + "#" + String.valueOf(countR) + "#" + arr1[2]);
                            }
                            ((WorkPlanList) getActivity()).setTitleName();
                            ((WorkPlanList) getActivity()).setTabUnreadCount(index);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    //消息处理出错时忽略
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The inflated view is cached in contextView and returned again when the fragment's view is
     * recreated, so list contents and listeners survive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Detaching from the old parent is required before the same view can be added to a new
        // container; the watcher is removed here and added back in onResume.
        if (contextView != null) {
            ViewGroup parent = (ViewGroup) contextView.getParent();
            if (parent != null) {
                parent.removeView(contextView);
            }
            txtSearch.removeTextChangedListener(watcher);
            return contextView;
        }
        // First creation only: everything below wires the views once and starts the first load.
        View v = inflater.inflate(R.layout.menu3_workplan_list_data, container, false);
        contextView = v;
        try {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            sockMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // getArguments() must hold "arg"; if it is missing, the equals check on viewType
            // throws and the rest of the setup is skipped by the catch.
            Bundle bundle = getArguments();
            viewType = bundle.getString("arg");
            planId = bundle.getString("planId");
            if (planId == null) {
                planId = "";
            }
            notifyUserId = bundle.getInt("notifyUserId", 0);
            mainPd = new ProgressDialog(getActivity());
            mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mainPd.setMessage("正在加载数据，请稍候...");
            mainPd.setCancelable(false);
            loadingProgress = v.findViewById(R.id.ll_progress);
            txtTitle = getActivity().findViewById(R.id.tv_title);
            // The top-right button belongs to the activity layout, not this fragment's view, and
            // opens the drop-down menu from which a new plan can be created.
            final ImageButton btnNew = getActivity().findViewById(R.id.right_btn);
            btnNew.setOnTouchListener(ToolHelper.TouchDark);
            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WorkPlanTopRightMenu rightMenu = new WorkPlanTopRightMenu(getActivity());
                    rightMenu.showAsDropDown(btnNew);
                }
            });
            txtSearch = v.findViewById(R.id.et_search);
            // The cursor stays hidden until the search box is touched; returning false lets the
            // touch still focus the field.
            txtSearch.setCursorVisible(false);
            txtSearch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    txtSearch.setCursorVisible(true);
                    return false;
                }
            });
            chkOnlyShowUnRead = v.findViewById(R.id.cb_onlyUnRead);
            // View type "4" starts with the unread-only filter off, whatever the layout's default.
            if (viewType.equals("4")) {
                chkOnlyShowUnRead.setChecked(false);
            }
            chkOnlyShowUnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks while a search is running are ignored, so only one filter job is
                    // queued at a time.
                    if (isSearching) {
                        return;
                    }
                    isSearching = true;
                    final CheckBox chk = (CheckBox) view;
                    chk.setChecked(chk.isChecked());
                    //在新线程中处理，防止ANR
                    MainActivity.singleThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            //显示加载中提示
                            initialDataHandler.sendEmptyMessage(3);
                            //设置工作参数
                            setWorkPlanParam(chk.isChecked());
                            //获取数据
                            initData(4);
                        }
                    });
                }
            });
            //初始化列表
            lstData = v.findViewById(R.id.listview);
            //变更下拉前文字提示
            ILoadingLayout layoutProxy = lstData.getLoadingLayoutProxy();
            layoutProxy.setPullLabel("上拉查看更多记录...");
            layoutProxy.setRefreshingLabel("正在加载，请稍后...");
            layoutProxy.setReleaseLabel("放开加载更多...");
            // The pull gesture only loads older pages; the list is reloaded from page 1 through
            // initData instead.
            lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    new GetMoreWorkPlanDataTask().execute();
                }
            });
            mActualListView = lstData.getRefreshableView();
            mActualListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //点击任何列表的地方都收回键盘
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return false;
                }
            });
            // Created before the first load posts message 1, which fills this list in place so the
            // adapter and the click listener share the same object.
            mDataArrays = new ArrayList<WorkPlanListItem>();
            mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //该处的Index从1开始
                    currentSelectedItem = mDataArrays.get(position - 1);
                    //查看任务
                    viewWorkPlanDetails();
                }
            });
            //初始化数据
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    //显示加载中提示
                    initialDataHandler.sendEmptyMessage(3);
                    initData(1);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return contextView;
    }

    /**
     * Every edit saves the filter and reloads through message 4; edits made while a search is
     * running are dropped instead of queued.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (isSearching) {
                return;
            } else {
                isSearching = true;
            }
            //在新线程中处理，防止ANR
            MainActivity.singleThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    //显示加载中提示
                    initialDataHandler.sendEmptyMessage(3);
                    //设置工作参数
                    setWorkPlanParam(chkOnlyShowUnRead.isChecked());
                    //获取数据
                    initData(4);
                }
            });
        }
    };

    /**
     * Paired with onPause so the watcher only reacts to typing while the fragment is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        txtSearch.addTextChangedListener(watcher);
    }

    @Override
    public void onPause() {
        txtSearch.removeTextChangedListener(watcher);
        super.onPause();
    }

    /**
     * Message 4 and the pull-up task can run before any adapter exists, so the first call creates
     * one and later calls only refresh it.
     */
    private void notifyAdapter() {
        if (mAdapter == null) {
            mAdapter = new ListWorkPlanDataItemViewAdapter(getActivity(), mDataArrays);
            mActualListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stored filters are a set of JSON strings, one per viewType, each with the unread-only flag
     * and the search text; this replaces the entry for the current viewType.
     */
    private void setWorkPlanParam(boolean isCheck) {
        try {
            //读出过滤条件
            Set<String> set = ConfigHelper.getUserWorkPlanParam(getActivity());
            // Copies the set to an array before the loop, so the set is not changed while it is
            // being walked.
            String[] arrs = set.toArray(new String[set.size()]);
            String needRemove = "";
            for (String str : arrs) {
                JSONObject obj = new JSONObject(str);
                if (obj.getString("viewType").equals(viewType)) {
                    needRemove = str;
                    break;
                }
            }
            //删除以前的参数
            set.remove(needRemove);
            //组装新参数
            JSONObject newObj = new JSONObject();
            // The new entry is added even when no old one matched, so the first filter change for
            // a viewType creates its entry.
            newObj.put("viewType", viewType);
            newObj.put("onlyShowUnRead", isCheck);
            newObj.put("condition", txtSearch.getText());
            set.add(newObj.toString());
            ConfigHelper.setUserWorkPlanParam(getActivity(), set);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Packs the stored entries of every viewType into one JSON array, which downloadWorkPlanData
     * posts as the request body; a JSON error gives "".
     */
    private String getWorkPlanParam() {
        String result = "";
        try {
            Set<String> set = ConfigHelper.getUserWorkPlanParam(getActivity());
            String[] arrs = set.toArray(new String[set.size()]);
            JSONArray array = new JSONArray();
            for (String str : arrs) {
                JSONObject obj = new JSONObject(str);
                array.put(obj);
            }
            result = array.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * 查看任务详情
     */
    private void viewWorkPlanDetails() {
        if (notifyUserId != 0) {
            NotificationManager mNM = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            //删除通知栏
            mNM.cancel(notifyUserId);
        }

        Intent intent = new Intent(getActivity(), WorkPlanDetails.class);
        intent.putExtra("planId", currentSelectedItem.id);
        // Only rows with colorType 0 are treated as unread, so only those ask the details screen
        // to mark them read.
        intent.putExtra("needUpdateRead", currentSelectedItem.colorType == 0);
        startActivityForResult(intent, 1001);
        //同时更新未读数据
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and posts to the handler, so the list changes happen after
                // startActivityForResult returns.
                if (currentSelectedItem.colorType == 0) {
                    //更新当前列表，仅显示未读时删除，否则标记为已读
                    clickItemIsRed = true;
                    // With only unread rows shown, a read row would no longer belong in the list,
                    // so it is removed and isRemoved keeps the later result step from removing it
                    // again.
                    if (chkOnlyShowUnRead.isChecked()) {
                        isRemoved = true;
                        initialDataHandler.sendEmptyMessage(5);
                    } else {
                        isRemoved = false;
                        initialDataHandler.sendEmptyMessage(6);
                        clickItemIsRed = false;
                    }
                    //更新Actionbar的名称
                    Message msg = initialDataHandler.obtainMessage();
                    // Lowers the tab's unread count for the row just opened.
                    msg.what = 7;
                    Bundle bundle = new Bundle();
                    bundle.putString("opType", "unread");
                    msg.setData(bundle);
                    msg.sendToTarget();
                } else {
                    clickItemIsRed = false;
                }
            }
        });
    }

    /**
     * Request code 1001 is the details screen; 1002 is a newly created plan whose new id comes
     * back in the "planId" extra.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    //更新当前列表，在列表中删除
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The row may already have been removed when it was opened; message 5
                            // is skipped then so nothing else is removed.
                            if (!isRemoved) {
                                initialDataHandler.sendEmptyMessage(5);
                            }
                            //更新Actionbar的名称
                            Message msg = initialDataHandler.obtainMessage();
                            msg.what = 7;
                            Bundle bundle = new Bundle();
                            bundle.putString("opType", "remove");
                            msg.setData(bundle);
                            msg.sendToTarget();
                            // After the counters are updated, page 1 is reloaded on the
                            // single-thread pool, which queues it behind any search job already
                            // there.
                            MainActivity.singleThreadPool.execute(new Runnable() {
                               @Override
                               public void run() {
                                   //刷新列表
                                   initialDataHandler.sendEmptyMessage(3);
                                   initData(1);
                               }
                            });
                        }
                    });
                }
                break;
            case 1002:
                //新建任务后，返回打开对应的任务
                if (resultCode == Activity.RESULT_OK) {
                    //第0、3、4个Tab的总数都+1
                    ArrayList<String> mTab = ((WorkPlanList) getActivity()).mTabName;
                    int countA, countS, countC;
                    // A new plan raises the total part of tabs 0, 3 and 4 by one each, for example
                    // "All#20#5" becomes "All#21#5", leaving the unread parts as they were.
                    String[] arr = mTab.get(0).split("#");
                    mTab.remove(0);
                    countA = Integer.parseInt(arr[1]);
                    countA = countA + 1;
                    mTab.add(0, arr[0] + "#" + String.valueOf(countA) + "#" + arr[2]);

                    String[] arr3 = mTab.get(3).split("#");
                    mTab.remove(3);
                    countS = Integer.parseInt(arr3[1]);
                    countS = countS + 1;
                    mTab.add(3, arr3[0] + "#" + String.valueOf(countS) + "#" + arr3[2]);

                    String[] arr4 = mTab.get(4).split("#");
                    mTab.remove(4);
                    countC = Integer.parseInt(arr4[1]);
                    countC = countC + 1;
                    mTab.add(4, arr4[0] + "#" + String.valueOf(countC) + "#" + arr4[2]);

                    ((WorkPlanList) getActivity()).setTitleName();
                    String newId = data.getStringExtra("planId");
                    // An id of "0" means no plan to open; otherwise the new plan is opened as
                    // already read, and its own 1001 result goes through the same path as a tapped
                    // row.
                    if (!newId.equals("0")) {
                        clickItemIsRed = false;
                        //打开对应的任务
                        Intent intent = new Intent(getActivity(), WorkPlanDetails.class);
                        intent.putExtra("planId", newId);
                        intent.putExtra("needUpdateRead", false);
                        startActivityForResult(intent, 1001);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the pull-up hint from the oldest loaded date; if that date cannot be parsed,
     * earliestDate stays null and the current time is shown instead.
     */
    private String getRefreshLabel() {
        Date earliestDate = null;
        try {
            earliestDate = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long earliestDateTime = earliestDate != null ? earliestDate.getTime() : System.currentTimeMillis();
        String timeInfo = DateUtils.formatDateTime(getActivity(), earliestDateTime,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        String label = "查看早于：" + timeInfo + "的工作";
        return label;
    }

    /**
     * Called on a background thread; the type argument is the message code posted on success, 1
     * for a full load or 4 after a search.
     */
    private void initData(int type) {
        try {
            Message msg = initialDataHandler.obtainMessage();
            Bundle bundle = new Bundle();
            // No active network gives message 2 without any request being made.
            NetworkInfo net = sockMan.getActiveNetworkInfo();
            if (net == null) {
                msg.what = 2;
                bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                msg.setData(bundle);
                msg.sendToTarget();
                return;
            }
            String netWortType = net.getTypeName();
            // The type name is compared in lower case, so only a connected Wi-Fi, mobile or
            // cellular network lets the load go on; any other type also gives message 2.
            if (net.isConnected() && (netWortType.toLowerCase().equals("wifi")
                    || netWortType.toLowerCase().equals("mobile") || netWortType.toLowerCase().equals("cellular"))) {
                //do nothing
            } else {
                msg.what = 2;
                bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
                msg.setData(bundle);
                msg.sendToTarget();
                return;
            }
            // A fresh load starts again at page 1 and turns pulling back on; the handler turns it
            // off again if this page is short.
            canPullData = true;
            currentPageIndex = 1;
            ArrayList<WorkPlanListItem> workPlanList = downloadWorkPlanData(currentPageIndex);
            // Null from the download means the request failed, which is reported as a load error
            // rather than shown as an empty list.
            if (workPlanList == null) {
                msg.what = 2;
                bundle.putString("errorInfo", "加载数据失败，请稍后再试");
                msg.setData(bundle);
                msg.sendToTarget();
                return;
            }
            // An empty page leaves currentEarliestDate as it was, so the hint keeps the last known
            // date.
            if (workPlanList.size() > 0) {
                currentEarliestDate = workPlanList.get(workPlanList.size() - 1).hanlderDate;
            }
            // 列表在主线程中替换（case 1、4）
            msg.obj = workPlanList;
            // The list is handed to the main thread in msg.obj; the handler copies it into
            // mDataArrays, so the background thread never changes the shown list.
            msg.what = type;
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the request or response parsing throws, an empty list when the server
     * answers without success, and otherwise the parsed items of the requested page.
     */
    private ArrayList<WorkPlanListItem> downloadWorkPlanData(int currentPageIndex) {
        ArrayList<WorkPlanListItem> resultList = new ArrayList<WorkPlanListItem>();
        try {
            // The page, view type, user id and client key go in the query string, while the
            // filters go in the POST body.
            URL url =
                    new URL(ConfigHelper.getServerWebRoot(getActivity()) + this.getString(R.string.server_download_work_plan_data_handler) +
                            "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() +
                            "&viewType=" + viewType + "&pgi=" + currentPageIndex);
            HttpURLConnection httpConnection;
            if (ConfigHelper.getUseHttps(getActivity())) {
                // 创建信任所有证书的 HostnameVerifier 和 SSLSocketFactory
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //未使用正式证书时直接信任
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                httpConnection = httpsConnection;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    //未使用正式证书时直接信任
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                httpConnection = (HttpURLConnection) url.openConnection();
            }
            // Timeouts are stored in seconds as string resources; a value of "30" becomes 30000
            // ms.
            httpConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000/* milliseconds */);
            httpConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000/* milliseconds */);
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestMethod("POST");
            // The body is multipart by hand with the boundary "+++++": a part delimiter with "--"
            // in front, one form field named downWorkPlanDataParam holding the filter JSON, then
            // the closing delimiter with "--" after it.
            httpConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
            String jsonStr = getWorkPlanParam();
            byte[] bytesContent = ("--+++++\r\nContent-Disposition: form-data; name=\"downWorkPlanDataParam\";" +
                    "\r\n\r\n" + jsonStr).getBytes("UTF-8");
            byte[] lastBoundaryBytes = "\r\n--+++++--\r\n".getBytes("UTF-8");
            // The output stream is closed in a finally block before the response code is read,
            // which finishes sending the request body.
            httpConnection.connect();
            OutputStream os = null;
            InputStream is = null;
            String responseString = "";
            try {
                os = httpConnection.getOutputStream();
                os.write(bytesContent);
                os.write(lastBoundaryBytes);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            // For an error status, getInputStream throws, which ends in the outer catch and
            // returns null.
            final int responseCode = httpConnection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + httpConnection.getHeaderFields());
            try {
                is = httpConnection.getInputStream();
                // getContentLength is -1 when the server sends no length, so the buffer starts at
                // 1024 bytes at least and grows as needed.
                ByteArrayOutputStream responseByteTemp = new ByteArrayOutputStream(Math.max(1024, httpConnection.getContentLength()));
                byte[] bytesTemp = new byte[1024];
                int reads;
                while ((reads = is.read(bytesTemp)) > 0) {
                    responseByteTemp.write(bytesTemp, 0, reads);
                }
                responseString = responseByteTemp.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged, so large responses stay short in the log.
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
            JSONObject json = new JSONObject(responseString);
            // Both an HTTP 200 and "Result": true are needed; any other answer gives an empty
            // list, which callers treat as no more data rather than failure.
            if (responseCode == HttpsURLConnection.HTTP_OK && json.getBoolean("Result")) {
                try {
                    // MyWorkPlanList is read as a string and parsed again, so the server may send
                    // the array either as a JSON string or as an array.
                    JSONArray resultArray = new JSONArray(json.getString("MyWorkPlanList"));
                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject temp = resultArray.getJSONObject(i);
                        WorkPlanListItem obj = new WorkPlanListItem();
                        String lastTimeMobile = temp.getString("LastTimeMobile");
                        // The time is reformatted from dateFormater3 to dateFormater4 for display,
                        // while the raw string is kept in hanlderDate for getRefreshLabel.
                        String time = ToolHelper.dateFormater4.get().format(ToolHelper.dateFormater3.get().parse(lastTimeMobile));
                        // The ID field is read as a string in cloud mode and as an int otherwise,
                        // so in both cases obj.id is a string for getItemById.
                        if (ConfigHelper.getIsCloudOA(getActivity())) {
                            obj.id = temp.getString("ID");
                        } else {
                            obj.id = String.valueOf(temp.getInt("ID"));
                        }
                        obj.title = temp.getString("Title");
                        obj.lastUser = temp.getString("LastUser");
                        obj.lastTime = time;
                        // colorType 0 marks an unread row; message 6 sets it to 1 once the row is
                        // opened.
                        obj.colorType = temp.getInt("ColorType");
                        //辅助信息
                        obj.hanlderDate = lastTimeMobile;
                        resultList.add(obj);
                    }
                } catch (JSONException ex) {
                    // A bad item stops the loop but keeps the items parsed before it, so a partial
                    // page is returned instead of null.
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return resultList;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads the next page on a background thread and appends it to the list on the main thread
     * when done.
     */
    private class GetMoreWorkPlanDataTask extends AsyncTask<Void, Void, List<WorkPlanListItem>> {
        @Override
        protected List<WorkPlanListItem> doInBackground(Void... params) {
            try {
                // Once pulling is off, no request is made and an empty list is returned, which
                // shows the "all loaded" message again.
                if (canPullData) {
                    currentPageIndex++;
                    ArrayList<WorkPlanListItem> workPlanList = downloadWorkPlanData(currentPageIndex);
                    // The page number is rolled back after a failure, so the next pull asks for
                    // the same page again.
                    if (workPlanList == null) {
                        currentPageIndex--;
                        return null;
                    }
                    if (workPlanList.size() > 0) {
                        currentEarliestDate = workPlanList.get(workPlanList.size() - 1).hanlderDate;
                    }
                    return workPlanList;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached when pulling is off or an exception was thrown; an empty result counts as
            // the end of the data.
            return new ArrayList<WorkPlanListItem>();
        }

        @Override
        protected void onPostExecute(List<WorkPlanListItem> result) {
            try {
                ILoadingLayout layoutProxy = lstData.getLoadingLayoutProxy();
                // Null means the request failed; pulling stays enabled so the user can try again.
                if (result == null) {
                    Toast.makeText(getActivity(), "加载数据失败，请稍后再试", Toast.LENGTH_SHORT).show();
                } else if (result.size() > 0) {
                    mDataArrays.addAll(result);
                    notifyAdapter();
                    mActualListView.setSelection(lstData.getBottom());
                    // A short but non-empty page is added and the "all loaded" label is shown, but
                    // canPullData stays true, so the next pull makes one more request, gets an
                    // empty page and turns pulling off.
                    if (result.size() < 15) {
                        Toast.makeText(getActivity(), "工作已全部加载", Toast.LENGTH_SHORT).show();
                        layoutProxy.setLastUpdatedLabel("工作已全部加载");
                    } else {
                        layoutProxy.setLastUpdatedLabel(getRefreshLabel());
                    }
                } else {
                    canPullData = false;
                    Toast.makeText(getActivity(), "工作已全部加载", Toast.LENGTH_SHORT).show();
                    layoutProxy.setLastUpdatedLabel("工作已全部加载");
                }
                // Called on every outcome so the pull indicator is reset and another pull is
                // accepted.
                lstData.onRefreshComplete();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }
}
