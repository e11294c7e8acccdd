/*
 * Shows one place's attendance summary for a single date. It reads the date, weekday, type and
 * place from the starting intent, shows a blocking spinner, and runs a multipart POST on a shared
 * thread pool. That request parses the JSON reply into the count fields and mDataArrays. The
 * worker then sends message 1 (success) or 2 (failure) to a main-thread Handler, which either
 * fills the views and builds the person grid or shows a toast. Tapping a non-zero count opens a
 * detail list keyed by tjId and stateId, and tapping a person opens that user's own attendance
 * list.
 */
package net.pelvonia.android.attendance.overview;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListGroupPersonViewAdapter;
import net.pelvonia.android.domain.GroupPersonItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The anonymous Handler subclass below keeps an implicit reference to this activity, which is what
 * the HandlerLeak lint check reports.
 */
@SuppressLint("HandlerLeak")
public class AttendancePlaceInfoList extends BaseActivity {
    private final static String TAG = "AttendancePlaceInfoList";
    private String nowWeekDay = "";//星期
    private String nowDate = "";//日期
    /**
     * Only the value 1 gives the two-session layout, with separate morning and afternoon rows. Any
     * other value gives a single whole-day row.
     */
    private int typeId = -1;//1 非驻外
    private String pid = "";//Place Id
    private String placeName = "";//地点名称
    /**
     * These counts are written by the worker thread and read on the main thread only after message
     * 1 arrives, so the Handler message orders the two.
     */
    private int workPlaceCount = 0;//考勤总数
    private int workPlacePunctualA = 0;//上午准时打卡数
    private int workPlaceLateA = 0;//上午迟到打卡数
    private int workPlaceLeaveEarlyA = 0;//上午早退卡数
    private int workPlacePunctualP = 0;//下午准时打卡数
    private int workPlaceLateP = 0;//下午迟到打卡数
    private int workPlaceLeaveEarlyP = 0;//下午早退卡数

    private TextView tv_nowWeekDay;
    private TextView tv_bottomA;
    private TextView tv_nowDate;
    private TextView tv_title;
    private TextView tv_workPlace;
    private TextView tv_workPlaceCount;
    private TextView tv_workPlacePunctualA;
    private TextView tv_workPlaceLateA;
    private TextView tv_workPlaceLeaveEarlyA;
    private TextView tv_workPlacePunctualP;
    private TextView tv_workPlaceLateP;
    private TextView tv_workPlaceLeaveEarlyP;

    private TextView tv_sginInAM;
    private RelativeLayout rl_showList;
    private LinearLayout ll_pm;
    private ImageView img_showList;
    private ListView listPlace;
    private List<Map<String, Object>> listPlaceMap;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Filled by the worker thread and handed to the adapter by reference in initUser. Grid clicks
     * look items up by position, so grid order must equal list order.
     */
    private ArrayList<GroupPersonItem> mDataArrays;
    private ListGroupPersonViewAdapter mAdapter;
    private GridView lstGrid;

