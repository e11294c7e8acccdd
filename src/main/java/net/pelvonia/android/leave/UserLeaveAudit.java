/*
 * Shows one leave application that is waiting for the current user's decision, and lets the user
 * approve or reject it. On creation, the item passed in the intent fills the static fields on the
 * UI thread. At the same time a pool thread fetches the approval history and posts to
 * submitHandler, which draws the history timeline and shows the decision controls only if the
 * current user is still a pending approver. Submitting also runs on a pool thread and posts a
 * multipart request. The handler then shows the outcome, notifies the applicant and the other
 * approvers, and closes the screen with RESULT_OK. Message codes 0 to 3 are the only path from
 * worker threads back to the views.
 */
package net.pelvonia.android.leave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.schedule.ScheduleDeleteTask;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 审核处理
 * 点击自己待审核记录，进入的详细界面
 */
@SuppressLint("ResourceAsColor")
public class UserLeaveAudit extends BaseActivity
{

    private static final String TAG = "UserLeaveAudit";
    /**
     * Holds the decision picked in the radio group. It starts as approve, and the confirmation
     * dialog, the request body and the result broadcasts all read it.
     */
    private boolean isPass = true;
    private LeaveApplicationItem currentApplyItem;
    private InputMethodManager imm;
    /**
     * Approval records filled by initMyAuditList on a pool thread. initAuditList reads them only
     * after message 3 arrives, so the list is complete before it is drawn.
     */
    private ArrayList<AuditListItem> AuditList;
    private TextView tv_ApplyName, tv_ApplyGroup, tv_ApplyReasons, tv_LeaveType, tv_ApplyStartTime, tv_ApplyEndTime, tv_ApplyEndTimeDay, tv_ApplyStartTimeDay, tv_LeaveTime, tv_Submit;
    private EditText et_LeaveRefuse;
    private TextView tv_ApprovalNameGroup;
    private RelativeLayout rl_leavechoose, rl_choose, rl_Reason, rl_Leavereason;
    private RelativeLayout rl_ApprovalNameGroup;

