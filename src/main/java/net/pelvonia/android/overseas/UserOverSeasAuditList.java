/*
 * Shows the current user's overseas-trip approval list for one year and month, with four state
 * counters that filter the list when tapped. onCreate takes the year and month from the intent
 * extras or from the current GMT+8 date, then runs initData on MainActivity.cachedThreadPool.
 * initData posts a multipart request, parses the JSON reply into OverSeasApplicationItem objects
 * and hands them to processHandler on the main thread. When the list is not empty, processHandler
 * shows it and starts initMySeasAuditTjInfo, whose counts reach searchAttendanceListHandler to
 * paint the counters. mDataArrays is shared between the worker and main threads and is locked on
 * itself.
 */
package net.pelvonia.android.overseas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListOverSeasApplicationViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOverSeasAuditList extends BaseActivity {
    /**
     * Log tag for the response code, headers and body prefix logged by both network methods.
     */
    private static String TAG = "UserOverSeasAuditList";

    // 时间格式化工具
    private final static SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set by initData from the server's "IsEmpty" field before message 1 is sent. A value of 1
     * means a list was parsed and is shown; any other value shows the hint panel and zeroed
     * counters.
     */
    private int IsEmpty = 0;// 是否为空
    /**
     * Written as 1 to 4 by the four counter click handlers, matching the counter that was tapped
     * last.
     */
    private int isClickQuery = 0;

    // 当前选中的申请
    private OverSeasApplicationItem currentSelectedItem;

    private ListView listApplication;
    private LinearLayout ll_YearMonth, ll_Hint, ll_List;
    private LinearLayout ll_pending, ll_successPend, ll_failurePned, ll_over;
    private TextView tv_qyear, tv_qmonth, tv_pending, tv_failurepend, tv_successpend, tv_over;
    private TextView tv_Select1, tv_Select2, tv_Select3, tv_Select4, tv_HintDate;
    /**
     * mAdapter backs the full list and mAdapterquery backs a filtered list. Both are swapped into
     * the same ListView.
     */
    private ListOverSeasApplicationViewAdapter mAdapter, mAdapterquery;

    /**
     * Full result of the last successful load. It is refilled in place under its own lock in
     * processHandler case 1, so its identity must never change: the adapter, the click listener
     * and the stats worker all hold this same object.
     */
    private ArrayList<OverSeasApplicationItem> mDataArrays;
    /**
     * Rebuilt on every counter tap. While the filtered adapter is shown, the item click listener
     * takes positions from this list.
     */
    private ArrayList<OverSeasApplicationItem> mDataArraysquery;

    /**
     * Filled from the "applicationId" extra when the activity is started with extras.
     */
    private String applicationId = "";

    // 查询用参数
    private String queryyear, querymonth;

    /**
     * Shown at start-up and by message 0 of either handler. It is dismissed when results or errors
     * arrive and in onDestroy.
     */
    protected ProgressDialog pd;
    /**
     * Replaced by the counts list in searchAttendanceListHandler case 2, in the order pending,
     * approved, rejected, self-approved. initMySeasAuditTjInfo has a local variable of the same
     * name that hides this field.
     */
    List<Integer> listtj = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_audit_info_list);

        // 应用图形化组件
        listApplication = (ListView) findViewById(R.id.listOverSeasApplication);
        ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
        tv_qyear = (TextView) findViewById(R.id.tv_qyear);
        tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
        tv_pending = (TextView) findViewById(R.id.tv_pending);
        tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
        tv_successpend = (TextView) findViewById(R.id.tv_successpend);
        tv_over = (TextView) findViewById(R.id.tv_pendingself);
        ll_pending = (LinearLayout) findViewById(R.id.ll_pending);
        ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);
        ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);
        ll_over = (LinearLayout) findViewById(R.id.ll_pendingself);

        ll_Hint = (LinearLayout) findViewById(R.id.ll_Hint);
        tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
        tv_Select1 = (TextView) findViewById(R.id.tv_select1);
        tv_Select2 = (TextView) findViewById(R.id.tv_select2);
        tv_Select3 = (TextView) findViewById(R.id.tv_select3);
        tv_Select4 = (TextView) findViewById(R.id.tv_select4);
        ll_List = (LinearLayout) findViewById(R.id.ll_List);
        // 初始化队列
        mDataArrays = new ArrayList<OverSeasApplicationItem>();

        // 初始化进度对话框
        pd = new ProgressDialog(this);
        // The dialog cannot be cancelled and is shown before the first request starts, so the user
        // waits for the first load.
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在加载数据，请稍候...");
        pd.setCancelable(false);
        pd.show();
        // With extras, the year, month and application id come from the caller. Without extras,
        // the current month is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            queryyear = extras.getString("qyear");
            querymonth = extras.getString("qmonth");
            applicationId = extras.getString("applicationId");
        } else {
            // Time uses a zero-based month, so 1 is added: a Time month of 0 becomes the query
            // month "1".
            Time now = new Time("GMT+8");
            now.setToNow();
            int nyear = now.year;
            int nmonth = now.month + 1;
            queryyear = String.valueOf(nyear).toString();
            querymonth = String.valueOf(nmonth).toString();
        }
        // The labels show the query values with the 年 and 月 suffixes. searchAttendanceListHandler
        // case 2 sets them again after initData may have replaced the values with the ones the
        // server echoed.
        tv_qyear.setText(queryyear + "年");
        tv_qmonth.setText(querymonth + "月");
        initView();
        // 设置时间变量
        tv_qyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserOverSeasAuditList.this, DialogHistoryList.class);
                intent.putExtra("stype", "5");
                intent.putExtra("qyear", queryyear);
                startActivityForResult(intent, 1143);
            }
        });
        tv_qmonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(UserOverSeasAuditList.this, DialogHistoryList.class);
                intent.putExtra("stype", "5");
                intent.putExtra("qyear", queryyear);
                startActivityForResult(intent, 1143);
            }
        });
        // 加载出差申请记录
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                initData(0);
            }
        });
    }

    /**
     * Wires the back button, which finishes the activity, and gives it ToolHelper.TouchDark as its
     * touch listener.
     */
    private void initView() {
        ImageButton btnReturn = (ImageButton) findViewById(R.id.btn_back);
        btnReturn.setOnTouchListener(ToolHelper.TouchDark);
        // 离开活动
        btnReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This handler is created during construction on the main thread, so its messages run there.
     * Message 0 shows the dialog, message 1 carries the loaded list in obj, and message 2 shows
     * the error text from the "info" key.
     */
    private Handler processHandler = new Handler() {
        // 2.定义消息处理方法
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:// 显示进度条对话框
                        pd.show();
                        break;
                    case 1:// 重新显示列表
                        // The list is cleared and refilled under its own lock instead of being
                        // replaced. The stats worker, which locks the same object, therefore never
                        // sees half a list, and the existing references stay valid.
                        synchronized (mDataArrays) {
                            mDataArrays.clear();
                            mDataArrays.addAll((ArrayList<OverSeasApplicationItem>) msg.obj);
                        }
                        // IsEmpty was written by the worker before it sent this message. Each
                        // successful non-empty load builds a new adapter and a new listener, which
                        // also replaces any filtered view.
                        if (IsEmpty == 1) {
                            mAdapter = new ListOverSeasApplicationViewAdapter(UserOverSeasAuditList.this, mDataArrays);
                            listApplication.setAdapter(mAdapter);
                            listApplication.setCacheColorHint(0);
                            listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    currentSelectedItem = mDataArrays.get(position);
                                    viewApplicationDetails();
                                }
                            });
                            // 加载统计数据
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    initMySeasAuditTjInfo(0);
                                }
                            });
                            ll_List.setVisibility(View.VISIBLE);
                            ll_Hint.setVisibility(View.GONE);
                        } else {
                            // For an empty result, zeros are sent straight to case 2. The counters
                            // reset to "0" and the year and month labels refresh without a second
                            // request.
                            searchAttendanceListHandler.obtainMessage(2, Arrays.asList(0, 0, 0, 0)).sendToTarget();
                            ll_Hint.setVisibility(View.VISIBLE);
                            ll_List.setVisibility(View.GONE);
                        }

                        // The dialog is closed here even when the stats request is still running.
                        // The stats result in case 2 updates the counters without touching the
                        // dialog.
                        pd.dismiss();

                        // 请求我当前位置信息
                        OfflineMsgHelper.requestMyCurrentLocation(UserOverSeasAuditList.this);
                        break;
                    case 2:
                        // 显示数据获取失败提示
                        pd.dismiss();
                        // Holds the "info" text that initData puts in the failure message.
                        Bundle error = msg.getData();
                        Toast.makeText(UserOverSeasAuditList.this, error.getString("info"), Toast.LENGTH_LONG).show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the main thread. Message 0 shows the dialog, 2 paints the counters from four
     * integers, 3 closes the dialog after a stats failure, and 4 filters mDataArrays by the state
     * given in "SearchType".
     */
    private Handler searchAttendanceListHandler = new Handler() {
        // 2.定义消息处理方法
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:// 显示进度条对话框
                        pd.show();
                        break;
                    case 2:
                        // obj must be a List<Integer> with at least four entries: pending,
                        // approved, rejected, self-approved. Fewer entries throw
                        // IndexOutOfBoundsException on the main thread.
                        listtj = (List<Integer>) msg.obj;
                        // Every selection marker, background and number is reset first, so a
                        // highlight or count from an earlier load or filter does not carry over.
                        tv_Select1.setVisibility(View.GONE);
                        tv_Select2.setVisibility(View.GONE);
                        tv_Select3.setVisibility(View.GONE);
                        tv_Select4.setVisibility(View.GONE);
                        ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));

                        tv_pending.setText("0");
                        tv_successpend.setText("0");
                        tv_failurepend.setText("0");
                        tv_over.setText("0");
                        tv_qyear.setText(queryyear + "年");
                        tv_qmonth.setText(querymonth + "月");
                        // Only non-zero counts get a colour and a number. Zero counts stay "0",
                        // the text the click handlers check to ignore taps. For example, counts
                        // [2,0,1,0] colour the pending and rejected boxes and leave the other two
                        // neutral.
                        if (listtj.get(0) > 0) {
                            ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
                            tv_pending.setText(listtj.get(0).toString());
                        }
                        if (listtj.get(1) > 0) {
                            ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
                            tv_successpend.setText(listtj.get(1).toString());
                        }
                        if (listtj.get(2) > 0) {
                            ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
                            tv_failurepend.setText(listtj.get(2).toString());
                        }
                        if (listtj.get(3) > 0) {
                            ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_successpend));
                            tv_over.setText(listtj.get(3).toString());
                        }
                        break;
                    case 3:
                        pd.dismiss();
                        break;
                    case 4:
                        // SearchType 0 to 3 picks a state label. Any other value leaves an empty
                        // string, so only items whose state is empty would match.
                        int sType = msg.getData().getInt("SearchType");
                        String sApplicationState = "";
                        switch (sType) {
                            case 0:
                                sApplicationState = "审批中";
                                break;
                            case 1:
                                sApplicationState = "审批通过";
                                break;
                            case 2:
                                sApplicationState = "审批不通过";
                                break;
                            case 3:
                                sApplicationState = "我已审批";
                                break;
                        }
                        // Matching items are copied field by field into new objects, so the
                        // filtered list does not share item instances with mDataArrays.
                        mDataArraysquery = new ArrayList<OverSeasApplicationItem>();
                        for (int i = 0; i < mDataArrays.size(); i++) {
                            String OverSeasState = mDataArrays.get(i).overSeasState;
                            if (mDataArrays.get(i).overSeasState.equals(sApplicationState)) {
                                OverSeasApplicationItem item = new OverSeasApplicationItem();
                                item.id = mDataArrays.get(i).id;
                                item.applySubmitDate = mDataArrays.get(i).applySubmitDate;
                                item.applyUserId = mDataArrays.get(i).applyUserId;
                                item.applyUserName = mDataArrays.get(i).applyUserName;
                                item.applyGroupName = mDataArrays.get(i).applyGroupName;
                                item.applyDate = mDataArrays.get(i).applyDate;
                                item.overSeasReasons = mDataArrays.get(i).overSeasReasons;
                                item.overSeasStartTime = mDataArrays.get(i).overSeasStartTime;
                                item.overSeasEndTime = mDataArrays.get(i).overSeasEndTime;
                                item.overSeasAddress = mDataArrays.get(i).overSeasAddress;
                                item.overSeasSubsidiesIndex = mDataArrays.get(i).overSeasSubsidiesIndex;
                                item.overSeasSubsidies = mDataArrays.get(i).overSeasSubsidies;
                                item.overSeasInLat = mDataArrays.get(i).overSeasInLat;
                                item.overSeasInLng = mDataArrays.get(i).overSeasInLng;
                                item.overSeasCoordinate = mDataArrays.get(i).overSeasCoordinate;
                                item.isOffDutyDay = mDataArrays.get(i).isOffDutyDay;
                                item.overSeasTime = mDataArrays.get(i).overSeasTime;
                                item.overSeasState = mDataArrays.get(i).overSeasState;
                                item.ApprovalSlef = mDataArrays.get(i).ApprovalSlef;
                                item.overSeasSubmitInLat = mDataArrays.get(i).overSeasSubmitInLat;
                                item.overSeasSubmitInLng = mDataArrays.get(i).overSeasSubmitInLng;
                                item.overSeasSubmitCoordinate = mDataArrays.get(i).overSeasSubmitCoordinate;
                                item.mainIndex = mDataArrays.get(i).mainIndex;
                                item.approvalIDGroup = mDataArrays.get(i).approvalIDGroup;
                                item.overSeasExpectEndTime = mDataArrays.get(i).overSeasExpectEndTime;
                                item.IsOver = mDataArrays.get(i).IsOver;
                                item.ApprovalID = mDataArrays.get(i).ApprovalID;
                                mDataArraysquery.add(item);
                            }
                        }
                        // The filtered adapter replaces the full one, and the new listener indexes
                        // mDataArraysquery so taps match the visible rows. The full list comes
                        // back only when initData reloads.
                        mAdapterquery = new ListOverSeasApplicationViewAdapter(UserOverSeasAuditList.this, mDataArraysquery);
                        listApplication.setAdapter(mAdapterquery);
                        listApplication.setCacheColorHint(0);
                        listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                currentSelectedItem = mDataArraysquery.get(position);
                                viewApplicationDetails();
                            }
                        });
                        // Closes the dialog that the click handler's message 0 opened just before
                        // this message.
                        pd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Items in the 审批中 state open UserOverSeasAuditNew with the item serialized under
     * "selectedItem", using request code 1001. Every other state opens the read-only
     * UserOverSeasInfo by id with no result. This includes the 我已审批 state that initData sets on
     * the user's own approvals.
     */
    private void viewApplicationDetails() {
        if (currentSelectedItem.overSeasState.equals("审批中")) {
            // 启动新活动体
            Intent intent = new Intent(this, UserOverSeasAuditNew.class);
            // 设置参数
            Bundle bundle = new Bundle();
            bundle.putSerializable("selectedItem", currentSelectedItem);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1001);
        } else {
            // 启动查询活动体
            Intent intent = new Intent();
            intent.setClass(UserOverSeasAuditList.this, UserOverSeasInfo.class);
            intent.putExtra("applicationId", currentSelectedItem.id);
            startActivity(intent);
        }

    }

    /**
     * Request 1001 comes back from the approval screen and request 1143 from the year/month
     * picker. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1001) {
            // After an approval, OfflineMsgHelper updates the attendance module and home page
            // counters, then the list reloads with loadType 1.
            if (resultCode == RESULT_OK) {
                // 更新考勤总模块的数据
                OfflineMsgHelper.updateAttandenceModuleNum(UserOverSeasAuditList.this, 2,
                        1);
                // 更新主界面的数据
                OfflineMsgHelper.updateHomePageNum(UserOverSeasAuditList.this, 6, 1);
                // 刷新列表数据
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        initData(1);
                    }
                });

            }
        }
        // If the picker returns no intent, the old year and month are kept but the list still
        // reloads.
        if (requestCode == 1143) { // 确定
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    queryyear = intent.getStringExtra("qyear");
                    querymonth = intent.getStringExtra("qmonth");
                }
                // 加载出差申请记录
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                        initData(0);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before destruction keeps its window from outliving the activity.
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    /**
     * Takes a View, so it fits as a view click handler. A counter showing "0" ignores taps. The
     * worker only queues message 0 and then message 4 with SearchType 0, so the dialog shows first
     * and the filtering itself runs on the main thread.
     */
    public void onPendingClick(View v) {
        if (!tv_pending.getText().toString().equals("0")) {
            isClickQuery = 1;
            tv_Select1.setVisibility(View.VISIBLE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.GONE);
            tv_Select4.setVisibility(View.GONE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putInt("SearchType", 0);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            });
        }

    }

    ;

    /**
     * Same flow as onPendingClick for the approved counter, using marker two and SearchType 1.
     */
    public void onSuccessPendClick(View v) {
        if (!tv_successpend.getText().toString().equals("0")) {
            isClickQuery = 2;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.VISIBLE);
            tv_Select3.setVisibility(View.GONE);
            tv_Select4.setVisibility(View.GONE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putInt("SearchType", 1);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            });
        }

    }

    ;

    /**
     * Same flow for the rejected counter, using marker three and SearchType 2.
     */
    public void onFailurePnedClick(View v) {
        if (!tv_failurepend.getText().toString().equals("0")) {
            isClickQuery = 3;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.VISIBLE);
            tv_Select4.setVisibility(View.GONE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putInt("SearchType", 2);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            });
        }

    }

    ;

    /**
     * Same flow for the self-approved counter, using marker four and SearchType 3.
     */
    public void onOverClick(View v) {
        if (!tv_over.getText().toString().equals("0")) {
            isClickQuery = 4;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.GONE);
            tv_Select4.setVisibility(View.VISIBLE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle data = new Bundle();
                    data.putInt("SearchType", 3);
                    msg.setData(data);
                    msg.sendToTarget();
                }
            });
        }

    }

    ;

    // 加载出差审批列表
    private void initData(int loadType) {
        // 发送处理开始的消息
        processHandler.sendEmptyMessage(0);
        // 请求是否成功的标识变量
        boolean bResult = false;
        // Items are gathered locally and handed over only in message 1, so the main thread never
        // sees a half-parsed list. The query string carries the client key, the user id and the
        // query year and month.
        ArrayList<OverSeasApplicationItem> items = new ArrayList<OverSeasApplicationItem>();
        try {
            // 定义发送的URL
            URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_down_over_seas_audit_list_handler) + "?" + "key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear
                    + "&qmonth=" + querymonth);
            // 定义连接的方式
            HttpURLConnection connection = null;
            // ConfigHelper.getUseHttps picks the connection type. Both branches end in one
            // HttpURLConnection, so the request code after this point is shared.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                HttpsURLConnection conn_https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn_https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }

                connection = conn_https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            // The timeout resources are in seconds and are multiplied to milliseconds, so "30"
            // gives 30000 ms. A non-numeric resource throws NumberFormatException, which is caught
            // below and reported as a failed load.
            connection.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            connection.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            // The body is a single multipart field: the boundary line, a Content-Disposition
            // header, a blank line and a fixed value, then the closing "\r\n--+++++--\r\n" written
            // separately.
            String BOUNDARY = "+++++";
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder builder = new StringBuilder();
            builder.append("--").append(BOUNDARY).append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append("downloadOverSeasApplicationInfo")
                    .append("\";")
                    .append("\r\n");
            builder.append("\r\n");
            builder.append("IWantToMyOverSeasApplicationList");
            byte[] data = builder.toString().getBytes("UTF-8");
            byte[] ending = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            OutputStream outputStream = null;
            InputStream inputStream = null;
            connection.connect();
            // The output stream is closed before the response is read. getResponseCode then blocks
            // until the server replies.
            try {
                outputStream = connection.getOutputStream();
                outputStream.write(data);
                outputStream.write(ending);
                outputStream.flush();
            } finally {
                DownloadHelper.safeClose(outputStream);
            }

            // For an error status, getInputStream throws IOException. The catch below turns that
            // into the failure message.
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);

            Map<String, List<String>> headers = connection.getHeaderFields();
            Log.d(TAG, "response headers: " + headers);

            String responseString;
            try {
                inputStream = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes or more. The loop stops when read returns -1 at the end of the
                // stream.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int size;
                while ((size = inputStream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, size);
                }
                responseString = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d(TAG, "got response from server");
            // Only the first 256 characters of the body are logged, or fewer if the body is
            // shorter.
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));

            JSONObject jsonResult = new JSONObject(responseString);
            // 返回请求处理的结果
            if (responseCode == 200 && jsonResult.getBoolean("Result")) {
                // The server's echoed year and month overwrite the query values, so the labels and
                // the later stats request use the server's values.
                queryyear = String.valueOf(jsonResult.getInt("qyear"));
                querymonth = String.valueOf(jsonResult.getInt("qmonth"));
                IsEmpty = jsonResult.getInt("IsEmpty");
                if (IsEmpty == 1) {
                    // The list is read as a string and parsed again into a JSONArray.
                    JSONArray jsonApplications = new JSONArray(jsonResult.getString("MyOverSeasApplicationList"));
                    for (int i = 0; i < jsonApplications.length(); i++) {
                        JSONObject jsonApplication = jsonApplications.getJSONObject(i);
                        OverSeasApplicationItem item = new OverSeasApplicationItem();
                        item.id = jsonApplication.getString("ID");
                        item.applyUserId = jsonApplication.getInt("USERID");
                        item.applyUserName = jsonApplication.getString("APPLYUSERNAME");
                        item.applyGroupName = jsonApplication.getString("APPLYGROUPNAME");
                        // An empty SUBMITAPPLYTIME gives an empty date. Any other value must match
                        // IN_DATE_FORMAT, or ParseException fails the whole load.
                        item.applyDate = jsonApplication.getString("SUBMITAPPLYTIME").isEmpty() ? "" :
                                DATE_FORMAT.format(IN_DATE_FORMAT.parse(jsonApplication.getString("SUBMITAPPLYTIME")));

                        item.overSeasReasons = jsonApplication.getString("OVERSEASREASONS");
                        item.overSeasStartTime = jsonApplication.getString("OVERSEASSTARTTIME");
                        item.overSeasEndTime = jsonApplication.getString("OVERSEASENDTIME");
                        item.overSeasAddress = jsonApplication.getString("OVERSEASADDRESS");
                        item.overSeasSubsidiesIndex = jsonApplication.getString("OVERSEASSUBSIDIESINDEX");
                        item.overSeasSubsidies = jsonApplication.getString("OVERSEASSUBSIDIES");
                        item.overSeasInLat = jsonApplication.getString("OVERSEASINLAT");
                        item.overSeasInLng = jsonApplication.getString("OVERSEASINLNG");
                        item.overSeasCoordinate = jsonApplication.getString("OVERSEASCOORDINATE");
                        item.isOffDutyDay = jsonApplication.getString("ISOFFDUTYDAY");
                        item.overSeasTime = jsonApplication.getString("OVERSEASTIME");
                        item.overSeasState = jsonApplication.getString("OVERSEASSTATE");
                        item.overSeasSubmitInLat = jsonApplication.getString("OVERSEASSUBMITINLAT");
                        item.overSeasSubmitInLng = jsonApplication.getString("OVERSEASSUBMITINLNG");
                        item.overSeasSubmitCoordinate = jsonApplication.getString("OVERSEASSUBMITCOORDINATE");
                        // Unlike applyDate, this keeps the full timestamp as the server sent it.
                        item.applySubmitDate = jsonApplication.getString("SUBMITAPPLYTIME");
                        item.approvalIDGroup = jsonApplication.getString("APPROVALIDGROUP");
                        item.overSeasExpectEndTime = jsonApplication.getString("OVERSEASEXPECTENDTIME");
                        item.IsOver = jsonApplication.getInt("ISOVER");
                        item.ApprovalID = jsonApplication.getString("APPROVALID");
                        // ApprovalID is split on runs of non-digits, so "12,34;56" gives 12, 34
                        // and 56. If the current user's id is among them and the item is still
                        // 审批中, the item is relabelled 我已审批. This sends it to the read-only screen
                        // and into the self-approved count.
                        if (Arrays.asList(item.ApprovalID.split("\\D+")).contains(String.valueOf(CurrentUser.getUserId())) && item.overSeasState.equals("审批中")) {
                            item.overSeasState = "我已审批";
                            item.ApprovalSlef = "审批中|我已审批";
                            item.ApprovalSlefcount = 1;
                        } else {
                            item.ApprovalSlef = "";
                        }
                        // 设置数据的序列号
                        item.mainIndex = i;
                        items.add(item);
                    }
                }
                // Reached even when IsEmpty is not 1, so an empty month counts as a success with
                // an empty list.
                bResult = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 向处理器发送成功或失败的消息
        Message msg = processHandler.obtainMessage();
        if (!bResult) {
            Bundle data = new Bundle();
            data.putString("info", "数据获取失败，请重试");
            msg.what = 2;
            msg.setData(data);
            msg.sendToTarget();
        } else {
            msg.what = 1;
            msg.obj = items; // 列表在主线程中替换（case 1）
            Bundle data = new Bundle();
            data.putInt("loadType", loadType);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

    /**
     * Uses the same request pattern with a different handler resource and form field. sType is
     * passed back only in the bundle under "sType".
     */
    private void initMySeasAuditTjInfo(int sType) {
        // 请求是否成功的标识变量
        boolean bResult = false;
        // This local list reaches the field of the same name only when searchAttendanceListHandler
        // handles message 2.
        List<Integer> listtj = new ArrayList<Integer>();
        try {
            // 定义发送的URL
            URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_overseas_audit_main_info_handler) + "?" + "key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear
                    + "&qmonth=" + querymonth);
            // 定义连接的方式
            HttpURLConnection connection = null;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }

                HttpsURLConnection conn_https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    conn_https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }

                connection = conn_https;
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
            connection.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            String BOUNDARY = "+++++";
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            StringBuilder builder = new StringBuilder();
            builder.append("--").append(BOUNDARY).append("\r\n");
            builder.append("Content-Disposition: form-data; name=\"").append("getOverSeaslist").append("\";")
                    .append("\r\n");
            builder.append("\r\n");
            builder.append("IWantToGetOverSeasList");
            byte[] data = builder.toString().getBytes("UTF-8");
            byte[] ending = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            OutputStream outputStream = null;
            InputStream inputStream = null;
            connection.connect();
            try {
                outputStream = connection.getOutputStream();
                outputStream.write(data);
                outputStream.write(ending);
                outputStream.flush();
            } finally {
                DownloadHelper.safeClose(outputStream);
            }

            int responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);

            Map<String, List<String>> headers = connection.getHeaderFields();
            Log.d(TAG, "response headers: " + headers);

            String responseString;
            try {
                inputStream = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int size;
                while ((size = inputStream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, size);
                }
                responseString = bytes.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(inputStream);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));

            JSONObject jsonResult = new JSONObject(responseString);
            // 返回请求处理的结果
            if (responseCode == 200 && jsonResult.getBoolean("Result")) {
                listtj.clear();
                // Approved and rejected counts come from the server. Apply starts at the server's
                // value and adds each local 我已审批 item, and Pending is counted locally. For
                // example, server Apply 2 with three 审批中 items and one 我已审批 item gives Pending 3
                // and Apply 3.
                int SuccessPend = jsonResult.getInt("SuccessPend");// 审批通过
                int FailurePend = jsonResult.getInt("FailurePend");// 审批不通过
                int Apply = jsonResult.getInt("Apply");// 我已审批
                int Pending = 0;// 审批中
                // Locks on the same object as processHandler case 1, so counting never overlaps a
                // refill of the list.
                synchronized (mDataArrays) {
                    for (int i = 0; i < mDataArrays.size(); i++) {
                        if (mDataArrays.get(i).overSeasState.equals("审批中"))
                            Pending += 1;
                        if (mDataArrays.get(i).overSeasState.equals("我已审批"))
                            Apply += 1;
                    }
                }
                // The order pending, approved, rejected, self-approved must match indexes 0 to 3
                // read in case 2.
                listtj.add(Pending);
                listtj.add(SuccessPend);
                listtj.add(FailurePend);
                listtj.add(Apply);
                bResult = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 向处理器发送成功或失败的消息
        if (!bResult) {
            // On failure only the dialog is closed, and the counters keep whatever they showed
            // before.
            searchAttendanceListHandler.sendEmptyMessage(3);
        } else {
            Message msg = searchAttendanceListHandler.obtainMessage();
            msg.what = 2;
            msg.obj = listtj;
            Bundle data = new Bundle();
            data.putInt("sType", sType);
            msg.setData(data);
            msg.sendToTarget();
        }
    }

}
