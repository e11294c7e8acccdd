/*
 * Shows how many text messages the current user has sent and received, as two counters fetched
 * from the server. onCreate binds the two labels and then starts an SMSTask. The task checks
 * connectivity and posts a multipart request on a background thread, then packs the outcome into a
 * ResultSet. Back on the UI thread, it either animates both counters or shows a toast chosen by
 * the result code.
 */
package net.pelvonia.android.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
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

public class SMSStatisticsActivity extends BaseActivity {

    TextView sendNumText;
    TextView receiveNumText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sms_statistics);
        initView();
        initData();
    }

    private void initView() {
        sendNumText = (TextView) findViewById(R.id.tv_send_num);
        receiveNumText = (TextView) findViewById(R.id.tv_receive_num);
    }

    private void initData() {
        // The constructor calls execute, so creating the task is enough to start it, and no
        // reference to it is kept.
        new SMSTask();
    }

    // Animation duration in milliseconds, growing with the number and approaching one second
    private long getTime(int num) {
        // Example: num 250 gives 250 * 0.004 = 1, and 1 - 1/2 = 0.5, so 500 ms; num 500 gives 750
        // ms; num 0 gives 0 ms.
        return (long)((1 - 1/Math.pow(2, num * 0.004d)) * 1000);
    }

    class SMSTask extends AsyncTask<Void, Void, ResultSet> {
        SMSTask() {
            execute();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ResultSet doInBackground(Void... params) {
            return doSMSTask();
        }

        @Override
        protected void onPostExecute(ResultSet result) {
            // Codes come from doSMSTask: -1 means no usable network, 0 means the request or its
            // parsing failed, and 1 means both counts were read.
            switch (result.resultCode) {
                case 0:
                    Toast.makeText(SMSStatisticsActivity.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    // Each counter gets its own duration from its own value, so a larger count
                    // animates for longer, but never for a full second.
                    NumAnim.startAnim(sendNumText, result.sendCount,
                            getTime(result.sendCount), 0);
                    NumAnim.startAnim(receiveNumText, result.receiveCount,
                            getTime(result.receiveCount), 0);
                    break;
                case -1:
                    Toast.makeText(SMSStatisticsActivity.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }

        private ResultSet doSMSTask() {
            ResultSet result = new ResultSet();

            // This runs on the background thread and uses the outer activity as the Context.
            ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

            // With no active network the default resultCode of -1 is returned, which onPostExecute
            // reports as an unavailable network.
            if (networkInfo == null)
                return result;

            String NetworkType = networkInfo.getTypeName();

            // Only a connected network whose type name is wifi, mobile or cellular, in any letter
            // case, goes on to the request; anything else also returns -1.
            if(!(networkInfo.isConnected() && (NetworkType.toLowerCase().equals("wifi") || NetworkType.toLowerCase().equals("mobile") || NetworkType.toLowerCase().equals("cellular"))))
                return result;
            try {
                // Set before any network work, so a thrown exception or a rejected response leaves
                // 0 and shows the server-failure toast.
                result.resultCode = 0;

                // The access key and user id travel as query parameters, while the body carries
                // only an empty form field.
                URL url = new URL(ConfigHelper.getServerWebRoot(SMSStatisticsActivity.this) + getString(R.string.server_sms_count_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&userid=" + CurrentUser.getUserId());
                HttpURLConnection conn = null;
                if (ConfigHelper.getUseHttps(SMSStatisticsActivity.this)) {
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
                // The timeouts are stored as seconds in string resources and converted to
                // milliseconds here; a non-numeric value throws and ends in code 0.
                conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
                conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

                conn.setDoInput(true);// 允许输入
                conn.setDoOutput(true);// 允许输出
                conn.setUseCaches(false);// 不允许使用缓存
                conn.setRequestMethod("POST");
                // The boundary in this header must match the boundary string used below to frame
                // the body.
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data; boundary=+++++");

                String dataPost = "";
                String boundary = "+++++";
                String charSet = "UTF-8";

                StringBuilder tempStr = new StringBuilder();
                tempStr.append("--").append(boundary).append("\r\n");
                // Builds one form-data part named SMSParam whose content is the empty dataPost,
                // followed by the closing boundary.
                tempStr.append("Content-Disposition: form-data; name=\"").append("SMSParam").append("\";").append("\r\n");
                tempStr.append("\r\n").append(dataPost);

                byte[] tempStrBytes = tempStr.toString().getBytes(charSet);
                byte[] endBoundaryBytes = ("\r\n--" + boundary + "--\r\n").getBytes(charSet);

                conn.connect();
                OutputStream fileOutputStream = null;
                try {
                    fileOutputStream = conn.getOutputStream();
                    fileOutputStream.write(tempStrBytes);
                    fileOutputStream.write(endBoundaryBytes);
                    fileOutputStream.flush();
                } finally {
                    // The output stream is closed before the response is read.
                    DownloadHelper.safeClose(fileOutputStream);
                }

                // For an error status, getInputStream below throws an IOException, which the outer
                // catch turns into code 0.
                int resCode = conn.getResponseCode();
                String response = "";

                InputStream inputStream = null;
                try {
                    inputStream = conn.getInputStream();
                    // getContentLength returns -1 when the length is unknown, so the max keeps the
                    // initial capacity at 1024 bytes or more.
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    response = byteArrayOutputStream.toString(charSet);
                } finally {
                    DownloadHelper.safeClose(inputStream);
                }

                // An empty or non-JSON body throws here, and so does a missing Result key below;
                // both leave code 0.
                JSONObject json = new JSONObject(response);
                // Success needs both HTTP 200 and a true Result flag; the counts are read from
                // SendCount and RecCount.
                if(resCode == HttpURLConnection.HTTP_OK && json.getBoolean("Result")) {
                    result.sendCount = json.getInt("SendCount");
                    result.receiveCount = json.getInt("RecCount");
                    result.resultCode = 1;
                }
            } catch (Exception e) {

            }

            return result;
        }
    }


    class ResultSet {
        /**
         * -1 is the default for the no-network case, and doSMSTask overwrites it only once a
         * request is attempted.
         */
        int resultCode = -1;
        int sendCount = 0;
        int receiveCount = 0;
    }

    public void onClick(View v) {
        // Only the back button is handled here, and it closes the screen; any other id is ignored.
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
        }
    }
}
