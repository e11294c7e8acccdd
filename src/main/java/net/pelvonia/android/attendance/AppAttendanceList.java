/*
 * Shows one month of the signed-in user's attendance: a list of signed days plus counts of late,
 * early-leave, absent, overtime, business-trip and leave, each of which opens a detail screen.
 * onCreate picks the month from the intent extras or the current date and writes it into the year
 * and month labels. It then starts two background requests that read those labels back.
 * initMyAttendanceList fills the list field and initMyAttendanceTjInfo fills listtj and WorkTime.
 * Each posts a code to searchAttendanceListHandler, which updates the views on the main thread: 1
 * for the day list, 2 for the counts, 3 for a failure.
 */
package net.pelvonia.android.attendance;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.AppLeaveList;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverSeasList;
import net.pelvonia.android.overwork.AppOverWorkList;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The year and month labels carry the state for the whole screen. Both fetches and every click
 * handler strip the trailing 年 or 月 from the labels' text to get the query parameters, so the
 * label format must stay number plus suffix.
 */
public class AppAttendanceList extends BaseActivity {
    private static final String TAG = "AppAttendanceList";

    private ListView ls;
    private TextView tv_qyear;// 年份
    private TextView tv_qmonth;// 月份
    private TextView tv_late;// 迟到次数
    private TextView tv_qq;// 缺勤次数
    private TextView tv_zt;// 早退次数
    private TextView tv_jb;// 加班时长
    private TextView tv_overSeas;// 出差天数
    private TextView tv_leave;// 请假天数

    private Calendar calendar;
    private DatePickerDialog mdialog;

    /**
     * Filled only when the screen is opened with "qyear" and "qmonth" extras; they stay empty when
     * the current month is shown.
     */
    private String signinyear = "";
    private String signinmonth = "";

    /**
     * Overtime total from the stats response. It keeps its default 0 when the server sends an
     * empty or "null" value, and in that case the overtime label keeps its initial "0".
     */
    private double WorkTime;

    private ArrayList<String> listA = new ArrayList<String>();
    /**
     * Written by initMyAttendanceTjInfo in a fixed order and read by index in handler case 2: 0
     * late, 1 early leave, 2 absent, 3 business trips, 4 leave. Values are appended, never
     * cleared, so the indexes hold only for the first successful fetch.
     */
    List<Integer> listtj = new ArrayList<Integer>();