    private LinearLayout ll_process;
    private TextView tv_submitTime, tv_ApplyMessage;
    private ImageView img_Show;
    private TextView tv_boottomApprovalNameGroup;
    private LinearLayout rl_ShowProcess;
    /**
     * Spinner shown by message 0 and dismissed by messages 1, 2 and 3. It is not cancelable, so
     * the user waits for one of those messages.
     */
    private ProgressDialog mainPd;
    private ConnectivityManager sockMan;
    private DecimalFormat df = new DecimalFormat(".0");
    /**
     * AuditProcessState comes from the submit response, and 0 means this user's decision took
     * effect. AuditCount sets how many AuditList entries initAuditList draws. IsAuditPass and
     * NeedAuditCount are copied from the history response.
     */
    private int AuditProcessState = 0, AuditCount = 0, IsAuditPass = 1, NeedAuditCount = 0;
    /**
     * Pipe-wrapped ids of approvers who have not acted yet, in the form the checks here expect,
     * such as "|3|,|9|". It stays empty until the history loads.
     */
    private String NoAudit = "";
    /**
     * Built by the no-argument constructor while the activity is constructed on the main thread,
     * so every message sent from pool threads is handled on the UI thread, where views may be
     * touched.
     */
    private Handler submitHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (!Thread.currentThread().isInterrupted())
            {
                switch (msg.what)
                {
                    // Code 0 only shows the spinner. Both the submit path and the history load
                    // send it before their later messages.
                    case 0:
                        mainPd.show();
                        break;
                    // Code 1 is every failure path: no network, a server error, a parse error or a
                    // failed history load. It shows the text stored under "LeaveInfo" and leaves
                    // the activity open, so the user can try again.
                    case 1:
                        mainPd.dismiss();
                        Toast.makeText(UserLeaveAudit.this, msg.getData().getString("LeaveInfo"), Toast.LENGTH_LONG).show();
                        break;
                    // Code 2 means the server accepted the request. The toast text already tells
                    // whether this decision applied or another approver got there first.
                    case 2:
                        Toast.makeText(UserLeaveAudit.this, msg.getData().getString("LeaveInfo"), Toast.LENGTH_LONG).show();
                        // Notifications go out only when this decision actually took effect. If
                        // another approver had already decided, the screen just closes without
                        // broadcasting.
                        if (AuditProcessState == 0)
                        {

                            String approveResult = isPass ? "通过了" : "拒绝了";
                            //请假申请审核结果
                            String tempLeaveApproveResultMessage = CurrentUser.getUserRealName() + " " + approveResult + "您的请假申请。";
                            // The command string is fields joined by "#": task name, application
                            // id, approver id and a readable message. The applicant's id is the
                            // only recipient.
                            OfflineMsgHelper.sendCmdBroadCast(UserLeaveAudit.this,
                                    String.valueOf(currentApplyItem.applyUserId),
                                    "ReceiveLeaveAuditResultTask#" + currentApplyItem.id + "#" + CurrentUser.getUserId() + "#" + tempLeaveApproveResultMessage);

                            String CurrentAuditID = "|" + CurrentUser.getUserId() + "|";
                            // If the approver group is exactly this user's own wrapped id, there
                            // is nobody else to tell.
                            if (!currentApplyItem.approvalIDGroup.equals(CurrentAuditID))//other approvers
                            {
                                // Turns the group into a plain id list without the current user.
                                // For user 7, "|3|,|7|,|9|" becomes "|3|,,|9|", then "|3|,|9|",
                                // then "3,9".
                                String tempSendBroadCastTo = currentApplyItem.approvalIDGroup.replace(CurrentAuditID, "").replace(",,", ",").replace("|", "");
                                String tempLeaveTitle = CurrentUser.getUserRealName() + " " + approveResult + currentApplyItem.applyUserName + "的请假申请。";
                                OfflineMsgHelper.sendCmdBroadCast(UserLeaveAudit.this, tempSendBroadCastTo, "ReceiveLeaveAuditShareResultTask#" + currentApplyItem.id + "#" + CurrentUser.getUserId() + "#" + tempLeaveTitle);
                            }
                            if (!isPass)//如果拒绝，删除对应时间段的日程
                            {
                                // A rejection removes the schedule entries tied to this
                                // application, keyed by the application id.
                                new ScheduleDeleteTask(UserLeaveAudit.this).execute(new String[]{currentApplyItem.id});
                            }
                        }
                        // The spinner is dismissed before finish so it does not outlive the
                        // window.
                        mainPd.dismiss();
                        Intent tempIntent = new Intent();
                        // RESULT_OK tells the caller that the item changed, whether or not this
                        // user's decision was the one that applied.
                        setResult(Activity.RESULT_OK, tempIntent);
                        finish();
                        break;
                    // Code 3 runs after the history loaded successfully, so NoAudit, AuditCount
                    // and AuditList are already filled by the worker.
                    case 3:
                        tv_submitTime.setText(strToDate(currentApplyItem.applySubmiDate));
                        tv_ApplyMessage.setText(currentApplyItem.applyUserName + "提交了申请。");
                        // Only an approver still listed as pending gets the submit button, the
                        // decision choice and the reason box. Anyone else sees a read-only view.
                        if (NoAudit.contains("|" + CurrentUser.getUserId() + "|"))//showsubmitbar
                        {
                            tv_Submit.setVisibility(View.VISIBLE);
                            rl_choose.setVisibility(View.VISIBLE);
                            rl_Reason.setVisibility(View.VISIBLE);
                        } else
                        {
                            tv_Submit.setVisibility(View.GONE);
                            rl_choose.setVisibility(View.GONE);
                            rl_Reason.setVisibility(View.GONE);
                        }
                        // Called once for each successful load. A second call would append a
                        // second copy of the timeline, because it only adds views.
                        initAuditList();
                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.app_leave_audit);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the keyboard hidden on entry and resizes the window when it does open, so the
        // reason box stays visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainPd = new ProgressDialog(UserLeaveAudit.this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        mainPd.setCancelable(false);

        // The caller must put a Serializable LeaveApplicationItem in the extras under
        // "selectedItem". Every method here reads it.
        currentApplyItem = (LeaveApplicationItem) getIntent().getExtras().getSerializable("selectedItem");
        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(ToolHelper.TouchDark);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Backing out sends RESULT_CANCELED, unlike a completed submit, so the caller can
                // skip a refresh.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        AuditList = new ArrayList<AuditListItem>();
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);
        tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
        tv_ApplyEndTime = (TextView) findViewById(R.id.tv_ApplyEndTime);
        tv_ApplyStartTimeDay = (TextView) findViewById(R.id.tv_ApplyStartTimeDay);
        tv_ApplyEndTimeDay = (TextView) findViewById(R.id.tv_ApplyEndTimeDay);
        tv_LeaveTime = (TextView) findViewById(R.id.tv_LeaveTime);
        et_LeaveRefuse = (EditText) findViewById(R.id.et_leaveRefuse);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        // Points at the same view as ll_process. Hiding it also hides the timeline that
        // initAuditList builds.
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        rl_choose = (RelativeLayout) findViewById(R.id.rl_choose);
        rl_Reason = (RelativeLayout) findViewById(R.id.rl_Reason);

