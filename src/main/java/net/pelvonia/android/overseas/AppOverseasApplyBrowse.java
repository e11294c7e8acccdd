/*
 * Shows the details of one overseas or business-trip application, chosen by the "applicationId"
 * intent extra. onCreate binds the text views and starts initMyOverSeasInfo on the shared cached
 * thread pool. That method POSTs a one-field multipart form to the configured handler URL, parses
 * the JSON reply into lOverSeasInfo and signals searchOverSeasListHandler. The handler runs on the
 * main thread and fills the views from the first parsed item. It resolves approver IDs to real
 * names through getUserName and the local database. The handler is the only place the views are
 * touched, so the list must be filled before message 1 is sent.
 */
package net.pelvonia.android.overseas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.OverSeasApplicationItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppOverseasApplyBrowse extends BaseActivity {
    private final static String TAG = AppOverseasApplyBrowse.class.getSimpleName();


    private ProgressDialog pdg;

    private TextView tv_ApplyName;  //申请人姓名
    private TextView tv_ApplyGroup; //申请人班级
    private TextView tv_ApplyDate;  //申请日期
    private TextView tv_ApplyReasons;   //申请外出原因 类别
    private TextView tv_ApplyOverSeasAddress;   //申请外出地址位置
    private TextView tv_ApplyOverSeasSubsidies; //外出包干费用
    private TextView tv_ApprovalName;   //审批人名称
    private TextView tv_ApplySubmitDate;    //交申请时间
    private TextView tv_overSeasSubmitCoordinate;    //交申请地址
    private TextView tv_expectEndTime;   //预计返回日期



    /**
     * Application id from the "applicationId" extra; it is sent as the osid query parameter, and
     * an empty value skips the fetch.
     */
    private String infoid;

    // 外出申请数据
    private ArrayList<OverSeasApplicationItem> lOverSeasInfo = new ArrayList<OverSeasApplicationItem>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_overseas_apply_submit_browse);
        // The dialog is only configured here; it is shown later by message 0 and dismissed by
        // message 1 or 2.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName); //申请人姓名
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup); //申请人班级
        tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);  //申请日期
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);   //申请外出原因 类别
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);   //申请外出地址位置
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies); //外出包干费用
        tv_ApprovalName = (TextView) findViewById(R.id.tv_ApprovalName);   //审批人名称
        tv_ApplySubmitDate = (TextView) findViewById(R.id.tv_ApplySubmitDate);    //交申请时间
        tv_overSeasSubmitCoordinate = (TextView) findViewById(R.id.tv_overSeasSubmitCoordinate);    //交申请地址
        tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);   //预计返回日期


        infoid = getIntent().getStringExtra("applicationId");


        // The request goes through the shared pool because Android forbids network I/O on the main
        // thread; with an empty id nothing is fetched, the dialog never appears and the views keep
        // their layout defaults.
        if (!infoid.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initMyOverSeasInfo();
                }
            });
        }

        ImageButton ib = (ImageButton) findViewById(R.id.btn_back);
        ib.setOnTouchListener(ToolHelper.TouchDark);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the back button always reports RESULT_CANCELED to the caller,
                // since this screen only displays data.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    // ********************************************我的外出申请信息*****************************************
    // 后台线程获取外出申请信息
    private void initMyOverSeasInfo() {
        // This flag becomes true only after the whole array has been parsed, so any exception
        // along the way leads to the failure message.
        boolean resultFlag = false;
        try {
            // The target application is identified by the osid query parameter, next to the client
            // access key; the form body carries no id.
            URL postUrl = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_overseas_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey()
                    + "&osid=" + infoid);
            HttpURLConnection connection;
            if (ConfigHelper.getUseHttps(this)) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so the extra
                // ToolHelper host setup runs for any other value of server_real_https.
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) postUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsURLConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                connection = httpsURLConnection;
            } else {
                connection = (HttpURLConnection) postUrl.openConnection();
            }

            // The timeout resources hold seconds and are multiplied into the milliseconds the API
            // expects; for example "30" becomes 30000 ms.
            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000); // 连接超时时长
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000); // 读取超时时长

            connection.setDoInput(true);
            // Output must be enabled before connect, or getOutputStream would fail when the form
            // body is written.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            // The boundary declared here must match the "--+++++" opening line and the closing
            // marker in endBytes exactly, or the server cannot split the form.
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

            // Builds a single form part named getOverSeasInfo with a fixed text value; the header
            // block ends with a blank line (two CRLFs) before the value.
            StringBuilder sb = new StringBuilder();
            sb.append("--");
            sb.append("+++++");
            sb.append("\r\n");
            sb.append("Content-Disposition: form-data; name=\""
                    + "getOverSeasInfo" + "\";");
            sb.append("\r\n");
            sb.append("\r\n");
            sb.append("IWantToGetOverSeasInfo");

            byte[] textContentBytes = sb.toString().getBytes("UTF-8");
            // The closing marker starts with CRLF to end the value line and finishes with "--" to
            // close the multipart body.
            byte[] endBytes = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");

            connection.connect();
            OutputStream out = null;
            InputStream in = null;
            try {
                out = connection.getOutputStream();
                // 写入表单内容
                out.write(textContentBytes);
                // 写入结束标记
                out.write(endBytes);

                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }
            // Reading the response code completes the request; for status codes of 400 and above,
            // getInputStream throws, and the catch turns that into the failure message.
            int rsp_code = connection.getResponseCode();
            Log.d(TAG, "response code: " + rsp_code);
            Map<String, List<String>> headers = connection.getHeaderFields(); // 头字段返回信息
            Log.d(TAG, "response headers: " + headers);

            String contentString;
            try {
                in = connection.getInputStream();
                int contentLength = connection.getContentLength();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes at minimum; a 3000-byte reply starts at 3000.
                ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream(Math.max(1024, contentLength));

                byte[] buffer = new byte[1024]; // 返回信息
                int len;
                // InputStream.read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buffer)) > 0) {
                    contentBuffer.write(buffer, 0, len);
                }
                contentString = contentBuffer.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(in);
            }

            Log.d(TAG, "got response from server");
            // Only the first 256 characters are logged; a 100-character reply is logged whole.
            String nPstr = contentString.substring(0, Math.min(256, contentString.length()));
            Log.d(TAG, nPstr);
            // Json解析
            JSONObject result = new JSONObject(contentString);
            // The data is accepted only when the status is 200 and the JSON "Result" flag is true;
            // anything else leaves resultFlag false.
            if (rsp_code == 200 && result.getBoolean("Result")) {
                // MyOverSeasInfo is read through getString and parsed again as an array, so it may
                // arrive either as a nested array or as a string holding one.
                JSONArray overseasApplyDataArray = new JSONArray(
                        result.getString("MyOverSeasInfo")
                );
                for (int i = 0; i < overseasApplyDataArray.length(); i++) { // 循环遍历数据数组

                    JSONObject overseasApplyItem = overseasApplyDataArray.getJSONObject(i); //该数组元素对应对象
                    OverSeasApplicationItem item = new OverSeasApplicationItem();

                    item.applyUserName = overseasApplyItem.getString("APPLYUSERNAME"); //申请人姓名
                    item.applyGroupName = overseasApplyItem.getString("APPLYGROUPNAME"); //申请人班级
                    item.applyDate = overseasApplyItem.getString("OVERSEASSTARTTIME"); //预计开始时间
                    item.overSeasReasons = overseasApplyItem.getString("OVERSEASREASONS"); // 申请外出原因
                    item.overSeasAddress = overseasApplyItem.getString("OVERSEASADDRESS"); // 申请外出地点
                    item.overSeasSubsidies = overseasApplyItem.getString("OVERSEASSUBSIDIES"); // 外出包干费用
                    item.overSeasState = overseasApplyItem.getString("OVERSEASSTATE"); // 申请外出状态
                    item.overSeasApprovalName = overseasApplyItem.getString("APPROVALNAME"); // 申请审批人
                    // An empty refusal reason is stored as "无理由" so the field never displays
                    // blank.
                    item.overRefuseReason = overseasApplyItem.getString("REFUSEREASON").equals("") ? "无理由" : overseasApplyItem.getString("REFUSEREASON"); // 不同意原因
                    item.applySubmitDate = overseasApplyItem.getString("SUBMITAPPLYTIME");
                    item.overSeasSubmitCoordinate = overseasApplyItem.getString("OVERSEASSUBMITCOORDINATE"); // 交申请地址
                    item.approvalIDGroup = overseasApplyItem.getString("APPROVALIDGROUP"); // 审批人ID组
                    item.overSeasExpectEndTime = overseasApplyItem.getString("OVERSEASEXPECTENDTIME"); //预计返回时间

                    // 添加数据至集合
                    lOverSeasInfo.add(item);
                }
                resultFlag = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // 判断是否成功
        if (!resultFlag) { // 获取失败
            // Failure only sends message 2, which dismisses the dialog; no error is shown to the
            // user.
            searchOverSeasListHandler.sendEmptyMessage(2);
        } else { // 获取成功
            // Message 0 is queued before message 1 on the same handler, so the dialog is shown
            // before the views are filled and dismissed.
            searchOverSeasListHandler.sendEmptyMessage(0);

            // 发送显示申请信息的消息
            Message msg = searchOverSeasListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }

    }

    // 外出申请信息消息处理
    @SuppressLint("HandlerLeak")
    private Handler searchOverSeasListHandler = new Handler() {
        // The handler is created during activity construction on the main thread, so these cases
        // run on the UI thread even though the messages come from the pool thread.
        public void handleMessage(Message msg) {

            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {

                    case 0:
                        // 处理Loading页面显示
                        pdg.show();
                        break;
                    case 1:

                        // Only the first item of lOverSeasInfo is displayed, even when the server
                        // returns several.
                        tv_ApplyName.setText(lOverSeasInfo.get(0).applyUserName); //申请人姓名
                        tv_ApplyGroup.setText(lOverSeasInfo.get(0).applyGroupName); //申请人班级
                        tv_ApplyDate.setText(lOverSeasInfo.get(0).applyDate);  //申请日期
                        tv_ApplyReasons.setText(lOverSeasInfo.get(0).overSeasReasons);   //申请外出原因 类别
                        tv_ApplyOverSeasAddress.setText(lOverSeasInfo.get(0).overSeasAddress);   //申请外出地址位置
                        tv_ApplyOverSeasSubsidies.setText(lOverSeasInfo.get(0).overSeasSubsidies); //外出包干费用
                        tv_ApplySubmitDate.setText(lOverSeasInfo.get(0).applySubmitDate);    //交申请时间
                        tv_overSeasSubmitCoordinate.setText(lOverSeasInfo.get(0).overSeasSubmitCoordinate);    //交申请地址
                        String ApprovalName = lOverSeasInfo.get(0).approvalIDGroup;
                        // An empty approver group shows "无"; otherwise every "|" is removed and
                        // the remaining text is passed to getUserName for the database lookup.
                        ApprovalName = ApprovalName.equals("") ? "无" : getUserName(ApprovalName.replace("|", ""));
                        tv_ApprovalName.setText(ApprovalName);   //审批人名称
                        tv_expectEndTime.setText(lOverSeasInfo.get(0).overSeasExpectEndTime);   //预计返回日期

                        pdg.dismiss(); // 请求数据成功，取消Loading对话框
                        break;
                    case 2:
                        // The failure path only hides the dialog and leaves the views unchanged.
                        pdg.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };


    // 根据userids获取真实姓名，用“、”拼接成一个字符串
    private String getUserName(String userids) {
        List<ColleagueInfo> lColTmp;
        // Names come from the local database through DBManager, not from the server, so approvers
        // missing there are left out of the result.
        lColTmp = DBManager.getInstance(AppOverseasApplyBrowse.this).queryColleagueByUserIds(userids);
        String username = "";
        for (ColleagueInfo colleagueInfo : lColTmp) {
            // Each real name is appended with a trailing "、"; for names A and B this builds
            // "A、B、".
            username += colleagueInfo.realName + "、";
        }
        if (!username.isEmpty()) {
            // Drops the final separator, turning "A、B、" into "A、B"; if no colleague matched, the
            // empty string is returned.
            username = username.substring(0, username.length() - 1);
        }
        return username;
    }

}
