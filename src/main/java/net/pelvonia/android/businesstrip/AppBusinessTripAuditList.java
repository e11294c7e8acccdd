/*
 * Shows the business-trip applications the current user can audit for one year and month, loaded
 * from the server, with per-state counters that filter the list. onCreate picks the year and month
 * from the launching intent or the clock, shows a blocking progress dialog and runs
 * initMyBusinesStripAuditList on the shared thread pool. That method posts a multipart request,
 * parses the JSON reply and hands the items to searchAttendanceListHandler on the main thread as
 * message 1. A non-empty list is then bound to the ListView and triggers initMyBusinesStripCount,
 * whose message 2 fills the counters. Tapping a counter filters the already-loaded items locally
 * through message 4, and tapping a row opens either the audit screen or the details screen;
 * returning from a successful audit or from the month picker reloads everything.
 */
package net.pelvonia.android.businesstrip;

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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListBusinessTripAuditAdpter;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.CurrentUser;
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

/**
 * 出差申请审批主页
 *
 */
public class AppBusinessTripAuditList extends BaseActivity {

    /**
     * Tag used by the Log.d calls in both network methods.
     */
    private static final String TAG = "AppBusinesStripList";

    /**
     * Only the four counter click handlers write this value, setting it to the state they filter
     * on.
     */
    private int isClickQuery = 0;//记录点击状态：0--全部，1--审批中，2--审批通过，3--审批不通过,4--已完结
    private LinearLayout ll_YearMonth;

    private TextView tv_qyear;//查询年
    private TextView tv_qmonth;//查询月
    private TextView tv_pending;//审批中
    private TextView tv_successpend;//审批通过
    private TextView tv_failurepend;//审批不通过
    private TextView tv_over;//已完结
    private ListView ls;

    private LinearLayout ll_pending;//审批中
    private LinearLayout ll_successPend;//审批通过
    private LinearLayout ll_failurePned;//审批不通过
    private LinearLayout ll_over;//已完结

    /**
     * Marker views under the counters. A filter click leaves at most one of them visible, and
     * message 2 hides all three again.
     */
    private TextView tv_Select1;
    private TextView tv_Select2;
    private TextView tv_Select3;
    private TextView tv_Select4;

    /**
     * Shown in place of ll_List when the server reports that the month has no applications
     * (IsEmpty other than 1).
     */
    private LinearLayout ll_Hint;
    private TextView tv_HintDate;

    private LinearLayout ll_List;
    /**
     * mAdapter backs the full list and mAdapterquery backs a filtered view. The ListView is
     * switched between them, so a row index is only meaningful against the list behind the current
     * adapter.
     */
    private ListBusinessTripAuditAdpter mAdapter;
    private ListBusinessTripAuditAdpter mAdapterquery;
    /**
     * mDataArrays keeps the items from the most recent successful load and is the only source the
     * filters read. mDataArraysquery is rebuilt on every filter click.
     */
    private ArrayList<BusinessTripItem> mDataArrays;
    private ArrayList<BusinessTripItem> mDataArraysquery;

    /**
     * Unpadded numbers as text, for example month "3" rather than "03". After a successful load
     * they hold the year and month echoed back by the server. They are written on the worker
     * thread and read on the main thread.
     */
    private String queryyear;//查询年
    private String querymonth;//查询月
    private int selectQueryIndex;
    private int selectMainIndex;

    private String applicationId = "";

    /**
     * Created and shown in onCreate, shown again by message 0, and dismissed by messages 1, 3 and
     * 4.
     */
    private ProgressDialog pdg;
    /**
     * Set by a row click just before viewApplicationDetails, which dereferences it without a null
     * check.
     */
    private BusinessTripItem currentSelectedItem;

    /**
     * Copied from the server reply on the worker thread. Handler case 1 reads it to choose between
     * binding the list and showing the empty hint.
     */
    private int IsEmpty = 0;

    /**
     * Holds the counts in the order initMyBusinesStripCount adds them: pending, approved,
     * rejected, finished.
     */
    List<Integer> listtj = new ArrayList<Integer>();//统计数据

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base activity must be set up before the layout is inflated and the views below are
        // looked up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_businesstrip_audit_list);

