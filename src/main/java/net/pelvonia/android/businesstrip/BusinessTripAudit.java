/*
 * Shows one business-trip application to an approver, loads its approval history from the server,
 * and lets the approver pass or reject it. onCreate binds the views and fills the header from the
 * BusinessTripItem passed in the intent. It then starts initMyBusinessTripAuditList on the shared
 * thread pool, which fills AuditList, AuditCount and NoAudit and posts message 3 so submitHandler
 * builds the history views on the main thread. A decision goes through a confirmation dialog, then
 * submitToServer posts it from a pool thread and reports back through the same handler with
 * message 1 (error toast) or 2 (notify others and finish). Worker threads set the shared fields
 * before sending the message that makes the handler read them.
 */
package net.pelvonia.android.businesstrip;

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
import android.view.ViewGroup;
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
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverseasLocationNew;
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
 * Finishes with RESULT_CANCELED from the back button and with RESULT_OK once the server has
 * accepted a decision.
 */
public class BusinessTripAudit extends BaseActivity {

    private static final String TAG = "BusinessTripAudit";

    private InputMethodManager imm;
    private EditText et_Refuse;
    private TextView tv_Submit;
    private BusinessTripItem currentApplyItem;
    private TextView tv_UserName;
    private TextView tv_UserPosition;
    private TextView tv_UserGroup;
    private TextView tv_BusinessTripAddress;
    private TextView tv_BusinessTripReasons;
    private TextView tv_BusinessTripDistanceType;
    private TextView tv_TripMode;
    private TextView tv_BusinessTripStartTime;
    private TextView tv_BusinessTripStartTimeDay;
    private TextView tv_ExpectTime;
    private TextView tv_ExpectTimeDay;
    private TextView tv_ApplySumDay;
    private TextView tv_locationBottom;
    private RelativeLayout rl_browselocation;
    private RelativeLayout rl_ApprovalNameGroup;
    private TextView tv_ApprovalNameGroup;
    private TextView tv_boottomApprovalNameGroup;
    private LinearLayout ll_process;
    private TextView tv_submitTime;
    private TextView tv_ApplyMessage;
    private LinearLayout rl_ShowProcess;
    private ImageView img_Show;
    private RelativeLayout rl_choose;
    private RelativeLayout rl_Reason;
    private TextView tv_BusinessTripState;//出差状态
    private TextView tv_overTime;
    private TextView tv_overHead;
    private TextView tv_overMessage;
    private RelativeLayout rl_ShowOver;
    private TextView tv_boottom;
    private TextView tv_ApprovalName;
    private TextView tv_ApprovalNameTitle;

    private ConnectivityManager sockMan;

    /**
     * Follows the radio choice and stays true until the reject option is picked. It is read by the
     * confirmation text, by the worker thread that builds the request, and by handler case 2.
     */
    private boolean isPass = true;
    private ProgressDialog mainPd;
    /**
     * Set from the submit response. 0 means this decision was recorded. Any other value gives the
     * "already approved by another reviewer" toast and skips the notifications in handler case 2.
     */
    private int AuditProcessState = 0;
    /**
     * Number of history rows the server reports. initAuditList reads exactly this many entries
     * from AuditList, so the list must hold at least AuditCount items.
     */
    private int AuditCount = 0;
    private int IsAuditPass = 1;
    private int NeedAuditCount = 0;
    /**
     * Ids of approvers who still owe a decision, each wrapped in pipes, as tested with
     * contains("|" + id + "|"). Empty means nobody is pending.
     */
    private String NoAudit = "";

