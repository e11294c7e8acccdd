/*
 * Shows one day's overtime (加班) records. onCreate builds the screen, shows a spinner the user
 * cannot cancel, reads the weekday and date from the intent, then starts initAttendanceListO on
 * MainActivity's shared thread pool. The worker POSTs to the overtime handler with the converted
 * date in the query, turns each JSON record into a map and stores the list in listInfoMap. It then
 * sends message 1 or 2 to searchAttendanceListHandler, which runs on the UI thread and either
 * fills the header and list or shows a toast. Records flagged OWSTATE 1 carry extra fields,
 * including an approver whose name comes from the local colleague database via getUserName.
 */
package net.pelvonia.android.attendance.overview;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import net.pelvonia.android.adapters.AttendanceOverSeaslListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * listInfoMap is the only data passed from the worker to the UI. The worker assigns it only on
 * success, and the handler reads it after message 1. On a failed first load it stays null.
 */
public class AttendanceOverSeasList extends BaseActivity {
    private static final String TAG = "AttendanceOverSeasList";

    /**
     * 列表Id
     */
    private ListView listInfo;

    /**
     * 列表集合
     */
    private List<Map<String, Object>> listInfoMap;

    /**
     * 星期
     */
    private String nowWeekDay = "";

    /**
     * 年月日
     */
    private String nowDate = "";

    /**
     * 星期Id
     */
    private TextView tv_nowWeekDay;

    /**
     * 年月日Id
     */
    private TextView tv_nowDate;

    /**
     * 进度条
     */
    private ProgressDialog pdg;