    /**
     * Assigned on a worker thread and read by handler case 1, which runs only after the worker has
     * sent message 1.
     */
    private List<Map<String, Object>> list;
    private LinearLayout ll_historylist;
    private ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_attendance_list);

        ls = (ListView) findViewById(R.id.app_attendance_list_item);
        ll_historylist = (LinearLayout) findViewById(R.id.ll_historylist);
        tv_qyear = (TextView) findViewById(R.id.tv_qyear);
        tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
        tv_late = (TextView) findViewById(R.id.tv_late);
        tv_qq = (TextView) findViewById(R.id.tv_qq);
        tv_zt = (TextView) findViewById(R.id.tv_zt);
        tv_jb = (TextView) findViewById(R.id.tv_jb);
        tv_overSeas = (TextView) findViewById(R.id.tv_overSeas);
        tv_leave = (TextView) findViewById(R.id.tv_leave);
        tv_jb.setText(Html.fromHtml("<b><big>0</big></b>"));
        tv_qq.setText(Html.fromHtml("<b><big>0<b><big>"));
        tv_zt.setText(Html.fromHtml("<b><big>0<b><big>"));
        tv_late.setText(Html.fromHtml("<b><big>0<b><big>"));
        tv_overSeas.setText(Html.fromHtml("<b><big>0<b><big>"));
        tv_leave.setText(Html.fromHtml("<b><big>0<b><big>"));

        // The spinner cannot be cancelled by the user. It is dismissed only by handler case 1 (day
        // list loaded) or case 3 (a fetch failed), so a successful stats fetch alone does not
        // close it.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载考勤数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();


        // No extras means the screen shows the current month. With extras, the requested month is
        // shown and the history entry is hidden.
        Bundle bundle = AppAttendanceList.this.getIntent().getExtras();
        if (bundle == null) {
            Time t = new Time("GMT+8");
            t.setToNow();
            int year = t.year;
            // Time.month is zero-based, so January gives 0 and is shown as "1月".
            int month = t.month + 1;
            tv_qyear.setText(year + "年");
            tv_qmonth.setText(month + "月");
        } else {
            signinyear = bundle.getString("qyear");
            signinmonth = bundle.getString("qmonth");
            tv_qyear.setText(signinyear + "年");
            tv_qmonth.setText(signinmonth + "月");
            ll_historylist.setVisibility(View.GONE);
        }

        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both fetches run concurrently on the shared pool and may finish in either order. The
        // handler cases do not depend on each other, except that only the list result (or a
        // failure) closes the spinner.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initMyAttendanceList();
            }
        });

        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initMyAttendanceTjInfo();

            }
        });


    }

    public void onManageClick(View view) {
        Intent intent = new Intent(this, AppAttendanceInfo.class);
        startActivity(intent);
    }

    //迟到前往
    public void onLateClick(View v) {
        // getText() returns the label's plain text without the HTML formatting, so "0" means the
        // count was never raised above zero. After case 2 the label shows the number, for example
        // "3", and the detail screen opens with that count as "scount".
        if (!tv_late.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
            intent.putExtra("statisticaltype", 1);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            intent.putExtra("scount", tv_late.getText().toString());
            startActivity(intent);
        }
    }

    //早退前往
    public void onLeaveEarlyClick(View view) {
        if (!tv_zt.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
            intent.putExtra("statisticaltype", 2);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            intent.putExtra("scount", tv_zt.getText().toString());
            startActivity(intent);
        }
    }

    //缺勤前往
    public void onAbsenClick(View view) {
        if (!tv_qq.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppAttendanceLateList.class);
            intent.putExtra("statisticaltype", 3);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            intent.putExtra("scount", tv_qq.getText().toString());
            startActivity(intent);
        }
    }

    //出差前往
    public void onOverSeasClick(View view) {
        // Unlike the three counts above, the trip and leave screens get no "scount" and are told
        // not to open in add mode.
        if (!tv_overSeas.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppOverSeasList.class);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            intent.putExtra("isadd", false);
            startActivity(intent);
        }
    }

    //请假前往
    public void onLeaveClick(View view) {
        if (!tv_leave.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppLeaveList.class);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            intent.putExtra("isadd", false);
            startActivity(intent);
        }
    }

    //加班前往
    public void onOverWorkClick(View view) {
        // For overtime the label holds the double, for example "2.5", so any positive total makes
        // the text differ from "0".
        if (!tv_jb.getText().toString().equals("0")) {
            Intent intent = new Intent();
            intent.setClass(AppAttendanceList.this, AppOverWorkList.class);
            intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
            intent.putExtra("qmonth", tv_qmonth.getText().toString().replace("月", ""));
            startActivity(intent);
        }
    }

    /**
     * The history screen gets only the year, not the month.
     */
    public void onHistoryListClick(View v) {
        Intent intent = new Intent();
        intent.setClass(AppAttendanceList.this, AttendanceHistoryList.class);
        intent.putExtra("qyear", tv_qyear.getText().toString().replace("年", ""));
        startActivity(intent);
    }

    //获取考勤列表
    private void initMyAttendanceList() {
        // Becomes true only when the server answers 200 with Result true and every day entry
        // parses. Any exception, including a missing JSON key or an HTTP error status
        // (getInputStream throws for those), leaves it false and leads to message 3.
        Boolean result = false;
        try {
            HttpURLConnection conn;

            // Reads the labels on this worker thread. For example, "2024年" becomes 2024, and a
            // label that is not numeric makes parseInt throw, so the fetch fails with message 3.
            String year = tv_qyear.getText().toString().replace("年", "");
            int y = Integer.parseInt(year);
            int m = Integer.parseInt(tv_qmonth.getText().toString().replace("月", ""));
            // The query string carries the key, user id, year and month. The POST body below is
            // fixed and does not depend on the month.
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getResources().getString(R.string.server_attendance_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&nyear=" + y + "&nmonth=" + m);

            if (ConfigHelper.getUseHttps(AppAttendanceList.this)) {
                String use_server_https = getString(R.string.server_real_https);
                if (!Boolean.parseBoolean(use_server_https)) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(use_server_https)) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The timeout resources are in seconds and are multiplied to the milliseconds that
            // URLConnection expects. A non-numeric resource value makes parseInt throw, so the
            // fetch fails.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            // doOutput must be set before getOutputStream, or the request body cannot be written.
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            // The boundary "+++++" declared here must match the "--+++++" delimiter lines in the
            // body and its closing "--+++++--" tail.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            // Builds a multipart body with a single form field named getattendancelist and a
            // constant value: the opening boundary line, a Content-Disposition header, a blank
            // line, then the value.
            byte[] data = new StringBuilder()
                    .append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append("getattendancelist").append("\";").append("\r\n")
                    .append("\r\n")
                    .append("IWantToGetAttendanceList")
                    .toString().getBytes("UTF-8");
            // Closes the value with CRLF, then the final boundary marked by a trailing "--", which
            // ends the multipart body.
            byte[] tail = "\r\n--+++++--\r\n".getBytes("UTF-8");

            conn.connect();

            OutputStream os = null;
            InputStream is = null;
            try {
                os = conn.getOutputStream();
                os.write(data);
                os.write(tail);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            // getResponseCode blocks until the server has answered the request sent above.
            int response_code = conn.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String response;
            try {
                is = conn.getInputStream();

                int ret = 0;

                // getContentLength returns -1 when the length is unknown, so the initial capacity
                // falls back to 1024. A 5000-byte response starts with 5000 bytes of room.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                // read returns -1 at end of stream, and 0 is not possible with a non-empty buffer,
                // so the loop stops only at the end of the body.
                while ((ret = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, ret);
                }

                response = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters. A 100-character response is logged in full.
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            // A body that is not a JSON object throws here, and that takes the failure path.
            JSONObject json = new JSONObject(response);

            List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

            // The day array arrives in "AttendanceListDate" and is read as a string before being
            // parsed as a JSONArray. Each entry becomes a map with the keys the list adapter and
            // the item click read.
            if (response_code == 200 && json.getBoolean("Result")) {

                JSONArray attendanceListArray = new JSONArray(json.getString("AttendanceListDate"));
                for (int i = 0; i < attendanceListArray.length(); i++) {

                    JSONObject attendanceListJson = attendanceListArray.getJSONObject(i);

                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("SginDay", attendanceListJson.getInt("SginDay"));
                    map.put("tv_smonth", attendanceListJson.getString("tv_smonth"));
                    map.put("tv_weekday", attendanceListJson.getString("tv_weekday"));
                    listData.add(map);
                }
                // The field is replaced only after every entry parsed, so a partial parse never
                // reaches the adapter.
                list = listData;
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both fetches report failure with the same code 3. If both fail, the user sees two
        // toasts.
        if (!result) {
            searchAttendanceListHandler.sendEmptyMessage(3);
            return;
        }

        // Message 1 tells the main-thread handler that list is ready to bind.
        Message m = searchAttendanceListHandler.obtainMessage();
        m.what = 1;
        m.sendToTarget();

    }

    //获取考勤信息数据
    private void initMyAttendanceTjInfo() {
        // Same request scheme as initMyAttendanceList, but sent to the summary handler with qyear
        // and qmonth as strings and the user's out-work flag. The body is the same constant
        // multipart form.
        Boolean result = false;
        try {

            String year = tv_qyear.getText().toString().replace("年", "");
            String month = tv_qmonth.getText().toString().replace("月", "");
            URL url = new URL(ConfigHelper.getServerWebRoot(this) + this.getResources().getString(R.string.server_attendance_main_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&qyear=" + year +
                    "&qmonth=" + month+"&isassignoutwork="+CurrentUser.getIsAssignOutWork());
            HttpURLConnection conn;

            if (ConfigHelper.getUseHttps(AppAttendanceList.this)) {
                String use_server_https = getString(R.string.server_real_https);
                if (!Boolean.parseBoolean(use_server_https)) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(use_server_https)) {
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
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            byte[] data = new StringBuilder()
                    .append("--").append("+++++").append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append("getattendancelist").append("\";").append("\r\n")
                    .append("\r\n")
                    .append("IWantToGetAttendanceList")
                    .toString().getBytes("UTF-8");
            byte[] tail = "\r\n--+++++--\r\n".getBytes("UTF-8");

            conn.connect();

            OutputStream os = null;
            InputStream is = null;
            try {
                os = conn.getOutputStream();
                os.write(data);
                os.write(tail);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int response_code = conn.getResponseCode();
            Log.d(TAG, "response code: " + response_code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            String response;
            try {
                is = conn.getInputStream();

                int ret = 0;

                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                while ((ret = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, ret);
                }

                response = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));

            JSONObject json = new JSONObject(response);

            // LATE, ZT, QQ, OverSeasCountMonth and LeaveCountMonth are required. A missing or
            // non-integer value throws before anything is added to listtj, so case 2 never sees a
            // short list.
            if (response_code == 200 && json.getBoolean("Result")) {
                int late = json.getInt("LATE");
                int zt = json.getInt("ZT");
                int qq = json.getInt("QQ");
                int onOverSeasCount = json.getInt("OverSeasCountMonth");
                int leaveCount = json.getInt("LeaveCountMonth");
                // The overtime value may be empty or the literal text "null". In both cases
                // WorkTime is left at its default instead of being parsed.
                if (!json.getString("OverWork").isEmpty()&&!json.getString("OverWork").equals("null")) {
                    WorkTime = json.getDouble("OverWork");
                }

                // The add order fixes the indexes read by handler case 2 and must stay in step
                // with them.
                listtj.add(late);
                listtj.add(zt);
                listtj.add(qq);
                listtj.add(onOverSeasCount);
                listtj.add(leaveCount);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Message 2 is sent only after all five counts are in listtj, so case 2 can read indexes 0
        // to 4.
        if (!result) {
            searchAttendanceListHandler.sendEmptyMessage(3);
            return;
        }

        Message m = searchAttendanceListHandler.obtainMessage();
        m.what = 2;
        m.sendToTarget();
    }

    //界面与之传过来的的消息
    private Handler searchAttendanceListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is created when the activity is constructed on the main thread, so this
            // method runs on the UI thread. That is why the workers post codes here instead of
            // touching views themselves.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: {
                        pdg.show();
                        break;
                    }
                    // Code 1 binds the day maps built in initMyAttendanceList and closes the
                    // spinner.
                    case 1: {
                        ls.setAdapter(new AttendanceListAdpter(AppAttendanceList.this,list));
                        ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Expects the row item to be one of the HashMaps built in
                                // initMyAttendanceList. "SginDay" holds an Integer there, so it is
                                // turned into text before being passed on.
                                HashMap<String,Object> data=(HashMap<String,Object>)parent.getItemAtPosition(position);
                                String str=data.get("SginDay").toString();
                                String SignInDetailsDay=String.valueOf(str);

                                Intent intent=new Intent();
                                intent.setClass(AppAttendanceList.this,AppAttendanceInfo.class);
                                intent.putExtra("SginYear",tv_qyear.getText().toString().replace("年",""));
                                intent.putExtra("SginMonth",tv_qmonth.getText().toString().replace("月",""));
                                intent.putExtra("SginDay",SignInDetailsDay);
                                startActivity(intent);

                            }
                        });
                        pdg.dismiss();
                        break;
                    }
                    // Code 2 restyles only the counts above zero; a zero count keeps the initial
                    // "0" from onCreate, so its click handler does nothing. This case leaves the
                    // spinner alone.
                    case 2: {

                        if (listtj.get(0) > 0) {
                            tv_late.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_late.setText(Html.fromHtml("<b><big><u>" + listtj.get(0) + "</u><b><big>"));
                        }//迟到次数
                        if (listtj.get(1) > 0) {
                            tv_zt.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_zt.setText(Html.fromHtml("<b><big><u>" + listtj.get(1) + "</u><b><big>"));
                        }//早退次数
                        if (listtj.get(2) > 0) {
                            tv_qq.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_qq.setText(Html.fromHtml("<b><big><u>" + listtj.get(2) + "</u><b><big>"));
                        }//缺勤次数
                        // WorkTime is a double, so a total such as 3 hours is shown as "3.0".
                        if (WorkTime > 0) {
                            tv_jb.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_jb.setText(Html.fromHtml("<b><big><u>" + WorkTime + "</u></big></b>"));
                        }//加班时长
                        if (listtj.get(3) > 0) {
                            tv_overSeas.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_overSeas.setText(Html.fromHtml("<b><big><u>" + listtj.get(3) + "</u><b><big>"));
                        }//出差次数
                        if (listtj.get(4) > 0) {
                            tv_leave.setTextColor(getResources().getColor(R.color.a_oa_light_red_ui_title));
                            tv_leave.setText(Html.fromHtml("<b><big><u>" + listtj.get(4) + "</u><b><big>"));
                        }//请假次数
                        break;
                    }
                    // Shared failure path for both fetches. It closes the spinner even if the
                    // other fetch has not finished yet.
                    case 3: {
                        pdg.dismiss();
                        Toast.makeText(AppAttendanceList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    };
}
