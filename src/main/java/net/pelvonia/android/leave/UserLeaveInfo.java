/*
 * Shows the details of one leave application. onCreate binds the layout views, shows a spinner
 * dialog and, when the intent's "applicationId" extra is non-empty, runs initMyLeaveInfo on
 * MainActivity's shared thread pool. That method posts a multipart request to the server's
 * leave-info handler and parses the JSON reply into lLeaveInfo, AuditList and the audit counters.
 * It then sends messages to searchLeaveListHandler, which fills the fixed views from the first
 * leave item and calls initAuditList to build the approval history and a status badge inside
 * ll_process. The worker thread writes the shared fields before it sends its messages, and the
 * handler reads them only when message 1 arrives.
 */
package net.pelvonia.android.leave;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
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
 * 用户请假申请详情类
 */
@SuppressLint("SimpleDateFormat")
public class UserLeaveInfo extends BaseActivity {
    private static final String TAG = "UserLeaveInfo";
    private TextView tv_ApplyName;//申请人
    private TextView tv_ApplyGroup;//申请人所属团队
    private TextView tv_ApplyReasons;//申请理由
    private TextView tv_ApplyStartTime;//申请开始时间
    private TextView tv_ApplyEndTime;//申请结束时间
    private TextView tv_ApplyStartTimeDay;//申请开始时间 当天 上、下午
    private TextView tv_ApplyEndTimeDay;//申请结束时间 当天 上、下午
    private TextView tv_LeaveTime;//请假总天数
    private TextView tv_LeaveType;//请假类型
    private TextView tv_ApprovalName;//审批人
    private TextView tv_ApprovalNameTitle;//审批人title
    private TextView tv_ApplyState;//申请状态
    private RelativeLayout rl_refuseReason;//拒绝理由的区域
    private TextView tv_boottom;//拒绝理由底部空白区域
    private EditText et_refuseReason;//拒绝理由
    private TextView tv_ApprovalNameGroup;//审批人所属团队
    private TextView tv_boottomApprovalNameGroup;//审批人所属团队 底部空白区域
    private RelativeLayout rl_ApprovalNameGroup;//审批人所属团队
    private TextView tv_submitTime;//申请时间
    private TextView tv_ApplyMessage;//申请留言
    private ImageView img_Show;
    private LinearLayout rl_ShowProcess;
    /**
     * Filled on the worker thread by initMyLeaveInfo. The handler displays only element 0, so if a
     * reply holds several items, only the first is shown.
     */
    private ArrayList<LeaveApplicationItem> lLeaveInfo = new ArrayList<LeaveApplicationItem>();
    private ProgressDialog pdg;//进度条
    private LinearLayout ll_process;
    /**
     * Holds one entry per approval step in server order. initAuditList reads it by index from 0 to
     * AuditCount - 1, so it must hold at least AuditCount items whenever AuditCount is positive.
     */
    private ArrayList<AuditListItem> AuditList;
    /**
     * Set from the reply's "AuditCount". It decides whether the "AuditList" array is parsed at all
     * and how many pairs of history rows initAuditList draws.
     */
    private int AuditCount = 0;//已审批数量
    private int IsAuditPass = 1;//是否审批通过
    private int NeedAuditCount = 0;
    /**
     * Approver IDs separated by "|" that have not yet acted. The status badge strips every "|"
     * before looking up the names, and an empty value is shown as "无".
     */
    private String NoAudit = "";//未审批人ID
    /**
     * Read from the intent's "applicationId" extra and sent unchanged as the id query parameter.
     */
    private String infoid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_leave_info);
        // The dialog is shown at once. Only the handler (message 1 or 2) or the empty-id branch
        // below dismisses it, so every exit path must reach one of those.
        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        pdg.setMessage("正在获取数据，请稍候...");
        pdg.setCancelable(false);// 设置是否可以通过点击Back键取消
        pdg.show();
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
        tv_ApplyEndTime = (TextView) findViewById(R.id.tv_ApplyEndTime);
        tv_ApplyStartTimeDay = (TextView) findViewById(R.id.tv_ApplyStartTimeDay);
        tv_ApplyEndTimeDay = (TextView) findViewById(R.id.tv_ApplyEndTimeDay);
        tv_LeaveTime = (TextView) findViewById(R.id.tv_LeaveTime);

        rl_refuseReason = (RelativeLayout) findViewById(R.id.rl_refuseReason);

        tv_boottom = (TextView) findViewById(R.id.tv_boottom);
        et_refuseReason = (EditText) findViewById(R.id.et_refuseReason);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        AuditList = new ArrayList<AuditListItem>();
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        // Uses the same R.id.ll_process as ll_process, so both fields refer to one container:
        // showProcessClick toggles it and initAuditList fills it.
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        ImageButton btn_backLeave = (ImageButton) findViewById(R.id.btn_back);
        btn_backLeave.setOnTouchListener(ToolHelper.TouchDark);
        btn_backLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a cancelled result to the starting activity before closing.
                setResult(RESULT_CANCELED);
                UserLeaveInfo.this.finish();
            }
        });

        infoid = this.getIntent().getStringExtra("applicationId");

        // With an empty id no request is made. The spinner is simply dismissed and the views keep
        // their layout defaults.
        if (!infoid.isEmpty()) {
            // The request does blocking network I/O, which Android does not allow on the main
            // thread, so it runs on the shared pool and reports back through the handler.
            MainActivity.cachedThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    initMyLeaveInfo();
                }
            });
        } else {
            pdg.dismiss();
        }
    }

    /**
     * 获取请假申请信息
     */
    private void initMyLeaveInfo() {
        // Becomes true only after the whole reply is parsed. It selects whether message 2
        // (failure) or messages 0 and 1 (success) are sent.
        Boolean bln = false;

        try {
            // The URL is built as server root + handler path + "?key=" + client access key +
            // "&id=" + infoid. The id is appended as it stands.
            URL url = new URL(ConfigHelper.getServerWebRoot(UserLeaveInfo.this)
                    + getResources().getString(R.string.server_leave_info_handler)
                    + "?key="
                    + ConfigHelper.getAppClientAccessServerKey()
                    + "&id=" + infoid);

            HttpURLConnection conn;

            // Picks an HTTPS or a plain connection from the app configuration. Either way the rest
            // of the request uses the common HttpURLConnection API through conn.
            if (ConfigHelper.getUseHttps(UserLeaveInfo.this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = https;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            // The multipart boundary token. The Content-Type header and both delimiters in the
            // body must all use this same value.
            final String BOUNDARY = "+++++";
            final String leaveInfo = "getLeaveInfo";

            // The resource values are in seconds and are multiplied to milliseconds, so a value of
            // 30 gives 30000 ms.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

            final String twoHyphens = "--";
            // Yields the opening delimiter "--+++++" followed by CRLF.
            final String boundaryPrefix = twoHyphens + BOUNDARY + '\r' + '\n';

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The body is a single form field: "--+++++\r\nContent-Disposition: form-data;
            // name=\"getLeaveInfo\";\r\n\r\nIWantToGetLeaveInfo". The footer below then closes the
            // part.
            byte[] _leaveInfo = (boundaryPrefix +
                    "Content-Disposition: form-data; name=\"" + leaveInfo + "\";" + '\r' + '\n' + '\r' + '\n' +
                    "IWantToGetLeaveInfo").getBytes("UTF-8");
            // The closing delimiter "\r\n--+++++--\r\n". The trailing "--" after the boundary
            // marks the end of the multipart body.
            final byte[] postFooter = ("\r\n" + twoHyphens + BOUNDARY + twoHyphens + "\r\n").getBytes("UTF-8");

            conn.connect();
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                os.write(_leaveInfo);
                os.write(postFooter);
                os.flush();
            } finally {
                // Runs even if a write throws, so the output stream is released before the
                // exception reaches the outer catch.
                DownloadHelper.safeClose(os);
            }

            // For status 400 and above, HttpURLConnection.getInputStream throws an IOException.
            // Such replies therefore end in the outer catch and produce message 2 rather than
            // being parsed.
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String responseMessage;
            InputStream is = null;
            try {
                is = conn.getInputStream();

                // getContentLength returns -1 when the length is unknown, so the buffer starts at
                // 1024 bytes at least and grows as needed.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

                byte[] chunk = new byte[1024];
                int c;
                // read returns -1 at the end of the stream, which ends the loop. Each chunk is
                // copied with its actual length c, so a short final read adds no stale bytes.
                while ((c = is.read(chunk)) > 0) {
                    bos.write(chunk, 0, c);
                }
                responseMessage = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters. Math.min keeps substring valid for shorter
            // replies.
            Log.d(TAG, responseMessage.substring(0, Math.min(256, responseMessage.length())));

            // Parsed before the status check. A body that is not a JSON object throws here and is
            // handled as a failure.
            final JSONObject json = new JSONObject(responseMessage);
            // Both conditions are needed: an HTTP 200 whose "Result" is false still leaves bln
            // false and leads to message 2.
            if ((responseCode == 200)
                    && json.getBoolean("Result")) {
                IsAuditPass = json.getInt("IsAuditPass");
                AuditCount = json.getInt("AuditCount");
                NeedAuditCount = json.getInt("NeedAuditCount");
                NoAudit = json.getString("NoAudit");
                // "MyLeaveInfo" is read as text and then parsed again into a JSONArray of leave
                // records.
                JSONArray jsonArray = new JSONArray(json.getString("MyLeaveInfo"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    LeaveApplicationItem meb = new LeaveApplicationItem();
                    // getString throws JSONException when a key is missing. One absent field in
                    // any record aborts the whole load into the catch, and items added so far stay
                    // in lLeaveInfo.
                    meb.applyUserName = jsonObject.getString("APPLYUSERNAME");
                    meb.applyGroupName = jsonObject.getString("APPLYGROUPNAME");
                    meb.applySubmitTime = jsonObject.getString("APPLYSUBMITTIME");
                    meb.leaveReasons = jsonObject.getString("LEAVEREASONS");
                    meb.leaveType = jsonObject.getString("LEAVETYPE");
                    meb.leaveStartTime = jsonObject.getString("LEAVESTARTTIME");
                    meb.leaveEndTime = jsonObject.getString("LEAVEENDTIME");
                    meb.leaveStartTimeWeekDay = jsonObject.getString("LEAVESTARTTIMEWEEKDAY");
                    meb.leaveEndTimeWeekDay = jsonObject.getString("LEAVEENDTIMEWEEKDAY");
                    meb.leaveStartTimeDay = jsonObject.getString("LEAVESTARTTIMEDAY");
                    meb.leaveEndTimeDay = jsonObject.getString("LEAVEENDTIMEDAY");
                    meb.leaveTime = jsonObject.getString("LEAVETIME");
                    meb.leaveState = jsonObject.getString("LEAVESTATE");
                    // An empty refusal reason is replaced with "无理由" when stored, so the stored
                    // value is never an empty string.
                    meb.leaveRefuseReason = jsonObject.getString("REFUSEREASON").equals("") ? "无理由" : jsonObject.getString("REFUSEREASON");
                    meb.approvalIDGroup = jsonObject.getString("APPROVALIDGROUP");
                    lLeaveInfo.add(meb);
                }

                // "AuditList" is read only when the count is positive, so a reply with AuditCount
                // 0 may omit that key.
                if (AuditCount > 0) {
                    JSONArray jsonAuditArray = new JSONArray(json.getString("AuditList"));
                    for (int i = 0; i < jsonAuditArray.length(); i++) {
                        JSONObject jsonObject = jsonAuditArray.getJSONObject(i);
                        AuditListItem audit = new AuditListItem();

                        // ISPASS is kept as an int. initAuditList treats 0 as approved and any
                        // other value as rejected.
                        audit.ApprovalID = jsonObject.getInt("APPROVALID");
                        audit.ApprovalName = jsonObject.getString("APPROVALNAME");
                        audit.ApprovalTime = jsonObject.getString("APPROVALTIME");
                        audit.IsPass = jsonObject.getInt("ISPASS");
                        audit.Opinion = jsonObject.getString("OPINION");

                        AuditList.add(audit);
                    }
                }

                // Reached only when the status, the Result flag and every field parse have
                // succeeded.
                bln = true;
            }
        } catch (Exception e) {
            // Catches every failure (network, status, JSON) alike. The only effect is a stack
            // trace and the failure message sent below.
            e.printStackTrace();
        }

        if (!bln) {
            // Message 2 only dismisses the spinner, leaving the detail views unfilled.
            Message noDataMsg = searchLeaveListHandler.obtainMessage();
            noDataMsg.what = 2;
            noDataMsg.sendToTarget();
        } else {
            // Messages go to one handler's queue in send order, so 0 is handled before 1. Message
            // 1 relies on the fields and lists written above on this thread.
            Message leaveListMsg = searchLeaveListHandler.obtainMessage();
            leaveListMsg.what = 0;
            leaveListMsg.sendToTarget();

            leaveListMsg = searchLeaveListHandler.obtainMessage();
            leaveListMsg.what = 1;
            leaveListMsg.sendToTarget();
        }
    }

    /**
     * Handler:跟新UI
     */
    private Handler searchLeaveListHandler = new Handler() {
        // The handler was created with no Looper argument during activity construction, so it runs
        // on the main thread and may touch views directly.
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while the handling thread is flagged as interrupted is
            // ignored, apart from the call to super.
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0: {
                        // Shows the spinner again. It is normally already visible from onCreate
                        // and is dismissed at the end of message 1.
                        pdg.show();
                        break;
                    }
                    case 1: {
                        // Every field below comes from element 0, which exists because success
                        // requires the parse loop to have run without error.
                        tv_ApplyName.setText(lLeaveInfo.get(0).applyUserName);
                        tv_ApplyGroup.setText(lLeaveInfo.get(0).applyGroupName);
                        tv_ApplyReasons.setText(lLeaveInfo.get(0).leaveReasons);
                        tv_ApplyStartTime.setText(lLeaveInfo.get(0).leaveStartTime + " " + lLeaveInfo.get(0).leaveStartTimeWeekDay);
                        tv_ApplyEndTime.setText(lLeaveInfo.get(0).leaveEndTime + " " + lLeaveInfo.get(0).leaveEndTimeWeekDay);
                        // A whole-day start ("全天") is shown as the morning start "上午(上班)". Any
                        // other value is shown as it stands.
                        tv_ApplyStartTimeDay.setText(lLeaveInfo.get(0).leaveStartTimeDay.equals("全天") ? "上午(上班)" : lLeaveInfo.get(0).leaveStartTimeDay);
                        tv_ApplyEndTimeDay.setText(lLeaveInfo.get(0).leaveEndTimeDay);
                        tv_LeaveTime.setText(lLeaveInfo.get(0).leaveTime);
                        tv_LeaveType.setText(lLeaveInfo.get(0).leaveType);
                        String ApplyState = lLeaveInfo.get(0).leaveState.toString();
                        String themApprovalIDGroup = lLeaveInfo.get(0).approvalIDGroup;
                        // Strips every "|" from the approver group IDs and shows the names
                        // returned by getUserName, or "无" when the group is empty.
                        tv_ApprovalNameGroup.setText(themApprovalIDGroup.equals("") ? "无" : getUserName(themApprovalIDGroup.replace("|", "")));
                        et_refuseReason.setText(lLeaveInfo.get(0).leaveRefuseReason.equals("") ? "无" : lLeaveInfo.get(0).leaveRefuseReason);

                        //如果结束时间为空，则显示开始时间和开始时间的天之类的数据
                        if (lLeaveInfo.get(0).leaveEndTime.equals("")) {
                            // An empty end time means a single-day leave, so the end date repeats
                            // the start date and weekday.
                            tv_ApplyEndTime.setText(lLeaveInfo.get(0).leaveStartTime + " " + lLeaveInfo.get(0).leaveStartTimeWeekDay);
                            // For half a day the end half follows the start half: "上午(上班)" gives
                            // "上午(下班)" and "下午(上班)" gives "下午(下班)". Any other start value gives
                            // "无". Other durations end at "下午(下班)".
                            if (lLeaveInfo.get(0).leaveTime.equals("0.5")) {
                                tv_ApplyEndTimeDay.setText(lLeaveInfo.get(0).leaveStartTimeDay.equals("上午(上班)") ? "上午(下班)" : (lLeaveInfo.get(0).leaveStartTimeDay.equals("下午(上班)") ? "下午(下班)" : "无"));
                            } else {
                                tv_ApplyEndTimeDay.setText("下午(下班)");
                            }
                        }

                        // Keeps the first 16 characters, which is the length of a "yyyy-MM-dd
                        // HH:mm" prefix. The submit time must be at least that long.
                        tv_submitTime.setText(lLeaveInfo.get(0).applySubmitTime.substring(0, 16));
                        // If the applicant's name equals the current user's real name, the text
                        // reads "你提交了申请。". Otherwise it is the applicant's name followed by
                        // "提交了申请。".
                        tv_ApplyMessage.setText(lLeaveInfo.get(0).applyUserName.equals(CurrentUser.getUserRealName()) ? "你提交了申请。" : (lLeaveInfo.get(0).applyUserName + "提交了申请。"));

                        //显示申请及审批流程
                        initAuditList();
                        // Dismissed only after initAuditList has added all history rows, so the
                        // spinner covers the view building too.
                        pdg.dismiss();
                        break;
                    }
                    case 2: {
                        pdg.dismiss();
                        break;
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 由ID获取真实姓名的方法，返回多个用"、"分割
     */
    private String getUserName(String UserId) {
        // Names are resolved from the local database rather than the server reply.
        DBManager db = DBManager.getInstance(UserLeaveInfo.this);
        ArrayList<ColleagueInfo> lColleagueInfo = db.queryColleagueByUserIds(UserId);
        String realName = "";
        // Joins the names with "、" after each one. For two colleagues A and B this builds "A、B、".
        for (ColleagueInfo meb : lColleagueInfo) {
            realName += meb.realName + "、";
        }
        // No matching colleague yields an empty string, which the check here returns before any
        // trimming.
        if (realName.isEmpty()) {
            return realName;
        }
        // Drops the single trailing "、", turning "A、B、" into "A、B".
        return realName.substring(0, realName.length() - 1);
    }

    /**
     * 日期格式化
     */
    public String strToDate(String strDate, int type) {
        String strformat = "";
        // Type 0 keeps only the date and type 1 keeps date, hours and minutes. Any other type
        // leaves the pattern empty.
        switch (type) {
            case 0: {
                strformat = "yyyy-MM-dd";
                break;
            }
            case 1: {
                strformat = "yyyy-MM-dd HH:mm";
                break;
            }
            default: {
                break;
            }
        }
        SimpleDateFormat formatter = new SimpleDateFormat(strformat);
        ParsePosition pos = new ParsePosition(0);
        // parse with a ParsePosition reads as much of the input as matches the pattern and ignores
        // the rest. An input that has seconds after the minutes, parsed with type 1, comes back
        // without them.
        return formatter.format(formatter.parse(strDate, pos));
    }

    /**
     * 显示或者隐藏申请流程
     *
     * @param view
     */
    public void showProcessClick(View view) {
        // Toggles the history container and swaps the arrow icon: up when expanded, down when
        // collapsed.
        if (rl_ShowProcess.getVisibility() == View.GONE) {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }

    /**
     * 加载申请流程的方法
     */
    private void initAuditList() {
        // A 0.5dp separator height. dp2px converts it to pixels for the current screen density.
        float topLineHeight = Float.parseFloat("0.5");
        TextView tvTopLine = new TextView(UserLeaveInfo.this);
        // The 35dp left margin indents each separator so it starts after the icon column.
        LayoutParams toplineLp = new LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(UserLeaveInfo.this, topLineHeight));
        toplineLp.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
        // Fixed id for the top separator. The status text below uses 1100.
        tvTopLine.setId(1111);
        tvTopLine.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tvTopLine, toplineLp);

        if (AuditCount > 0) {
            for (int idk = 1; idk <= AuditCount; idk++) {
                RelativeLayout rlContent = new RelativeLayout(UserLeaveInfo.this);
                rlContent.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                LayoutParams rlContentLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The loop counter is 1-based while the list is 0-based, hence idk - 1.
                AuditListItem aListItem = AuditList.get(idk - 1);

                ImageView img = new ImageView(UserLeaveInfo.this);
                int idImg = idk * 1;
                img.setId(idImg);
                LayoutParams imgLP = new LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(UserLeaveInfo.this, 30f));
                imgLP.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                img.setLayoutParams(imgLP);
                img.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlContent.addView(img);

                TextView tvTime = new TextView(UserLeaveInfo.this);
                LayoutParams timeLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                timeLP.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 30f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                int idTime = idk * 10;
                tvTime.setId(idTime);
                // Shows the approval time formatted to date, hours and minutes through strToDate
                // type 1.
                tvTime.setText(strToDate(aListItem.ApprovalTime, 1));
                tvTime.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f));
                tvTime.setTextColor(Color.parseColor("#999999"));
                // Text size is 15dp scaled by getFontScaleValue. All history and status text uses
                // the same scaling.
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15 * getFontScaleValue(UserLeaveInfo.this));
                rlContent.addView(tvTime, timeLP);

                TextView tvContent = new TextView(UserLeaveInfo.this);
                LayoutParams contentLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Aligns the verdict text to the right edge of the row, opposite the time on the
                // left.
                contentLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // An IsPass of 0 reads "审批通过"; any other value reads "驳回". The color below follows
                // the same split.
                tvContent.setText(aListItem.ApprovalName + (aListItem.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15 * getFontScaleValue(UserLeaveInfo.this));
                int idContent = idk * 100;
                tvContent.setId(idContent);
                tvContent.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f));
                if (aListItem.IsPass == 0) {
                    tvContent.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    tvContent.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }
                rlContent.addView(tvContent, contentLP);
                ll_process.addView(rlContent, rlContentLp);

                int idLine = idk * 1000;
                TextView tvLine = new TextView(UserLeaveInfo.this);
                // Reuses the top separator's params object, so every separator shares one
                // 0.5dp-high params instance with a 35dp left margin.
                toplineLp.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                tvLine.setId(idLine);
                tvLine.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvLine, toplineLp);

                // The second row of each step shows the approver icon, an "意见：" label and the
                // opinion text.
                rlContent = new RelativeLayout(UserLeaveInfo.this);
                rlContent.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                rlContentLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                rlContentLp.addRule(RelativeLayout.CENTER_VERTICAL);

                img = new ImageView(UserLeaveInfo.this);
                img.setId(idTime + idk);
                // Reuses imgLP from the first row, so this icon is also 30dp high with a 5dp right
                // margin.
                img.setLayoutParams(imgLP);
                img.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlContent.addView(img);

                img = new ImageView(UserLeaveInfo.this);
                img.setId(idContent + idk);
                LayoutParams imgLPComment = new LayoutParams(ToolHelper.dp2px(UserLeaveInfo.this, 20f), ToolHelper.dp2px(UserLeaveInfo.this, 20f));
                imgLPComment.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 35f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                imgLPComment.addRule(RelativeLayout.CENTER_VERTICAL);
                img.setLayoutParams(imgLPComment);
                img.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rlContent.addView(img);

                TextView tvOpinionLabel = new TextView(UserLeaveInfo.this);
                LayoutParams opinionLabelLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                opinionLabelLP.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 58f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                opinionLabelLP.addRule(RelativeLayout.CENTER_VERTICAL);
                // This id (idContent + idTime, 110 for idk = 1) is what the RIGHT_OF rule for the
                // opinion text points to, so the label must be in the same row before that rule is
                // resolved.
                tvOpinionLabel.setId(idContent + idTime);
                tvOpinionLabel.setText("意见：");
                tvOpinionLabel.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f));
                tvOpinionLabel.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                tvOpinionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15 * getFontScaleValue(UserLeaveInfo.this));
                rlContent.addView(tvOpinionLabel, opinionLabelLP);

                TextView tvOpinion = new TextView(UserLeaveInfo.this);
                LayoutParams opinionLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                opinionLP.setMargins(ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f), ToolHelper.dp2px(UserLeaveInfo.this, 0f));
                opinionLP.addRule(RelativeLayout.CENTER_VERTICAL);
                // Places the opinion directly right of its label within the same RelativeLayout.
                opinionLP.addRule(RelativeLayout.RIGHT_OF, tvOpinionLabel.getId());
                tvOpinion.setId(idLine + idk);
                tvOpinion.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f));
                String opinion = aListItem.Opinion;
                tvOpinion.setText(opinion);
                tvOpinion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15 * getFontScaleValue(UserLeaveInfo.this));
                tvOpinion.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rlContent.addView(tvOpinion, opinionLP);

                ll_process.addView(rlContent, rlContentLp);

                // Closes each step with another separator, so consecutive steps are divided by a
                // line.
                tvLine = new TextView(UserLeaveInfo.this);
                tvLine.setId(idLine + idTime);
                tvLine.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvLine, toplineLp);
            }
        }


        RelativeLayout.LayoutParams rlStatusLp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The badge text depends on the state string of element 0. It is compared exactly against
        // four values.
        String status = lLeaveInfo.get(0).leaveState;
        RelativeLayout rl = new RelativeLayout(UserLeaveInfo.this);
        rl.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f), ToolHelper.dp2px(UserLeaveInfo.this, 2f));
        TextView tv = new TextView(UserLeaveInfo.this);
        tv.setPadding(ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f), ToolHelper.dp2px(UserLeaveInfo.this, 5f));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) 15 * getFontScaleValue(UserLeaveInfo.this));
        RelativeLayout.LayoutParams widthLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(UserLeaveInfo.this, 30f));
        widthLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        int idTitle = 1100;
        tv.setId(idTitle);

        // Only the four state strings below add a badge. Any other state leaves the history ending
        // at its last separator.
        if (status.equals("审批中")) {
            // Because of operator precedence, the "还未进行审批。" suffix is added only to the looked-up
            // names. An empty NoAudit shows just "无".
            tv.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl.addView(tv, widthLayout);
            ll_process.addView(rl, rlStatusLp);

        } else if (status.equals("审批通过")) {
            // The approved and finished states share white text on the pressed background. The
            // rejected state uses the leave-early color instead.
            tv.setText("该申请已通过审批。");
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl.addView(tv, widthLayout);
            ll_process.addView(rl, rlStatusLp);

        } else if (status.equals("审批不通过")) {
            tv.setText("该申请已被驳回。");
            tv.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
            tv.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
            rl.addView(tv, widthLayout);
            ll_process.addView(rl, rlStatusLp);

        } else if (status.equals("已完结")) {
            // The finished state also gets a badge, with its own text "该请假申请已完结。".
            tv.setText("该请假申请已完结。");
            tv.setTextColor(Color.parseColor("#ffffff"));
            tv.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
            rl.addView(tv, widthLayout);
            ll_process.addView(rl, rlStatusLp);
        }
    }
}