    private ProgressDialog pdg;
    /**
     * Folder prefix for per-user head images; the user id and an extension are appended to it for
     * each person.
     */
    private String userHeadPicCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_attendance_place_info_list);
        lstGrid = (GridView) findViewById(R.id.gv_userList);
        // The column width is 80dp times the font scale, converted to pixels. For example, a scale
        // of 1.25 gives 100dp, so larger text gets wider cells.
        lstGrid.setColumnWidth(ToolHelper.dp2px(AttendancePlaceInfoList.this, 80F * BaseActivity.getFontScaleValue(AttendancePlaceInfoList.this)));
        tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
        tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);
        tv_workPlace = (TextView) findViewById(R.id.tv_workPlace);
        tv_workPlaceCount = (TextView) findViewById(R.id.tv_workPlaceCount);
        tv_workPlacePunctualA = (TextView) findViewById(R.id.tv_workPlacePunctualA);
        tv_workPlaceLateA = (TextView) findViewById(R.id.tv_workPlaceLateA);
        tv_workPlaceLeaveEarlyA = (TextView) findViewById(R.id.tv_workPlaceLeaveEarlyA);
        tv_workPlacePunctualP = (TextView) findViewById(R.id.tv_workPlacePunctualP);
        tv_workPlaceLateP = (TextView) findViewById(R.id.tv_workPlaceLateP);
        tv_workPlaceLeaveEarlyP = (TextView) findViewById(R.id.tv_workPlaceLeaveEarlyP);
        tv_sginInAM = (TextView) findViewById(R.id.tv_sginInAM);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_bottomA = (TextView) findViewById(R.id.tv_bottomA);
        rl_showList = (RelativeLayout) findViewById(R.id.rl_showList);
        ll_pm = (LinearLayout) findViewById(R.id.ll_pm);
        img_showList = (ImageView) findViewById(R.id.img_showList);
        mDataArrays = new ArrayList<>();
        userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        // The dialog is shown before any data exists and cannot be cancelled. Only handler
        // messages 1 and 2 dismiss it.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载考勤数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();
        // getExtras is null when no extras were sent, so the caller must supply them. nowDate must
        // be in the year/month/day-character form that the request code converts, and a missing
        // typeId reads as 0.
        Bundle bundle = getIntent().getExtras();
        nowWeekDay = bundle.getString("nowWeekDay");
        nowDate = bundle.getString("nowDate");
        typeId = bundle.getInt("typeId");
        pid = bundle.getString("pid");
        placeName = bundle.getString("placeName");
        final ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(ToolHelper.TouchDark);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        final ImageButton backHomeButton = (ImageButton) findViewById(R.id.btn_backHome);
        backHomeButton.setOnTouchListener(ToolHelper.TouchDark);
        backHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AttendancePlaceInfoList.this, AppAttendanceOverView.class);
                // CLEAR_TOP clears any activities above an existing overview in the task, and then
                // this screen finishes itself.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // Android does not allow network calls on the main thread, so the request runs on the
        // shared cached pool. Its results come back only through searchAttendanceListHandler.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initAttendanceInfoCountO();
            }
        });
    }

    /**
     * Runs on a worker thread. It sends one POST, fills the count fields and mDataArrays from the
     * reply, and then signals the handler: 1 when everything parsed, 2 on any exception or
     * rejected reply.
     */
    private void initAttendanceInfoCountO() {
        Boolean isSuccess = false;
        try {
            // Turns "Y年M月D日" into "Y-M-D" for the qdate parameter. No zero padding is added.
            String sendDate = nowDate.replace("年", "-").replace("月", "-").replace("日", "");
            // Key, type, place and date all travel in the query string. The request body below
            // holds only a fixed form field.
            URL url = new URL(ConfigHelper.getServerWebRoot(AttendancePlaceInfoList.this) + getResources().getString(R.string.server_attendance_place_info_list_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&typeId=" + typeId + "&pid=" + pid + "&qdate=" + sendDate);
            HttpURLConnection con = null;
            // disable hostname verification, only when useHttps enabled.
            if (ConfigHelper.getUseHttps(AttendancePlaceInfoList.this)) {
                // by-pass when REAL_HTTPS is true
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection rc = (HttpsURLConnection) url.openConnection();
                // by-pass when REAL_HTTPS is true
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    rc.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                con = rc;
            } else {
                HttpURLConnection rc = (HttpURLConnection) url.openConnection();
                con = rc;
            }
            // Both timeouts are stored as seconds and converted to milliseconds; "30" becomes
            // 30000. A non-numeric resource throws and ends in message 2.
            con.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            con.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            con.setDoInput(true);
            // doOutput must be true, or the connection cannot send a request body.
            con.setDoOutput(true);
            //连接发送数据时设置为false
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            // The boundary "+++++" here must match the delimiter written into the body and the
            // closing line built below.
            con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
            // The body is one form part: a delimiter line, a Content-Disposition header naming the
            // field, a blank line, then the fixed value.
            StringBuilder sb = new StringBuilder();
            //拼接数据
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\"");
            sb.append("getAttandencePlaceInfoCount");
            sb.append("\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToGetAttandencePlaceInfoCount");
            //Bytes
            byte[] bytes = sb.toString().getBytes("UTF-8");
            // The closing delimiter is CRLF, "--", the boundary, then "--", which ends the
            // multipart body.
            byte[] lastBytes = "\r\n--+++++--\r\n".getBytes("UTF-8");
            con.connect();
            InputStream is = null;
            OutputStream os = null;
            try {
                os = con.getOutputStream();
                os.write(bytes);
                os.write(lastBytes);
                os.flush();
            } finally {
                // The stream is closed in finally, so it is released even when a write throws.
                DownloadHelper.safeClose(os);
            }
            // Reading the status code waits for the server's reply to the body just written.
            int responseCode = con.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + con.getHeaderFields());
            String responseBody = null;
            try {
                is = con.getInputStream();
                // getContentLength returns -1 when the length is unknown, so max() keeps the
                // starting capacity at least 1024 bytes.
                ByteArrayOutputStream rspOut = new ByteArrayOutputStream(Math.max(1024, con.getContentLength()));
                byte[] buf = new byte[1024];
                // read returns -1 at end of stream, which stops the loop.
                for (int count; (count = is.read(buf)) > 0; ) {
                    rspOut.write(buf, 0, count);
                }
                responseBody = rspOut.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged, so a large reply does not flood the log.
            Log.d(TAG, responseBody.substring(0, Math.min(256, responseBody.length())));
            // A non-JSON body throws a JSONException here, which leads to message 2.
            final JSONObject result = new JSONObject(responseBody);
            // The reply counts only when the status is 200 and "Result" is true. Otherwise
            // isSuccess stays false and no field changes.
            if (responseCode == 200 && result.getBoolean("Result")) {
                workPlaceCount = result.getInt("workPlaceCount");
                workPlacePunctualA = result.getInt("workPlacePunctualA");
                workPlaceLateA = result.getInt("workPlaceLateA");
                workPlaceLeaveEarlyA = result.getInt("workPlaceLeaveEarlyA");
                workPlacePunctualP = result.getInt("workPlacePunctualP");
                workPlaceLateP = result.getInt("workPlaceLateP");
                workPlaceLeaveEarlyP = result.getInt("workPlaceLeaveEarlyP");
                // The user list is read as a string and then parsed a second time as a JSON array.
                JSONArray jsonPerson = new JSONArray(result.getString("workPlaceUserList"));
                for (int i = 0; i < jsonPerson.length(); i++) {
                    JSONObject temp = jsonPerson.getJSONObject(i);
                    GroupPersonItem pi = new GroupPersonItem();
                    // USERID arrives as text. A non-numeric value throws, which fails the whole
                    // load, but any people already added stay in mDataArrays.
                    pi.setUserId(Integer.valueOf(temp.getString("USERID")));
                    pi.setName(temp.getString("U_CNAME"));
                    // For example, user id 42 gives the path userHeadPicCache + "42" + the
                    // configured extension.
                    pi.setLocalHeadFile(userHeadPicCache + Integer.valueOf(temp.getString("USERID")) + getString(R.string.user_head_extension));
                    mDataArrays.add(pi);
                }
                // isSuccess is set only after every count and every person has parsed.
                isSuccess = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The Handler was created on the main thread, so both messages are handled there and views
        // can be touched safely in handleMessage.
        if (!isSuccess) {
            searchAttendanceListHandler.sendEmptyMessage(2);
        } else {
            Message msg = searchAttendanceListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    /**
     * Built as a field when the activity is constructed, so it is bound to the main thread's
     * looper.
     */
    private Handler searchAttendanceListHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 1:
                // Case 0 runs the same code as case 1, except that it first shows the dialog
                // again.
                case 0:
                    if (msg.what == 0) {
                        pdg.show();
                    }
                    tv_nowWeekDay.setText(nowWeekDay);
                    tv_nowDate.setText(nowDate);
                    tv_workPlace.setText(placeName);
                    tv_workPlaceCount.setText(String.valueOf(workPlaceCount));
                    tv_workPlacePunctualA.setText(String.valueOf(workPlacePunctualA));
                    tv_workPlaceLateA.setText(String.valueOf(workPlaceLateA));
                    // In two-session mode the afternoon row is shown and filled. In whole-day mode
                    // the morning early-leave cell shows the afternoon early-leave count, and the
                    // afternoon row keeps its layout visibility.
                    if (typeId == 1) {
                        tv_sginInAM.setText("上午打卡");
                        tv_workPlaceLeaveEarlyA.setText(String.valueOf(workPlaceLeaveEarlyA));
                        tv_workPlacePunctualP.setText(String.valueOf(workPlacePunctualP));
                        tv_workPlaceLateP.setText(String.valueOf(workPlaceLateP));
                        tv_workPlaceLeaveEarlyP.setText(String.valueOf(workPlaceLeaveEarlyP));
                        ll_pm.setVisibility(View.VISIBLE);
                        tv_title.setText("考勤汇总-非驻外");
                    } else {
                        tv_sginInAM.setText("全天打卡");
                        tv_workPlaceLeaveEarlyA.setText(String.valueOf(workPlaceLeaveEarlyP));
                        // The whole-day title text depends on the getIsDxOA setting.
                        tv_title.setText(ConfigHelper.getIsDxOA(AttendancePlaceInfoList.this) ? "考勤汇总-驻外" : "考勤汇总");
                    }
                    // The grid is built after the counts are shown, and the dialog is closed last.
                    initUser();
                    pdg.dismiss();
                    break;
                case 2:
                    pdg.dismiss();
                    Toast.makeText(AttendancePlaceInfoList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Every count click handler skips when its cell reads "0". Before data loads, the cell shows
     * the layout's default text. tjId 0, 1 and 2 select punctual, late and early-leave. stateId 1
     * is the morning session and 3 is the afternoon.
     */
    public void choosePunctualAClick(View view) {
        if (!tv_workPlacePunctualA.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 0);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            intent.putExtra("stateId", 1);
            startActivity(intent);
        }
    }

    public void chooseLateAClick(View view) {
        if (!tv_workPlaceLateA.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 1);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            intent.putExtra("stateId", 1);
            startActivity(intent);
        }
    }

    public void chooseLeaveEarlyAClick(View view) {
        if (!tv_workPlaceLeaveEarlyA.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 2);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            // In whole-day mode this cell shows the afternoon early-leave count, so it sends
            // stateId 4, the same as chooseLeaveEarlyPClick. In two-session mode it sends 2.
            intent.putExtra("stateId", typeId == 1 ? 2 : 4);
            startActivity(intent);
        }
    }

    public void choosePunctualPClick(View view) {
        if (!tv_workPlacePunctualP.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 0);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            intent.putExtra("stateId", 3);
            startActivity(intent);
        }
    }

    public void chooseLatePClick(View view) {
        if (!tv_workPlaceLateP.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 1);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            intent.putExtra("stateId", 3);
            startActivity(intent);
        }
    }

    public void chooseLeaveEarlyPClick(View view) {
        if (!tv_workPlaceLeaveEarlyP.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AttendancePlaceInfoList.this, PlaceStatisticList.class);
            intent.putExtra("nowWeekDay", nowWeekDay);
            intent.putExtra("nowDate", nowDate);
            intent.putExtra("typeId", typeId);
            intent.putExtra("tjId", 2);
            intent.putExtra("placeID", pid);
            intent.putExtra("placeName", placeName);
            intent.putExtra("stateId", 4);
            startActivity(intent);
        }
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, counts as shown, so the next tap hides
     * the panel and swaps the arrow icon.
     */
    public void showClick(View view) {
        if (rl_showList.getVisibility() == View.GONE) {
            rl_showList.setVisibility(View.VISIBLE);
            img_showList.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_showList.setVisibility(View.GONE);
            img_showList.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

    /**
     * The adapter reads mDataArrays directly. The click listener maps a grid position back to the
     * same list index and passes that person's name, id and head-image path on.
     */
    private void initUser() {
        mAdapter = new ListGroupPersonViewAdapter(this, mDataArrays);
        lstGrid.setAdapter(mAdapter);
        lstGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final GroupPersonItem pi = mDataArrays.get(position);
                Intent intent = new Intent();
                intent.setClass(AttendancePlaceInfoList.this, MyAttendanceInfoList.class);
                intent.putExtra("nowWeekDay", nowWeekDay);
                intent.putExtra("nowDate", nowDate);
                intent.putExtra("placeID", pid);
                intent.putExtra("placeName", placeName);
                intent.putExtra("userName", pi.getName());
                intent.putExtra("userID", pi.getUserId());
                intent.putExtra("imgUrl", pi.getLocaHeadFile());
                startActivity(intent);
            }
        });
    }

    /**
     * new Handler() uses the calling thread's looper. After 1000 ms it turns off the swipe
     * layout's refresh indicator.
     */
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);
            }
        }, 1000);
    }
}
