/*
 * Shows one out-of-office application to an approver, lets them approve or reject it with a
 * reason, and posts the decision to the server. onCreate reads the application from the launching
 * intent and fills the static fields through initData. It also starts initMyAuditList on the
 * shared thread pool to fetch who has and has not approved yet. That worker reports back through
 * submitHandler, whose case 3 builds the approval history with initAuditList and decides whether
 * the submit controls show. SubmitAppAuditClick confirms the choice, then runs submitToServer on
 * the pool; its result message (1 or 2) returns through the same handler, which notifies the
 * applicant and co-approvers and closes the page. The fields AuditCount, AuditList, NoAudit,
 * isPass and AuditProcessState are written on one thread and read on the other, with the handler
 * messages setting the order.
 */
package net.pelvonia.android.overseas;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import java.util.List;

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
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 外出申请审批页面
 */
public class UserOverSeasAudit extends BaseActivity {
    private TextView tv_Submit, tv_ApplyName, tv_ApplyGroup, tv_ApplyReasons, tv_ApplyStartTime,
            tv_ApplyOverSeasAddress, tv_ApplyOverSeasSubsidies, tv_overSeasOverWorkTime,
            tv_boottomApprovalNameGroup, tv_ApprovalNameGroup, tv_boottom, tv_ApplyMessage,
            tv_expectEndTime;

    private String overSeasSubsidiesIndex;
    /**
     * Used to open the keyboard when a reject reason is missing.
     */
    private InputMethodManager imm;
    private ImageView img_Show;
    private EditText et_OverSeasRefuse;
    private LinearLayout ll_process;
    /**
     * Driven by the radio group: true until the approver picks reject. It is read on the pool
     * thread when the request body is built.
     */
    private boolean isPass = true;
    private OverSeasApplicationItem currentApplyItem;
    private TextView tv_submitTime;
    /**
     * Written by submitToServer from the server reply and read by handler case 2 to decide whether
     * notifications go out.
     */
    private int AuditProcessState = 0;// 0,流程中,1,该信息已被其他审核人审核

    /**
     * One non-cancelable spinner shared by the loading and submitting flows: message 0 shows it,
     * and messages 1, 2 and 3 dismiss it.
     */
    private ProgressDialog mainPd;
    /**
     * Used by submitToServer to check that a connection is up before posting; the load in
     * initMyAuditList makes no such check.
     */
    private ConnectivityManager sockMan;
    /**
     * Keeps one fraction digit for AddClick and SUBClick, e.g. 3.0 formats as "3.0" and 0.5 as
     * ".5", which Double.valueOf still reads back as 0.5.
     */
    private DecimalFormat df = new DecimalFormat(".0");
    /**
     * Filled in server order by initMyAuditList on the worker thread, and read by initAuditList
     * after message 3.
     */
    private ArrayList<AuditListItem> AuditList;

    private int AuditCount = 0;// 已审批的领导个数
    private int IsAuditPass = 1;// 0,审批通过，1，不通过
    private int NeedAuditCount = 0;
    /**
     * The code expects ids wrapped in "|" and separated by commas, e.g. "|12|,|34|"; removing the
     * "|" gives the plain list used for the membership check and the name lookup.
     */
    private String NoAudit = "";// 未审批的领导列表字符串

