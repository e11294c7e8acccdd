/*
 * Shows the current user's overtime applications for one year and month, together with three
 * status counts that also act as filters. onCreate picks the month from the launching intent or
 * the clock and hands initData to MainActivity.cachedThreadPool. initData sends a multipart POST,
 * parses the JSON list and passes it to processHandler on the main thread, which binds the list
 * and then fetches the counts through initMyOverWorkAuditTjInfo. The counts arrive in
 * searchAttendanceListHandler, which also filters the held list by approval state when a count box
 * is tapped. queryyear and querymonth are shared by the labels and both requests, and each
 * successful list load overwrites them with the server's values.
 */
package net.pelvonia.android.main;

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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListOverWorkApplicationViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.android.overwork.AppOverWorkInfo;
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
 * Screen class whose network work runs only on pool threads; every view change is routed through
 * one of the two Handler fields below.
 */
public class UserOverWorkAuditList extends BaseActivity {
    private static String TAG = "UserOverWorkAuditList";

    private LinearLayout ll_YearMonth;
    private TextView tv_qyear, tv_qmonth;
    private TextView tv_pending, tv_failurepend, tv_successpend;
    private LinearLayout ll_pending, ll_successPend, ll_failurePned, ll_Hint;
    private TextView tv_HintDate, tv_Select1, tv_Select2, tv_Select3;
    private LinearLayout ll_List;
    private ListView listApplication;
    /**
     * Full list for the chosen month; processHandler case 1 clears and refills it in place, so the
     * filter step and the list click listener always read this same object.
     */
    private ArrayList<OverWorkApplicationItem> mDataArrays; //申请列表
    /**
     * Filtered copy rebuilt from mDataArrays on each filter tap in searchAttendanceListHandler
     * case 4, so it never holds items the full list lacks.
     */
    private ArrayList<OverWorkApplicationItem> mDataArraysquery; //申请列表查询
    private ListOverWorkApplicationViewAdapter mAdapter;
    private ListOverWorkApplicationViewAdapter mAdapterquery;
    /**
     * One spinner shared by both handlers: message 0 of either handler shows it, and the result or
     * failure branches dismiss it.
     */
    protected ProgressDialog pd;
    /**
     * Year and month as plain decimal strings, for example "2" for February with no zero padding;
     * they are sent as qyear and qmonth and replaced by the server's values after each successful
     * list load.
     */
    private String queryyear, querymonth;
    private String applicationId = "";
    /**
     * Copied from the server's IsEmpty field; the value 1 is the only case in which the list array
     * is parsed and shown, and any other value shows the hint panel with zero counts.
     */
    private int IsEmpty = 0;
    private OverWorkApplicationItem currentSelectedItem;
    private int isClickQuery = 0;
    /**
     * Counts in the order pending, approved, not approved, as built by initMyOverWorkAuditTjInfo
     * and read by index in searchAttendanceListHandler case 2.
     */
    List<Integer> listtj = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overwork_audit_info_list);

        // Created before any load so that handler case 1 and the filter loop can always call
        // clear, addAll and size on it.
        mDataArrays = new ArrayList<OverWorkApplicationItem>();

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
        listApplication = (ListView) findViewById(R.id.listApplication);
        // Spinner that the user cannot cancel; it stays up until a handler dismisses it or
        // onDestroy runs.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("正在加载数据，请稍候...");
        pd.setCancelable(false);

        // Extras from a caller take priority over the clock; a key missing from present extras
        // makes getString return null, and that null is then used as is in the labels and the
        // request.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            queryyear = extras.getString("qyear");
            querymonth = extras.getString("qmonth");
            applicationId = extras.getString("applicationId");
        } else {
            // Without extras the current month comes from the clock in the GMT+8 zone; Time.month
            // is zero-based, so a clock in March gives month 2 and querymonth "3".
            Time now = new Time("GMT+8");
            now.setToNow();
            int year = now.year;
            int month = now.month + 1;
            queryyear = String.valueOf(year).toString();
            querymonth = String.valueOf(month).toString();
        }

        tv_qyear.setText(queryyear + "年");
        tv_qmonth.setText(querymonth + "月");
        // initView has to run after the findViewById calls above, because it attaches a listener
        // to ll_YearMonth.
        initView();

        // The first load runs off the main thread because initData does blocking network I/O;
        // loadType 0 marks a plain load.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initData(0);
            }
        });
    }

    private void initView() {
        ImageButton imbBack = (ImageButton) findViewById(R.id.btn_back);
        // Shared touch listener from ToolHelper, applied before the click listener that finishes
        // the screen.
        imbBack.setOnTouchListener(ToolHelper.TouchDark);
        imbBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 结束当前页面
                UserOverWorkAuditList.this.finish();
            }
        });

        // Opens the month picker with the current year; the picked year and month come back
        // through onActivityResult under request code 1143.
        ll_YearMonth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent openHistoryListDialog = new Intent(UserOverWorkAuditList.this,
                        DialogHistoryList.class);
                openHistoryListDialog.putExtra("stype", "6");
                openHistoryListDialog.putExtra("qyear", queryyear);
                startActivityForResult(openHistoryListDialog, 1143);
            }
        });
    }

    /**
     * Receives initData's outcome on the main thread: 0 shows the spinner, 1 carries the parsed
     * list in obj, and 2 carries an error text under info in the data bundle.
     */
    private Handler processHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 当UI线程已停止时，不能修改；否则将导致异常。
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        pd.show();
                        break;
                    case 1:
                        // Copies the worker's items into the existing field instead of keeping the
                        // worker's list object, so every reader keeps one list reference.
                        mDataArrays.clear();
                        mDataArrays.addAll((ArrayList<OverWorkApplicationItem>) msg.obj);
                        if (IsEmpty == 1) {
                            // A fresh adapter and listener are installed on each load, which also
                            // replaces any filtered adapter left from an earlier count tap.
                            mAdapter = new ListOverWorkApplicationViewAdapter(UserOverWorkAuditList.this, mDataArrays);
                            listApplication.setAdapter(mAdapter);
                            listApplication.setCacheColorHint(0);
                            listApplication
                                    .setOnItemClickListener(new ListView.OnItemClickListener() {

                                        public void onItemClick(AdapterView<?> parent,
                                                                View v, int position, long id) {
                                            // position indexes mDataArrays directly, which holds
                                            // because this adapter was built on that same list.
                                            currentSelectedItem = mDataArrays.get(position);

                                            viewApplicationDetails();
                                        }
                                    });

                            // Counts are fetched only in this branch and only after the list is
                            // bound, so they use the year and month the server just returned.
                            MainActivity.cachedThreadPool.execute(new Runnable() {
                                @Override
                                public void run() {
                                    initMyOverWorkAuditTjInfo(0);
                                }
                            });

                            ll_List.setVisibility(View.VISIBLE);
                            ll_Hint.setVisibility(View.GONE);
                        } else {
                            // No list: the labels take the server's year and month, the three
                            // count boxes return to the neutral color showing 0, and the hint
                            // replaces the list. Because the count texts then read "0", the three
                            // filter click methods do nothing until a later load brings counts.
                            tv_qyear.setText(queryyear + "年");
                            tv_qmonth.setText(querymonth + "月");
                            ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                            tv_pending.setText("0");
                            tv_successpend.setText("0");
                            tv_failurepend.setText("0");
                            ll_Hint.setVisibility(View.VISIBLE);
                            ll_List.setVisibility(View.GONE);
                        }
                        // The spinner closes here even while the count request may still be
                        // running on the pool.
                        pd.dismiss();
                        // Runs after every successful list load, in both the list and the hint
                        // branch.
                        OfflineMsgHelper.requestMyCurrentLocation(UserOverWorkAuditList.this);
                        break;
                    case 2:
                        pd.dismiss();

                        // Failure path: initData always puts a fixed retry text under info, which
                        // is shown as a long toast.
                        String info = msg.getData().getString("info");
                        Toast.makeText(UserOverWorkAuditList.this, info, Toast.LENGTH_LONG)
                                .show();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 查看审批情况
     */
    private void viewApplicationDetails() {
        // Only items whose approveState is exactly 审批中 open UserOverWorkAudit and wait for a
        // result; any other state opens AppOverWorkInfo with the item's pairId and expects no
        // result.
        if (currentSelectedItem.approveState.equals("审批中")) {
            Intent openUserOverWorkAudit = new Intent(UserOverWorkAuditList.this, UserOverWorkAudit.class);
            Bundle bundle = new Bundle();
            // The whole item travels as a Serializable extra, so OverWorkApplicationItem has to
            // remain Serializable for this call to compile.
            bundle.putSerializable("selectedItem", currentSelectedItem);
            openUserOverWorkAudit.putExtras(bundle);
            startActivityForResult(openUserOverWorkAudit, 1001);
        } else {
            Intent intent = new Intent();
            intent.setClass(UserOverWorkAuditList.this, AppOverWorkInfo.class);
            intent.putExtra("pairid", currentSelectedItem.pairId); //传递配对ID

            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used by viewApplicationDetails; a RESULT_OK return updates the
        // badge numbers through OfflineMsgHelper and then reloads the list with loadType 1.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                OfflineMsgHelper.updateAttandenceModuleNum(UserOverWorkAuditList.this, 1, 1);
                OfflineMsgHelper.updateHomePageNum(UserOverWorkAuditList.this, 6, 1);
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        initData(1);
                    }
                });
            }
        }
        // 1143 comes back from the month dialog; the new year and month are taken only when data
        // is present, otherwise the old values are reloaded.
        if (requestCode == 1143) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    queryyear = data.getStringExtra("qyear");
                    querymonth = data.getStringExtra("qmonth");
                }

                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        initData(0);
                    }
                });
            }
        }
    }

    /**
     * 初始化相关数据
     */
    private void initData(int loadType) {
        // Posted first so that the spinner appears before the blocking request; both messages go
        // to one handler from one thread, so this one is handled before the result.
        processHandler.sendEmptyMessage(0);

        HttpURLConnection conn = null;

        Boolean result = false;
        // Stays empty when the server reports no list; an empty list with a true result still goes
        // out as message 1.
        ArrayList<OverWorkApplicationItem> items = new ArrayList<OverWorkApplicationItem>();

        try {
            // The user, period and access key go in the query string, appended as is without URL
            // encoding; ConfigHelper supplies the server root and the key.
            URL url = new URL(ConfigHelper.getServerWebRoot(UserOverWorkAuditList.this)
                    + getResources().getString(R.string.server_down_over_work_audit_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId()
                    + "&qyear=" + queryyear + "&qmonth=" + querymonth);

            if (ConfigHelper.getUseHttps(UserOverWorkAuditList.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }

                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The timeout resources hold whole seconds, so a value of 30 becomes 30000 ms; a
            // non-numeric resource throws NumberFormatException and ends in the failure message.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            // setDoOutput with POST allows a request body; the actual query lives in the URL, and
            // the body is a single fixed form field.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            String BOUNDARY = "+++++"; // 定义数据分隔线
            // 设置Content-Type
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            // The body is one multipart part: a boundary line, a Content-Disposition header for
            // the field downloadOverWorkApplicationInfo, a blank line, and the fixed text value.
            StringBuilder sb = new StringBuilder();

            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + "downloadOverWorkApplicationInfo" + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToMyOverWorkApplicationList");

            byte[] textData = sb.toString().getBytes("UTF-8");
            // Closing delimiter: CRLF, then the boundary between "--" and "--", which ends the
            // last part as multipart/form-data requires.
            byte[] textDivider = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            // 连接，从上述至少要返回一个HttpURLConnection实例，但是真正的请求发送是在调用getInputStream()，getResponseCode()等方法时

            conn.connect();

            OutputStream out = null;
            InputStream in = null;
            int response_code = 0;
            String response_content = "";

            try {
                // The body is written and the stream closed before getResponseCode, which
                // completes the request and waits for the status line.
                out = conn.getOutputStream();

                out.write(textData);
                out.write(textDivider);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            response_code = conn.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            try {
                in = conn.getInputStream();

                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes or more and grows as needed.
                ByteArrayOutputStream byte_out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int bytes_read;

                // read returns -1 at the end of the stream, and the loop stops on any value that
                // is not above zero.
                while ((bytes_read = in.read(buf)) > 0) {
                    byte_out.write(buf, 0, bytes_read);
                }

                response_content = byte_out.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters, so a short reply is logged whole and a long
            // one is cut.
            Log.d(TAG, response_content.substring(0, Math.min(256, response_content.length())));

            // convert content into json object
            JSONObject content_json = new JSONObject(response_content);

            // 处理服务器返回的内容内容为JSON对象
            if (response_code == 200
                    && content_json.getBoolean("Result")) {
                // Reached only with HTTP 200 and a true Result. For an error status getInputStream
                // typically throws, and a missing or mistyped field throws inside the try, so both
                // end as the failure message. The server's year and month then replace the local
                // ones, and the handler rewrites the labels from them.
                queryyear = String.valueOf(content_json.getInt("qyear"));
                querymonth = String.valueOf(content_json.getInt("qmonth"));

                // Read before the list so that the handler can choose between the list and the
                // hint; with any value other than 1, items stays empty.
                IsEmpty = content_json.getInt("IsEmpty");
                if (IsEmpty == 1) {
                    JSONArray myApplicationJsonList = new JSONArray(
                            content_json.getString("MyApplicationList"));

                    for (int i = 0; i < myApplicationJsonList.length(); i++) {
                        JSONObject myApplicationItem = myApplicationJsonList.getJSONObject(i);
                        OverWorkApplicationItem item = new OverWorkApplicationItem();

                        item.id = myApplicationItem.getString("ID");
                        item.applyUserId = myApplicationItem.getInt("USERID");
                        item.applyUserName = myApplicationItem.getString("APPLYUSERREALNAME");
                        item.signInPlace = myApplicationItem.getString("SIGNINPLACE");
                        item.signInDate = myApplicationItem.getString("SIGNINDATE");
                        // For the sign-in state 临时, the item's signOutPlace holds the applicant's
                        // explanation instead of the SIGNOUTPLACE column.
                        if(!myApplicationItem.getString("SIGNINSTATE").equals("临时")){
                            item.signOutPlace = myApplicationItem.getString("SIGNOUTPLACE");
                        }else{
                            item.signOutPlace = myApplicationItem.getString("APPLYEXPLAIN");
                        }
                        item.signInState = myApplicationItem.getString("SIGNINSTATE");
                        item.signOutDate = myApplicationItem.getString("SIGNOUTDATE");
                        item.overWorkTime = myApplicationItem.getString("OVERWORKTIME");
                        item.applyExplain = myApplicationItem.getString("APPLYEXPLAIN");
                        item.pairId = myApplicationItem.getString("PAIRID");
                        item.approveState = myApplicationItem.getString("APPROVESTATE");
                        // An empty REMARK is replaced by 无, so the item never carries a blank
                        // remark.
                        item.Remark = (myApplicationItem.getString("REMARK").isEmpty() ? "无" : myApplicationItem.getString("REMARK"));
                        // mainIndex records each item's position in the full list, and the
                        // filtered copies carry it over unchanged.
                        item.mainIndex = i;

                        items.add(item);
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            // Any I/O, parse, cast or number error is only printed; result stays false, and the
            // failure message below is sent.
            e.printStackTrace();
        }

        // obtainMessage binds the message to processHandler, so sendToTarget delivers it on the
        // main thread that created the handler.
        Message msg = processHandler.obtainMessage();
        if (!result) {
            Bundle bundle = new Bundle();
            bundle.putString("info", "数据获取失败，请重试");

            msg.what = 2;
            msg.setData(bundle);
            msg.sendToTarget();
            return;
        }
        msg.what = 1;
        msg.obj = items; // 列表在主线程中替换（case 1）
        Bundle bundle = new Bundle();
        // loadType is 0 for the first load and for a month change, and 1 after an approval screen
        // returns RESULT_OK.
        bundle.putInt("loadType", loadType);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * 初始化加班数据统计
     */
    private void initMyOverWorkAuditTjInfo(final int searchType) {
        // Same connection, body and reading steps as initData, aimed at the count handler with the
        // same query string; it posts no spinner message of its own.
        HttpURLConnection conn = null;

        Boolean result = false;
        List<Integer> tjResult = null;

        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(UserOverWorkAuditList.this)
                    + getResources().getString(R.string.server_down_over_work_audit_list_count_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid=" + CurrentUser.getUserId()
                    + "&qyear=" + queryyear + "&qmonth=" + querymonth);

            if (ConfigHelper.getUseHttps(UserOverWorkAuditList.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }

                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            String BOUNDARY = "+++++"; // 定义数据分隔线
            // 设置Content-Type
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            StringBuilder sb = new StringBuilder();

            sb.append("--");
            sb.append(BOUNDARY);
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + "downloadOverWorkApplicationInfo" + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToMyOverWorkApplicationList");

            byte[] textData = sb.toString().getBytes("UTF-8");
            byte[] textDivider = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            // 连接，从上述至少要返回一个HttpURLConnection实例，但是真正的请求发送是在调用getInputStream()，getResponseCode()等方法时

            conn.connect();

            OutputStream out = null;
            InputStream in = null;
            int response_code = 0;
            String response_content = "";

            try {
                out = conn.getOutputStream();

                out.write(textData);
                out.write(textDivider);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            response_code = conn.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            try {
                in = conn.getInputStream();

                ByteArrayOutputStream byte_out = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] buf = new byte[1024];
                int bytes_read;

                while ((bytes_read = in.read(buf)) > 0) {
                    byte_out.write(buf, 0, bytes_read);
                }

                response_content = byte_out.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, response_content.substring(0, Math.min(256, response_content.length())));

            // convert content into json object
            JSONObject content_json = new JSONObject(response_content);

            // 处理服务器返回的内容内容为JSON对象
            if (response_code == 200
                    && content_json.getBoolean("Result")) {
                // The list order is pending, approved, not approved, which differs from the order
                // the fields are read here; case 2 of searchAttendanceListHandler relies on index
                // 1 being SuccessPend and index 2 being FailurePend.
                List<Integer> tj = new ArrayList<>();
                int Pending = content_json.getInt("Pending");
                int FailurePend = content_json.getInt("FailurePend");
                int SuccessPend = content_json.getInt("SuccessPend");
                tj.add(Pending);
                tj.add(SuccessPend);
                tj.add(FailurePend);
                tjResult = tj;
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!result) {
            // On failure only the spinner is dismissed, and the count boxes keep whatever they
            // showed before.
            searchAttendanceListHandler.sendEmptyMessage(3);
            return;
        }

        Message msg = searchAttendanceListHandler.obtainMessage();
        msg.what = 2;
        msg.obj = tjResult;
        Bundle bundle = new Bundle();
        // The search type travels under the key sType next to the counts in obj.
        bundle.putInt("sType", searchType);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed before destruction, because a dialog left attached
        // to a finished activity leaks its window.
        if (pd != null)
            pd.dismiss();
        super.onDestroy();
    }

    //待审批
    public void onPendingClick(View v) {
        // Acts only when the pending count text is not "0", so an empty category never filters;
        // the marker under the tapped box is shown and the other two are hidden.
        if (!tv_pending.getText().toString().equals("0")) {
            isClickQuery = 1;
            tv_Select1.setVisibility(View.VISIBLE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.GONE);
            // The pool thread only posts messages: 0 shows the spinner, then 4 with SearchType 0
            // filters on the main thread; both go to one handler and are handled in that order.
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);

                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;

                    Bundle bundle = new Bundle();
                    bundle.putInt("SearchType", 0);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            });
        }
    }

    //审批通过
    public void onSuccessPendClick(View v) {
        // Same steps as onPendingClick, using the approved count, the second marker and SearchType
        // 1.
        if (!tv_successpend.getText().toString().equals("0")) {
            isClickQuery = 2;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.VISIBLE);
            tv_Select3.setVisibility(View.GONE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);

                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;

                    Bundle bundle = new Bundle();
                    bundle.putInt("SearchType", 1);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            });
        }
    }

    //未通过
    public void onFailurePnedClick(View v) {
        // Same steps as onPendingClick, using the not-approved count, the third marker and
        // SearchType 2.
        if (!tv_failurepend.getText().toString().equals("0")) {
            isClickQuery = 3;
            tv_Select1.setVisibility(View.GONE);
            tv_Select2.setVisibility(View.GONE);
            tv_Select3.setVisibility(View.VISIBLE);
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    searchAttendanceListHandler.sendEmptyMessage(0);

                    Message msg = searchAttendanceListHandler.obtainMessage();
                    msg.what = 4;

                    Bundle bundle = new Bundle();
                    bundle.putInt("SearchType", 2);
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            });
        }
    }

    /**
     * Handles counts and filtering on the main thread: 0 shows the spinner, 2 redraws the three
     * count boxes, 3 closes the spinner after a count failure, and 4 filters the held list by
     * approval state.
     */
    private Handler searchAttendanceListHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 当UI线程已停止时，不能修改；否则将导致异常。
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        //显示进度条
                        pd.show();
                        break;
                    case 2:
                        //更新统计数字
                        listtj = (List<Integer>) msg.obj;
                        // All three markers are hidden because fresh counts arrive only after a
                        // full list reload, which shows the unfiltered list.
                        tv_Select1.setVisibility(View.GONE);
                        tv_Select2.setVisibility(View.GONE);
                        tv_Select3.setVisibility(View.GONE);
                        ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
                        tv_pending.setText("0");
                        tv_successpend.setText("0");
                        tv_failurepend.setText("0");
                        tv_qyear.setText(queryyear + "年");
                        tv_qmonth.setText(querymonth + "月");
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
                        break;
                    case 3:
                        pd.dismiss();
                        break;
                    case 4:
                        int SearchType = msg.getData().getInt("SearchType");
                        String Status = "";

                        // SearchType maps to the exact approveState text; an unmapped value leaves
                        // Status empty, which matches only items whose state is the empty string.
                        if (SearchType == 0) {
                            Status = "审批中";
                        } else if (SearchType == 1) {
                            Status = "审批通过";
                        } else if (SearchType == 2) {
                            Status = "审批不通过";
                        }
                        mDataArraysquery = new ArrayList<OverWorkApplicationItem>();
                        for (int i = 0; i < mDataArrays.size(); i++) {
                            String approveState = mDataArrays.get(i).approveState;
                            if (approveState.equals(Status)) {
                                // Each match is copied into a new item instead of being shared, so
                                // the filtered entries and the entries in mDataArrays are separate
                                // objects.
                                OverWorkApplicationItem item = new OverWorkApplicationItem();
                                item.id = mDataArrays.get(i).id;
                                item.applyUserId = mDataArrays.get(i).applyUserId;
                                item.applyUserName = mDataArrays.get(i).applyUserName;
                                item.approveState = approveState;
                                item.signInDate = mDataArrays.get(i).signInDate;
                                item.overWorkTime = mDataArrays.get(i).overWorkTime;
                                item.applyExplain = mDataArrays.get(i).applyExplain;
                                item.pairId = mDataArrays.get(i).pairId;
                                item.signInDate = mDataArrays.get(i).signInDate;
                                item.signInPlace = mDataArrays.get(i).signInPlace;
                                item.signOutDate = mDataArrays.get(i).signOutDate;
                                item.signOutPlace = mDataArrays.get(i).signOutPlace;
                                item.mainIndex = mDataArrays.get(i).mainIndex;
                                item.Remark = mDataArrays.get(i).Remark;
                                item.signInState = mDataArrays.get(i).signInState;

                                mDataArraysquery.add(item);
                            }
                        }

                        mAdapterquery = new ListOverWorkApplicationViewAdapter(UserOverWorkAuditList.this, mDataArraysquery);
                        listApplication.setAdapter(mAdapterquery);
                        listApplication.setCacheColorHint(0);
                        listApplication
                                .setOnItemClickListener(new ListView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> parent,
                                                            View v, int position, long id) {
                                        // position now indexes the filtered list, so the tapped
                                        // item comes from mDataArraysquery, while mDataArrays
                                        // stays whole for the next filter or reload.
                                        currentSelectedItem = mDataArraysquery.get(position);

                                        viewApplicationDetails();
                                    }
                                });

                        // Closes the spinner that message 0 from the same click opened.
                        pd.dismiss();

                        break;
                }
            }
            super.handleMessage(msg);
        }
    };
}