        // The cursor stays hidden until the first touch, so the box does not look focused on
        // entry.
        et_LeaveRefuse.setCursorVisible(false);
        et_LeaveRefuse.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                et_LeaveRefuse.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch, so focusing and the
                // keyboard keep working.
                return false;
            }
        });

        ((RadioGroup) findViewById(R.id.leaveradioGroup)).setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton tempButton = (RadioButton) UserLeaveAudit.this.findViewById(checkedId);
                // The choice is made by comparing the button's label, so the label text in the
                // layout must match this literal exactly.
                if (tempButton.getText().equals("审批通过"))
                {
                    isPass = true;
                    et_LeaveRefuse.setHint("可输入通过理由");
                    // Approve pre-fills a default reason, so a blank approval still sends text.
                    // Reject clears the box, and the submit check then forces the user to type a
                    // reason.
                    et_LeaveRefuse.setText("审批通过");
                } else
                {
                    isPass = false;
                    et_LeaveRefuse.setHint("请输入拒绝理由");
                    et_LeaveRefuse.setText("");
                }
            }
        });

        // History loading runs off the UI thread and overlaps with initData. It touches views only
        // through submitHandler messages.
        MainActivity.cachedThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                initMyAuditList();
            }
        });
        initData();
    }

    /**
     * Fills the static fields straight from the passed item. It needs no network and runs on the
     * UI thread during onCreate.
     */
    private void initData()
    {
        tv_ApplyName.setText(currentApplyItem.applyUserName);
        tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
        tv_ApplyReasons.setText(currentApplyItem.leaveReasons);
        tv_ApplyStartTime.setText(currentApplyItem.leaveStartTime + " " + currentApplyItem.leaveStartTimeWeekDay);
        tv_ApplyEndTime.setText(currentApplyItem.leaveEndTime + " " + currentApplyItem.leaveEndTimeWeekDay);
        // A start slot stored as "全天" is shown as "上午(上班)", so a full day reads as starting at the
        // morning start.
        tv_ApplyStartTimeDay.setText(currentApplyItem.leaveStartTimeDay.equals("全天") ? "上午(上班)" : currentApplyItem.leaveStartTimeDay);
        tv_ApplyEndTimeDay.setText(currentApplyItem.leaveEndTimeDay);
        tv_LeaveType.setText(currentApplyItem.leaveType);
        tv_LeaveTime.setText(currentApplyItem.leaveTime);
        // An empty end time marks a one-day request, so the end date shown is the start date and
        // the end slot is derived from the leave length.
        if (currentApplyItem.leaveEndTime.equals(""))//只选择了一天的请假时间
        {
            tv_ApplyEndTime.setText(currentApplyItem.leaveStartTime + " " + currentApplyItem.leaveStartTimeWeekDay);
            if (currentApplyItem.leaveTime.equals("0.5"))
            {
                // A half day ends in the same part of the day it started: "上午(上班)" maps to
                // "上午(下班)", "下午(上班)" maps to "下午(下班)", and any other start shows "无".
                tv_ApplyEndTimeDay.setText(currentApplyItem.leaveStartTimeDay.equals("上午(上班)") ? "上午(下班)" : (currentApplyItem.leaveStartTimeDay.equals("下午(上班)") ? "下午(下班)" : "无"));
            } else//全天
            {
                // Any one-day length other than "0.5" counts as a full day and ends at "下午(下班)".
                tv_ApplyEndTimeDay.setText("下午(下班)");
            }
        }
        String ApprovalIDGroup = currentApplyItem.approvalIDGroup;
        // The approver row appears only when the group holds a comma, meaning more than one
        // approver. Stripping the pipes turns "|3|,|9|" into "3,9" for the name lookup.
        if (ApprovalIDGroup.contains(","))//多人审核
        {
            rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
            String ApprovalIDName = ApprovalIDGroup.equals("") ? "无" : getUserName(ApprovalIDGroup.replace("|", ""));
            tv_ApprovalNameGroup.setText(ApprovalIDName);
        }
    }

    /**
     * Wired from the layout's submit button. It validates first, then asks for confirmation, and
     * only the "是" button starts any network work.
     */
    public void SubmitAppAuditClick(View v)
    {
        // Rejecting needs a reason that is not blank after trimming. Approving can go through with
        // an empty box.
        if (!isPass && et_LeaveRefuse.getText().toString().trim().equals(""))
        {
            Toast.makeText(UserLeaveAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
            et_LeaveRefuse.requestFocus();
            et_LeaveRefuse.setCursorVisible(true);
            imm.toggleSoftInput(0, 2);//切换软键盘
            return;
        }
        // The question names the decision and the applicant, so the user confirms exactly what
        // will be sent.
        AlertDialog.Builder tempBuilder = new AlertDialog.Builder(this);
        tempBuilder.setIcon(R.drawable.question);
        tempBuilder.setTitle("询问");
        tempBuilder.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + " " + currentApplyItem.applyUserName + " 提交的请假申请？");
        tempBuilder.setPositiveButton("是", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                MainActivity.cachedThreadPool.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The spinner is requested before the JSON is built, so even a JSON
                        // failure ends with a code 1 message that dismisses it.
                        submitHandler.sendEmptyMessage(0);
                        try
                        {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Id", currentApplyItem.id);
                            jsonObj.put("applyUserId", currentApplyItem.applyUserId);
                            jsonObj.put("approvalId", CurrentUser.getUserId());
                            // The decision and reason are read at send time on the pool thread, so
                            // they reflect the controls when "是" was pressed.
                            jsonObj.put("isPass", isPass);
                            jsonObj.put("reason", et_LeaveRefuse.getText().toString().trim());
                            jsonObj.put("leaveTime", currentApplyItem.leaveTime);
                            jsonObj.put("leaveType", currentApplyItem.leaveType);
                            // submitToServer sends its own result message. Only exceptions thrown
                            // while building the JSON reach the catch below.
                            submitToServer(jsonObj.toString());
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Message tempMsg = submitHandler.obtainMessage();
                            Bundle tempBundle = new Bundle();
                            tempMsg.what = 1;
                            // The exception message becomes the toast text. A code 1 message
                            // always dismisses the spinner shown above.
                            tempBundle.putString("LeaveInfo", e.getMessage());
                            tempMsg.setData(tempBundle);
                            tempMsg.sendToTarget();
                        }
                    }
                });
            }
        });
        tempBuilder.setNegativeButton("否", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        tempBuilder.show();
    }

    /**
     * Posts one multipart form field holding the JSON decision and reports back through exactly
     * one message: code 1 on any failure, code 2 on success. It must run off the UI thread,
     * because it blocks on the network.
     */
    private void submitToServer(String applicationParam)
    {
        boolean isSuccess = false;
        String failMessage = "";
        Message applicationResultMessage = submitHandler.obtainMessage();
        Bundle applicationResultMessageInfo = new Bundle();
        NetworkInfo tempNetwork = sockMan.getActiveNetworkInfo();
        // No active network at all fails at once with a code 1 message, before any connection is
        // opened.
        if (tempNetwork == null)
        {
            applicationResultMessage.what = 1;
            applicationResultMessageInfo.putString("LeaveInfo", "网络连接不可用，请稍后再试");
            applicationResultMessage.setData(applicationResultMessageInfo);
            applicationResultMessage.sendToTarget();
            return;
        } else
        {
            String tempNetworkType = tempNetwork.getTypeName();
            // Only a connected network of type wifi, mobile or cellular, compared in lower case,
            // goes on to the request. Anything else gets the same unavailable message.
            if (tempNetwork.isConnected() && (tempNetworkType.toLowerCase().equals("wifi") || tempNetworkType.toLowerCase().equals("mobile") || tempNetworkType.toLowerCase().equals("cellular")))
            {
                java.net.HttpURLConnection tempHttpUrlConnection = null;
                java.net.URL tempUrl = null;
                InputStream tempIS = null;
                ByteArrayOutputStream tempBAOS = null;
                OutputStream tempOS = null;
                try
                {
                    // The cloud setting picks which handler resource path is used. Both URLs pass
                    // the access key and the applicant's id as uid.
                    if (ConfigHelper.getIsCloudOA(this))
                        tempUrl = new java.net.URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_leave_apply_audit_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + currentApplyItem.applyUserId);
                    else
                        tempUrl = new java.net.URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_leave_apply_auditb_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + currentApplyItem.applyUserId);

                    // Whether HTTPS is used, and how the connection is set up, depends on the
                    // config flag and the server_real_https string resource.
                    if (ConfigHelper.getUseHttps(this))
                    {
                        if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                            ToolHelper.trustAllHosts();
                        tempHttpUrlConnection = (HttpsURLConnection) tempUrl.openConnection();
                        if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                            ((HttpsURLConnection)tempHttpUrlConnection).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                    } else
                    {
                        tempHttpUrlConnection = (HttpURLConnection) tempUrl.openConnection();
                    }
                    // The timeout resources are in seconds and are multiplied by 1000 because the
                    // connection takes milliseconds. For example, 30 becomes 30000.
                    tempHttpUrlConnection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
                    tempHttpUrlConnection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
                    tempHttpUrlConnection.setDoInput(true);
                    tempHttpUrlConnection.setDoOutput(true);
                    tempHttpUrlConnection.setUseCaches(false);

                    tempHttpUrlConnection.setRequestMethod("POST");
                    // The boundary declared here must match the "+++++" written into the body, or
                    // the server cannot split the part.
                    tempHttpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

                    ByteArrayOutputStream paramsOS = new ByteArrayOutputStream();
                    // The body is built by hand as "--+++++", CRLF, a Content-Disposition line
                    // naming applicationParam, a blank line and then the JSON. The closing
                    // "--+++++--" follows below.
                    paramsOS.write(("--" + "+++++").getBytes("UTF-8"));
                    paramsOS.write(("\r\n" + "Content-Disposition: form-data; name=\"" + "applicationParam" + "\";").getBytes("UTF-8"));
                    paramsOS.write(("\r\n" + "\r\n" + applicationParam).getBytes("UTF-8"));

                    byte[] byteheader = paramsOS.toByteArray();
                    byte[] boundary = "\r\n--+++++--\r\n".getBytes("UTF-8");
                    // Connecting before writing is allowed. getOutputStream then streams the body,
                    // and the stream is closed in finally, even if the write fails.
                    tempHttpUrlConnection.connect();
                    try
                    {
                        tempOS = tempHttpUrlConnection.getOutputStream();
                        tempOS.write(byteheader);
                        tempOS.write(boundary);
                        tempOS.flush();
                    } finally
                    {
                        DownloadHelper.safeClose(tempOS);
                    }
                    int tempResponeCode = tempHttpUrlConnection.getResponseCode();
                    Log.d(TAG, "response code: " + tempResponeCode);
                    Log.d(TAG, "response headers: " + tempHttpUrlConnection.getHeaderFields());
                    String tempSrvResponseJSON = "";
                    try
                    {
                        // Codes of 400 or above come from the error stream, so the server's JSON
                        // error body can still be parsed for ErrorMsg.
                        tempIS = tempResponeCode >= 400 ? tempHttpUrlConnection.getErrorStream() : tempHttpUrlConnection.getInputStream();
                        // getContentLength returns -1 when the length is unknown, so the buffer
                        // starts at 1024 bytes unless a larger length is announced.
                        tempBAOS = new ByteArrayOutputStream(Math.max(1024, tempHttpUrlConnection.getContentLength()));
                        byte[] tempBuffer = new byte[1024];
                        int byteCount = 0;

                        // Reads 1024-byte chunks until read returns -1 at end of stream, then
                        // decodes the whole body as UTF-8.
                        while ((byteCount = tempIS.read(tempBuffer)) > 0)
                        {
                            tempBAOS.write(tempBuffer, 0, byteCount);
                        }
                        tempSrvResponseJSON = tempBAOS.toString("UTF-8");
                    } finally
                    {
                        DownloadHelper.safeClose(tempIS);
                    }
                    Log.d(TAG, "got response from server");
                    // Logs at most the first 256 characters, so short bodies are not cut off by
                    // substring.
                    Log.d(TAG, tempSrvResponseJSON.substring(0, Math.min(256, tempSrvResponseJSON.length())));
                    JSONObject tempJSON = new JSONObject(tempSrvResponseJSON);
                    // Success needs both HTTP 200 and "Result" true. A 200 carrying "Result" false
                    // is treated as a failure and its ErrorMsg is shown.
                    if (tempResponeCode == 200 && tempJSON.getBoolean("Result"))
                    {
                        // This field is read later by the code 2 handler to decide on broadcasts.
                        // It is set before the message is sent, so the handler sees the new value.
                        AuditProcessState = tempJSON.getInt("AuditProcessState");
                        isSuccess = true;
                    } else
                    {
                        failMessage = tempJSON.getString("ErrorMsg");
                    }
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                    // Any exception along the way, including a body that is not JSON, becomes the
                    // failure text through its message.
                    failMessage = ex.getMessage();
                }
                if (!isSuccess)
                {
                    applicationResultMessage.what = 1;
                    applicationResultMessageInfo.putString("LeaveInfo", failMessage);
                } else
                {
                    applicationResultMessage.what = 2;
                    // Both outcomes use code 2 and close the screen. A nonzero state only changes
                    // the toast to say another approver has already decided.
                    if (AuditProcessState == 0)
                        applicationResultMessageInfo.putString("LeaveInfo", "审批成功");
                    else
                        applicationResultMessageInfo.putString("LeaveInfo", "该信息已被其他审核人审批");
                }
                applicationResultMessage.setData(applicationResultMessageInfo);
                applicationResultMessage.sendToTarget();
                return;
            } else
            {
                applicationResultMessage.what = 1;
                applicationResultMessageInfo.putString("LeaveInfo", "网络连接不可用，请稍后再试");
                applicationResultMessage.setData(applicationResultMessageInfo);
                applicationResultMessage.sendToTarget();
                return;
            }
        }
    }

    /**
     * Turns a comma-separated id list, with the pipes already stripped, into display names from
     * the local colleague database. Names are joined with "、" in query order.
     */
    public String getUserName(String userIds)
    {
        String userNames = "";
        List<ColleagueInfo> mList = DBManager.getInstance(this).queryColleagueByUserIds(userIds);
        Iterator<ColleagueInfo> itLeaveUserApproval = mList.iterator();
        while (itLeaveUserApproval.hasNext())
        {
            ColleagueInfo colleagueInfo = (ColleagueInfo) itLeaveUserApproval.next();
            userNames += colleagueInfo.realName + "、";
        }
        if (userNames.length() > 0)
            userNames = userNames.substring(0, userNames.length() - 1);
        return userNames;
    }

    /**
     * Normalises a timestamp to "yyyy-MM-dd HH:mm". Parsing starts at position 0 and stops after
     * the minutes, so any trailing seconds are dropped. The input has to begin with that pattern.
     */
    public String strToDate(String datetime)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ParsePosition position = new ParsePosition(0);
        java.util.Date currentTime = format.parse(datetime, position);
        return format.format(currentTime);
    }

    /**
     * Fetches the approval history for this application and reports through submitHandler: codes 0
     * then 3 on success, code 1 on failure. It runs on a pool thread and fills the shared fields
     * before it sends anything.
     */
    private void initMyAuditList()
    {
        boolean isSuccess = false;
        try
        {
            final java.net.HttpURLConnection connection;
            java.net.URL serverUrl;
            // The application id goes in the query string. The body below carries only a fixed
            // request field.
            serverUrl = new java.net.URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_leave_info_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&id=" + currentApplyItem.id);
            if (ConfigHelper.getUseHttps(this))
            {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ToolHelper.trustAllHosts();
                connection = (HttpsURLConnection) serverUrl.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
                    ((HttpsURLConnection)connection).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
            } else
            {
                connection = (HttpURLConnection) serverUrl.openConnection();
            }

            connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            final String newLine = "\r\n";
            final String boundaryPrefix = "--";
            final String boundary = "+++++";
            // The field name and value are fixed literals, so every history request sends the same
            // body and only the id in the URL changes.
            final String fieldName = "getLeaveInfo";
            final String formParams = "IWantToGetLeaveInfo";
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            StringBuilder requestBodyString = new StringBuilder();
            requestBodyString.append(boundaryPrefix).append(boundary).append(newLine);
            requestBodyString.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";").append(newLine).append(newLine).append(formParams);
            byte[] byteheader = requestBodyString.toString().getBytes("UTF-8");
            // The closing delimiter is CRLF, "--+++++--", CRLF, which ends the single part written
            // just before it.
            byte[] boundarybyte = (newLine + boundaryPrefix + boundary + boundaryPrefix + newLine).getBytes("UTF-8");
            ByteArrayOutputStream baos = null;
            connection.connect();
            InputStream is = null;
            OutputStream os = null;
            try
            {
                os = connection.getOutputStream();
                os.write(byteheader);
                os.write(boundarybyte);
                os.flush();
            } finally
            {
                DownloadHelper.safeClose(os);
            }

            final int tempResponeCode = connection.getResponseCode();
            Log.d(TAG, "response code: " + tempResponeCode);
            Log.d(TAG, "response headers: " + connection.getHeaderFields());
            String srvResponseJson = "";
            try
            {
                is = connection.getInputStream();
                baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
                byte[] buffer = new byte[1024];
                int byteCount = 0;

                while ((byteCount = is.read(buffer)) > 0)
                {
                    baos.write(buffer, 0, byteCount);
                }
                srvResponseJson = baos.toString("UTF-8");
            } finally
            {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, srvResponseJson.substring(0, Math.min(256, srvResponseJson.length())));

            final JSONObject result = new JSONObject(srvResponseJson);
            // The fields are copied only when the status is HTTP_OK and "Result" is true.
            // Otherwise isSuccess stays false and nothing is shared with the UI thread.
            if (tempResponeCode == HttpURLConnection.HTTP_OK && result.getBoolean("Result"))
            {
                IsAuditPass = result.getInt("IsAuditPass");
                AuditCount = result.getInt("AuditCount");
                NeedAuditCount = result.getInt("NeedAuditCount");
                NoAudit = result.getString("NoAudit");
                // AuditList is a JSON array encoded inside a string, so it is parsed separately,
                // and only when AuditCount reports at least one record.
                if (AuditCount > 0)
                {
                    JSONArray jsonAudits = new JSONArray(result.getString("AuditList"));
                    for (int i = 0; i < jsonAudits.length(); i++)
                    {
                        JSONObject jsonAuditObj = jsonAudits.getJSONObject(i);
                        AuditListItem tempAuditListItem = new AuditListItem();
                        // Every listed key must be present in each record, or getInt or getString
                        // throws and the whole load is reported as failed.
                        tempAuditListItem.ApprovalID = jsonAuditObj.getInt("APPROVALID");
                        tempAuditListItem.ApprovalName = jsonAuditObj.getString("APPROVALNAME");
                        tempAuditListItem.ApprovalTime = jsonAuditObj.getString("APPROVALTIME");
                        tempAuditListItem.IsPass = jsonAuditObj.getInt("ISPASS");
                        tempAuditListItem.Opinion = jsonAuditObj.getString("OPINION");
                        AuditList.add(tempAuditListItem);
                    }
                }
                isSuccess = true;
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // A failure leaves the screen open with a toast and no timeline. Note that the decision
        // controls keep the visibility set in the layout, because code 3 never runs.
        if (!isSuccess)
        {
            Message failMsg = submitHandler.obtainMessage();
            Bundle failBundle = new Bundle();
            failMsg.what = 1;
            failBundle.putString("LeaveInfo", "获取审批信息失败，请稍后再试");
            failMsg.setData(failBundle);
            failMsg.sendToTarget();
        } else
        {
            // Code 0 shows the spinner, and the code 3 that follows builds the timeline and
            // dismisses it, so the spinner stays up while the timeline is drawn.
            submitHandler.sendEmptyMessage(0);
            Message tempMsg = submitHandler.obtainMessage();
            tempMsg.what = 3;
            tempMsg.sendToTarget();
        }
    }

    /**
     * Appends the approval timeline to ll_process. It adds a top divider, then a result row, a
     * divider, an opinion row and a divider for each record, and ends with a label listing who has
     * not approved yet.
     */
    private void initAuditList()
    {
        // Dividers are half a dp tall, converted to pixels by dp2px for the screen density.
        float mWidth = Float.parseFloat("0.5");

        TextView tv_line1 = new TextView(this);
        RelativeLayout.LayoutParams lpline = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, mWidth));
        lpline.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
        tv_line1.setId(1111);
        tv_line1.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tv_line1, lpline);

        TextView tv_line;
        if (AuditCount > 0)
        {
            // Reads AuditList by index up to AuditCount, so the list must hold at least AuditCount
            // entries. The history parse keeps them equal when the server's count matches its
            // array.
            for (int iLeave = 1; iLeave <= AuditCount; iLeave++)
            {
                RelativeLayout rl_show = new RelativeLayout(UserLeaveAudit.this);
                rl_show.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lpshow = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                final AuditListItem item = AuditList.get(iLeave - 1);
                ImageView aImg = new ImageView(this);
                // Ids are products of the record index, which keeps them distinct within a row.
                // For record 2 the ids are 2, 20, 200, 2000, 22, 202, 220, 2002 and 2020.
                aImg.setId(1 * iLeave);
                RelativeLayout.LayoutParams aImgLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
                aImgLp.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                aImg.setLayoutParams(aImgLp);
                aImg.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rl_show.addView(aImg);

                TextView tv_time = new TextView(UserLeaveAudit.this);
                RelativeLayout.LayoutParams lpDaySj = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpDaySj.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tv_time.setId(10 * iLeave);
                tv_time.setText(strToDate(item.ApprovalTime));
                tv_time.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                tv_time.setTextColor(Color.parseColor("#999999"));
                tv_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(UserLeaveAudit.this) * (float) 15);
                rl_show.addView(tv_time, lpDaySj);

                TextView tv_desc = new TextView(UserLeaveAudit.this);
                RelativeLayout.LayoutParams lpResult = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpResult.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // An IsPass of 0 means approved. Any other value is shown as a rejection, and the
                // text colour below follows the same test.
                tv_desc.setText(item.ApprovalName + (item.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(UserLeaveAudit.this) * (float) 15);
                tv_desc.setId(100 * iLeave);
                tv_desc.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                if (item.IsPass == 0)
                    tv_desc.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                else
                    tv_desc.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                rl_show.addView(tv_desc, lpResult);
                ll_process.addView(rl_show, lpshow);

                tv_line = new TextView(UserLeaveAudit.this);
                // The same layout params object serves every divider. The margins are reset to the
                // same 35dp left inset each time, so all dividers line up.
                lpline.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tv_line.setId(1000 * iLeave);
                tv_line.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tv_line, lpline);

                RelativeLayout rlyt_sq = new RelativeLayout(UserLeaveAudit.this);
                rlyt_sq.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams lprl_sq = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lprl_sq.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView opinionImg = new ImageView(this);
                opinionImg.setId(10 * iLeave + iLeave);
                // Reuses the result row's image params. Sharing is fine here because the two
                // images live in different parent layouts.
                opinionImg.setLayoutParams(aImgLp);
                opinionImg.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlyt_sq.addView(opinionImg);

                ImageView tempImg = new ImageView(UserLeaveAudit.this);
                tempImg.setId(100 * iLeave + iLeave);
                RelativeLayout.LayoutParams ImgLp = new RelativeLayout.LayoutParams(ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this, 20));
                ImgLp.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                ImgLp.addRule(RelativeLayout.CENTER_VERTICAL);
                tempImg.setLayoutParams(ImgLp);
                tempImg.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rlyt_sq.addView(tempImg);

                TextView tv_opinionLabel = new TextView(UserLeaveAudit.this);
                RelativeLayout.LayoutParams tv_opinionLabelLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tv_opinionLabelLp.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tv_opinionLabelLp.addRule(RelativeLayout.CENTER_VERTICAL);
                // Only this id is referenced by another view. The opinion text is laid out to the
                // right of it, so it must be unique inside rlyt_sq.
                tv_opinionLabel.setId(100 * iLeave + 10 * iLeave);
                tv_opinionLabel.setText("意见：");
                tv_opinionLabel.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tv_opinionLabel.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                tv_opinionLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(UserLeaveAudit.this) * (float) 15);
                rlyt_sq.addView(tv_opinionLabel, tv_opinionLabelLp);

                TextView tv_mAuditRusult = new TextView(UserLeaveAudit.this);
                RelativeLayout.LayoutParams lpl_tv_mAuditRusult = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lpl_tv_mAuditRusult.setMargins(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                lpl_tv_mAuditRusult.addRule(RelativeLayout.CENTER_VERTICAL);
                // Positions the opinion text after the "意见：" label instead of overlapping it at
                // the left edge.
                lpl_tv_mAuditRusult.addRule(RelativeLayout.RIGHT_OF, tv_opinionLabel.getId());
                tv_mAuditRusult.setId(1000 * iLeave + iLeave);
                tv_mAuditRusult.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tv_mAuditRusult.setText(item.Opinion);
                tv_mAuditRusult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(UserLeaveAudit.this) * (float) 15);
                tv_mAuditRusult.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rlyt_sq.addView(tv_mAuditRusult, lpl_tv_mAuditRusult);
                ll_process.addView(rlyt_sq, lprl_sq);

                TextView tv_line2 = new TextView(UserLeaveAudit.this);
                tv_line2.setId(1000 * iLeave + 10 * iLeave);
                tv_line2.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tv_line2, lpline);
            }
        }

        RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout mrl_group = new RelativeLayout(this);
        mrl_group.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));

        TextView mtv_leavel = new TextView(this);
        RelativeLayout.LayoutParams lptv_leavel = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
        lptv_leavel.addRule(RelativeLayout.CENTER_IN_PARENT);

        mtv_leavel.setId(1100);
        // An empty NoAudit shows "无". Otherwise the pipes are stripped, so "|3|,|9|" becomes
        // "3,9", which is looked up as names and followed by the pending suffix.
        mtv_leavel.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
        mtv_leavel.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        mtv_leavel.setTextColor(Color.parseColor("#ffffff"));
        mtv_leavel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(UserLeaveAudit.this) * (float) 15);
        mtv_leavel.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
        mrl_group.addView(mtv_leavel, lptv_leavel);
        ll_process.addView(mrl_group, mlp);
    }

    /**
     * Wired from the layout. It toggles the timeline container between VISIBLE and GONE and swaps
     * the arrow icon to match, so the icon always reflects the current state.
     */
    public void showProcessClick(View v)
    {
        if (rl_ShowProcess.getVisibility() == View.GONE)
        {
            rl_ShowProcess.setVisibility(View.VISIBLE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
        } else
        {
            rl_ShowProcess.setVisibility(View.GONE);
            img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
        }
    }
}
