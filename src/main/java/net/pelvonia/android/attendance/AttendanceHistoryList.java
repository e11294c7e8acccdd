/*
 * Shows a yearly attendance history list, fetching each year from the server on a worker thread
 * and rendering it on the UI thread. onCreate reads the start year from the intent, shows a
 * blocking progress dialog and queues initMyAttendanceHistoryList on MainActivity's shared thread
 * pool; the year arrows change queryyear and queue the same fetch. The fetch stores the month rows
 * and the other available years in fields, then posts what 1 (success) or 2 (failure) to
 * searchAttendanceListHandler. The handler reads those fields to rebuild the list and arrows, or
 * restores the last year shown.
 */
package net.pelvonia.android.attendance;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.AttendanceHistoryListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 考勤历史记录列表
 */
public class AttendanceHistoryList extends BaseActivity {
    /**
     * TAG 调试
     */

    private static final String TAG = "AttendanceHistoryList";
    /**
     * 加载框
     */
    private ProgressDialog pdg;

    /**
     * queryyear is the year being requested and is changed by the arrows before a fetch; shownYear
     * is the year last rendered successfully, used to roll queryyear back when a fetch fails.
     */
    private String queryyear;
    private String shownYear;

    /**
     * Years reported by the server besides the current one; the handler uses them to decide which
     * year arrows to show.
     */
    List<Integer> listOtherYear = new ArrayList<Integer>();
    private List<Map<String, Object>> listHistory;//考勤历史记录
    private ListView lsStatistical;
    private TextView tv_qyear;
    private TextView tv_subyear;
    private TextView tv_addyear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_attendance_history_list);
        lsStatistical=(ListView)findViewById(R.id.app_attendance_history_list_item);
        tv_qyear=(TextView)findViewById(R.id.tv_qyear);
        tv_subyear=(TextView)findViewById(R.id.tv_subyear);
        tv_addyear=(TextView)findViewById(R.id.tv_addyear);
        // The intent must carry a "qyear" extra holding a numeric string, because the arrows and
        // the handler parse it with Integer.valueOf.
        queryyear=getIntent().getExtras().getString("qyear");
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载考勤数据，请稍候...");
        pdg.setCancelable(false);
        // The dialog is not cancelable, so the screen stays blocked until the handler dismisses it
        // on success or failure.
        pdg.show();
        //返回按钮
        ImageButton btn_back=(ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                    finish();
            }

        });
        tv_subyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The year is changed before the fetch, e.g. "2023" becomes "2022"; if that fetch
                // fails the handler puts shownYear back.
                queryyear=String.valueOf(Integer.valueOf(queryyear)-1);
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                    initMyAttendanceHistoryList();
                    }
                });
            }
        });
        tv_addyear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryyear=String.valueOf(Integer.valueOf(queryyear)+1);
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    public void run() {
                    initMyAttendanceHistoryList();
                    }
                });
            }
        });
        // Initial load runs off the UI thread, since the fetch does blocking network I/O.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
            initMyAttendanceHistoryList();
            }
        });
    }
    /**
     * 获取数据
     */
    private void initMyAttendanceHistoryList() {

        URL url = null;
        Boolean initSuccess = false;
        try {
            // Key, user id and year travel in the query string; the POST body is only a fixed form
            // field.
            url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_attendance_history_list_handler)
                    +"?key="+ConfigHelper.getAppClientAccessServerKey()+"&uid="+CurrentUser.getUserId()
                    +"&qyear="+queryyear);
            HttpURLConnection conn;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                conn = (HttpsURLConnection)url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ((HttpsURLConnection)conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection)url.openConnection();
            }

            // The resource values are seconds, so they are multiplied by 1000 for the millisecond
            // timeouts.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The body is one multipart part: opening boundary, a Content-Disposition header, a
            // blank line and the value, followed by the closing "--boundary--" delimiter in end.
            String boundary = "+++++";
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            byte[] bytes;
            bytes = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + "getattendancelist" + "\";"
                    + "\r\n" + "\r\n" + "IWantToGetAttendanceList").getBytes("UTF-8");
            byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            conn.connect();
            {
                OutputStream out = null;
                try {
                    out = conn.getOutputStream();
                    out.write(bytes);
                    out.write(end);
                    out.flush();
                }
                finally {
                    DownloadHelper.safeClose(out);
                }
            }
            // For error status codes getInputStream throws, which lands in the catch below and is
            // reported as a failure.
            int code = conn.getResponseCode();
            Log.d(TAG, "response code: " + code);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result;
            {
                InputStream in = null;
                try {
                    in = conn.getInputStream();
                    ByteArrayOutputStream baos
                            = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        baos.write(buffer, 0, len);
                    }
                    result = baos.toString("UTF-8");
                }
                finally {
                    DownloadHelper.safeClose(in);
                }
            }
            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the response.
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            JSONObject resultObj=new JSONObject(result);
            List<Map<String, Object>> listAttendance = new ArrayList<Map<String, Object>>();
            // Success needs both HTTP 200 and a true "Result"; otherwise initSuccess stays false
            // and the failure message is sent.
            if (code == 200 && resultObj.getBoolean("Result")) {
                // The list arrives as a JSON string that is parsed a second time; each row keeps
                // only "tv_monthAttendance", the key the item click handler reads.
                JSONArray AttendanceList = new JSONArray(resultObj.getString("AttendanceHistoryList"));
                for (int i = 0; i < AttendanceList.length(); i++) {
                    String sno = String.valueOf(i + 1);
                    JSONObject AttendanceInfo = AttendanceList.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("tv_monthAttendance", AttendanceInfo.getString("tv_monthAttendance"));
                    listAttendance.add(map);
                }
                 // These fields are written on the worker thread and read by the handler only
                 // after the message below is delivered.
                 listHistory = listAttendance;

                JSONArray OtherList = new JSONArray(resultObj.getString("AttendanceOtherHistoryList"));
                List<Integer> years = new ArrayList<Integer>();
                for (int i = 0; i < OtherList.length(); i++) {
                    JSONObject AttendanceInfo = OtherList.getJSONObject(i);
                    years.add(AttendanceInfo.getInt("YEAR"));
                }
                listOtherYear = years;
                initSuccess=true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception, non-200 code or false Result ends up here and sends message 2.
        if(!initSuccess){
            searchAttendanceListHandler.sendEmptyMessage(2);
            return;
        }

        Message msg = searchAttendanceListHandler.obtainMessage();
        msg.what = 1;
        msg.sendToTarget();
    }
    /**
     * 异步调取年度考勤历史数据
     */
    private Handler searchAttendanceListHandler = new Handler() {

        // The Handler is created in a field initializer of the activity, so it runs on the main
        // thread and may touch views.
        public void handleMessage( Message msg) {

            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    pdg.show();
                    // 显示加载框后继续刷新列表
                case 1:
                    // The label and shownYear are updated only after a successful fetch, so they
                    // always match the list on screen.
                    tv_qyear.setText(queryyear+"年");
                    shownYear = queryyear;
                    // Both arrows are hidden first and shown again below only if some year lies on
                    // that side.
                    tv_subyear.setVisibility(View.GONE);
                    tv_addyear.setVisibility(View.GONE);
                    lsStatistical.setAdapter(new AttendanceHistoryListAdpter(AttendanceHistoryList.this, listHistory));
                    lsStatistical.setOnItemClickListener(new ListView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            HashMap map = (HashMap) parent.getItemAtPosition(position);
                            // Month is taken from the first two characters with "月" removed, e.g.
                            // "3月…" gives "3" and "12月…" gives "12"; the text must be at least two
                            // characters long.
                            String tv_month=String.valueOf(map.get("tv_monthAttendance").toString()).substring(0,2).replace("月","");
                            Intent intent=new Intent();
                            intent.setClass(AttendanceHistoryList.this,AppAttendanceList.class);
                            // Year comes from the label with "年" stripped, e.g. "2023年" gives
                            // "2023".
                            intent.putExtra("qyear",tv_qyear.getText().toString().replace("年",""));
                            intent.putExtra("qmonth",tv_month);
                            startActivity(intent);
                        }
                    });
                    // An arrow appears if any listed year is later or earlier than queryyear; e.g.
                    // queryyear 2022 with years [2021, 2023] shows both. The GONE checks make each
                    // arrow change at most once.
                    if(listOtherYear.size()>0){
                        Integer qtag=0;
                        for(Integer yearTag :listOtherYear){
                            if(yearTag>Integer.valueOf(queryyear) && tv_addyear.getVisibility()==View.GONE){
                                tv_addyear.setVisibility(View.VISIBLE);
                                qtag=qtag+1;
                            }
                            if(Integer.valueOf(queryyear)>yearTag && tv_subyear.getVisibility()==View.GONE){
                                tv_subyear.setVisibility(View.VISIBLE);
                                qtag=qtag+1;
                            }
                        }
                    }
                    pdg.dismiss();
                    break;
                case 2:
                    // Example: 2023 is shown, the back arrow sets 2022 and the fetch fails, so
                    // queryyear returns to 2023. If nothing has been shown yet, queryyear keeps
                    // the intent value.
                    if (shownYear != null) {
                        queryyear = shownYear;
                    }
                    // On failure the list and arrows from the last success stay as they are; only
                    // the dialog is closed.
                    pdg.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