    private RelativeLayout rl_overSeasOverWork, rl_ApprovalNameGroup, rl_choose, rl_Reason, rl_browselocation;
    private LinearLayout rl_ShowProcess;
    private static final String TAG = "UserOverSeasAudit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_overseas_audit);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sockMan = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the keyboard hidden on entry, and pans rather than resizes when it opens for the
        // reason field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Built once here so both the load worker and the submit worker can show and dismiss the
        // same dialog through submitHandler.
        mainPd = new ProgressDialog(UserOverSeasAudit.this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        mainPd.setCancelable(false);

        Intent intent = this.getIntent();
        // The caller must put an OverSeasApplicationItem under "selectedItem". Without any extras,
        // getExtras() returns null and this line throws.
        currentApplyItem = (OverSeasApplicationItem) intent.getExtras().getSerializable(
                "selectedItem");
        ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnTouchListener(ToolHelper.TouchDark);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the caller tell a backed-out page from a completed audit, which returns
                // RESULT_OK in handler case 2.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseLocationClick(v);
            }
        });

        // Created before the worker starts, so initMyAuditList can append to it.
        AuditList = new ArrayList<AuditListItem>();
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
        tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
        tv_ApplyReasons = (TextView) findViewById(R.id.tv_ApplyReasons);
        tv_ApplyStartTime = (TextView) findViewById(R.id.tv_ApplyStartTime);
        tv_ApplyOverSeasAddress = (TextView) findViewById(R.id.tv_ApplyOverSeasAddress);
        tv_ApplyOverSeasSubsidies = (TextView) findViewById(R.id.tv_ApplyOverSeasSubsidies);
        et_OverSeasRefuse = (EditText) findViewById(R.id.et_OverSeasRefuse);

        tv_overSeasOverWorkTime = (TextView) findViewById(R.id.tv_overSeasOverWorkTime);
        rl_overSeasOverWork = (RelativeLayout) findViewById(R.id.rl_overSeasOverWork);
        tv_boottom = (TextView) findViewById(R.id.tv_boottom);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);

        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);

        // Looks up the same view id as ll_process, so both fields point at one container.
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        rl_choose = (RelativeLayout) findViewById(R.id.rl_choose);
        rl_Reason = (RelativeLayout) findViewById(R.id.rl_Reason);

        // The cursor stays hidden until the reason box is touched. The listener returns false so
        // the touch still gets the EditText's normal handling.
        et_OverSeasRefuse.setCursorVisible(false);
        et_OverSeasRefuse.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et_OverSeasRefuse.setCursorVisible(true);
                return false;
            }
        });
        // These locals look up separate layout ids and shadow the rl_choose and rl_Reason fields;
        // handler case 3 works on the fields.
        RelativeLayout rl_choose = (RelativeLayout) findViewById(R.id.rl_overSeaschoose);
        RelativeLayout rl_Reason = (RelativeLayout) findViewById(R.id.rl_overSeasreason);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.overSeasradioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton = (RadioButton) findViewById(checkedId);
                // The choice is matched on the button's label rather than its id, so this text
                // must equal the "approved" label in the layout.
                if (checkedButton.getText().equals("审批通过")) {
                    isPass = true;
                    tv_boottom.setVisibility(View.VISIBLE);
                    et_OverSeasRefuse.setHint("可输入通过理由");
                    // Approving pre-fills a reason, so the approver can submit at once.
                    et_OverSeasRefuse.setText("审批通过");
                } else {
                    isPass = false;
                    tv_boottom.setVisibility(View.GONE);
                    et_OverSeasRefuse.setHint("请输入拒绝理由");
                    // Clearing the text on reject means SubmitAppAuditClick refuses to submit
                    // until a reason is typed.
                    et_OverSeasRefuse.setText("");
                }
            }
        });

        // Runs the history load off the main thread. It reads currentApplyItem.id, which is
        // assigned above, and posts messages 0 then 3 on success, or 1 on failure.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            public void run() {
                initMyAuditList();// 已审批人列表
            }
        });

        // Runs on the main thread while the load is in flight. It reads only currentApplyItem and
        // views, none of the fields the worker writes.
        initData();
    }

    /**
     * Copies the application's fields into the views. The hours get a newline and the "小时" (hours)
     * unit appended, which AddClick, SUBClick and the submit code strip off again.
     */
    private void initData() {
        this.tv_ApplyName.setText(currentApplyItem.applyUserName);
        this.tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
        this.tv_ApplyReasons.setText(currentApplyItem.overSeasReasons);
        this.tv_ApplyStartTime.setText(currentApplyItem.overSeasStartTime);
        this.tv_ApplyOverSeasAddress.setText(currentApplyItem.overSeasAddress);
        this.overSeasSubsidiesIndex = currentApplyItem.overSeasSubsidiesIndex;
        this.tv_ApplyOverSeasSubsidies.setText(currentApplyItem.overSeasSubsidies);
        this.tv_overSeasOverWorkTime.setText(currentApplyItem.overSeasTime + "\n小时");
        String ApprovalIDGroup = currentApplyItem.approvalIDGroup;
        // A comma means more than one approver, so the co-approver row is shown, e.g. "|12|,|34|"
        // becomes "12,34" for the name lookup. With a single approver, the row keeps its layout
        // visibility.
        if (ApprovalIDGroup.contains(",")) {
            rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_ApprovalNameGroup
                    .setText((ApprovalIDGroup.equals("") ? "无" : getUserName(ApprovalIDGroup
                            .replace("|", ""))));
        }
        // 预估外出结束时间
        this.tv_expectEndTime.setText(currentApplyItem.overSeasExpectEndTime);
    }

    /**
     * Called from the layout's submit button: it validates the reason, asks for confirmation, then
     * hands the post to the thread pool.
     */
    public void SubmitAppAuditClick(View v)// 审批提示框
    {
        // Only a reject needs a non-blank reason; an approval is sent with whatever text the box
        // holds.
        if (!isPass && et_OverSeasRefuse.getText().toString().trim().equals("")) {
            Toast.makeText(UserOverSeasAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
            et_OverSeasRefuse.requestFocus();
            et_OverSeasRefuse.setCursorVisible(true);
            // Opens the keyboard if it is hidden, so the approver can type the reason at once.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            return;
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(UserOverSeasAudit.this);
            dialog.setIcon(R.drawable.question);
            dialog.setTitle("询问");
            dialog.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + " "
                    + currentApplyItem.applyUserName + " 提交的外出申请？");
            dialog.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 提交
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Message 0 shows the spinner on the main thread before the slow work
                            // starts.
                            submitHandler.sendEmptyMessage(0);
                            try {
                                // isPass and the reason text are read here at run time, so they
                                // carry the choice made when "是" (yes) was pressed.
                                JSONObject submitData = new JSONObject();
                                submitData.put("Id", currentApplyItem.id);
                                submitData.put("applyUserId", currentApplyItem.applyUserId);
                                submitData.put("isPass", isPass);
                                submitData.put("reason", et_OverSeasRefuse.getText().toString()
                                        .trim());
                                submitData.put("isOffDutyDay", currentApplyItem.isOffDutyDay);
                                submitData.put("signInDateStart", currentApplyItem.overSeasStartTime);
                                submitData.put("signInDateEnd", currentApplyItem.overSeasEndTime);
                                submitData.put("signInLat", currentApplyItem.overSeasInLat);
                                submitData.put("signInLng", currentApplyItem.overSeasInLng);
                                submitData.put("overSeasCoordinate",
                                        currentApplyItem.overSeasCoordinate);
                                submitData.put("applySubmitDate",
                                        currentApplyItem.applySubmitDate);
                                // Sends the hours as edited with AddClick and SUBClick, not the
                                // original overSeasTime, with the unit suffix stripped: "2.5\n小时"
                                // becomes "2.5".
                                submitData.put("overworktime", UserOverSeasAudit.this.tv_overSeasOverWorkTime
                                        .getText().toString().replace("\n" + "小时", ""));
                                submitData.put("approveUserId", CurrentUser.getUserId());

                                submitToServer(submitData.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure while building the body reaches the user as the
                                // exception message through handler case 1.
                                Message statusMsg = submitHandler.obtainMessage();
                                Bundle b = new Bundle();
                                statusMsg.what = 1;
                                b.putString("overSeasInfo", e.getMessage());
                                statusMsg.setData(b);
                                statusMsg.sendToTarget();
                            }
                        }
                    });

                }
            });
            dialog.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Do nothing
                }
            });
            dialog.show();
        }

    }

    /**
     * Created on the main thread while the activity is built, so handleMessage runs there and can
     * touch views. The codes are: 0 shows the spinner, 1 shows an error, 2 finishes a submit, and
     * 3 finishes the load.
     */
    private Handler submitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                switch (msg.what) {
                    case 0:
                        mainPd.show();
                        break;
                    case 1:
                        mainPd.dismiss();
                        Bundle data = msg.getData();
                        Toast.makeText(UserOverSeasAudit.this, data.getString("overSeasInfo"),
                                Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Bundle dataB = msg.getData();
                        Toast.makeText(UserOverSeasAudit.this, dataB.getString("overSeasInfo"),
                                Toast.LENGTH_LONG).show();
                        // Notifications go out only when the server reported the decision as this
                        // approver's own (state 0). Either way, the page closes with RESULT_OK
                        // below.
                        if (AuditProcessState == 0) {

                            // The notice text is the approver's real name plus 通过了 or 拒绝了
                            // (approved or rejected). It is sent as the last "#"-separated field,
                            // after the task name, the application id and the approver id.
                            String resultStr = isPass ? "通过了" : "拒绝了";
                            String resultMessage = CurrentUser.getUserRealName() + " " + resultStr
                                    + "您的外出申请。";
                            // 发送消息给申请人
                            OfflineMsgHelper.sendCmdBroadCast(UserOverSeasAudit.this,
                                    String.valueOf(currentApplyItem.applyUserId),
                                    "ReceiveOverSeasAuditResultTask#" + currentApplyItem.id + "#"
                                            + CurrentUser.getUserId() + "#" + resultMessage);

                            // The applicant is told first. Then, unless this user is the only
                            // approver, the remaining approvers get a share notice: for group
                            // "|12|,|34|,|56|" and user 34, removing "|34|" gives "|12|,,|56|",
                            // then "|12|,|56|", then "12,56".
                            String ApprovalIDGroup = "|" + CurrentUser.getUserId() + "|";
                            if (!currentApplyItem.approvalIDGroup.equals(ApprovalIDGroup)) {
                                String User = currentApplyItem.approvalIDGroup.replace(
                                        ApprovalIDGroup, "");
                                User = User.replace(",,", ",");
                                User = User.replace("|", "");

                                String resultMessageUs = CurrentUser.getUserRealName() + " "
                                        + resultStr + currentApplyItem.applyUserName + "的外出申请。";
                                // 通知同组人同事，已审核
                                OfflineMsgHelper.sendCmdBroadCast(UserOverSeasAudit.this, User,
                                        "ReceiveOverSeasAuditShareResultTask#"
                                                + currentApplyItem.id + "#"
                                                + CurrentUser.getUserId() + "#"
                                                + resultMessageUs);
                            }

                        }
                        mainPd.dismiss();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 3:
                        // strToDate trims the submit date to minutes.
                        tv_submitTime.setText(strToDate(currentApplyItem.applySubmitDate));
                        tv_ApplyMessage.setText(currentApplyItem.applyUserName + "提交了申请。");
                        // The submit controls show only when this user is still pending. Wrapping
                        // the list in commas avoids partial matches: NoAudit "|12|,|34|" gives
                        // ",12,34,", which contains ",34," but not ",3,".
                        if (!("," + NoAudit.replace("|", "") + ",").contains("," + CurrentUser.getUserId() + ",")) {
                            tv_Submit.setVisibility(View.GONE);
                            rl_choose.setVisibility(View.GONE);
                            rl_Reason.setVisibility(View.GONE);
                        } else {
                            tv_Submit.setVisibility(View.VISIBLE);
                            rl_choose.setVisibility(View.VISIBLE);
                            rl_Reason.setVisibility(View.VISIBLE);
                        }
                        // Appends the history views to ll_process; nothing is removed first, so
                        // each call adds another copy.
                        initAuditList();
                        mainPd.dismiss();
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on a pool thread. Each exit sends one message to submitHandler: 1 on any failure, 2 on
     * success.
     */
    private void submitToServer(String postData) {
        Message statusMsg = submitHandler.obtainMessage();
        Bundle b = new Bundle();

        // getActiveNetworkInfo returns null when there is no default network.
        final NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
        if (networkInfo == null) {
            statusMsg.what = 1;
            b.putString("overSeasInfo", "网络连接不可用，请稍后再试");
            statusMsg.setData(b);
            statusMsg.sendToTarget();
            return;
        }
        String connType = networkInfo.getTypeName();
        // Only connected networks whose type name is wifi, mobile or cellular, in any case, are
        // accepted; any other type, such as ethernet, is reported as unavailable.
        if (!networkInfo.isConnected() || !(connType.toLowerCase().equals("wifi")
                || connType.toLowerCase().equals("mobile") || connType.toLowerCase().equals("cellular"))) {
            statusMsg.what = 1;
            b.putString("overSeasInfo", "网络连接不可用，请稍后再试");
            statusMsg.setData(b);
            statusMsg.sendToTarget();
            return;
        }

        // Stays false unless the reply is HTTP 200 and its Result field is true. Any exception on
        // the way, including a JSON parse error, also leaves it false.
        Boolean isSubmitSuccessful = false;
        try {
            // The access key and the approver's id travel in the query string, and the decision
            // JSON travels in the body.
            final URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_over_seas_apply_audit_handler)
                    + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid="
                    + CurrentUser.getUserId());
            // open the connection
            HttpURLConnection conn = null;
            // With the HTTPS flag set, the cast below needs the configured web root to be an https
            // URL. A plain connection would throw a ClassCastException, which ends as a failed
            // audit.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = connHttps;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // The resource strings hold seconds and are multiplied by 1000 for the millisecond
            // API. A non-numeric value throws and is reported as a failed audit.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            // The body is a single multipart part named applicationParam holding the JSON text,
            // framed by the fixed boundary "+++++" declared here.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

            final byte[] firstLine = "--+++++\r\nContent-Disposition: form-data; name=\"applicationParam\";\r\n\r\n"
                    .getBytes("UTF-8");
            final byte[] lastLine = "\r\n--+++++--\r\n".getBytes("UTF-8");

            conn.connect();
            OutputStream out = null;
            InputStream is = null;
            try {
                out = conn.getOutputStream();
                out.write(firstLine);
                out.write(postData.getBytes("UTF-8"));
                out.write(lastLine);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            // For error statuses such as 404, getInputStream throws, which lands in the catch and
            // reports failure.
            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            final String responseString;
            try {
                is = conn.getInputStream();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                final byte[] buffer = new byte[1024];
                while (true) {
                    final int nbytes = is.read(buffer);
                    // read returns -1 at end of stream; a zero count is also treated as the end.
                    if (nbytes <= 0)
                        break;
                    baos.write(buffer, 0, nbytes);
                }
                responseString = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the reply.
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));

            JSONObject mainObject = new JSONObject(responseString);
            if ((responseCode == 200) && mainObject.getBoolean("Result")) {
                // The server's state is kept in the field, so handler case 2 can choose between
                // the notify path and the "already approved by another" path.
                AuditProcessState = mainObject.getInt("AuditProcessState");
                isSubmitSuccessful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isSubmitSuccessful) {
            statusMsg.what = 1;
            b.putString("overSeasInfo", "审批失败，请重试");
        } else {
            statusMsg.what = 2;
            // State 0 means this decision was recorded; any other value means another approver got
            // there first. Both are sent as message 2, so the page closes either way.
            if (AuditProcessState == 0) {
                b.putString("overSeasInfo", "审批成功");
            } else {
                b.putString("overSeasInfo", "该信息已被其他审核人审批");
            }
        }
        statusMsg.setData(b);
        statusMsg.sendToTarget();

    }

    /**
     * Opens the location viewer with the submitted latitude, longitude, coordinate field, address
     * and submit date; it is started without waiting for a result.
     */
    public void browseLocationClick(View view) {
        Intent intent = new Intent(UserOverSeasAudit.this, AppOverseasLocationNew.class);
        intent.putExtra("SubmitInLat", currentApplyItem.overSeasSubmitInLat);
        intent.putExtra("SubmitInLng", currentApplyItem.overSeasSubmitInLng);
        intent.putExtra("SubmitCoordinate", currentApplyItem.overSeasSubmitCoordinate);
        intent.putExtra("Address", currentApplyItem.overSeasAddress);
        intent.putExtra("applySubmitDate", currentApplyItem.applySubmitDate);
        startActivity(intent);
        
    }

    /**
     * Adds half an hour to the hours shown, e.g. "2.0\n小时" becomes 2.5 and then "2.5\n小时".
     * Rounding through df keeps one decimal so repeated taps do not pile up float error.
     */
    public void AddClick(View v) {
        double dd = Double.valueOf(tv_overSeasOverWorkTime.getText().toString()
                .replace("\n" + "小时", ""))
                + 0.5;
        dd = Double.valueOf(df.format(dd));
        tv_overSeasOverWorkTime.setText(String.valueOf(dd) + "\n" + "小时");
    }

    /**
     * Takes half an hour off but never goes below zero. 1.0 becomes 0.5, while 0.3 snaps to 0 and
     * shows as "0.0\n小时".
     */
    public void SUBClick(View v) {
        double dd = Double.valueOf(tv_overSeasOverWorkTime.getText().toString()
                .replace("\n" + "小时", ""));
        if (dd >= 0.5) {
            dd = Double.valueOf(df.format(dd - 0.5));
        } else {
            dd = 0;
        }
        tv_overSeasOverWorkTime.setText(String.valueOf(dd) + "\n" + "小时");
    }

    /**
     * Parses from the start of the text with the minute pattern and formats it again, so any
     * trailing seconds are dropped from the shown time.
     */
    public String strToDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ParsePosition pos = new ParsePosition(0);
        Date strtodate = formatter.parse(strDate, pos);
        String j = formatter.format(strtodate);
        return j;
    }

    /**
     * Expects a comma-separated id list without "|" markers, and joins the real names of the
     * colleagues DBManager returns with "、". With no matches, the result is an empty string.
     */
    private String getUserName(String userId) {
        DBManager db = DBManager.getInstance(this);
        List<ColleagueInfo> colleagueListItems = db.queryColleagueByUserIds(userId);
        String userNames = "";
        for (ColleagueInfo colleague : colleagueListItems) {
            String realName = colleague.realName;
            userNames = userNames + realName + "、";
        }
        // 去掉末尾的分隔符
        if (userNames.length() > 0) {
            // e.g. "A、B、" becomes "A、B".
            userNames = userNames.substring(0, userNames.length() - 1);
        }
        return userNames;
    }

    /**
     * Builds the approval history inside ll_process in code. It adds a top divider, then for each
     * approver a result row, a divider, an opinion row and another divider, and last a box naming
     * who is still pending.
     */
    private void initAuditList() // 审批流程
    {
        RelativeLayout.LayoutParams layoutParamsAuditResult = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The divider height is half a dp, converted to pixels by ToolHelper.dp2px.
        float View_DividerH = Float.parseFloat("0.5");

        // 分割线
        TextView View_Divider = new TextView(this);
        // This one params object is reused for every divider added below, so all of them share its
        // height and 35dp left margin.
        LayoutParams layoutParamsDivider = new LayoutParams(LayoutParams.MATCH_PARENT,
                ToolHelper.dp2px(UserOverSeasAudit.this, View_DividerH));
        layoutParamsDivider.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 35),
                ToolHelper.dp2px(UserOverSeasAudit.this, 0), ToolHelper.dp2px(
                        UserOverSeasAudit.this, 0), ToolHelper.dp2px(UserOverSeasAudit.this, 0));
        View_Divider.setId(1111);
        View_Divider.setBackgroundColor(Color.parseColor("#dddddd"));

        ll_process.addView(View_Divider, layoutParamsDivider);

        if (AuditCount > 0) {
            // Reads AuditList.get(i - 1) for i from 1 to AuditCount, so AuditList must hold at
            // least AuditCount entries from initMyAuditList.
            for (int i = 1; i <= AuditCount; i++) // 遍历审批人列表
            {
                RelativeLayout rlAuditResult = new RelativeLayout(this);
                rlAuditResult.setBackgroundColor(this.getResources().getColor(R.color.a_oa_bag));

                AuditListItem thisAuditListItem = AuditList.get(i - 1);
                // 图标
                ImageView imgTime = new ImageView(this);

                LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
                layoutParams.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                // Ids are derived from the row number so the views in a row differ. For i = 2:
                // icon 2, time 20, result 200, first divider 2000; the opinion row uses 22, 202,
                // 220 and 2002, and its divider 2020.
                imgTime.setId(1 * i);
                imgTime.setLayoutParams(layoutParams);
                imgTime.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlAuditResult.addView(imgTime);

                // 时间文本框
                TextView tvTime = new TextView(this);
                LayoutParams layoutParamsTV = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsTV.setMargins(ToolHelper.dp2px(this, 30),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0));
                tvTime.setId(10 * i);
                tvTime.setText(strToDate(thisAuditListItem.ApprovalTime));
                tvTime.setPadding(ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5));
                tvTime.setTextColor(Color.parseColor("#999999"));
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        15 * BaseActivity.getFontScaleValue(this));
                rlAuditResult.addView(tvTime, layoutParamsTV);

                // 填写审批人及审批结果
                TextView tvApprovalNameAudit = new TextView(this);
                LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The result text sits at the right edge, while the time sits 30dp from the left,
                // past the icon.
                layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tvApprovalNameAudit.setText(thisAuditListItem.ApprovalName
                        + (thisAuditListItem.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tvApprovalNameAudit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        15 * BaseActivity.getFontScaleValue(this));
                tvApprovalNameAudit.setId(100 * i);
                tvApprovalNameAudit.setPadding(ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5));
                // IsPass 0 shows 审批通过 (approved) in the punctual color; any other value shows 驳回
                // (rejected) in the leave-early color.
                if (thisAuditListItem.IsPass == 0) {
                    tvApprovalNameAudit
                            .setTextColor(getResources()
                                    .getColor(R.color.a_oa_round_color_punctual));
                } else {
                    tvApprovalNameAudit.setTextColor(getResources().getColor(
                            R.color.a_oa_round_color_leaveearly));
                }
                rlAuditResult.addView(tvApprovalNameAudit, layoutParams4);

                ll_process.addView(rlAuditResult, layoutParamsAuditResult);// 添加

                // 动态加载分割线
                TextView View_Divider1 = new TextView(this);
                layoutParamsDivider.setMargins(ToolHelper.dp2px(UserOverSeasAudit.this, 35),
                        ToolHelper.dp2px(UserOverSeasAudit.this, 0),
                        ToolHelper.dp2px(UserOverSeasAudit.this, 0),
                        ToolHelper.dp2px(UserOverSeasAudit.this, 0));
                View_Divider1.setId(1000 * i);
                View_Divider1.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(View_Divider1, layoutParamsDivider);

                RelativeLayout rlOpinion = new RelativeLayout(this);
                rlOpinion.setBackgroundColor(this.getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);

                // 图标
                ImageView imgTime1 = new ImageView(this);
                imgTime1.setId(10 * i + i);
                // Reuses the result row's icon params, so both icons are 30dp high.
                imgTime1.setLayoutParams(layoutParams);
                imgTime1.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rlOpinion.addView(imgTime1);

                // 动态加载头像图标
                ImageView img = new ImageView(this);
                img.setId(100 * i + i);

                LayoutParams layoutParamsUserImg = new RelativeLayout.LayoutParams(
                        ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this, 20));
                layoutParamsUserImg.setMargins(ToolHelper.dp2px(this, 35),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 0));
                layoutParamsUserImg.addRule(RelativeLayout.CENTER_VERTICAL);
                img.setLayoutParams(layoutParamsUserImg);
                img.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rlOpinion.addView(img);

                // 动态加载 审批意见
                TextView tv_SuggestName = new TextView(this);
                LayoutParams layoutParams5Field = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParams5Field.setMargins(ToolHelper.dp2px(this, 58),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0));
                layoutParams5Field.addRule(RelativeLayout.CENTER_VERTICAL);
                tv_SuggestName.setId(100 * i + 10 * i);
                tv_SuggestName.setText("意见：");
                tv_SuggestName.setPadding(ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2));
                tv_SuggestName.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                tv_SuggestName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        15 * BaseActivity.getFontScaleValue(this));
                rlOpinion.addView(tv_SuggestName, layoutParams5Field);

                TextView tv_SuggestValue = new TextView(this);
                LayoutParams layoutParamsFieldValue = new RelativeLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                layoutParamsFieldValue.setMargins(ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0));
                layoutParamsFieldValue.addRule(RelativeLayout.CENTER_VERTICAL);
                // Placed right of the "意见：" (opinion) label by its id, which is why that label is
                // given an id before this rule is added.
                layoutParamsFieldValue.addRule(RelativeLayout.RIGHT_OF, tv_SuggestName.getId());
                tv_SuggestValue.setId(1000 * i + i);
                tv_SuggestValue.setPadding(ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2));
                tv_SuggestValue.setText(thisAuditListItem.Opinion);
                tv_SuggestValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        15 * BaseActivity.getFontScaleValue(this));
                tv_SuggestValue.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rlOpinion.addView(tv_SuggestValue, layoutParamsFieldValue);

                ll_process.addView(rlOpinion, layoutParams5);

                // 动态加载分割线
                TextView View_Divider2 = new TextView(this);
                View_Divider2.setId(1000 * i + 10 * i);
                View_Divider2.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(View_Divider2, layoutParamsDivider);
            }

        }

        LayoutParams l6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        RelativeLayout rlNoAudit = new RelativeLayout(this);
        rlNoAudit.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2),
                ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
        // 动态加载还未审核人
        TextView tv_Audit = new TextView(this);
        LayoutParams layoutParamsAudit = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
        layoutParamsAudit.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv_Audit.setId(1100);
        // Operator precedence puts the "还未进行审批。" (not yet approved) suffix only on the names
        // branch, so an empty NoAudit shows just "无" (none).
        tv_Audit.setText(NoAudit.equals("") ? "无" : getUserName(NoAudit.replace("|", ""))
                + "还未进行审批。");
        tv_Audit.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        tv_Audit.setTextColor(Color.parseColor("#ffffff"));
        tv_Audit.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                15 * BaseActivity.getFontScaleValue(this));
        tv_Audit.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
        rlNoAudit.addView(tv_Audit, layoutParamsAudit);

        ll_process.addView(rlNoAudit, l6);
    }

    /**
     * Runs on a pool thread started in onCreate. It posts a fixed marker part, with the
     * application id in the query string, and on success fills AuditCount, NoAudit and AuditList
     * before signaling the handler.
     */
    private void initMyAuditList() // 已审核人列表
    {
        Boolean isLoadSuccessful = false;
        try {
            final URL url = new URL(ConfigHelper.getServerWebRoot(this)
                    + getResources().getString(R.string.server_overseas_info_handler) + "?key="
                    + ConfigHelper.getAppClientAccessServerKey() + "&id="
                    + currentApplyItem.id);
            // open the connection
            HttpURLConnection conn = null;
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
                conn = connHttps;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // The body carries only this part name with a constant value; the application id goes
            // in the URL.
            String paramName = "getOverSeasInfo";

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");
            StringBuilder sb1 = new StringBuilder();
            sb1.append("--");
            sb1.append("+++++");
            sb1.append("\r\n");
            sb1.append("Content-Disposition: form-data; name=\"");
            sb1.append(paramName);
            sb1.append("\";");
            sb1.append("\r\n");
            sb1.append("\r\n");
            sb1.append("IWantToGetOverSeasInfo");

            final byte[] firstLine = sb1.toString().getBytes("UTF-8");
            final byte[] lastLine = ("\r\n--" + "+++++" + "--\r\n").getBytes("UTF-8");

            conn.connect();
            OutputStream out = null;
            InputStream is = null;
            try {
                out = conn.getOutputStream();
                out.write(firstLine);
                out.write(lastLine);
                out.flush();
            } finally {
                DownloadHelper.safeClose(out);
            }

            final int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
            final String responseString;
            try {
                is = conn.getInputStream();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(
                        Math.max(1024, conn.getContentLength()));
                final byte[] buffer = new byte[1024];
                while (true) {
                    final int nbytes = is.read(buffer);
                    if (nbytes <= 0)
                        break;
                    baos.write(buffer, 0, nbytes);
                }
                responseString = baos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }
            Log.d(TAG, "got response from server");
            Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));

            JSONObject mainObject = new JSONObject(responseString);
            // Fields are copied only on HTTP 200 with Result true. A missing key throws out of
            // this block, and the load is then reported as failed.
            if ((responseCode == 200) && mainObject.getBoolean("Result")) {
                IsAuditPass = mainObject.getInt("IsAuditPass");
                AuditCount = mainObject.getInt("AuditCount");
                NeedAuditCount = mainObject.getInt("NeedAuditCount");
                NoAudit = mainObject.getString("NoAudit");
                // Entries are parsed only when AuditCount is positive, but then every element of
                // the array is added, whatever its length.
                if (AuditCount > 0) {
                    // The list is read as text and parsed again into a JSONArray.
                    JSONArray jsonDataAudit = new JSONArray(mainObject.getString("AuditList"));
                    for (int i = 0; i < jsonDataAudit.length(); i++) {
                        JSONObject infoAudit = jsonDataAudit.getJSONObject(i);
                        AuditListItem item = new AuditListItem();
                        item.ApprovalID = infoAudit.getInt("APPROVALID");
                        item.ApprovalName = infoAudit.getString("APPROVALNAME");
                        item.ApprovalTime = infoAudit.getString("APPROVALTIME");
                        item.IsPass = infoAudit.getInt("ISPASS");// ISPASS (0:通过，1:已驳回)
                        item.Opinion = infoAudit.getString("OPINION");
                        AuditList.add(item);
                    }
                }
                isLoadSuccessful = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure sends 1, which toasts an error. Success sends 0 then 3, so the spinner shows and
        // is dismissed once the history is built.
        if (!isLoadSuccessful) {
            Message statusMsg = submitHandler.obtainMessage();
            Bundle b = new Bundle();
            statusMsg.what = 1;
            b.putString("overSeasInfo", "加载审批流程失败，请重试");
            statusMsg.setData(b);
            statusMsg.sendToTarget();
        } else {
            submitHandler.sendEmptyMessage(0);
            Message statusMsg = submitHandler.obtainMessage();
            statusMsg.what = 3;
            statusMsg.sendToTarget();
        }
    }
}
