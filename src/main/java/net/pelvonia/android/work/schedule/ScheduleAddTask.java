/*
 * Posts one new schedule to the server and reports the outcome, either as an AsyncTask or
 * synchronously through addSchedule. The AsyncTask path shows the result as a toast and then
 * closes the hosting Activity. Both paths first require a connected WiFi or mobile network, then
 * call addSchedule2Server, which sends the model's JSON as a single multipart field and maps the
 * server's JSON reply to a status code. The static isAdding flag is shared by every instance and
 * by both paths, so while one add is in progress a second one returns 2 instead of sending.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

//add a new schedule to OA server asynchronously
public class ScheduleAddTask extends AsyncTask<ScheduleAddModel,Void,Integer>{

    /**
     * Static, so it spans all instances in the process; it is set before a request and cleared in
     * onPostExecute or at the end of addSchedule.
     */
    private static Boolean isAdding = false;
    private ProgressDialog mainPd;
    private Context context;
    public ScheduleAddTask(Context context) {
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

    //Task start
    @Override
    protected Integer doInBackground(ScheduleAddModel... params) {
        //同一时间只能添加一个
        if (isAdding) {//busying
            // Status 2 means another add is running; it matches no case in onPostExecute, so no
            // toast is shown for it.
            return 2;
        }
        isAdding = true;
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return -1;//网络不可用
        }

        // The type name is compared in lower case, so only WiFi and mobile/cellular connections go
        // on; any other connected type, such as Ethernet, is treated like no network and yields
        // -1.
        String netType = ni.getTypeName();

        //如果是WiFi或者已接入(移动)网络
        if (ni.isConnected() && (netType.toLowerCase().equals("wifi")
                || netType.toLowerCase().equals("mobile")
                || netType.toLowerCase().equals("cellular"))) {
            // Stays 0 if addSchedule2Server throws, so a failed connection, a non-JSON reply or an
            // HTTP error that makes getInputStream throw is reported as a server error.
            int status = 0;

            try {
                status = addSchedule2Server(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        } else {
            return -1;//网络不可用
        }
    }



    //Task end
    @Override
    protected void onPostExecute(Integer status) {
        isAdding = false;
        switch (status) {
            case -1://-1:网络不可用，请稍后再试
                Toast.makeText(context,"网络连接不可用，请稍后再试！（日程添加）", Toast.LENGTH_SHORT).show();
                break;
            case 0://0:服务器异常，操作失败！
                Toast.makeText(context,"服务器异常，操作失败！（日程添加）", Toast.LENGTH_SHORT).show();
                break;
            case 1://1://添加成功
                Toast.makeText(context,"该信息已添加至我的日程！", Toast.LENGTH_SHORT).show();

                //update offline records
                OfflineMsgHelper.updateWorkModuleNum(context, 4, 3);
                //更新首页信息
                OfflineMsgHelper.updateHomePageNum(context, 4, 3);

                break;
        }
        // The cast requires the context to be an Activity. The Activity is closed whatever the
        // status was; if it is already finishing, neither dismiss nor finish is called.
        if ( !((Activity)context).isFinishing() ) {
            mainPd.dismiss();
            ((Activity)context).finish();
        }
    }

    //提交日程到服务器
    private int addSchedule2Server(ScheduleAddModel scheduleAdd) throws Exception{
        final URL uri = new URL(ConfigHelper.getServerWebRoot(context)
                +context.getString(R.string.server_add_schedule_handler)+"?key="+(ConfigHelper.getAppClientAccessServerKey())+"&uid="+ CurrentUser.getUserId());

        HttpURLConnection conn = null;
        if(ConfigHelper.getUseHttps(context)){
            if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
                ToolHelper.trustAllHosts();
            }
            HttpsURLConnection connHttps = (HttpsURLConnection) uri.openConnection();
            if(!Boolean.parseBoolean(context.getString(R.string.server_real_https))){
                connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            }
            conn = connHttps;
        }else{
            conn = (HttpURLConnection) uri.openConnection();
        }
        // The timeout resources hold whole seconds and are converted to milliseconds, e.g. "30"
        // gives 30000 ms; a non-numeric value throws NumberFormatException, which the callers turn
        // into status 0.
        conn.setConnectTimeout(1000 * Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)));//set the request timeout
        conn.setReadTimeout(1000 * Integer.parseInt(context.getString(R.string.chat_upload_read_timeout))); //set the timeout for reading from Input Stream

        // set the HTTP headers
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");//设置请求消息头


        // build the multipart request body
        byte[] startValues = ("--+++++\r\n"
                +("Content-Disposition: form-data; name=\"AddScheduleParam\";\r\n\r\n")
                + scheduleAdd.toJson()).getBytes("UTF-8");

        // The body has one part: "--+++++", the Content-Disposition line naming the field
        // AddScheduleParam, a blank line and the model's JSON, followed by "\r\n--+++++--\r\n"
        // closing the form; both delimiters must match the boundary in the Content-Type header.
        byte[] endValues = ("\r\n--+++++--\r\n").getBytes("UTF-8");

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
        String responseMsg = null;
        // For a status of 400 or higher, getInputStream below throws, so this method exits with an
        // exception rather than returning 0 itself.
        int responseCode = conn.getResponseCode();
        InputStream is = null;
        try {
            is = conn.getInputStream();
            int ch;
            // getContentLength returns -1 when the length is unknown, so the starting capacity is
            // never below 1024 bytes; the stream grows as needed either way.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
            byte[] buffer = new byte[1024];
            while ((ch = is.read(buffer)) > 0) {
                baos.write(buffer, 0, ch);
            }
            responseMsg = baos.toString("UTF-8");

        } finally {
            DownloadHelper.safeClose(is);
        }

        //判断服务器是否确定添加
        JSONObject data = new JSONObject(responseMsg);

        // Only HTTP 200 together with a true Result field counts as success (1); a missing Result
        // key makes getBoolean throw instead of returning 0.
        if (responseCode == 200
                && data.getBoolean("Result")) {//确定添加
            return 1;
        }else{
            return 0;
        }

    }

    /**
     * 添加日程
     * @param scheduleAddModel 添加日程信息的模型
     * @return -1:网络不可用，请稍后再试
     *          0:服务器异常，操作失败！
     *          1:添加成功
     *          2:正在操作，请稍后再试
     */
    public int addSchedule(ScheduleAddModel scheduleAddModel){
        // Runs the whole add on the calling thread and returns the codes listed above. It shares
        // the static flag with the async path, so the two block each other, and every exit after
        // the flag is set clears it and dismisses the dialog.
        if (isAdding) {//busying
            return 2;
        }
        isAdding = true;
        mainPd = new ProgressDialog(context);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("请稍候...");
        mainPd.setCancelable(false);
        mainPd.show();
        //判断网络状态
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            isAdding = false;
            mainPd.dismiss();
            return -1;
        }

        String netType = ni.getTypeName();
        int status = 0;
        //如果是WiFi或者已接入(移动)网络
        if (ni.isConnected() && (netType.toLowerCase().equals("wifi")
                || netType.toLowerCase().equals("mobile")
                || netType.toLowerCase().equals("cellular"))) {
            try {
                status = addSchedule2Server(scheduleAddModel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            isAdding = false;
            mainPd.dismiss();
            return -1;
        }
        isAdding = false;
        mainPd.dismiss();
        return status;
    }

}