    private DecimalFormat df = new DecimalFormat(".0");
    /**
     * Filled by the loading thread and read by initAuditList on the main thread after message 3.
     */
    private ArrayList<AuditListItem> AuditList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_businesstrip_audit_new);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sockMan = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        // Keeps the keyboard closed on entry and resizes the layout when it opens, so the reason
        // box can stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // One dialog serves both loading and submitting. It is not cancelable, so it stays up
        // until handler case 1, 2 or 3 dismisses it.
        mainPd = new ProgressDialog(BusinessTripAudit.this);
        mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mainPd.setMessage("正在提交，请稍候...");
        mainPd.setCancelable(false);

        // The caller must pass the application as a Serializable extra named "selectedItem".
        // Everything below reads currentApplyItem without null checks.
        currentApplyItem = (BusinessTripItem) getIntent().getExtras().getSerializable("selectedItem");

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnTouchListener(ToolHelper.TouchDark);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                BusinessTripAudit.this.finish();
            }
        });
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        rl_browselocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseLocationClick(v);
            }
        });

        AuditList = new ArrayList<>();
        tv_Submit = (TextView) findViewById(R.id.tv_Submit);
        tv_UserName = (TextView) findViewById(R.id.tv_UserName);
        tv_UserPosition = (TextView) findViewById(R.id.tv_UserPosition);
        tv_UserGroup = (TextView) findViewById(R.id.tv_UserGroup);
        tv_BusinessTripAddress = (TextView) findViewById(R.id.tv_BusinessTripAddress);
        tv_BusinessTripReasons = (TextView) findViewById(R.id.tv_BusinessTripReasons);
        tv_BusinessTripDistanceType = (TextView) findViewById(R.id.tv_BusinessTripDistanceType);
        tv_TripMode = (TextView) findViewById(R.id.tv_TripMode);
        tv_BusinessTripStartTime = (TextView) findViewById(R.id.tv_BusinessTripStartTime);
        tv_BusinessTripStartTimeDay = (TextView) findViewById(R.id.tv_BusinessTripStartTimeDay);
        tv_ExpectTime = (TextView) findViewById(R.id.tv_ExpectTime);
        tv_ExpectTimeDay = (TextView) findViewById(R.id.tv_ExpectTimeDay);
        tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
        rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
        tv_locationBottom = (TextView) findViewById(R.id.tv_locationBottom);
        rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
        tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
        tv_boottomApprovalNameGroup = (TextView) findViewById(R.id.tv_boottomApprovalNameGroup);
        ll_process = (LinearLayout) findViewById(R.id.ll_process);
        et_Refuse = (EditText) findViewById(R.id.et_Refuse);
        // The cursor stays hidden until the first touch, which the listener below turns on.
        et_Refuse.setCursorVisible(false);
        tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
        tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
        rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
        img_Show = (ImageView) findViewById(R.id.img_Show);
        rl_choose = (RelativeLayout) findViewById(R.id.rl_choose);
        rl_Reason = (RelativeLayout) findViewById(R.id.rl_Reason);
        tv_overTime = (TextView) findViewById(R.id.tv_overTime);
        tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
        rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
        tv_overHead = (TextView) findViewById(R.id.tv_overHead);

        et_Refuse.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et_Refuse.setCursorVisible(true);// 再次点击显示光标
                // Returning false lets the EditText still handle the touch normally, including
                // focus and the keyboard.
                return false;
            }
        });


        final RadioGroup group = (RadioGroup) findViewById(R.id.radioGroup);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb = (RadioButton) findViewById(checkedId);
                // The choice is made by the button's label. The pass label sets isPass and
                // prefills the reason with the same text, so an approval can go out without
                // typing. Any other button means rejection and clears the box, so a reason must be
                // typed, which SubmitAppAuditClick enforces.
                if (rb.getText().equals("审批通过")) {
                    isPass = true;
                    et_Refuse.setHint("可输入通过理由");
                    et_Refuse.setText("审批通过");
                } else {
                    isPass = false;
                    et_Refuse.setHint("请输入拒绝理由");
                    et_Refuse.setText("");
                }
            }
        });

        // The network load runs off the main thread and reports through submitHandler. initData
        // below therefore fills the static fields while the history is still loading.
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                initMyBusinessTripAuditList();
            }
        });


        initData();
    }

    /**
     * Appends the approval history to ll_process: a thin divider, then for each audited entry a
     * time/result row, a divider, an opinion row and another divider, and finally a badge naming
     * pending approvers. Must run on the main thread after the load has filled AuditList,
     * AuditCount and NoAudit. It only appends, so a second call would duplicate every row.
     */
    private void initAuditList() {

        // 整体布局
        float tinyline = Float.parseFloat("0.5");
        TextView tvBorder = new TextView(this);
        // The divider is 0.5dp high and full width. This params object is reused for every divider
        // added in the loop.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this,
                tinyline));
        params.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0),
                ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));

        tvBorder.setId(1111);
        tvBorder.setBackgroundColor(Color.parseColor("#dddddd"));
        ll_process.addView(tvBorder, params);

        if (AuditCount > 0) {
            // i counts from 1 so the view ids below can be multiples of i, and entry i-1 is the
            // one shown. With AuditCount 0, only the top divider and the pending badge appear.
            for (int i = 1; i <= AuditCount; ++i) {
                RelativeLayout rltAudit = new RelativeLayout(this);
                rltAudit.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams Rlay = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                AuditListItem auditListItem = AuditList.get((i - 1));

                // 图标
                ImageView imgTime = new ImageView(this);
                // (0+1)*i is just i. The other views use 10*i, 100*i and 1000*i plus sums, so row
                // 2 gets ids 2, 20, 200, 2000, 22, 202, 220, 2002 and 2020.
                imgTime.setId((0 + 1) * i);
                RelativeLayout.LayoutParams timeTabLLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this,
                        30));
                timeTabLLP.setMargins(ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                imgTime.setLayoutParams(timeTabLLP);
                imgTime.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rltAudit.addView(imgTime);

                // 审批时间
                TextView tvTime = new TextView(this);
                RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                timeParams.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tvTime.setId(0 + 10 * i);

                tvTime.setText(strToDate(auditListItem.ApprovalTime));
                tvTime.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                tvTime.setTextColor(Color.parseColor("#999999"));
                tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(this) * 15);

                rltAudit.addView(tvTime, timeParams);

                // 审批结果
                TextView tvResult = new TextView(this);
                RelativeLayout.LayoutParams resultParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                resultParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // IsPass 0 counts as approved ("审批通过") and any other value as rejected ("驳回"). The
                // same test picks the green-or-late colour below.
                tvResult.setText(auditListItem.ApprovalName + (auditListItem.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。");
                tvResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(this) * 15);
                tvResult.setId(0 + 100 * i);
                tvResult.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
                if (auditListItem.IsPass == 0) {
                    tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_punctual));
                } else {
                    tvResult.setTextColor(getResources().getColor(R.color.a_oa_round_color_leaveearly));
                }
                rltAudit.addView(tvResult, resultParams);

                ll_process.addView(rltAudit, Rlay);

                TextView tvBorderNew = new TextView(this);
                // Re-sets the shared divider params to the same margins already applied before the
                // loop.
                params.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                tvBorderNew.setId(0 + 1000 * i);
                tvBorderNew.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvBorderNew, params);

                // 意见
                RelativeLayout rltotion = new RelativeLayout(this);
                rltotion.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
                RelativeLayout.LayoutParams Rlayup = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                Rlayup.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView imgidea = new ImageView(this);
                imgidea.setId(0 + 10 * i + i);
                // Reuses timeTabLLP, the same params object already given to imgTime in the other
                // row.
                imgidea.setLayoutParams(timeTabLLP);
                imgidea.setImageDrawable(getResources().getDrawable(R.drawable.time));
                rltotion.addView(imgidea);

                ImageView imgperson = new ImageView(this);
                imgperson.setId(0 + 100 * i + i);
                RelativeLayout.LayoutParams person = new RelativeLayout.LayoutParams(
                        ToolHelper.dp2px(this, 20), ToolHelper.dp2px(this,
                        20));
                person.setMargins(ToolHelper.dp2px(this, 35), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 0));
                person.addRule(RelativeLayout.CENTER_VERTICAL);
                imgperson.setLayoutParams(person);
                imgperson.setImageDrawable(getResources().getDrawable(R.drawable.user));
                rltotion.addView(imgperson);

                TextView tvyijian = new TextView(this);
                RelativeLayout.LayoutParams yijianPinion = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                yijianPinion.setMargins(ToolHelper.dp2px(this, 58), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                yijianPinion.addRule(RelativeLayout.CENTER_VERTICAL);
                tvyijian.setId(0 + 100 * i + 10 * i);
                tvyijian.setText("意见：");
                tvyijian.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tvyijian.setTextColor(getResources().getColor(R.color.a_oa_bag_font));
                tvyijian.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(this) * 15);
                rltotion.addView(tvyijian, yijianPinion);

                TextView tvPinion = new TextView(this);
                RelativeLayout.LayoutParams PinionRLayout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                PinionRLayout.setMargins(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 0),
                        ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this, 0));
                PinionRLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                // RIGHT_OF is resolved among rltotion's own children, so the opinion text sits
                // after the "意见：" label. The label's id must be set before this rule reads it, as
                // it is above.
                PinionRLayout.addRule(RelativeLayout.RIGHT_OF, tvyijian.getId());
                tvPinion.setId(0 + 1000 * i + i);
                tvPinion.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2),
                        ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));
                tvPinion.setText(auditListItem.Opinion);
                tvPinion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(this) * 15);
                tvPinion.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
                rltotion.addView(tvPinion, PinionRLayout);

                ll_process.addView(rltotion, Rlayup);

                TextView tvBOtion = new TextView(this);
                tvBOtion.setId(0 + 1000 * i + 10 * i);
                tvBOtion.setBackgroundColor(Color.parseColor("#dddddd"));
                ll_process.addView(tvBOtion, params);
            }
        }

        RelativeLayout.LayoutParams parmd = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        RelativeLayout rPart = new RelativeLayout(this);
        rPart.setPadding(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 2));

        TextView tvunshown = new TextView(this);
        RelativeLayout.LayoutParams unshown = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this,
                30));
        unshown.addRule(RelativeLayout.CENTER_IN_PARENT);
        tvunshown.setId(1100);
        // Shows "无" (none) when nobody is pending. Otherwise the pipes are stripped (e.g. "|12|"
        // becomes "12"), the ids are turned into names through getUserName, and "还未进行审批。" (has not
        // yet approved) is appended.
        tvunshown.setText((NoAudit.equals("") ? "无" : (getUserName(NoAudit.replace("|", "")) + "还未进行审批。")));
        tvunshown.setPadding(ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5),
                ToolHelper.dp2px(this, 5), ToolHelper.dp2px(this, 5));
        tvunshown.setTextColor(Color.parseColor("#ffffff"));
        tvunshown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BaseActivity.getFontScaleValue(this) * 15);
        tvunshown.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
        rPart.addView(tvunshown, unshown);

        ll_process.addView(rPart, parmd);
    }

    // 将时间字符串格式化为 yyyy-MM-dd HH:mm
    public String strToDate(String str) {
        // Parsing and formatting use the same pattern, so the text is cut to minute precision.
        // Parsing with a ParsePosition stops after the minutes and ignores anything after them,
        // such as seconds, and returns null rather than throwing when the text does not start with
        // this pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = sdf.parse(str, new ParsePosition(0));
        String d = sdf.format(date);
        return d;
    }

    /**
     * Fills the header synchronously from the intent's item, with no network involved, so it can
     * run before the history load finishes.
     */
    private void initData() {

        tv_UserName.setText(currentApplyItem.UserName);
        tv_UserPosition.setText(currentApplyItem.UserPosition);
        tv_UserGroup.setText(currentApplyItem.UserGroup);
        tv_BusinessTripAddress.setText(currentApplyItem.BusinessTripAddress);
        tv_BusinessTripReasons.setText(currentApplyItem.BusinessTripReasons);
        tv_BusinessTripDistanceType.setText(currentApplyItem.BusinessTripDistanceType);
        tv_TripMode.setText(currentApplyItem.TripMode);
        tv_BusinessTripStartTime.setText(currentApplyItem.BusinessTripStartTime + " " + currentApplyItem.BusinessTripStartTimeWeekDay);
        tv_BusinessTripStartTimeDay.setText(currentApplyItem.BusinessTripStartTimeDay);
        // When no expected end date is set, the start date and weekday are shown in its place. An
        // empty end half-day falls back to "下午(下班)" (afternoon, end of work).
        tv_ExpectTime.setText(currentApplyItem.ExpectEndTime.equals("") ? currentApplyItem.BusinessTripStartTime + " " + currentApplyItem.BusinessTripStartTimeWeekDay : currentApplyItem.ExpectEndTime + " " + currentApplyItem.ExpectEndTimeWeekDay);
        tv_ExpectTimeDay.setText(currentApplyItem.ExpectEndTimeDay.equals("") ? "下午(下班)" : currentApplyItem.ExpectEndTimeDay);
        tv_ApplySumDay.setText(currentApplyItem.BusinessTripTime);
        String strapprovalID = currentApplyItem.approvalIDGroup;
        // The approver-group row appears only when approvalIDGroup contains a comma, i.e. holds
        // more than one id. The names come from the local colleague database after the pipes are
        // stripped.
        if (strapprovalID.contains(",")) {
            rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
            tv_ApprovalNameGroup.setText(strapprovalID.equals("") ? "无" : getUserName(strapprovalID.replace("|", "")));
        }

    }

    /**
     * Validates the reason, asks for confirmation, then hands the decision to submitToServer on a
     * pool thread.
     */
    public void SubmitAppAuditClick(View view) {

        // A rejection needs a non-blank reason. An approval is sent even if the reason box was
        // emptied.
        if (!isPass) {
            if (et_Refuse.getText().toString().trim().equals("")) {
                Toast.makeText(BusinessTripAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
                et_Refuse.requestFocus();
                et_Refuse.setCursorVisible(true);
                // After focus moves to the reason box, this toggle opens the keyboard so the
                // reason can be typed straight away.
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BusinessTripAudit.this);
        builder.setIcon(R.drawable.question);
        builder.setTitle("询问");
        // The question reads "confirm agree/reject the outing application submitted by
        // <applicant>", using isPass to pick the verb.
        builder.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + " " + currentApplyItem.UserName + " " + "提交的外出申请？");
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Message 0 first shows the progress dialog on the main thread. isPass and the
                // reason text are read here on the worker thread, after the user has confirmed.
                MainActivity.cachedThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        submitHandler.sendEmptyMessage(0);
                        try {
                            JSONObject postObj = new JSONObject();
                            // Request body: application id, applicant id, the decision, the
                            // trimmed reason, and the approving user's id.
                            postObj.put("ID", currentApplyItem.ID);
                            postObj.put("userId", currentApplyItem.userId);
                            postObj.put("isPass", isPass);
                            postObj.put("reason", et_Refuse.getText().toString().trim());
                            postObj.put("approveUserId", CurrentUser.getUserId());
                            submitToServer(postObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Message msg = submitHandler.obtainMessage();
                            Bundle b = new Bundle();
                            msg.what = 1;
                            b.putString("BusinessTripInfo", e.getMessage());
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                    }
                });
            }
        });
        // "否" (no) only closes the dialog, and nothing is sent.
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();

    }

    /**
     * Runs on a worker thread. It posts the JSON as the single multipart field applicationParam.
     * msg and b are obtained once at the top, and each exit path sends them exactly once: message
     * 1 with an error text, or message 2 with the outcome text.
     */
    private void submitToServer(String applicationParam) {
        Message msg = submitHandler.obtainMessage();
        Bundle b = new Bundle();
        NetworkInfo info = sockMan.getActiveNetworkInfo();
        // No active network at all gives the "network unavailable, try later" message and no
        // request is made.
        if (info == null) {
            msg.what = 1;
            b.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }

        String netType = info.getTypeName();
        // Only a connected network whose type name is wifi, mobile or cellular (any case) is
        // accepted. Any other type, e.g. ethernet, gets the same "network unavailable" message.
        if (!(info.isConnected() && (netType.toLowerCase().equals("wifi") ||
                netType.toLowerCase().equals("mobile") ||
                netType.toLowerCase().equals("cellular")))) {
            msg.what = 1;
            b.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        }

        Boolean success = false;
        try {
            // key and uid go in the query string, while the decision itself travels in the body.
            URL myBusinessTripAuditHandleURL = new URL(
                    ConfigHelper.getServerWebRoot(this)
                            + getResources().getString(R.string.server_mybusinesstrip_audit_handler)
                            + "?key="
                            + ConfigHelper.getAppClientAccessServerKey()
                            + "&uid="
                            + CurrentUser.getUserId());
            HttpURLConnection conn = null;

            // The boundary marks the start and end of the single form part written below and must
            // match the Content-Type header.
            final String BOUNDARY = "+++++";
            ByteArrayOutputStream bos = null;
            InputStream is = null;
            OutputStream os = null;

            // ConfigHelper.getUseHttps chooses between an HttpsURLConnection and a plain
            // HttpURLConnection, and both share the setup that follows.
            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) myBusinessTripAuditHandleURL.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) myBusinessTripAuditHandleURL.openConnection();
            }

            // The timeout resources hold seconds and are multiplied into milliseconds, so "30"
            // becomes 30000. A non-numeric value throws and ends in the catch below as a failure.
            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            // The body is "--+++++" CRLF, the disposition header, a blank line and the JSON, then
            // CRLF "--+++++--" CRLF to close the form.
            byte[] data1 = ("--" + BOUNDARY + "\r\n").getBytes("UTF-8");
            byte[] data2 = (
                    "Content-Disposition: form-data; name=\"" + "applicationParam" + "\";\r\n" + "\r\n" + applicationParam)
                    .getBytes("UTF-8");
            byte[] data3 = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            conn.connect();
            try {
                os = conn.getOutputStream();
                os.write(data1);
                os.write(data2);
                os.write(data3);
                os.flush();
            } finally {
                // Closing in finally releases the stream even when a write fails. The exception
                // still propagates to the outer catch.
                DownloadHelper.safeClose(os);
            }

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result = null;
            try {
                is = conn.getInputStream();
                // getContentLength returns -1 when the length is unknown, which gives the 1024
                // floor. A 5000-byte body starts with a 5000-byte buffer and never has to grow.
                bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] tmp = new byte[1024];
                int len = 0;
                // Reads in 1 KB chunks until read returns -1 at the end of the stream, or 0.
                while ((len = is.read(tmp)) > 0) {
                    bos.write(tmp, 0, len);
                }
                // Decoding happens only after all bytes are collected, so a multi-byte UTF-8
                // character split across two chunks still decodes correctly.
                result = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            // Logs at most the first 256 characters of the response.
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));
            JSONObject jsonObj = new JSONObject(result);
            // Success needs both HTTP 200 and "Result" true. A JSON body without these keys throws
            // and counts as failure. AuditProcessState is written here before message 2 is sent.
            if (responseCode == 200 && jsonObj.getBoolean("Result")) {
                AuditProcessState = jsonObj.getInt("AuditProcessState");
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!success) {
            msg.what = 1;
            b.putString("BusinessTripInfo", "审批失败，请重试");
        } else {
            msg.what = 2;
            if (AuditProcessState == 0) {
                b.putString("BusinessTripInfo", "审批成功");
            } else {
                b.putString("BusinessTripInfo", "该信息已被其他审核人审批");
            }
        }
        msg.setData(b);
        msg.sendToTarget();

    }

    /**
     * Created during field initialisation, which runs on the main thread while the activity is
     * constructed. The no-argument Handler therefore binds to the main looper, and every case
     * below runs on the UI thread. Codes: 0 shows progress, 1 reports an error, 2 handles a
     * successful submit, 3 renders the loaded history.
     */
    private Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Returns without handling the message when the current thread's interrupt flag is
            // set.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }

            Bundle b;

            switch (msg.what) {
                case 0:
                    // Sent before both the history load and the submit request, so the same dialog
                    // covers both.
                    mainPd.show();
                    break;
                case 1:
                    mainPd.dismiss();
                    b = msg.getData();
                    Toast.makeText(BusinessTripAudit.this, b.getString("BusinessTripInfo"),
                            Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    b = msg.getData();
                    Toast.makeText(BusinessTripAudit.this, b.getString("BusinessTripInfo"),
                            Toast.LENGTH_LONG).show();
                    // Notifications and the schedule deletion happen only when this decision was
                    // the one recorded. The toast, the result and the finish below happen in
                    // either case.
                    if (AuditProcessState == 0) {
                        String result = (isPass) ? "通过了" : "拒绝了";
                        String message = CurrentUser.getUserRealName() + " " + result + "您的出差申请。";
                        // Sends the applicant the command
                        // "ReceiveBusinessTripAuditResultTask#<applicationId>#<approverId>#<text>".
                        // The text says who "通过了" (passed) or "拒绝了" (rejected) their business-trip
                        // application.
                        OfflineMsgHelper.sendCmdBroadCast(BusinessTripAudit.this, currentApplyItem.userId + "", "ReceiveBusinessTripAuditResultTask#" + currentApplyItem.ID + "#" + CurrentUser.getUserId() + "#" + message);
                        // Wrapped in pipes to match the format of approvalIDGroup.
                        String myUserId = "|" + CurrentUser.getUserId() + "|";
                        // When the group is only this approver, nobody else gets the share notice.
                        // Otherwise this user's id is removed and the rest flattened:
                        // "|12|,|34|,|56|" with user 34 becomes "|12|,,|56|", then "|12|,|56|",
                        // then "12,56".
                        if (!currentApplyItem.approvalIDGroup.equals(myUserId)) {
                            String approvalid = currentApplyItem.approvalIDGroup.replace(myUserId, "").replace(",,", ",").replace("|", "");
                            String messageShare = CurrentUser.getUserRealName() + " " + result + currentApplyItem.UserName + "的出差申请。";
                            OfflineMsgHelper.sendCmdBroadCast(BusinessTripAudit.this, approvalid, "ReceiveBusinessTripAuditShareResultTask#" + currentApplyItem.ID + "#" + CurrentUser.getUserId() + "#" + messageShare);

                        }

                        // A rejection also runs ScheduleDeleteTask with the application id.
                        if (!isPass) {
                            new ScheduleDeleteTask(BusinessTripAudit.this).execute(currentApplyItem.ID);
                        }
                    }
                    // Dismisses the dialog and returns RESULT_OK whether this approver's decision
                    // was recorded or another reviewer had already decided.
                    mainPd.dismiss();
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;

                // Sent only after a successful load, so AuditList, AuditCount and NoAudit are
                // filled by now.
                case 3:
                    tv_submitTime.setText(strToDate(currentApplyItem.ApplySubmitTime));
                    tv_ApplyMessage.setText(currentApplyItem.UserName + "提交了申请。");
                    // The decision controls show only while this user's pipe-wrapped id is in
                    // NoAudit. Otherwise the page stays read-only.
                    if (!NoAudit.contains("|" + CurrentUser.getUserId() + "|")) {
                        tv_Submit.setVisibility(View.GONE);
                        rl_choose.setVisibility(View.GONE);
                        rl_Reason.setVisibility(View.GONE);
                    } else {
                        tv_Submit.setVisibility(View.VISIBLE);
                        rl_choose.setVisibility(View.VISIBLE);
                        rl_Reason.setVisibility(View.VISIBLE);
                    }
                    initAuditList();
                    // IsOver 1 shows the completion section. Names, not ids, are compared, so "你"
                    // (you) appears when the applicant's name equals the current user's real name.
                    if (currentApplyItem.IsOver == 1) {
                        tv_overHead.setVisibility(View.VISIBLE);
                        rl_ShowOver.setVisibility(View.VISIBLE);
                        tv_overTime.setText(currentApplyItem.BusinessTripEndTime);
                        tv_overMessage.setText((currentApplyItem.UserName.equals(CurrentUser.getUserRealName()) ? "你" : currentApplyItem.UserName) + "完结了出差工作。");
                    }
                    // Closes the dialog that message 0 opened just before this message was sent.
                    mainPd.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens AppOverseasLocationNew with type "1" and the submission coordinates, address and time.
     * It is started without expecting a result.
     */
    public void browseLocationClick(View view) {
        Intent intent = new Intent(BusinessTripAudit.this, AppOverseasLocationNew.class);
        intent.putExtra("type", "1");
        intent.putExtra("SubmitInLat", currentApplyItem.SubmitInLat);
        intent.putExtra("SubmitInLng", currentApplyItem.SubmitInLng);
        intent.putExtra("SubmitCoordinate", currentApplyItem.SubmitCoordinate);
        intent.putExtra("Address", currentApplyItem.BusinessTripAddress);
        intent.putExtra("ApplySubmitTime", currentApplyItem.ApplySubmitTime);
        startActivity(intent);
    }

    /**
     * userId may hold several comma-separated ids, because callers strip the pipes first. Names of
     * the colleagues found locally are joined with "、" in query order, so two matches give "A、B".
     * Returns "" when none are found, and ids missing from the database are simply left out.
     */
    private String getUserName(String userId) {
        DBManager dbManager = DBManager.getInstance(this);
        ArrayList<ColleagueInfo> colleagueList = dbManager.queryColleagueByUserIds(userId);
        String str = "";
        for (ColleagueInfo colleagueInfo : colleagueList) {
            str += colleagueInfo.realName + "、";
        }
        if (str.length() == 0) {
            return str;
        }
        // 去掉末尾的分隔符
        return str.substring(0, (str.length() - 1));
    }

    /**
     * Loads the approval status for currentApplyItem.ID on a worker thread. It uses the same
     * connection setup and multipart framing as submitToServer, but sends a fixed
     * getBusinessTripInfo field, with the id in the query string. On success it stores the counts
     * and NoAudit, appends the parsed history to AuditList, then posts 0 and 3. On any failure it
     * posts 1 only, so the history section stays empty.
     */
    private void initMyBusinessTripAuditList() {
        Boolean success = false;
        try {
            URL myBusinessTripInfoHandlerURL = new URL(
                    ConfigHelper.getServerWebRoot(this)
                            + getResources().getString(R.string.server_mybusinesstrip_info_handler)
                            + "?key="
                            + ConfigHelper.getAppClientAccessServerKey()
                            + "&id="
                            + currentApplyItem.ID);
            HttpURLConnection conn = null;

            final String BOUNDARY = "+++++";
            ByteArrayOutputStream bos = null;
            InputStream is = null;
            OutputStream os = null;

            if (ConfigHelper.getUseHttps(this)) {
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                HttpsURLConnection httpsConn = (HttpsURLConnection) myBusinessTripInfoHandlerURL.openConnection();
                conn = httpsConn;
                if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
                    httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            } else {
                conn = (HttpURLConnection) myBusinessTripInfoHandlerURL.openConnection();
            }

            conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
            conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            byte[] data1 = ("--" + BOUNDARY + "\r\n").getBytes("UTF-8");
            // A fixed marker value. This request carries no user input in its body.
            byte[] data2 = (
                    "Content-Disposition: form-data; name=" + "\"getBusinessTripInfo\"" + ";" + "\r\n" + "\r\n" +
                            "IWantToGetBusinessTripInfo")
                    .getBytes("UTF-8");
            byte[] data3 = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            conn.connect();
            try {
                os = conn.getOutputStream();
                os.write(data1);
                os.write(data2);
                os.write(data3);
                os.flush();
            } finally {
                DownloadHelper.safeClose(os);
            }

            int responseCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());

            String result = null;
            try {
                is = conn.getInputStream();
                // Same buffer sizing as in submitToServer: a 1024-byte floor when the length is
                // unknown (-1).
                bos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
                byte[] tmp = new byte[1024];
                int len = 0;
                while ((len = is.read(tmp)) > 0) {
                    bos.write(tmp, 0, len);
                }
                result = bos.toString("UTF-8");
            } finally {
                DownloadHelper.safeClose(is);
            }

            Log.d(TAG, "got response from server");
            Log.d(TAG, result.substring(0, Math.min(256, result.length())));

            JSONObject jsonObj = new JSONObject(result);
            // As with the submit, success needs HTTP 200 and "Result" true. Missing keys throw and
            // are treated as failure.
            if (responseCode == 200 && jsonObj.getBoolean("Result")) {
                IsAuditPass = jsonObj.getInt("IsAuditPass");
                AuditCount = jsonObj.getInt("AuditCount");
                NeedAuditCount = jsonObj.getInt("NeedAuditCount");
                NoAudit = jsonObj.getString("NoAudit");

                // AuditList is read with getString and reparsed, which works whether the server
                // sends a JSON array or a string holding one. It is skipped when AuditCount is 0,
                // leaving the list empty.
                if (AuditCount > 0) {
                    JSONArray jsonArr = new JSONArray(jsonObj.getString("AuditList"));
                    for (int i = 0; i < jsonArr.length(); ++i) {
                        JSONObject jsonAudit = jsonArr.getJSONObject(i);
                        AuditListItem auditListItem = new AuditListItem();
                        // The server uses upper-case keys for history entries. Any missing key
                        // throws and fails the whole load.
                        auditListItem.ApprovalID = jsonAudit.getInt("APPROVALID");
                        auditListItem.ApprovalName = jsonAudit.getString("APPROVALNAME");
                        auditListItem.ApprovalTime = jsonAudit.getString("APPROVALTIME");
                        auditListItem.IsPass = jsonAudit.getInt("ISPASS");
                        auditListItem.Opinion = jsonAudit.getString("OPINION");
                        // Entries are only appended, and the list is never cleared. This method is
                        // called just once, from onCreate.
                        AuditList.add(auditListItem);
                    }
                }
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!success) {
            Message msg = submitHandler.obtainMessage();
            Bundle b = new Bundle();
            msg.what = 1;
            b.putString("BusinessTripInfo", "获取审批信息失败，请重试");
            msg.setData(b);
            msg.sendToTarget();
            return;
        } else {
            // Both messages queue on the main looper in order, so the dialog shows and then case 3
            // renders the history and dismisses it.
            submitHandler.sendEmptyMessage(0);
            Message msg = submitHandler.obtainMessage();
            msg.what = 3;
            msg.sendToTarget();
        }
    }

    /**
     * rl_ShowProcess is the same ll_process view that initAuditList fills. This toggles the whole
     * history list and flips the arrow icon to match.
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
}
