/*
 * Fetches two integer flags, pass1 and pass2, from a server handler, shows each as a pair of radio
 * buttons, and posts the edited values back to a second handler. onCreate wires the views and
 * starts downloadData on MainActivity's thread pool, and each click on the OK button runs
 * submitToServer on the same pool. Worker threads never touch views; they send numbered messages
 * to submitHandler, which shows or dismisses the progress dialog, shows toasts, checks the radios
 * or closes the screen. The fields pass1 and pass2 are shared by the radio listeners, the download
 * thread, the submit thread and the handler, without synchronization.
 */
package net.pelvonia.android.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class WorkDayConfig extends BaseActivity {

    private final String TAG = "WorkDayConfig";

    private RadioButton rioPass1;
    private RadioButton rioFail1;
    private RadioButton rioPass2;
    private RadioButton rioFail2;
    /**
     * Both flags start at 0 and stay 0 if the download fails, so pressing OK without touching the
     * radios then submits 0 for both.
     */
    private int pass1;
    private int pass2;
    /**
     * Used only by submitToServer's network check; downloadData connects without consulting it.
     */
    private ConnectivityManager sockMan;
    /**
     * One dialog serves both loading and submitting, so it always shows the submitting message set
     * in onCreate; message 0 shows it and messages 1, 2 and 3 dismiss it.
     */
    private ProgressDialog mainPd;
    /**
     * Created with no looper argument while the activity is built, so it is bound to the main
     * thread's looper; that is why the worker threads post messages here instead of updating views
     * themselves.
     */
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    // Sent first by both downloadData and the OK button's task, before any network
                    // work starts.
                    case 0:
                        // show loading progress
                        mainPd.show();
                        break;
                    // Failure from either request; the text under "signInInfo" is the server's
                    // ErrorMsg, an exception message or the fixed network-unavailable text.
                    case 1:
                        mainPd.dismiss();
                        Bundle fail = msg.getData();
                        // request failed
                        Toast.makeText(WorkDayConfig.this, fail.getString("signInInfo"),
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Only submitToServer sends this code, so a successful save shows its text and
                    // then closes the activity.
                    case 2:
                        Bundle data = msg.getData();
                        Toast.makeText(WorkDayConfig.this, data.getString("signInInfo"),
                                Toast.LENGTH_SHORT).show();
                        mainPd.dismiss();
                        finish();
                        break;
                    // Only downloadData sends this code, after it has stored the server values in
                    // pass1 and pass2; any value other than 1 checks the fail button, so 0 or 2
                    // both select it.
                    case 3:
                        // 工作日设置下载完成，显示到单选按钮上
                        if (pass1 == 1) {
                            rioPass1.setChecked(true);
                        } else {
                            rioFail1.setChecked(true);
                        }
                        if (pass2 == 1) {
                            rioPass2.setChecked(true);
                        } else {
                            rioFail2.setChecked(true);
                        }
                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_work_day_config);

        // Taken from the application context, so the manager does not hold a reference to this
        // activity.
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        mainPd = new ProgressDialog(this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        // Not cancelable, so the user cannot dismiss the spinner; it goes away only when a message
        // with code 1, 2 or 3 arrives.
        mainPd.setCancelable(false);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // 第一项设置
        rioPass1 = (RadioButton) findViewById(R.id.radioPass);
        rioFail1 = (RadioButton) findViewById(R.id.radioFail);
        // 第二项设置
        rioPass2 = (RadioButton) findViewById(R.id.radioPass2);
        rioFail2 = (RadioButton) findViewById(R.id.radioFail2);

        // 处理radio事件
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                // The flag follows the checked button's label: pass1 becomes 1 only when that text
                // equals "是", and 0 for any other label.
                if (rb.getText().equals("是")) {
                    pass1 = 1;
                } else {
                    pass1 = 0;
                }
            }
        });

        RadioGroup radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb2 = (RadioButton) findViewById(checkedId);
                // Same rule as the first group, applied to pass2.
                if (rb2.getText().equals("是")) {
                    pass2 = 1;
                } else {
                    pass2 = 0;
                }
            }
        });

        // 确定
        Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network call runs off the main thread; the task reads pass1 and pass2 at the
                // moment it runs, not at the moment of the click.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        submitHandler.sendEmptyMessage(0);
                        try {
                            JSONObject jsonParam = new JSONObject();
                            jsonParam.put("pass1", pass1);
                            jsonParam.put("pass2", pass2);

                            // submitToServer reports its own success or failure through the
                            // handler, so this catch only sees failures from building the JSON.
                            submitToServer(jsonParam.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The catch block turns the exception into a code 1 message, so the
                            // spinner shown by message 0 is still dismissed.
                            Message msg = submitHandler.obtainMessage();
                            Bundle b = new Bundle();
                            msg.what = 1;
                            b.putString("signInInfo", e.getMessage());
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                    }
                });

            }
        });

        // Started once per onCreate, so the radios show the server values after the reply arrives,
        // and until then whatever the layout checks by default.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                downloadData();
            }
        });
    }

    /**
     * Posts a fixed multipart field to the work-day info handler and reads back a JSON object. On
     * success it writes pass1 and pass2 and sends code 3; on any failure it sends code 1 with a
     * message. Unlike submitToServer, it makes no network-availability check first.
     */
    private void downloadData() {

        // 连接服务器
        String resultFromServer = "";
        Boolean hasErrors = false;
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // submit to server start
        submitHandler.sendEmptyMessage(0);
        // send params to server as multipart form data - rfc1867
        final String NEWLINE = "\r\n";
        final String PREFIX = "--";
        final String BOUNDARY = "+++++";
        // Any exception in the block, from URL building, connecting, I/O or JSON parsing, ends in
        // the catch below, so exactly one result message is sent per call.
        try {

            URL url = new URL(ConfigHelper.getServerWebRoot(WorkDayConfig.this)
                    + getResources().getString(R.string.server_get_work_day_info_handler)
                    // parameters pass by GETs
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid="
                    + CurrentUser.getUserId());
            // When the resource flag server_real_https is false, trustAllHosts is called and
            // hostname verification is replaced by DO_NOT_VERIFY before the connection is used.
            if(ConfigHelper.getUseHttps(WorkDayConfig.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // The resource strings hold seconds and are scaled to milliseconds, for example "30"
            // gives 30000; a non-numeric value throws and is reported through the catch.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // The boundary declared here must match the one written into the body below; the body
            // uses it with a "--" prefix, and with a trailing "--" to close.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // method name to be invoked on server
            StringBuilder sb = new StringBuilder();
            // The body is a single form field, --+++++ CRLF, Content-Disposition naming
            // downloadWorkdayInfo, a blank line, then the value IWantToWorkdayInfo.
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(NEWLINE);
            sb.append("Content-Disposition: form-data; name=\"");
            sb.append("downloadWorkdayInfo");
            sb.append("\";");
            sb.append(NEWLINE);
            sb.append(NEWLINE);

            // dummy param --
            sb.append("IWantToWorkdayInfo");
            byte[] methodData = sb.toString().getBytes("UTF-8");
            // boundary end
            byte[] end = (NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE).getBytes("UTF-8");
            conn.connect();
            try {
                os = conn.getOutputStream();
                os.write(methodData);
                os.write(end);
                os.flush();
            } finally {
                // The stream is closed whether or not the write succeeds; reading the status code
                // then completes the request.
                DownloadHelper.safeClose(os);
            }
            int statusCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + statusCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            int ret = 0;
            byte[] chunk = new byte[1024];
            // For error status codes HttpURLConnection's getInputStream throws, so such responses
            // end in the catch and the ErrorMsg branch is not reached.
            try {
                is = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer then
                // starts at 1024 bytes; a declared 5000-byte body starts at 5000.
                baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                // read returns -1 at end of stream, which stops the loop; each chunk of up to 1024
                // bytes is copied by its actual length.
                while ((ret = is.read(chunk)) > 0) {
                    baos.write(chunk, 0, ret);
                }
                resultFromServer = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters, so a 1000-character reply logs 256 and a
            // 40-character reply logs all 40.
            Log.d(TAG, resultFromServer.substring(0, Math.min(256, resultFromServer.length())));
            JSONObject jsonResult = new JSONObject(resultFromServer);
            // Success needs both HTTP 200 and a true "Result" field; a missing "Result", "pass1"
            // or "pass2" key throws a JSONException, which the catch reports.
            if (statusCode == 200 && jsonResult.getBoolean("Result")) {

                pass1 = jsonResult.getInt("pass1");
                pass2 = jsonResult.getInt("pass2");
            } else {
                hasErrors = true;
                // The server's "ErrorMsg" replaces the raw response so the toast shows that text;
                // if the key is absent the catch uses the exception message instead.
                resultFromServer = jsonResult.getString("ErrorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasErrors = true;
            resultFromServer = e.getMessage();
        }
        // Code 3 carries no bundle because the values travel in the pass1 and pass2 fields, which
        // the handler reads.
        Message msg = submitHandler.obtainMessage();
        Bundle b = new Bundle();
        if (hasErrors) {
            msg.what = 1;
            b.putString("signInInfo", resultFromServer);
            msg.setData(b);
            msg.sendToTarget();
        } else {

            msg.what = 3;
            msg.sendToTarget();
        }
    }

    /**
     * Checks the active network, posts jsonContent as the form field applicationParam to the
     * submit handler, and always ends with one message: code 2 with a fixed text on success, or
     * code 1 with the error text.
     */
    private void submitToServer(String jsonContent) {

        String resultFromServer = "";
        Boolean hasErrors = false;
        // One message and bundle are obtained up front and reused by every exit path, each of
        // which sends it exactly once.
        Message msg = submitHandler.obtainMessage();
        Bundle b = new Bundle();
        // check network
        NetworkInfo ni = sockMan.getActiveNetworkInfo();
        // No active network means there is nothing to connect with, so it fails at once with the
        // fixed text.
        if (ni == null) {

            // no usable network now
            msg.what = 1;
            b.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }
        String networkType = ni.getTypeName();
        // The type name is lower-cased before comparing, so "WIFI" or "MOBILE" pass, while any
        // other type, or a network that is not connected, is rejected.
        if (!ni.isConnected()
                || !(networkType.toLowerCase().equals("wifi")
                || networkType.toLowerCase().equals("mobile") || networkType.toLowerCase()
                .equals("cellular"))) {

            // no usable network now
            msg.what = 1;
            b.putString("signInInfo", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }

        // connect to server
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        // send params to server as multipart form data - rfc1867
        final String NEWLINE = "\r\n";
        final String PREFIX = "--";
        final String BOUNDARY = "+++++";
        try {
            URL url = new URL(ConfigHelper.getServerWebRoot(WorkDayConfig.this)
                    + getResources().getString(R.string.server_submit_work_day_info_handler)
                    // parameters pass by GETs
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    + "&uid="
                    + CurrentUser.getUserId());
            if(ConfigHelper.getUseHttps(WorkDayConfig.this)) {
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                conn = httpsConn;
                if(!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // parameter name expected by the server
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(NEWLINE);
            sb.append("Content-Disposition: form-data; name=\"");
            // Same body layout as in downloadData, but the field is named applicationParam and its
            // value is the JSON text, for example {"pass1":1,"pass2":0}.
            sb.append("applicationParam");
            sb.append("\";");
            sb.append(NEWLINE);
            sb.append(NEWLINE);

            // settings as JSON
            sb.append(jsonContent);
            byte[] methodData = sb.toString().getBytes("UTF-8");
            // boundary end
            byte[] end = (NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE).getBytes("UTF-8");
            conn.connect();
            try {
                os = conn.getOutputStream();
                os.write(methodData);
                os.write(end);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }
            int statusCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + statusCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            int ret = 0;
            byte[] chunk = new byte[1024];
            try {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                while ((ret = is.read(chunk)) > 0) {
                    baos.write(chunk, 0, ret);
                }
                resultFromServer = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, resultFromServer.substring(0, Math.min(256, resultFromServer.length())));
            JSONObject jsonResult = new JSONObject(resultFromServer);
            // Any failure takes ErrorMsg as the text; a success needs no field from the reply
            // beyond "Result".
            if (!(statusCode == 200 && jsonResult.getBoolean("Result"))) {
                hasErrors = true;
                resultFromServer = jsonResult.getString("ErrorMsg");
            }
        } catch (Exception e) {
            e.printStackTrace();
            hasErrors = true;
            resultFromServer = e.getMessage();
        }
        // The bundle is filled in both branches so the handler always finds "signInInfo", the
        // fixed success text for code 2 or the error text for code 1.
        if (hasErrors) {
            msg.what = 1;
            b.putString("signInInfo", resultFromServer);
        } else {
            msg.what = 2;
            b.putString("signInInfo", "修改成功");
        }
        msg.setData(b);
        msg.sendToTarget();
    }

}