        ls = (ListView) findViewById(R.id.app_businesstrip_audit_list_item);

        ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
        tv_qyear = (TextView) findViewById(R.id.tv_qyear);
        tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
        tv_pending = (TextView) findViewById(R.id.tv_pending);
        tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
        tv_successpend = (TextView) findViewById(R.id.tv_successpend);

        ll_pending = (LinearLayout) findViewById(R.id.ll_pending);
        ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);
        ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);

        ll_Hint = (LinearLayout) findViewById(R.id.ll_Hint);
        tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);


        tv_Select1 = (TextView) findViewById(R.id.tv_select1);
        tv_Select2 = (TextView) findViewById(R.id.tv_select2);
        tv_Select3 = (TextView) findViewById(R.id.tv_select3);

        ll_List = (LinearLayout) findViewById(R.id.ll_List);
        mDataArrays = new ArrayList<BusinessTripItem>();
        // The dialog cannot be cancelled, so the screen stays blocked until the load succeeds
        // (message 1) or fails (message 3).
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载出差数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();
        // With extras, the caller supplies the period. A bundle that lacks these keys yields
        // nulls, which then flow into the labels and the request URL.
        Bundle bundlea = this.getIntent().getExtras();
        if (bundlea != null) {
            queryyear = bundlea.getString("qyear");
            querymonth = bundlea.getString("qmonth");
            applicationId = bundlea.getString("applicationId");
        } else {
            // Without extras, the current date in GMT+8 is used. Time.month is zero-based, so
            // month index 2 becomes "3".
            Time mTime = new Time("GMT+8");
            mTime.setToNow();
            int thisyear = mTime.year;
            int thismonth = mTime.month + 1;
            queryyear = String.valueOf(thisyear).toString();
            querymonth = String.valueOf(thismonth).toString();
        }
        tv_qyear.setText(queryyear + "年");
        tv_qmonth.setText(querymonth + "月");
        ImageButton mbtnexit = (ImageButton) findViewById(R.id.btn_back);
        mbtnexit.setOnTouchListener(ToolHelper.TouchDark);
        mbtnexit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppBusinessTripAuditList.this.finish();
            }
        });
        // Opens the period picker with type "8" and the current year. Its result comes back under
        // request code 1143 in onActivityResult.
        ll_YearMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppBusinessTripAuditList.this, DialogHistoryList.class);
                intent.putExtra("stype", "8");
                intent.putExtra("qyear", queryyear);
                AppBusinessTripAuditList.this.startActivityForResult(intent, 1143);
            }
        });
        // Network access has to stay off the main thread. Argument 0 marks the initial load.
        final Runnable loadDataRunnable = new Runnable() {
            @Override
            public void run() {
                initMyBusinesStripAuditList(0);
            }
        };
        MainActivity.cachedThreadPool.execute(loadDataRunnable);
    }

    /**
     * Chooses the screen by the item's state text. Only items in "审批中" (pending) open
     * BusinessTripAudit. That screen receives the whole serialized item and reports back under
     * code 1001. Every other state opens BusinessTripInfo with just the item ID and expects no
     * result. Requires currentSelectedItem and its state to be non-null.
     */
    private void viewApplicationDetails() {
        if (this.currentSelectedItem.BusinessTripState.equals("审批中")) {
            Intent mIntent = new Intent(AppBusinessTripAuditList.this, BusinessTripAudit.class);
            Bundle mBundle = new Bundle();
            mBundle.putSerializable("selectedItem", AppBusinessTripAuditList.this.currentSelectedItem);
            mIntent.putExtras(mBundle);
            AppBusinessTripAuditList.this.startActivityForResult(mIntent, 1001);
        } else {
            Intent mIntent = new Intent();
            mIntent.setClass(AppBusinessTripAuditList.this, BusinessTripInfo.class);
            mIntent.putExtra("applicationId", AppBusinessTripAuditList.this.currentSelectedItem.ID);
            startActivity(mIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == BaseActivity.RESULT_OK) {
            OfflineMsgHelper.updateAttandenceModuleNum(this, 9, 1);//更新考勤模块出差审批提示数目
            OfflineMsgHelper.updateHomePageNum(this, 6, 1);//更新主页提示数目
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    initMyBusinesStripAuditList(1);
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
        // The reload runs for any result code. When the picker returns no data, for example on
        // back, the same year and month are fetched again.
        if (requestCode == 1143) {
            if (data != null) {
                queryyear = data.getStringExtra("qyear");
                querymonth = data.getStringExtra("qmonth");
            }
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    initMyBusinesStripAuditList(0);
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
    }

    // 点击处理
    public void onPendingClick(View v) {
        if (!tv_pending.getText().toString().equals("0")) {
            isClickQuery = 1;
            tv_Select1.setVisibility(View.VISIBLE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.GONE);
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    AppBusinessTripAuditList.this.searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("SearchType", 0);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
    }

    /**
     * Same flow as onPendingClick, filtering on SearchType 1 (approved) and showing the second
     * marker.
     */
    public void onSuccessPendClick(View v) {
        if (!tv_successpend.getText().toString().equals("0")) {
            isClickQuery = 2;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.VISIBLE);
            tv_Select3.setVisibility(View.GONE);
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    AppBusinessTripAuditList.this.searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("SearchType", 1);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
    }

    /**
     * Same flow as onPendingClick, filtering on SearchType 2 (rejected) and showing the third
     * marker.
     */
    public void onFailurePnedClick(View v) {
        if (!tv_failurepend.getText().toString().equals("0")) {
            isClickQuery = 3;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.VISIBLE);
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    AppBusinessTripAuditList.this.searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("SearchType", 2);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
    }
    /**
     * Same flow as the other counter clicks, using SearchType 3 (finished), with all three markers
     * hidden.
     */
    public void onOverClick(View v) {
        if (!tv_over.getText().toString().equals("0")) {
            isClickQuery = 4;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.GONE);
            final Runnable loadDataRunnable = new Runnable() {
                @Override
                public void run() {
                    AppBusinessTripAuditList.this.searchAttendanceListHandler.sendEmptyMessage(0);
                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("SearchType", 3);
                    msg.setData(mBundle);
                    msg.sendToTarget();
                }
            };
            MainActivity.cachedThreadPool.execute(loadDataRunnable);
        }
    }

    /**
     * Built as a field of the activity on the main thread, so every message runs on the UI thread
     * even when it is sent from the pool. Codes: 0 show the dialog, 1 full list loaded, 2 counts
     * loaded, 3 request failed, 4 filter by state.
     */
    private Handler searchAttendanceListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                // message will still be delivered even if thread was
                // explicitly interrupted and future messages from
                // sub-threads should be ignored now...
            } else {
                switch (msg.what) {
                    case 0: {
                        pdg.show();
                        break;
                    }
                    case 1: {
                        // The list's contents are replaced in place, so the object behind the
                        // current adapter keeps its identity across reloads.
                        mDataArrays.clear();
                        mDataArrays.addAll((ArrayList<BusinessTripItem>) msg.obj);
                        if (IsEmpty == 1) {
                            // A fresh adapter and click listener are installed on every non-empty
                            // load. The listener indexes mDataArrays, which undoes any earlier
                            // filter.
                            mAdapter = new ListBusinessTripAuditAdpter(AppBusinessTripAuditList.this, mDataArrays);
                            ls.setAdapter(mAdapter);
                            ls.setCacheColorHint(0);
                            ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                    AppBusinessTripAuditList.this.currentSelectedItem =
                                            AppBusinessTripAuditList.this.mDataArrays.get(arg2);
                                    viewApplicationDetails();
                                }
                            });
                            // Counts are fetched only after a list has loaded, so the counters
                            // describe the same year and month the list shows.
                            Runnable loadDataRunnableCount = new Runnable() {
                                @Override
                                public void run() {
                                    initMyBusinesStripCount();
                                }
                            };
                            MainActivity.cachedThreadPool.execute(loadDataRunnableCount);
                            ll_List.setVisibility(View.VISIBLE);
                            ll_Hint.setVisibility(View.GONE);
                        } else {
                            // For an empty month, the counters are reset to "0" and the default
                            // colour. The "0" text makes the counter click handlers ignore taps.
                            ll_Hint.setVisibility(View.VISIBLE);
                            ll_List.setVisibility(View.GONE);
                            tv_qyear.setText(queryyear + "年");
                            tv_qmonth.setText(querymonth + "月");
                            ll_pending.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            ll_successPend.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            ll_failurePned.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            tv_pending.setText("0");
                            tv_successpend.setText("0");
                            tv_failurepend.setText("0");
                        }
                        pdg.dismiss();
                        OfflineMsgHelper.requestMyCurrentLocation(AppBusinessTripAuditList.this);
                        break;
                    }
                    case 2: {
                        // Resets every counter and then highlights those above zero. With counts
                        // [2, 0, 1, 5], pending shows "2" in the pending colour, approved stays
                        // "0" in the default colour, and rejected shows "1". Only the first three
                        // entries are read here.
                        listtj = (List<Integer>) msg.obj;
                        tv_Select1.setVisibility(View.GONE);
                        tv_Select2.setVisibility(View.GONE);
                        tv_Select3.setVisibility(View.GONE);
                        ll_pending.setBackgroundColor(
                                getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_successPend.setBackgroundColor(
                                getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_failurePned.setBackgroundColor(
                                getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        tv_pending.setText("0");
                        tv_successpend.setText("0");
                        tv_failurepend.setText("0");
                        // Refreshes the labels with the year and month the list load stored, which
                        // may differ from what was requested.
                        tv_qyear.setText(queryyear + "年");
                        tv_qmonth.setText(querymonth + "月");
                        if (listtj.get(0) > 0) {
                            ll_pending.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_pending));
                            tv_pending.setText(listtj.get(0).toString());
                        }
                        if (listtj.get(1) > 0) {
                            ll_successPend.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_over));
                            tv_successpend.setText(listtj.get(1).toString());
                        }

                        if (listtj.get(2) > 0) {
                            ll_failurePned.setBackgroundColor(
                                    getResources().getColor(R.color.a_oa_failurepend));
                            tv_failurepend.setText(listtj.get(2).toString());
                        }
                        break;
                    }
                    // Shared by both requests. After a failed count request, the counters keep
                    // their previous values.
                    case 3: {
                        pdg.dismiss();
                        Toast.makeText(AppBusinessTripAuditList.this, "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Maps SearchType 0–3 to the state text the server uses. Any other value
                    // leaves Status empty, which matches only items whose state is an empty
                    // string.
                    case 4: {//分类查询
                        Bundle extra = msg.getData();
                        int stype = extra.getInt("SearchType");
                        String Status = "";
                        switch (stype) {
                            case 0:
                                Status = "审批中";
                                break;
                            case 1:
                                Status = "审批通过";
                                break;
                            case 2:
                                Status = "审批不通过";
                                break;
                            case 3:
                                Status = "已完结";
                                break;
                        }
                        // Walks the full list in order, so filtered rows keep the server's
                        // ordering. Each match is copied field by field into a new item rather
                        // than shared.
                        mDataArraysquery = new ArrayList<BusinessTripItem>();
                        for (int i = 0; i < mDataArrays.size(); i++) {
                            BusinessTripItem itemquery = mDataArrays.get(i);
                            String sStatus = itemquery.BusinessTripState;
                            if (sStatus.equals(Status)) {
                                BusinessTripItem citem = new BusinessTripItem();
                                citem.userId = itemquery.userId;
                                citem.UserName = itemquery.UserName;
                                citem.UserPosition = itemquery.UserPosition;
                                citem.UserGroup = itemquery.UserGroup;
                                citem.BusinessTripAddress = itemquery.BusinessTripAddress;
                                citem.BusinessTripReasons = itemquery.BusinessTripReasons;
                                citem.BusinessTripDistanceType = itemquery.BusinessTripDistanceType;
                                citem.TripMode = itemquery.TripMode;

                                citem.BusinessTripStartTime = itemquery.BusinessTripStartTime;
                                citem.ListStartTime = itemquery.ListStartTime;
                                citem.BusinessTripStartTimeWeekDay = itemquery.BusinessTripStartTimeWeekDay;
                                citem.BusinessTripStartTimeDay = itemquery.BusinessTripStartTimeDay;
                                citem.ExpectEndTime = itemquery.ExpectEndTime;
                                citem.ExpectEndTimeWeekDay = itemquery.ExpectEndTimeWeekDay;
                                citem.ExpectEndTimeDay = itemquery.ExpectEndTimeDay;
                                citem.BusinessTripTime = itemquery.BusinessTripTime;
                                citem.SubmitInLat = itemquery.SubmitInLat;
                                citem.SubmitInLng = itemquery.SubmitInLng;
                                citem.SubmitCoordinate = itemquery.SubmitCoordinate;

                                citem.ApplySubmitTime = itemquery.ApplySubmitTime;
                                citem.approvalIDGroup = itemquery.approvalIDGroup;
                                citem.BusinessTripState = sStatus;
                                citem.BusinessTripTime = itemquery.BusinessTripTime;
                                citem.ID = itemquery.ID;
                                citem.IsOver = itemquery.IsOver;
                                citem.approvalID = itemquery.approvalID;
                                mDataArraysquery.add(citem);
                            }
                        }
                        // Swaps in the filtered adapter. The full list comes back only on the next
                        // load through message 1, because the counters offer no "all" option.
                        mAdapterquery = new ListBusinessTripAuditAdpter(AppBusinessTripAuditList.this,
                                mDataArraysquery);
                        ls.setAdapter(mAdapterquery);
                        ls.setCacheColorHint(0);
                        // Rows are resolved against mDataArraysquery, because the filtered adapter
                        // shows that list.
                        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                                AppBusinessTripAuditList.this.currentSelectedItem =
                                        AppBusinessTripAuditList.this.mDataArraysquery.get(arg2);
                                viewApplicationDetails();
                            }
                        });
                        pdg.dismiss();
                    }
                    // Although it sits outside the case 4 block, this break still ends case 4.
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Runs on a pool thread. It makes a POST whose query string carries the access key, user id,
     * year and month, parses the reply and posts either message 1 with the items or message 3. The
     * type argument travels in the message bundle as "loadType".
     */
    private void initMyBusinesStripAuditList(int type) {

        boolean nStatu = false;
        ArrayList<BusinessTripItem> items = new ArrayList<BusinessTripItem>();

        try {
            URL mUrl = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_mybusinesstrip_audit_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    +"&uid="+CurrentUser.getUserId()
                    + "&qyear=" + queryyear
                    + "&qmonth=" + querymonth);

            HttpURLConnection connection;
            // The connection type follows ConfigHelper.getUseHttps. Both branches end with an
            // HttpURLConnection configured the same way.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) mUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) mUrl.openConnection();
            }
            // The timeouts are read from string resources in seconds. A value of "30" gives 30000
            // ms. A non-numeric resource throws NumberFormatException, which is caught below and
            // reported as message 3.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            // The body is a single form field: "--+++++", a CRLF, the Content-Disposition header
            // naming getBusinessTripAuditlist, a blank line, the fixed value, then the closing
            // "\r\n--+++++--\r\n". The boundary in the header and in the body must stay identical.
            final String attachmentName = "getBusinessTripAuditlist";
            final String attachmentValue = "IWantToGetBusinessTripAuditList";
            final String crlf = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "+++++";

            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder requestMsgMeta = new StringBuilder();
            requestMsgMeta.append(twoHyphens).append(boundary).append(crlf);
            requestMsgMeta.append("Content-Disposition: form-data; name=\"")
                    .append(attachmentName).append("\";").append(crlf).append(
                    crlf);
            requestMsgMeta.append(attachmentValue).toString();

            byte[] requestMsgMetaData = requestMsgMeta.toString().getBytes("UTF-8");
            byte[] requestMsgEnding = (crlf + twoHyphens + boundary
                    + twoHyphens + crlf).getBytes("UTF-8");

            // The whole body is written and the stream closed before getResponseCode, which
            // completes the request.
            connection.connect();
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(requestMsgMetaData);
                out.write(requestMsgEnding);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // For error codes such as 404 or 500, getInputStream throws IOException and the load
            // fails through the catch block. The check for 200 below therefore only filters out
            // other codes.
            int rcode = connection.getResponseCode();
            Log.d(TAG, "response code: " + rcode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());
            String jsonStirng = "";
            InputStream in = null;
            try {

                in = connection.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // no less than 1024 bytes and grows as needed.
                ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(
                        Math.max(1024, connection.getContentLength()));

                byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff)) > 0) {
                    tmpOut.write(buff, 0, read);
                }
                jsonStirng = tmpOut.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }


            Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged, so long replies do not flood the log.
            Log.d(TAG, jsonStirng.substring(0, Math.min(256, jsonStirng.length())));
            JSONObject result = new JSONObject(jsonStirng);
            // Both HTTP 200 and "Result": true are required. A missing key or malformed JSON
            // throws JSONException, which ends up as message 3.
            if (rcode == 200 && result.getBoolean("Result")) {
                // These fields are overwritten from this background thread. The handler later
                // reads them for the labels and the count request.
                queryyear = String.valueOf(result.getInt("qyear"));
                querymonth = String.valueOf(result.getInt("qmonth"));

                IsEmpty = result.getInt("IsEmpty");

                if (IsEmpty == 1) {
                    // The field is read as text and reparsed as a JSON array.
                    JSONArray mybusinesstriplist = new JSONArray(result.getString("MyBusinessTripApplicationList"));
                    for (int i = 0; i < mybusinesstriplist.length(); i++) {
                        JSONObject tripItem = mybusinesstriplist.getJSONObject(i);

                        BusinessTripItem mItem = new BusinessTripItem();

                        String sStatus = tripItem.getString("BUSINESSTRIPSTATE");
                        mItem.userId = tripItem.getInt("USERID");
                        mItem.UserName = tripItem.getString("USERNAME");
                        mItem.UserPosition = tripItem.getString("USERPOSITION");
                        mItem.UserGroup = tripItem.getString("USERGROUP");
                        mItem.BusinessTripAddress = tripItem.getString("BUSINESSTRIPADDRESS");
                        mItem.BusinessTripReasons = tripItem.getString("BUSINESSTRIPREASONS");
                        mItem.BusinessTripDistanceType = tripItem.getString("BUSINESSTRIPDISTANCETYPE");
                        mItem.TripMode = tripItem.getString("TRIPMODE");

                        mItem.BusinessTripStartTime = tripItem.getString("BUSINESSTRIPSTARTTIME");
                        // Builds the short list date from month and day, so "3" and "15" become
                        // "3月15日".
                        mItem.ListStartTime = tripItem.getString("BUSINESSTRIPMONTH") + "月" + tripItem.getString("BUSINESSTRIPDAY") + "日";
                        mItem.BusinessTripStartTimeWeekDay = tripItem.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
                        mItem.BusinessTripStartTimeDay = tripItem.getString("BUSINESSTRIPSTARTTIMEDAY");
                        mItem.ExpectEndTime = tripItem.getString("EXPECTENDTIME");
                        mItem.ExpectEndTimeWeekDay = tripItem.getString("EXPECTENDTIMEWEEKDAY");
                        mItem.ExpectEndTimeDay = tripItem.getString("EXPECTENDTIMEDAY");
                        mItem.BusinessTripTime = tripItem.getString("BUSINESSTRIPTIME");
                        mItem.SubmitInLat = tripItem.getString("SUBMITINLAT");
                        mItem.SubmitInLng = tripItem.getString("SUBMITINLNG");
                        mItem.SubmitCoordinate = tripItem.getString("SUBMITCOORDINATE");

                        // Normalised through strToDate. A value that cannot be parsed makes the
                        // whole load fail.
                        mItem.ApplySubmitTime = strToDate(tripItem.getString("APPLYSUBMITTIME"));
                        mItem.approvalIDGroup = tripItem.getString("APPROVALIDGROUP");
                        mItem.BusinessTripState = sStatus;
                        mItem.BusinessTripTime = tripItem.getString("BUSINESSTRIPTIME");
                        mItem.ID = tripItem.getString("ID");
                        mItem.IsOver = tripItem.getInt("ISOVER");
                        mItem.approvalID = tripItem.getString("APPROVALID");
                        // The end time is read only for finished trips (ISOVER 1), so it is not
                        // required on other entries.
                        if (tripItem.getInt("ISOVER") == 1) {
                            mItem.BusinessTripEndTime = tripItem.getString("BUSINESSTRIPENDTIME");
                        }
                        items.add(mItem);


                    }
                }

                // Set even when IsEmpty is not 1. The empty item list is then still delivered as
                // message 1, which shows the hint.
                nStatu = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Exactly one message is posted per call: 3 on any failure, or 1 with the parsed items.
        if (!nStatu) {
            searchAttendanceListHandler.sendEmptyMessage(3);
        } else {
            Message msg = this.searchAttendanceListHandler.obtainMessage();
            msg.what = 1;
            msg.obj = items; // 列表在主线程中替换（case 1）
            Bundle mBundle = new Bundle();
            mBundle.putInt("loadType", type);
            msg.setData(mBundle);
            msg.sendToTarget();
        }
    }

    /**
     * Parses from index 0 with the pattern "yyyy-MM-dd HH:mm" and reformats with the same pattern.
     * Trailing text such as seconds is ignored, so "2000-01-02 03:04:59" becomes "2000-01-02
     * 03:04". On a parse failure, parse returns null and format throws NullPointerException, which
     * the caller's catch reports as a failed load.
     */
    public String strToDate(String str) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = format.parse(str, new ParsePosition(0));
        return format.format(date);
    }

    /**
     * Uses the same request shape as the list load but a different handler resource and form
     * field. It reads four counts from the reply. The order in which they are added is the order
     * handler case 2 relies on, through listtj. It posts message 2 on success or message 3 on
     * failure.
     */
    private void initMyBusinesStripCount() {
        boolean nStatu = false;
        List<Integer> counts = null;

        try {
            URL mUrl = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_mybusinesstrip_audit_list_count_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    +"&uid="+CurrentUser.getUserId()
                    + "&qyear=" + queryyear
                    + "&qmonth=" + querymonth);

            HttpURLConnection connection;
            // HTTPS or HTTP is chosen by the same configuration as the list request.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                HttpsURLConnection httpsConnection = (HttpsURLConnection) mUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) mUrl.openConnection();
            }
            // Same second-to-millisecond conversion as the list request.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            // Only the field name and value differ from the list request. The boundary and framing
            // are identical.
            final String attachmentName = "getBusinessTripAuditlistCount";
            final String attachmentValue = "IWantToGetBusinessTripAuditListCount";
            final String crlf = "\r\n";
            final String twoHyphens = "--";
            final String boundary = "+++++";

            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            StringBuilder requestMsgMeta = new StringBuilder();
            requestMsgMeta.append(twoHyphens).append(boundary).append(crlf);
            requestMsgMeta.append("Content-Disposition: form-data; name=\"")
                    .append(attachmentName).append("\";").append(crlf).append(
                    crlf);
            requestMsgMeta.append(attachmentValue).toString();

            byte[] requestMsgMetaData = requestMsgMeta.toString().getBytes("UTF-8");
            byte[] requestMsgEnding = (crlf + twoHyphens + boundary
                    + twoHyphens + crlf).getBytes("UTF-8");

            connection.connect();
            OutputStream out = null;
            try {
                out = connection.getOutputStream();
                out.write(requestMsgMetaData);
                out.write(requestMsgEnding);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // As with the list request, error codes make getInputStream throw, which leads to
            // message 3.
            int rcode = connection.getResponseCode();
            Log.d(TAG, "response code: " + rcode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());
            String jsonStirng = "";
            InputStream in = null;
            try {

                in = connection.getInputStream();
                ByteArrayOutputStream tmpOut = new ByteArrayOutputStream(
                        Math.max(1024, connection.getContentLength()));

                byte[] buff = new byte[1024];
                int read;
                while ((read = in.read(buff)) > 0) {
                    tmpOut.write(buff, 0, read);
                }
                jsonStirng = tmpOut.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }


            Log.d(TAG, "got response from server");
            Log.d(TAG, jsonStirng.substring(0, Math.min(256, jsonStirng.length())));
            JSONObject result = new JSONObject(jsonStirng);
            // All four keys must be present. A missing one throws and cancels the counter update.
            if (rcode == 200 && result.getBoolean("Result")) {
                int nPending = result.getInt("Pending");
                int nSuccessPend = result.getInt("SuccessPend");
                int nFailurePned = result.getInt("FailurePend");
                // The reply's "IsOver" key carries the finished count, stored last in the list.
                int nOver = result.getInt("IsOver");
                counts = new ArrayList<Integer>();
                counts.add(nPending);
                counts.add(nSuccessPend);
                counts.add(nFailurePned);
                counts.add(nOver);
                nStatu = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // A failure here also shows the generic load-failure toast, even though the list itself
        // loaded.
        if (!nStatu) {
            searchAttendanceListHandler.sendEmptyMessage(3);
        } else {
            Message msg = this.searchAttendanceListHandler.obtainMessage();
            msg.what = 2;
            msg.obj = counts;
            msg.sendToTarget();
        }
    }
}
