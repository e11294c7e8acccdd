/*
 * Loads one out-of-office application by its id and shows its details, its approval history and
 * its final state. onCreate shows a blocking spinner, wires the views and hands initMyOverSeasInfo
 * to a shared thread pool, which POSTs a small multipart request and parses the JSON reply into
 * lOverSeasInfo, AuditList and the audit counters. The worker then posts to
 * searchOverSeasListHandler, which runs on the main thread, fills the fixed views from the first
 * parsed item and calls initAuditList to build the approval rows in code. A tap on the location
 * row opens one of two map screens, depending on the approval state and the completion flag.
 */
package net.pelvonia.android.overseas;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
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

/**
 * Activity for a single application record; the worker thread writes the list and counter fields,
 * and the main-thread handler reads them only after it receives message 1.
 */
public class UserOverSeasInfo extends BaseActivity {
    private static final String TAG = "UserOverSeasInfo";

    /**
     * Fixed views looked up in onCreate; several of them start hidden in the layout and are only
     * made visible by the handler when a condition holds.
     */
    private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyReasons, tv_ApplyStartTime, tv_boottom, tv_boottomApprovalNameGroup, tv_OverSeasTimeBottom, tv_locationBottom, tv_submitTime, tv_ApplyMessage, tv_overTime, tv_overMessage, tv_overHead;
    private TextView tv_ApprovalNameGroup, tv_ApprovalName, tv_ApprovalNameTitle, tv_expectEndTime;
    private TextView tv_ApplyState, tv_ApplyOverSeasAddress, tv_ApplyOverSeasSubsidies, tv_OverSeasTime, tv_ApplyDate, tv_ApplyEndTime;
    private ImageView img_Show;
    private LinearLayout ll_process, rl_ShowProcess;
    /**
     * rl_browselocation is the row whose click opens the map screens; the handler shows it only
     * when the applicant is not the logged-in user.
     */
    private RelativeLayout rl_OverSeasTime, rl_ApprovalNameGroup, rl_refuseReason, rl_browselocation, rl_ShowOver;
    private ProgressDialog pdg;
    /**
     * Filled by initMyOverSeasInfo on the worker thread; every later reader uses get(0), so at
     * least one parsed item must exist before message 1 is handled.
     */
    private ArrayList<OverSeasApplicationItem> lOverSeasInfo = new ArrayList<OverSeasApplicationItem>();
    /**
     * Approval steps parsed from the reply's AuditList array; initAuditList reads entries 0 to
     * AuditCount-1.
     */
    private ArrayList<AuditListItem> AuditList;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DecimalFormat df = new DecimalFormat(".0");
    /**
     * Application id taken from the launching intent's "applicationId" extra and appended
     * unchanged to the request URL.
     */
    private String infoid;
    private EditText et_refuseReason;
    /**
     * Counters copied from the reply; AuditCount drives both the parsing of AuditList and the
     * number of rows initAuditList builds.
     */
    private int AuditCount = 0, IsAuditPass = 1, NeedAuditCount = 0;
    /**
     * Pipe-separated user ids of approvers who have not yet acted; initAuditList strips the pipes
     * and looks the ids up by name.
     */
    private String NoAudit = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or the lookups return null.
        setContentView(R.layout.app_overseas_info);
        /* 初始化进度窗 */
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);
        // The spinner is non-cancelable and stays up until the handler dismisses it on message 1
        // or 2.
        pdg.show();
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
        tv_OverSeasTime = (TextView) findViewById(R.id.tv_OverSeasTime);
        tv_OverSeasTimeBottom = (TextView) findViewById(R.id.tv_OverSeasTimeBottom);
        tv_locationBottom = (TextView) findViewById(R.id.tv_locationBottom);
        rl_refuseReason = (RelativeLayout) findViewById(R.id.rl_refuseReason);
        tv_boottom = (TextView) findViewById(R.id.tv_boottom);
        et_refuseReason = (EditText) findViewById(R.id.et_refuseReason);
        rl_OverSeasTime = (RelativeLayout) findViewById(R.id.rl_OverSeasTime);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
        AuditList = new ArrayList<AuditListItem>();
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        // ll_process and rl_ShowProcess are looked up with the same id, so they refer to the same
        // container; showProcessClick toggles the container that initAuditList fills.
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        tv_overTime = (TextView) findViewById(R.id.tv_overTime);
        tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
        rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
        tv_overHead = (TextView) findViewById(R.id.tv_overHead);
        /* 获取返回按钮并添加其事件 */
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        // The shared touch listener only changes the button's look; the click listener below still
        // handles the action.
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Returns RESULT_CANCELED to the caller, since this screen only displays data and
                // changes nothing.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Reads lOverSeasInfo.get(0), so this only works once the data has loaded.
                browseLocationClick();
            }
        });
        // The id arrives as a string extra; a missing extra makes this null and the isEmpty check
        // below throws.
        infoid = getIntent().getStringExtra("applicationId");

        // The network load only starts for a non-empty id; it runs on a pool thread because
        // Android does not allow network calls on the main thread.
        if (!infoid.isEmpty()) {
            MainActivity.cachedThreadPool.execute(new Runnable() {
                public void run() {
                    initMyOverSeasInfo();
                }
            });
        }
    }

    /**
     * Handler built with no Looper argument while the activity is constructed on the main thread,
     * so every message it gets, including those sent from the worker, is handled on the UI thread.
     */
    private Handler searchOverSeasListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                // Message 0 re-shows the spinner, 1 fills the screen from the parsed data, and 2
                // closes the spinner with an error toast.
                switch (msg.what) {
                    case 0:
                        pdg.show();
                        break;
                    case 1:
                        // Everything in this case reads item 0 of lOverSeasInfo, which
                        // initMyOverSeasInfo filled before it posted message 1.
                        tv_ApplyName.setText(lOverSeasInfo.get(0).applyUserName);
                        tv_ApplyGroup.setText(lOverSeasInfo.get(0).applyGroupName);
                        tv_ApplyReasons.setText(lOverSeasInfo.get(0).overSeasReasons);
                        tv_ApplyStartTime.setText(lOverSeasInfo.get(0).overSeasStartTime);
                        tv_ApplyOverSeasAddress.setText(lOverSeasInfo.get(0).overSeasAddress);
                        tv_ApplyOverSeasSubsidies.setText(lOverSeasInfo.get(0).overSeasSubsidies);
                        lOverSeasInfo.get(0).overSeasState.toString();
                        String ApprovalNameGroup = lOverSeasInfo.get(0).approvalIDGroup;
                        // An empty approver group shows "无"; otherwise the pipes are stripped and
                        // the ids are turned into names joined by "、" through getUserName.
                        tv_ApprovalNameGroup.setText(ApprovalNameGroup.equals("") ? "无" : getUserName(ApprovalNameGroup.replace("|", "")));
                        et_refuseReason.setText(lOverSeasInfo.get(0).overRefuseReason.equals("") ? "无" : lOverSeasInfo.get(0).overRefuseReason);
                        // The empty-string check comes first so Double.valueOf is never given "";
                        // for example "2.5" passes and the time row shows "2.5 小时".
                        if (!lOverSeasInfo.get(0).overSeasTime.equals("")&&Double.valueOf(lOverSeasInfo.get(0).overSeasTime) > 0) {
                            //如果外出小时数大于0显示实际外出小时数
                            rl_OverSeasTime.setVisibility(View.GONE);
                            tv_OverSeasTimeBottom.setVisibility(View.VISIBLE);
                            tv_OverSeasTime.setText(lOverSeasInfo.get(0).overSeasTime + " 小时");
                        }
                        // Compares the applicant's name, not an id, with the logged-in user's real
                        // name to decide whether the location row is offered.
                        if (!lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName())) {
                            //如果申请人不是当前登录账号姓名则显示浏览位置
                            rl_browselocation.setVisibility(View.VISIBLE);
                            tv_locationBottom.setVisibility(View.VISIBLE);
                        }
                        tv_expectEndTime.setText(lOverSeasInfo.get(0).overSeasExpectEndTime);
                        // Keeps the first 16 characters of the raw submit time, the length of a
                        // "yyyy-MM-dd HH:mm" value, so the string must be at least that long.
                        tv_submitTime.setText(lOverSeasInfo.get(0).applySubmitDate.substring(0, 16));
                        tv_ApplyMessage.setText(lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你提交了申请。" : lOverSeasInfo.get(0).applyUserName + "提交了申请。");
                        // Builds the approval rows after the fixed fields; it depends on
                        // AuditCount, AuditList and NoAudit set by the worker.
                        initAuditList();
                        // IsOver equal to 1 reveals the completion header and row, with the end
                        // time as strToDate formatted it while parsing.
                        if(lOverSeasInfo.get(0).IsOver==1) {
                            tv_overHead.setVisibility(View.VISIBLE);
                            rl_ShowOver.setVisibility(View.VISIBLE);
                            tv_overTime.setText(lOverSeasInfo.get(0).overSeasEndTime);
                            tv_overMessage.setText(lOverSeasInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你完结了外出工作。" : lOverSeasInfo.get(0).applyUserName + "完结了外出工作。");
                        }
                        // The spinner closes only after every view above has been filled.
                        pdg.dismiss();
                        break;
                    case 2:
                        /* 进度窗以错误内容关闭 */
                        pdg.dismiss();
                        Toast.makeText(UserOverSeasInfo.this, "加载数据失败，请稍后重试。", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            // The base class is called for every message, including unknown codes.
            super.handleMessage(msg);
        }
    };


    /**
     * 初始化OA信息
     */
    private void initMyOverSeasInfo() {
        // Set to true only as the last step of a full parse, so any earlier exception or a failed
        // check leads to message 2.
        Boolean bOverSeasInfoDataCorrent = false;
        String strOverSeasInfoJsonData;
        try {
            URL urlOverSeasInfo;
            // The URL is the configured web root plus the handler path from resources, with the
            // client access key and the application id as query parameters.
            urlOverSeasInfo = new URL(ConfigHelper.getServerWebRoot(UserOverSeasInfo.this)
                    + UserOverSeasInfo.this.getResources().getString(R.string.server_overseas_info_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id="+infoid);
            HttpURLConnection connOverSeasInfo;
            if (ConfigHelper.getUseHttps(UserOverSeasInfo.this)) {
				/* 如果非生产环境, 则信任所有SSL证书和主机 (Total Trust) */
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                connOverSeasInfo = (HttpsURLConnection) urlOverSeasInfo.openConnection();
                /* 如果非生产环境, 则不校验主机名 */
                if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
                    ((HttpsURLConnection) connOverSeasInfo).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                connOverSeasInfo = (HttpURLConnection) urlOverSeasInfo.openConnection();
            }
            // Timeouts come from string resources in seconds and are multiplied into milliseconds;
            // for example "30" gives 30000 ms.
            connOverSeasInfo.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connOverSeasInfo.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connOverSeasInfo.setDoInput(true);
            // Output must be enabled before getOutputStream can be used to write the request body.
            connOverSeasInfo.setDoOutput(true);
            connOverSeasInfo.setUseCaches(false);
            connOverSeasInfo.setRequestMethod("POST");
            final String SEP = "+++++", TAG = "UserOverSeasInfo";
            final String getOverSeasInfo = "getOverSeasInfo";
            // The boundary in this header must match the "--" + SEP markers written in the body,
            // or the server cannot split the parts.
            connOverSeasInfo.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + SEP);
            StringBuilder sbStart = new StringBuilder();
            sbStart.append("--").append(SEP).append("\r\n");
            // Single form field named getOverSeasInfo whose value is the fixed text added on the
            // next line.
            sbStart.append("Content-Disposition: form-data; name=\"").append(getOverSeasInfo).append("\";").append("\r\n").append("\r\n");
            sbStart.append("IWantToGetOverSeasInfo");
            byte[] bStart = sbStart.toString().getBytes("UTF-8");
            // Closing delimiter: CRLF, then "--", the boundary and "--", which ends the multipart
            // body after its one part.
            byte[] bEnd = ("\r\n--" + SEP + "--\r\n").getBytes("UTF-8");
            // The body is written after connecting and before the response code is read, since
            // getResponseCode sends the request if it has not been sent yet.
            connOverSeasInfo.connect();
            OutputStream os = null;
            try {
                os = connOverSeasInfo.getOutputStream();
                os.write(bStart);
                os.write(bEnd);
                os.flush();
            } finally {
                // Closes the output stream even if a write throws; the exception still reaches the
                // outer catch.
                DownloadHelper.safeClose(os);
            }
            // The code is kept and checked together with the JSON Result flag below, not used to
            // skip parsing.
            int overSeasInfoCode = connOverSeasInfo.getResponseCode();
            Log.d(TAG, "response code: " + overSeasInfoCode);
            Log.d(TAG, "response headers: " + connOverSeasInfo.getHeaderFields());
            InputStream is = null;
            try {
                is = connOverSeasInfo.getInputStream();
                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // no less than 1024 bytes; a 5000-byte reply starts at 5000.
                ByteArrayOutputStream bao = new ByteArrayOutputStream(Math.max(1024, connOverSeasInfo.getContentLength()));
                byte[] buffer = new byte[1024];
                for (; ; ) {
                    int readed = is.read(buffer);
                    // read returns -1 at end of stream; zero or less stops the loop.
                    if (readed <= 0) {
                        break;
                    }
                    bao.write(buffer, 0, readed);
                }
                // Decodes the whole collected body as UTF-8 only after every byte is in, so
                // multibyte characters split across 1024-byte reads stay intact.
                strOverSeasInfoJsonData = bao.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            // 有可能很长，只打印前256个字符
            Log.d(TAG, strOverSeasInfoJsonData.substring(0, Math.min(256, strOverSeasInfoJsonData.length())));
            /* --------------------- JSON 获取OK，解析并存入列表 --------------------- */
            JSONObject OverSeasInfoJsonObj = new JSONObject(strOverSeasInfoJsonData);
            // Needs both HTTP 200 and a true "Result" field; getBoolean throws if the field is
            // missing.
            if (overSeasInfoCode == HttpURLConnection.HTTP_OK && OverSeasInfoJsonObj.getBoolean("Result")) {
                int OverSeasInfoCount;
                String tmpTimeNeedToCutString = null;
                // The counters are stored in fields so the main thread can read them after message
                // 1 arrives.
                IsAuditPass = OverSeasInfoJsonObj.getInt("IsAuditPass");
                AuditCount = OverSeasInfoJsonObj.getInt("AuditCount");
                NeedAuditCount = OverSeasInfoJsonObj.getInt("NeedAuditCount");
                NoAudit = OverSeasInfoJsonObj.getString("NoAudit");
                // MyOverSeasInfo is read as a string and parsed again, so the server sends the
                // array as JSON text inside the object.
                JSONArray jArrayOverSeasInfoOAData = new JSONArray(OverSeasInfoJsonObj.getString("MyOverSeasInfo"));
                OverSeasInfoCount = jArrayOverSeasInfoOAData.length();
                for (int i = 0; i < OverSeasInfoCount; i++) {
                    JSONObject jObjOverSeasInfoOAData = jArrayOverSeasInfoOAData.getJSONObject(i);
                    // 将数据拼装入一个OverSeasApplicationItem对象中
                    OverSeasApplicationItem OverSeasInfoItem = new OverSeasApplicationItem();
                    OverSeasInfoItem.applyUserName = jObjOverSeasInfoOAData.getString("APPLYUSERNAME");
                    OverSeasInfoItem.applyGroupName = jObjOverSeasInfoOAData.getString("APPLYGROUPNAME");
                    tmpTimeNeedToCutString = jObjOverSeasInfoOAData.getString("SUBMITAPPLYTIME");
                    // An empty submit time stays empty; otherwise strToDate reformats it to minute
                    // precision, and the raw string is also kept in applySubmitDate.
                    OverSeasInfoItem.applyDate = tmpTimeNeedToCutString.equals("") ? "" : strToDate(tmpTimeNeedToCutString, 1);
                    OverSeasInfoItem.overSeasReasons = jObjOverSeasInfoOAData.getString("OVERSEASREASONS");
                    OverSeasInfoItem.overSeasStartTime = jObjOverSeasInfoOAData.getString("OVERSEASSTARTTIME");
                    tmpTimeNeedToCutString = jObjOverSeasInfoOAData.getString("OVERSEASENDTIME");
                    OverSeasInfoItem.overSeasEndTime = tmpTimeNeedToCutString.equals("") ? "" : strToDate(tmpTimeNeedToCutString, 1);
                    OverSeasInfoItem.overSeasAddress = jObjOverSeasInfoOAData.getString("OVERSEASADDRESS");
                    OverSeasInfoItem.overSeasSubsidies = jObjOverSeasInfoOAData.getString("OVERSEASSUBSIDIES");
                    OverSeasInfoItem.overSeasState = jObjOverSeasInfoOAData.getString("OVERSEASSTATE");
                    // An empty refusal reason is replaced with "无理由" here, before the handler
                    // shows it.
                    OverSeasInfoItem.overRefuseReason = jObjOverSeasInfoOAData.getString("REFUSEREASON").equals("") ? "无理由" : jObjOverSeasInfoOAData.getString("REFUSEREASON");
                    OverSeasInfoItem.overSeasInLat = jObjOverSeasInfoOAData.getString("OVERSEASINLAT");
                    OverSeasInfoItem.overSeasInLng = jObjOverSeasInfoOAData.getString("OVERSEASINLNG");
                    OverSeasInfoItem.overSeasCoordinate = jObjOverSeasInfoOAData.getString("OVERSEASCOORDINATE");
                    OverSeasInfoItem.overSeasSubmitInLat = jObjOverSeasInfoOAData.getString("OVERSEASSUBMITINLAT");
                    OverSeasInfoItem.overSeasSubmitInLng = jObjOverSeasInfoOAData.getString("OVERSEASSUBMITINLNG");
                    OverSeasInfoItem.overSeasSubmitCoordinate = jObjOverSeasInfoOAData.getString("OVERSEASSUBMITCOORDINATE");
                    OverSeasInfoItem.overSeasTime = jObjOverSeasInfoOAData.getString("OVERSEASTIME");
                    OverSeasInfoItem.approvalIDGroup = jObjOverSeasInfoOAData.getString("APPROVALIDGROUP");
                    OverSeasInfoItem.overSeasExpectEndTime = jObjOverSeasInfoOAData.getString("OVERSEASEXPECTENDTIME");
                    OverSeasInfoItem.applySubmitDate = jObjOverSeasInfoOAData.getString("SUBMITAPPLYTIME");
                    OverSeasInfoItem.id = jObjOverSeasInfoOAData.getString("ID");
                    // getInt throws if ISOVER is missing or not a number, which aborts the whole
                    // load.
                    OverSeasInfoItem.IsOver = jObjOverSeasInfoOAData.getInt("ISOVER");
                    // 将拼装好的对象加入容器
                    lOverSeasInfo.add(OverSeasInfoItem);
                }
                // The audit array is only read when AuditCount is positive; initAuditList later
                // indexes up to AuditCount-1, so the count must not exceed the array length.
                if (AuditCount > 0) {
                    JSONArray jArrayAuditListData = new JSONArray(OverSeasInfoJsonObj.getString("AuditList"));
                    OverSeasInfoCount = jArrayAuditListData.length();
                    for (int i = 0; i < OverSeasInfoCount; i++) {
                        JSONObject jObjAuditListData = jArrayAuditListData.getJSONObject(i);
                        // 将数据拼装入一个AuditListItem对象中
                        AuditListItem AuditListItem = new AuditListItem();
                        // ISPASS is stored as an int; initAuditList treats 0 as approved and any
                        // other value as rejected.
                        AuditListItem.ApprovalID = jObjAuditListData.getInt("APPROVALID");
                        AuditListItem.ApprovalName = jObjAuditListData.getString("APPROVALNAME");
                        AuditListItem.ApprovalTime = jObjAuditListData.getString("APPROVALTIME");
                        AuditListItem.IsPass = jObjAuditListData.getInt("ISPASS");
                        AuditListItem.Opinion = jObjAuditListData.getString("OPINION");
                        // 将拼装好的对象加入容器
                        AuditList.add(AuditListItem);
                    }
                }
                bOverSeasInfoDataCorrent = true;
            }
        } catch (Exception e) {
            // Any network, I/O or JSON error is only printed; the unset flag below turns it into
            // message 2.
            e.printStackTrace();
        }
        if (!bOverSeasInfoDataCorrent) {
            searchOverSeasListHandler.sendEmptyMessage(2);
        } else {
            // Message 0 is queued before message 1, so the spinner is shown again and then
            // dismissed once the views are filled.
            searchOverSeasListHandler.sendEmptyMessage(0);
            Message msg = searchOverSeasListHandler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    //输入带时间的字符串（dateType=1），返回yyyy-MM-dd HH:mm格式时间，不带时间的字符串（dateType=0），返回yyyy-MM-dd格式日期
    public String strToDate(String strTime, int dateType) {
        String strDateFormat = "";
        switch (dateType) {
            case 0:
                strDateFormat = "yyyy-MM-dd";
                break;
            case 1:
                // Case 1 has no break and falls into default, which only breaks, so the pattern
                // stays as set here.
                strDateFormat = "yyyy-MM-dd HH:mm";
            default:
                break;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(strDateFormat);
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = formatter.parse(strTime, pos);
        String j = formatter.format(strtodate);
        return j;
    }

    //根据userId[]数组获取用户名字
    private String getUserName(String userId) {
        ArrayList<ColleagueInfo> userList = DBManager.getInstance(UserOverSeasInfo.this).queryColleagueByUserIds(userId);
        String userName = "";
        for (Iterator it = userList.iterator(); it.hasNext(); ) {
            ColleagueInfo colleague = (ColleagueInfo) it.next();
            userName += colleague.realName + "、";
        }
        if (userName.length() > 0) {
            // Removes the one trailing "、" added by the last loop pass; it is one char long, so
            // length minus 1 is enough.
            userName = userName.substring(0, userName.length() - 1);
        }
        return userName;
    }

    /**
     * Chooses the map screen from item 0: an approved and completed application opens
     * AppOverseasLocation with both the check-in and submit coordinates and the end time, while
     * any other state opens AppOverseasLocationNew with only the submit coordinates. Both intents
     * get type "0" and the address.
     */
    private void browseLocationClick() {
        String tempState = lOverSeasInfo.get(0).overSeasState;
        OverSeasApplicationItem itemData = lOverSeasInfo.get(0);
        int IsOver = itemData.IsOver;
        // Both conditions must hold; an approved application whose IsOver is not 1 takes the else
        // branch.
        if (tempState.equals("审批通过")&&IsOver==1) {
            Intent intent = new Intent(UserOverSeasInfo.this, AppOverseasLocation.class);
            intent.putExtra("type", "0");
            intent.putExtra("InLat", itemData.overSeasInLat);
            intent.putExtra("InLng", itemData.overSeasInLng);
            intent.putExtra("Coordinate", itemData.overSeasCoordinate);
            intent.putExtra("EndTime", itemData.overSeasEndTime);
            intent.putExtra("SubmitInLat", itemData.overSeasSubmitInLat);
            intent.putExtra("SubmitInLng", itemData.overSeasSubmitInLng);
            intent.putExtra("SubmitCoordinate", itemData.overSeasSubmitCoordinate);
            intent.putExtra("Address", itemData.overSeasAddress);
            // The two screens use different extra keys, "applySubmitDate" here and
            // "ApplySubmitTime" below, for the same applyDate value.
            intent.putExtra("applySubmitDate", itemData.applyDate);
            startActivity(intent);
            return;
        } else {
            //外出单位置展示未审批通过或未完结页面
            Intent intent = new Intent(this, AppOverseasLocationNew.class);
            intent.putExtra("type", "0");
            intent.putExtra("SubmitInLat", itemData.overSeasSubmitInLat);
            intent.putExtra("SubmitInLng", itemData.overSeasSubmitInLng);
            intent.putExtra("SubmitCoordinate", itemData.overSeasSubmitCoordinate);
            intent.putExtra("Address", itemData.overSeasAddress);
            intent.putExtra("ApplySubmitTime", itemData.applyDate);
            startActivity(intent);
        }
    }

    /**
     * Shows or hides the approval container and swaps the arrow icon to match; a view that is
     * INVISIBLE rather than GONE takes the else branch and becomes GONE.
     */
    public void showProcessClick(View view) {
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

    /**
     * Builds the approval history into ll_process on the main thread. It adds a top divider, then
     * for each of the AuditCount entries a row with time and decision, a divider, a row with the
     * opinion and another divider. It ends with one status banner chosen by the application state.
     * Each call appends views and never clears the container.
     */
    private void initAuditList() {
        // Divider thickness in dp, turned into pixels by dp2px; a pixel rounding to zero would
        // make the line invisible.
        float linewidth = Float.parseFloat("0.5");//分割线粗度
        //线的Layout参数
        TextView tv = new TextView(UserOverSeasInfo.this);//线
        RelativeLayout.LayoutParams tvParams;
        // This LayoutParams object is reused for every divider added below, so changing it changes
        // all of them.
        tvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ToolHelper.dp2px(UserOverSeasInfo.this, linewidth));
        tvParams.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 35), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
        tv.setId(1111);
        tv.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tv, tvParams);
        // No rows are built for a zero count, but the top divider and the status banner are still
        // added.
        if (AuditCount > 0) {
            // i starts at 1 so the view ids built from it are never 0; AuditList is read at i - 1.
            for (int i = 1; i <= AuditCount; i++) {
                RelativeLayout.LayoutParams rlp;//RelativeLayout的参数
                RelativeLayout rl = new RelativeLayout(UserOverSeasInfo.this);//外框
                rl.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                AuditListItem tmpAuditListItem = AuditList.get(i - 1);
                ImageView img = new ImageView(UserOverSeasInfo.this);
                // Ids in each row grow by factors: the clock image gets i, the time 10*i and the
                // decision text 100*i; for i = 2 they are 2, 20 and 200.
                img.setId(1 * i);
                RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(UserOverSeasInfo.this, 30));
                ilp.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                img.setLayoutParams(ilp);
                img.setImageDrawable(getResources().getDrawable(R.drawable.time));//time png
                rl.addView(img);
                TextView tv_time = new TextView(UserOverSeasInfo.this);
                RelativeLayout.LayoutParams Ptimeparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                Ptimeparams.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 30), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                tv_time.setId(1 * i * 10);
                // Goes through strToDate type 1, so the approval time shows to the minute.
                tv_time.setText(strToDate(tmpAuditListItem.ApprovalTime, 1));
                tv_time.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5));
                tv_time.setTextColor(Color.parseColor("#999999"));
                // Text size is 15 dp scaled by the app's font scale setting; a scale of 1.2 gives
                // 18 dp.
                tv_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * BaseActivity.getFontScaleValue(UserOverSeasInfo.this));
                rl.addView(tv_time, Ptimeparams);
                TextView tv_info = new TextView(UserOverSeasInfo.this);
                RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                infoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 reads as approved ("审批通过"); any other value reads as rejected ("驳回").
                tv_info.setText(tmpAuditListItem.ApprovalName + (tmpAuditListItem.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tv_info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * BaseActivity.getFontScaleValue(UserOverSeasInfo.this));
                tv_info.setId(1 * i * 100);
                tv_info.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5));
                if (tmpAuditListItem.IsPass == 0) {
                    tv_info.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    tv_info.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }
                rl.addView(tv_info, infoParams);
                ll_process.addView(rl, rlp);
                //线
                TextView tv_line = new TextView(UserOverSeasInfo.this);//线
                // Sets the same 35 dp left margin again on the shared divider params, which the
                // top divider already had.
                tvParams.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 35), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                tv_line.setId(1000 * i);
                tv_line.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tv_line, tvParams);
                //-----------------------opinion start-----------------------
                RelativeLayout rl_opinion = new RelativeLayout(UserOverSeasInfo.this);//外框
                rl_opinion.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams opinonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                opinonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView iv_time = new ImageView(UserOverSeasInfo.this);
                // Opinion-row ids add i to the row's earlier ids: for i = 2 the clock gets 22, the
                // user icon 202, the label 220 and the opinion text 2002.
                iv_time.setId(tv_time.getId() + i);
                // Reuses the clock image's LayoutParams object from the decision row, so both
                // clocks share one set of margins.
                iv_time.setLayoutParams(ilp);
                iv_time.setImageDrawable(getResources().getDrawable(R.drawable.time));//time png
                rl_opinion.addView(iv_time);
                ImageView iv_user = new ImageView(UserOverSeasInfo.this);
                iv_user.setId(tv_info.getId() + i);
                RelativeLayout.LayoutParams iv_userParams = new RelativeLayout.LayoutParams(ToolHelper.dp2px(UserOverSeasInfo.this, 20), ToolHelper.dp2px(UserOverSeasInfo.this, 20));
                iv_userParams.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 35), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                iv_userParams.addRule(RelativeLayout.CENTER_VERTICAL);
                iv_user.setLayoutParams(iv_userParams);
                iv_user.setImageDrawable(getResources().getDrawable(R.drawable.user));//user png
                rl_opinion.addView(iv_user);
                TextView tv_opinion = new TextView(UserOverSeasInfo.this);
                RelativeLayout.LayoutParams ilp_opinion = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ilp_opinion.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 58), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                ilp_opinion.addRule(RelativeLayout.CENTER_VERTICAL);
                // The label needs an id because the opinion text is placed with RIGHT_OF against
                // it in the same RelativeLayout.
                tv_opinion.setId(tv_info.getId() + tv_time.getId());
                tv_opinion.setText("意见：");
                tv_opinion.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2));
                tv_opinion.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                tv_opinion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * BaseActivity.getFontScaleValue(UserOverSeasInfo.this));
                rl_opinion.addView(tv_opinion, ilp_opinion);
                TextView tv_opinion_real = new TextView(UserOverSeasInfo.this);
                RelativeLayout.LayoutParams ilp_opinion_real = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                ilp_opinion_real.setMargins(ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0), ToolHelper.dp2px(UserOverSeasInfo.this, 0));
                ilp_opinion_real.addRule(RelativeLayout.CENTER_VERTICAL);
                // Puts the opinion text to the right of the "意见：" label; within this row the ids
                // 11*i, 101*i, 110*i and 1001*i differ for every positive i, so the rule finds the
                // right view.
                ilp_opinion_real.addRule(RelativeLayout.RIGHT_OF, tv_opinion.getId());
                tv_opinion_real.setId(tv_line.getId() + i);
                tv_opinion_real.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2));
                tv_opinion_real.setText(tmpAuditListItem.Opinion);
                tv_opinion_real.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                tv_opinion_real.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * BaseActivity.getFontScaleValue(UserOverSeasInfo.this));
                rl_opinion.addView(tv_opinion_real, ilp_opinion_real);
                ll_process.addView(rl_opinion, opinonLayoutParams);
                TextView tv_opinion_line = new TextView(UserOverSeasInfo.this);
                tv_opinion_line.setId(tv_line.getId() + tv_time.getId());
                tv_opinion_line.setBackgroundColor(Color.parseColor("#dddddd"));
                // The closing divider also uses the shared tvParams, giving it the same thickness
                // and 35 dp indent as the others.
                ll_process.addView(tv_opinion_line, tvParams);
                //-----------------------------opinion end..(add bottom line)--------------------.
            }
        }
        /*--------------------------审批状态 start-----------------------*/
        RelativeLayout.LayoutParams state_rlp;
        state_rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The banner is chosen by exact text match on the state string; a state matching none of
        // the four cases adds no banner.
        String state = lOverSeasInfo.get(0).overSeasState;
        RelativeLayout rl_state = new RelativeLayout(UserOverSeasInfo.this);
        rl_state.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 2), (ToolHelper.dp2px(UserOverSeasInfo.this, 2)), ToolHelper.dp2px(UserOverSeasInfo.this, 2), ToolHelper.dp2px(UserOverSeasInfo.this, 2));
        TextView tv_status = new TextView(UserOverSeasInfo.this);
        tv_status.setPadding(ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5), ToolHelper.dp2px(UserOverSeasInfo.this, 5));
        tv_status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15 * BaseActivity.getFontScaleValue(UserOverSeasInfo.this));
        RelativeLayout.LayoutParams status_ilp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(UserOverSeasInfo.this, 30));
        status_ilp.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Fixed id shared by the banner; only one banner is added per call.
        tv_status.setId(1100);
        if (state.equals("审批中")) {
            // Still under review: an empty NoAudit shows "无", otherwise the pending approvers'
            // names come from getUserName after the pipes are removed.
            tv_status.setText(NoAudit.equals("") ? "无" : (getUserName(NoAudit.replace("|", "")) + "还未进行审批。"));
            tv_status.setTextColor(Color.parseColor("#ffffff"));
            tv_status.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl_state.addView(tv_status, status_ilp);
            ll_process.addView(rl_state, state_rlp);
        } else if (state.equals("审批通过")) {
            tv_status.setText("该申请已通过审批。");
            tv_status.setTextColor(Color.parseColor("#ffffff"));
            tv_status.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl_state.addView(tv_status, status_ilp);
            ll_process.addView(rl_state, state_rlp);
        } else if (state.equals("审批不通过")) {
            tv_status.setText("该申请已被驳回。");
            // A rejected application is the only case whose banner text uses a theme color instead
            // of white.
            tv_status.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
            tv_status.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl_state.addView(tv_status, status_ilp);
            ll_process.addView(rl_state, state_rlp);
        } else if (state.equals("已完结")) {
            tv_status.setText("该外出申请已完结。");
            tv_status.setTextColor(Color.parseColor("#ffffff"));
            tv_status.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl_state.addView(tv_status, status_ilp);
            ll_process.addView(rl_state, state_rlp);
        }
    }
    /*--------------------------审批状态 end-----------------------*/
}
