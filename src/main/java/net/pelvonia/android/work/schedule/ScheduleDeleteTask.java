/*
 * Asks the server in the background to delete a schedule by its attendance ID. doInBackground
 * builds a small JSON command and hands it to submitScheduleRequest. That method checks the
 * network, posts the JSON as the single multipart field ScheduleParam and maps the reply to -1, 0
 * or 1, while 2 is returned when a delete is already running. The static isDeleting flag allows
 * one delete at a time per process and is cleared in onPostExecute, which only closes the progress
 * dialog.
 */
package net.pelvonia.android.work.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleDeleteTask extends AsyncTask<String, Void, Integer> {

    /**
     * Shared by all instances; set in doInBackground and cleared in onPostExecute.
     */
    private static Boolean isDeleting=false;
    private ProgressDialog mainPd;
    private Context context;

    public ScheduleDeleteTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        mainPd = new ProgressDialog(context);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("请稍候...");
        mainPd.setCancelable(false);
        mainPd.show();
    }

    @Override
    protected Integer doInBackground(String... params) {
        if(isDeleting){//busying
            return 2;
        }
        isDeleting=true;

        // Builds {"type":"deleteByAttendanceID","id":<first parameter>}; at least one parameter
        // must be passed, or params[0] throws.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "deleteByAttendanceID");
            jsonObject.put("id", params[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //提交到服务器
        return submitScheduleRequest(jsonObject.toString());

    }


    @Override
    protected void onPostExecute(Integer status) {
        isDeleting=false;
        // The status is not used here, so the user sees no message for any outcome.
        mainPd.dismiss();

    }

    //向服务器提交日程操作请求
    int submitScheduleRequest(String param) {

        // Catches every exception itself and returns 0, so callers only ever get -1, 0 or 1,
        // unlike addSchedule2Server in the add task, which throws.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return -1;//网络不可用
        }

        // Only WiFi or mobile/cellular type names go on; any other connected type returns -1 just
        // like a missing network.
        String netType = ni.getTypeName();

        //如果是WiFi或者已接入(移动)网络
        if (ni.isConnected() && (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile")
                || netType.toLowerCase().equals("cellular"))) {
            int ret = 0;
            String responseMsg = null;
            int responseCode = 0;
            try {
                final URL uri = new URL(ConfigHelper.getServerWebRoot(context)
                        + context.getString(R.string.server_down_schedule_other_handler)
                        + "?key=" + (ConfigHelper.getAppClientAccessServerKey())
                        + "&uid=" + CurrentUser.getUserId());

                HttpURLConnection conn = null;
                if (ConfigHelper.getUseHttps(context)) {
                    if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                        ToolHelper.trustAllHosts();
                    }
                    HttpsURLConnection connHttps = (HttpsURLConnection) uri.openConnection();
                    if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                        connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    }
                    conn = connHttps;
                } else {
                    conn = (HttpURLConnection) uri.openConnection();
                }
                // Resource values are seconds, e.g. "30" becomes 30000 ms.
                conn.setConnectTimeout(1000 * Integer.parseInt(context.getString(
                        R.string.chat_upload_connection_timeout)));//set the request timeout
                conn.setReadTimeout(1000 * Integer.parseInt(context.getString(
                        R.string.chat_upload_read_timeout))); //set the timeout for reading from Input Stream

                // multipart boundary
                final String BOUNDARY = "+++++";

                // set the HTTP headers
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);//设置请求消息头

                // Framed by the same BOUNDARY as the Content-Type header: "--+++++\r\n", the
                // disposition line for ScheduleParam, a blank line and the JSON text, then
                // "\r\n--+++++--\r\n".
                byte[] startValues = ("--" + BOUNDARY + "\r\n"
                        + ("Content-Disposition: form-data; name=\"" + ("ScheduleParam") + "\";\r\n\r\n")
                        + param).getBytes("UTF-8");
                byte[] endValues = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

                // Send request
                conn.connect();
                OutputStream os = null;
                try {
                    os = conn.getOutputStream();
                    os.write(startValues);//start param

                    os.write(endValues);//end param
                    os.flush();
                } finally {
                    DownloadHelper.safeClose(os);
                }

                //get response msg
                responseCode = conn.getResponseCode();
                InputStream is = null;

                try {
                    is = conn.getInputStream();
                    int ch;
                    // An unknown length (-1) still gives a 1024-byte starting capacity.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                    byte[] buffer = new byte[1024];
                    while ((ch = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, ch);
                    }
                    responseMsg = baos.toString("UTF-8");

                } finally {
                    DownloadHelper.safeClose(is);
                }

                //判断服务器是否确定应答请求
                JSONObject data = new JSONObject(responseMsg);

                // ret keeps its initial 0 when the code is not 200 or Result is false; a missing
                // Result key throws and is also mapped to 0.
                if (responseCode == 200
                        && data.getBoolean("Result")) {//确定
                    ret = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = 0;
            }
            return ret;
        } else {
            return -1;
        }
    }
}