    /**
     * The handler is created while the activity is being constructed, so it is bound to the main
     * looper. That lets the background load update views through it. Case 0 shows the spinner and
     * deliberately falls into case 1 to redraw. Case 1 renders the data, case 2 reports failure,
     * and any other code is ignored.
     */
    private Handler searchAttendanceListHandler = new Handler() {
        public void handleMessage(Message msg) {

            // This tests the interrupt flag of the thread delivering the message. If the flag is
            // set, the message is dropped and the spinner is left as it is.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            switch (msg.what) {
                case 0:
                    pdg.show();
                    // 继续刷新列表
                case 1:
                    tv_nowWeekDay.setText(nowWeekDay);
                    tv_nowDate.setText(nowDate);
                    // A new adapter wrapping the current listInfoMap is built on every redraw, so
                    // the list always reflects the last successful load.
                    listInfo.setAdapter(new AttendanceOverSeaslListAdpter(
                            AttendanceOverSeasList.this,
                            listInfoMap
                    ));
                    pdg.dismiss();
                    break;
                case 2:
                    pdg.dismiss();
                    Toast.makeText(AttendanceOverSeasList.this,
                            "考勤数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_attendance_overseas_list);

        listInfo = findViewById(R.id.app_attendance_overseas_list_item);
        tv_nowWeekDay = findViewById(R.id.tv_nowWeekDay);
        tv_nowDate = findViewById(R.id.tv_nowDate);
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载考勤数据，请稍候...");
        //点击外部不消失
        pdg.setCancelable(false);
        // The spinner is shown before the load starts and cannot be cancelled. It closes only when
        // the handler gets message 1 or 2, and initAttendanceListO always ends by sending exactly
        // one of them.
        pdg.show();

        // 获取传递参数
        Bundle bundle = getIntent().getExtras();
        // getExtras is assumed non-null, so the launching intent must carry extras. nowDate is
        // expected in the Y年M月D日 form that the load converts.
        nowWeekDay = bundle.getString("nowWeekDay");
        nowDate = bundle.getString("nowDate");

        // 返回按钮事件
        ImageButton btn_back = findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The request runs on the pool because network I/O is not allowed on the main thread.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initAttendanceListO();
            }
        });
    }

    /**
     * 加载出差记录
     */
    private void initAttendanceListO() {
        // This stays false unless the request, the parse and the record loop all complete. Any
        // exception leaves it false, so message 2 is sent.
        Boolean serverResultSuccess = false;

        int responseCode;
        HttpURLConnection connection;
        String charset = "UTF-8";

        try {
            // Converts the Chinese date to the dash form used in the query, for example Y年M月D日
            // becomes Y-M-D. The result is appended to the URL without encoding.
            String qDate = nowDate.replace("年", "-")
                    .replace("月", "-").replace("日", "");
            // The access key, date and organisation id travel in the query string. The POST body
            // carries only a fixed form field.
            URL serverUrl = new URL(ConfigHelper.getServerWebRoot(this) +
                    this.getResources().getString(
                            R.string.server_attendance_overseas_list_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&qdate=" + qDate + "&orgid=" +
                    ConfigHelper.getCloudOAOrgId(this)
            );
            // HTTPS is chosen by configuration. When the server_real_https resource reads false,
            // ToolHelper's trust and hostname settings are applied instead of the defaults.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConnection = (HttpsURLConnection) serverUrl.openConnection();
                //ssl证书验证
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                connection = httpsConnection;
            } else {
                connection = (HttpURLConnection) serverUrl.openConnection();
            }
            // The timeouts come from the chat upload resources in seconds and are multiplied into
            // milliseconds. A non-numeric value throws, and the load ends as a failure.
            int tcConnectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout));
            int tcReadTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout));
            connection.setConnectTimeout(tcConnectionTimeout * 1000);
            connection.setReadTimeout(tcReadTimeout * 1000);
            connection.setDoInput(true);    // 允许输入
            connection.setDoOutput(true);   // 允许输出
            connection.setUseCaches(false); // 不允许使用缓存
            connection.setRequestMethod("POST");
            String PREFIX = "--";
            String BOUNDARY = "+++++";    //数据分隔线
            String LINEND = "\r\n";
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + BOUNDARY);
            // The body is a single multipart part: the boundary line, a Content-Disposition header
            // naming the field, a blank line, then the fixed value.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            sb.append("Content-Disposition: form-data; name=\"")
                    .append("getAttandenceOverSeasList").append("\";").append(LINEND);
            sb.append(LINEND);
            sb.append("IWantToGetAttandenceOverSeasList");
            byte[] data = sb.toString().getBytes(charset);
            // Closes the part with CRLF and the boundary followed by a trailing --, which ends the
            // multipart body.
            byte[] end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(charset);
            connection.connect();
            OutputStream output = null;
            InputStream input = null;
            String result;
            try {
                output = connection.getOutputStream();
                output.write(data);
                output.write(end);
                output.flush();
            } finally {
                // Closing in finally releases the stream even if a write fails. The exception
                // still reaches the outer catch.
                DownloadHelper.safeClose(output);
            }
            // 获取服务器返回信息
            responseCode = connection.getResponseCode();
            Log.d(TAG, "response code: "
                    + responseCode);
            Log.d(TAG, "response headers: "
                    + connection.getHeaderFields());
            try {
                input = connection.getInputStream();
                // 信息流二进制
                ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int length;
                while ((length = input.read(buffer)) > 0) {
                    baos.write(buffer, 0, length);
                }
                result = baos.toString(charset);
            } finally {
                DownloadHelper.safeClose(input);
            }
            Log.d(TAG, "got response from server");
            // Logs at most 256 characters. Math.min keeps substring in range for shorter replies.
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            // The body is parsed before the status check, so a non-JSON reply throws and counts as
            // a failure.
            JSONObject response = new JSONObject(result);
            List<Map<String, Object>> list = new ArrayList<>();

            // 加载返回参数
            if (responseCode == 200) {
                if (response.getBoolean("Result")) {
                    // The field is read as text and parsed again as an array. It can therefore
                    // arrive either as a nested array or as a string holding one.
                    JSONArray jsonArray = new JSONArray(response.getString("AttendanceOverSeasList"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        int no = i + 1;
                        String noAsStr = String.valueOf(no);
                        // 出差记录
                        JSONObject overSeasItem = jsonArray.getJSONObject(i);
                        // getString throws if any of these fields is absent, so one bad record
                        // fails the whole load rather than being skipped.
                        Map<String, Object> searchMap = new HashMap<>();
                        searchMap.put("tv_userName", overSeasItem.getString("tv_userName"));
                        searchMap.put("tv_startTime", overSeasItem.getString("tv_startTime"));
                        searchMap.put("tv_userGroup", overSeasItem.getString("tv_userGroup"));
                        searchMap.put("tv_reasons", overSeasItem.getString("tv_reasons"));
                        searchMap.put("tv_overSeasAddress", overSeasItem.getString("tv_overSeasAddress"));
                        searchMap.put("tv_applyState", overSeasItem.getString("tv_applyState"));
                        searchMap.put("tv_overSeasExpectEndTime", overSeasItem.getString("tv_overSeasExpectEndTime"));
                        searchMap.put("tv_overseasEndTime", overSeasItem.getString("tv_overseasEndTime"));
                        // The server's id key is stored under osid.
                        searchMap.put("osid", overSeasItem.getString("id"));
                        searchMap.put("userid", overSeasItem.getString("userid"));
                        String approvalIDGroup = overSeasItem.getString("approvalIDGroup");
                        // An empty approver field shows 无. Otherwise every | is removed before the
                        // lookup, for example |a|b| becomes ab.
                        String tv_approvalGroupName = approvalIDGroup.equals("") ? "无" : getUserName(approvalIDGroup.replace("|", ""));
                        searchMap.put("tv_approvalGroupName", tv_approvalGroupName);
                        String approvalID = overSeasItem.getString("approvalID");
                        String tv_approvalName = approvalID.equals("") ? "无" : getUserName(approvalID.replace("|", ""));
                        searchMap.put("tv_approvalName", tv_approvalName);
                        String approvalIDPass = overSeasItem.getString("approvalIDPass");
                        String tv_approvalNamePass = approvalIDPass.equals("") ? "无" : getUserName(approvalIDPass.replace("|", ""));
                        searchMap.put("tv_approvalNamePass", tv_approvalNamePass);
                        String approvalIDNoPass = overSeasItem.getString("approvalIDNoPass");
                        String tv_approvalNamNoPass = approvalIDNoPass.equals("") ? "无" : getUserName(approvalIDNoPass.replace("|", ""));
                        searchMap.put("tv_approvalNamNoPass", tv_approvalNamNoPass);
                        // getInt throws if ISOVER cannot be read as a number, which also fails the
                        // load.
                        searchMap.put("ISOVER", overSeasItem.getInt("ISOVER"));
                        list.add(searchMap);
                    } // 出差记录
                    // The list is assigned only after every record has parsed, so the handler
                    // never renders a partial list.
                    listInfoMap = list;
                    serverResultSuccess = true;
                } // result
            }
        } // try
        catch (Exception e) {
            e.printStackTrace();
        }
        if (serverResultSuccess) {
            // obtainMessage takes a pooled Message already targeted at this handler. Sending it
            // with what 1 matches sendEmptyMessage(1).
            Message msg = searchAttendanceListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        } else {
            searchAttendanceListHandler.sendEmptyMessage(2);
        }
    }

    /**
     * 根据id获取人员名字
     */
    private String getUserName(String userIDS) {
        // Runs on the worker thread, so the colleague database query stays off the UI thread. The
        // whole id string is passed to DBManager in one call.
        List<ColleagueInfo> listPeople = DBManager.getInstance(this).queryColleagueByUserIds(userIDS);
        String userName = "";
        for (int j = 0; j < listPeople.size(); j++) {
            // Each matched colleague's realName is followed by 、. For names A and B this builds
            // A、B、.
            userName += listPeople.get(j).realName + "、";
        }
        // 去掉末尾的分隔符
        if (userName.length() > 0) {
            // Removes the single trailing 、 so A、B、 becomes A、B. The check skips this when nothing
            // matched, which keeps substring from getting -1.
            userName = userName.substring(0, userName.length() - 1);
        }
        return userName;
    }

}
