/*
 * Shows one outside-work application to an approver and lets them approve or reject it. onCreate
 * reads the application from the Intent, fills its fields, and starts initMyAuditList on
 * MainActivity.cachedThreadPool. That worker loads earlier decisions and the pending approver ids
 * into shared fields, then posts what codes 0 and 3 to submitHandler, whose case 3 decides whether
 * the approve controls appear and builds the timeline through initAuditList. Submitting confirms
 * in a dialog, builds a JSON payload on a pool thread and posts it through submitToServer. The
 * result comes back to submitHandler as code 1 (error toast) or code 2 (notify others, then finish
 * with RESULT_OK).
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
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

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
import net.pelvonia.android.work.schedule.ScheduleDeleteTask;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserOverSeasAuditNew extends BaseActivity
{
	
	
	private static final String TAG = "UserOverSeasAuditNew";
	private TextView tv_ApplyName,tv_ApplyGroup,tv_ApplyReasons,tv_ApplyStartTime,tv_ApplyOverSeasAddress,tv_ApplyOverSeasSubsidies;
	
	
	
	private TextView tv_overSeasOverWorkTime,tv_ApprovalNameGroup,tv_expectEndTime,tv_submitTime,tv_ApplyMessage,tv_overTime,tv_overMessage;
	
	private RelativeLayout rl_browselocation,rl_ApprovalNameGroup,rl_choose,rl_Reason,rl_ShowOver,rl_overSeasOverWork;
	
	private LinearLayout rl_ShowProcess,ll_process;
	
	private ConnectivityManager sockMan;
	/**
	 * Starts true, matching the approve default. The radio group changes it on the UI thread; the
	 * submit worker and handler case 2 read it later.
	 */
	private boolean isPass = true;
	private OverSeasApplicationItem currentApplyItem;
	
	private ProgressDialog mainPd;
	
	private TextView tv_Submit,tv_boottom;
	
	private TextView tv_boottomApprovalNameGroup;
	
	private TextView tv_overHead;
	
	private ArrayList<AuditListItem> AuditList;
	/**
	 * Set only from a successful submit response. 0 means this approval took effect: case 2 then
	 * sends notifications and the success text. Any other value means another reviewer already
	 * decided.
	 */
	private int AuditProcessState=0;
	private EditText et_OverSeasRefuse;
	
	private InputMethodManager imm;
	
	private ImageView img_Show;
	/**
	 * The pattern ".0" keeps one fractional digit and no forced integer digit. For example, 0.5
	 * formats as ".5", and Double.valueOf still parses that back to 0.5.
	 */
	private DecimalFormat df = new DecimalFormat(".0");
	private String overSeasSubsidiesIndex;
	
	
	/**
	 * These four are written by initMyAuditList on a worker thread. They are read on the UI thread
	 * only after message 3 arrives. NoAudit holds pending approver ids, each wrapped in "|"
	 * characters.
	 */
	private int AuditCount = 0;
	private int IsAuditPass = 1;
	private int NeedAuditCount = 0 ;
	private String NoAudit = "";
	
	/**
	 * Built with the no-argument constructor, so it is bound to the thread that creates the
	 * activity, the UI thread. Every worker result comes back through it. Code 0 shows the
	 * spinner, 1 dismisses it and toasts the "overSeasInfo" text, 2 handles a stored decision, and
	 * 3 renders the loaded audit data.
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
					case 0:
						mainPd.show();
					break;
					
					case 1:
						mainPd.dismiss();
						Bundle b = msg.getData();
						String info = b.getString("overSeasInfo");
						Toast.makeText(UserOverSeasAuditNew.this,info, Toast.LENGTH_LONG).show();
					break;
					case 2:
						Bundle b2 = msg.getData();
						String info2 = b2.getString("overSeasInfo");
						Toast.makeText(UserOverSeasAuditNew.this, info2, Toast.LENGTH_LONG).show();
						
						// Notifications go out only when the server reports this user's decision
						// took effect. A decision already made by someone else skips them but
						// still closes the screen.
						if(AuditProcessState == 0)
						{
							String passValue = isPass?"通过了":"拒绝了";
							String decision = CurrentUser.getUserRealName()+" "+passValue+"您的外出申请。";
							// Sends the applicant a '#'-separated command: task name, application
							// id, approver id and a readable decision sentence.
							OfflineMsgHelper.sendCmdBroadCast(UserOverSeasAuditNew.this,String.valueOf(currentApplyItem.applyUserId),"ReceiveOverSeasAuditResultTask"+"#"+currentApplyItem.id+"#"+CurrentUser.getUserId()+"#"+decision);
							
							// approvalIDGroup lists approvers as pipe-wrapped ids separated by
							// commas. Removing this user's "|id|" leaves the others. For example,
							// "|3|,|7|,|9|" with user 7 becomes "|3|,,|9|", then "|3|,|9|", then
							// "3,9". If this user is the only approver, nobody else is notified.
							String approvalIDGroup = "|"+CurrentUser.getUserId()+"|";
							if(!currentApplyItem.approvalIDGroup.equals(approvalIDGroup))
							{
								String ids = currentApplyItem.approvalIDGroup.replace(approvalIDGroup, "").replace(",,", ",").replace("|", "");
								
								String decision2 = CurrentUser.getUserRealName()+" "+passValue+currentApplyItem.applyUserName+"的外出申请。";
								OfflineMsgHelper.sendCmdBroadCast(UserOverSeasAuditNew.this,ids,"ReceiveOverSeasAuditShareResultTask"+"#"+currentApplyItem.id+"#"+CurrentUser.getUserId()+"#"+decision2);
								
							}
							
							// Rejection also runs ScheduleDeleteTask with the application id.
							if(!isPass)
							{
								new ScheduleDeleteTask(UserOverSeasAuditNew.this).execute(currentApplyItem.id);
							}
						}
						
						
						// Reached for both outcomes of code 2, so the caller always gets RESULT_OK
						// once the server accepted the request.
						mainPd.dismiss();
						Intent intent = new Intent();
						UserOverSeasAuditNew.this.setResult(RESULT_OK, intent);
						UserOverSeasAuditNew.this.finish();
					break;
					case 3:
						
						UserOverSeasAuditNew.this.tv_submitTime.setText(strToDate(currentApplyItem.applySubmitDate));
						UserOverSeasAuditNew.this.tv_ApplyMessage.setText(currentApplyItem.applyUserName+"提交了申请。");
						
						
						//禁用提交按钮 ，审批说明
						
						if(NoAudit.contains("|"+CurrentUser.getUserId()+"|"))
						{
							
							//显示 审批信息
							tv_Submit.setVisibility(View.VISIBLE);
							rl_choose.setVisibility(View.VISIBLE);
							rl_Reason.setVisibility(View.VISIBLE);
						}
						else
						{
							//影藏提交按钮  审批信息
							tv_Submit.setVisibility(View.GONE);
							rl_choose.setVisibility(View.GONE);
							rl_Reason.setVisibility(View.GONE);
						}
						
						
						//循环审批列表
						initAuditList();
						
						// Only completed applications (IsOver == 1) show the finish block. When
						// the applicant's name equals the current user's real name, the sentence
						// uses the second-person form instead of the name.
						if(currentApplyItem.IsOver == 1)
						{
							tv_overHead.setVisibility(View.VISIBLE);
							rl_ShowOver.setVisibility(View.VISIBLE);
							tv_overTime.setText(currentApplyItem.overSeasEndTime);
							tv_overMessage.setText((currentApplyItem.applyUserName.equals(CurrentUser.getUserRealName())?"你":currentApplyItem.applyUserName)+"完结了外出工作。");
						}
						// Closes the spinner that message 0 opened just before message 3 was
						// queued.
						mainPd.dismiss();
						
						
						break;
					default:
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
		setContentView(R.layout.app_overseas_audit);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// ADJUST_RESIZE keeps the reason box above the keyboard. STATE_ALWAYS_HIDDEN stops the
		// keyboard from opening on entry.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mainPd = new ProgressDialog(UserOverSeasAuditNew.this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// One dialog is shared by the initial load and by submission, so both show the same
		// waiting text.
		mainPd.setMessage("正在提交，请稍候...");
		mainPd.setCancelable(false);
		Bundle b = this.getIntent().getExtras();
		// The caller must pass a serializable OverSeasApplicationItem under "selectedItem".
		// Without extras, getExtras returns null and this line fails before any view is set up.
		currentApplyItem = (OverSeasApplicationItem) b.getSerializable("selectedItem");
		
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		backBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				UserOverSeasAuditNew.this.setResult(RESULT_CANCELED);
				UserOverSeasAuditNew.this.finish();
			}
			
		});
		
		rl_browselocation = (RelativeLayout)this.findViewById(R.id.rl_browselocation);
		rl_browselocation.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				browseLocationClick(v);
				
			}
		});
		AuditList = new ArrayList<AuditListItem>();
		tv_Submit= (TextView)this.findViewById(R.id.tv_Submit);
		tv_ApplyName = (TextView)this.findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup =(TextView)this.findViewById(R.id.tv_ApplyGroup);
		tv_ApplyReasons = (TextView)this.findViewById(R.id.tv_ApplyReasons);
		tv_ApplyStartTime = (TextView)this.findViewById(R.id.tv_ApplyStartTime);
		tv_ApplyOverSeasAddress = (TextView)this.findViewById(R.id.tv_ApplyOverSeasAddress);
		tv_ApplyOverSeasSubsidies =  (TextView)this.findViewById(R.id.tv_ApplyOverSeasSubsidies);
		et_OverSeasRefuse =  (EditText)this.findViewById(R.id.et_OverSeasRefuse);
		tv_overSeasOverWorkTime = (TextView)this.findViewById(R.id.tv_overSeasOverWorkTime);
		rl_overSeasOverWork = (RelativeLayout)this.findViewById(R.id.rl_overSeasOverWork);
		
		tv_boottom =  (TextView)this.findViewById(R.id.tv_boottom);
		
		
		
		tv_ApprovalNameGroup = (TextView)this.findViewById(R.id.tv_ApprovalNameGroup);
		tv_boottomApprovalNameGroup = (TextView)this.findViewById(R.id.tv_boottomApprovalNameGroup);
		rl_ApprovalNameGroup = (RelativeLayout)this.findViewById(R.id.rl_ApprovalNameGroup);
		tv_expectEndTime = (TextView)this.findViewById(R.id.tv_expectEndTime);
		ll_process = (LinearLayout)this.findViewById(R.id.ll_process);
		tv_submitTime = (TextView)this.findViewById(R.id.tv_submitTime);
		
		tv_ApplyMessage = (TextView)this.findViewById(R.id.tv_ApplyMessage);
		// This is the same view as ll_process. showProcessClick toggles the container that
		// initAuditList fills.
		rl_ShowProcess = (LinearLayout)this.findViewById(R.id.ll_process);
		img_Show = (ImageView)this.findViewById(R.id.img_Show);
		
		
		
		rl_choose = (RelativeLayout)this.findViewById(R.id.rl_choose);
		rl_Reason = (RelativeLayout)this.findViewById(R.id.rl_Reason);
		
		tv_overTime = (TextView)this.findViewById(R.id.tv_overTime);
		tv_overMessage = (TextView)this.findViewById(R.id.tv_overMessage);
		rl_ShowOver = (RelativeLayout)this.findViewById(R.id.rl_ShowOver);
		tv_overHead = (TextView)this.findViewById(R.id.tv_overHead);
		
		
		// The cursor stays hidden until the first touch. Returning false lets the EditText still
		// handle the touch normally.
		et_OverSeasRefuse.setCursorVisible(false);
		et_OverSeasRefuse.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				et_OverSeasRefuse.setCursorVisible(true);
				return false;
			}
		});
		
		RadioGroup rg = (RadioGroup) this.findViewById(R.id.overSeasradioGroup);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				RadioButton rb = (RadioButton) UserOverSeasAuditNew.this.findViewById(checkedId);
				// Any button whose text is not the approve label counts as a rejection. Approving
				// pre-fills the reason, so the empty-reason check cannot block it. Rejecting
				// clears the text, which forces the user to type a reason before submitting.
				if (rb.getText().equals("审批通过"))
				{
					isPass = true;
					
					tv_boottom.setVisibility(View.VISIBLE);
				
					et_OverSeasRefuse.setHint("可输入通过理由");
					et_OverSeasRefuse.setText("审批通过");
					
				}
				else
				{
					isPass = false;
				
					tv_boottom.setVisibility(View.GONE);
					
					et_OverSeasRefuse.setHint("请输入拒绝理由");
					et_OverSeasRefuse.setText("");
				}
			}
		});
		// The network load runs off the UI thread. initData runs at the same time and uses only
		// the Intent's item, so it needs none of the loaded fields.
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			public void run()
			{
				initMyAuditList();
			}
		});
		initData();
	}
	
	private void initData()
	{
		tv_ApplyName.setText(currentApplyItem.applyUserName);
		tv_ApplyGroup.setText(currentApplyItem.applyGroupName);
		tv_ApplyReasons.setText(currentApplyItem.overSeasReasons);
		tv_ApplyStartTime.setText(currentApplyItem.overSeasStartTime);
		tv_ApplyOverSeasAddress.setText(currentApplyItem.overSeasAddress);
		 overSeasSubsidiesIndex = currentApplyItem.overSeasSubsidiesIndex;
		tv_ApplyOverSeasSubsidies.setText(currentApplyItem.overSeasSubsidies);
		// The "\n小时" suffix is part of the text. AddClick, SUBClick and the submit payload strip
		// it before parsing the number.
		tv_overSeasOverWorkTime.setText(currentApplyItem.overSeasTime+"\n小时");
		//查询多少人审批，查看是否配置了多人审批,
		String approvalIDGroup = currentApplyItem.approvalIDGroup;
		// A comma means more than one approver, and only then is the approver-name row shown.
		// Pipes are removed first because getUserName receives plain comma-separated ids.
		if(approvalIDGroup.contains(","))
		{
			//多人审批
			rl_ApprovalNameGroup.setVisibility(View.VISIBLE);
			tv_boottomApprovalNameGroup.setVisibility(View.VISIBLE);
			
			//如果字符串为空，就显示无
			tv_ApprovalNameGroup.setText(approvalIDGroup.equals("")?"无":getUserName(approvalIDGroup.replace("|","")));
		}
		tv_expectEndTime.setText(currentApplyItem.overSeasExpectEndTime);
		
	}
	public void SubmitAppAuditClick(View v)
	{
		// A rejection needs a non-blank reason. Approval always passes this check. On failure the
		// reason box gets focus and toggleSoftInput brings up the keyboard.
		if (!isPass && et_OverSeasRefuse.getText().toString().trim().equals(""))
		{
			Toast.makeText(UserOverSeasAuditNew.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
			et_OverSeasRefuse.requestFocus();
			et_OverSeasRefuse.setCursorVisible(true);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			return;
		}
		
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		localBuilder.setIcon(R.drawable.question);
		localBuilder.setTitle("询问");
		
		localBuilder.setMessage("是否确定"+(isPass?"同意":"拒绝")+" "+currentApplyItem.applyUserName+" 提交的外出申请？");
		localBuilder.setPositiveButton("是", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The pool thread sends code 0 first, so the spinner is visible for the whole
				// request.
				MainActivity.cachedThreadPool.execute(new Runnable()
				{
					public void run()
					{
						
						submitHandler.sendEmptyMessage(0);
						try
						{
							JSONObject applicationParam = new JSONObject();
							applicationParam.put("Id", currentApplyItem.id);
							applicationParam.put("applyUserId", currentApplyItem.applyUserId);
							// isPass and the reason text are read here, on the pool thread, after
							// the dialog was confirmed.
							applicationParam.put("isPass", isPass);
							applicationParam.put("reason", et_OverSeasRefuse.getText().toString().trim());
							applicationParam.put("isOffDutyDay", currentApplyItem.isOffDutyDay);
							applicationParam.put("signInDateStart", currentApplyItem.overSeasStartTime);
							applicationParam.put("signInDateEnd", currentApplyItem.overSeasEndTime);
							
							applicationParam.put("signInLat", currentApplyItem.overSeasInLat);
							applicationParam.put("signInLng", currentApplyItem.overSeasInLng);
							applicationParam.put("overSeasCoordinate", currentApplyItem.overSeasCoordinate);
							
							applicationParam.put("applySubmitDate", currentApplyItem.applySubmitDate);
							// Sends the hours as currently shown, including any +/- changes the
							// approver made with AddClick/SUBClick. The display suffix is removed
							// first.
							applicationParam.put("overworktime", tv_overSeasOverWorkTime.getText().toString().replace("\n小时", ""));
							applicationParam.put("approveUserId", CurrentUser.getUserId());
							
							String applicationParamString = applicationParam.toString();
							submitToServer(applicationParamString);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							Message localMessage = UserOverSeasAuditNew.this.submitHandler.obtainMessage();
							Bundle data = new Bundle();
							localMessage.what = 1;
							data.putString("overSeasInfo", e.getMessage());
							localMessage.setData(data);
							localMessage.sendToTarget();
						}
					}
				});
				
			}
		});
		localBuilder.setNegativeButton("否", new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
				
			}
		});
		localBuilder.show();
		
	}
	
	/**
	 * Runs on a pool thread and reports back only through submitHandler. Every path ends by
	 * sending exactly one message: code 1 or code 2.
	 */
	private void submitToServer(String applicationParam)
	{
		Message msg = submitHandler.obtainMessage();
		Bundle data = new Bundle();
		NetworkInfo localNetworkInfo = sockMan.getActiveNetworkInfo();
		// No active network at all gives the same "unavailable" message as an unsupported network
		// type at the end of the method.
		if(localNetworkInfo == null)
		{
			msg.what = 1;
			data.putString("overSeasInfo", "网络连接不可用，请稍后再试");
			msg.setData(data);
			msg.sendToTarget();
			return;
		}
		
		String typeName = localNetworkInfo.getTypeName();
		// Only a connected network whose type name is wifi, mobile or cellular (case-insensitive)
		// proceeds. Any other type falls through to the final code-1 message.
		if(localNetworkInfo.isConnected() && (typeName.toLowerCase().equals("wifi") || typeName.toLowerCase().equals("mobile") || typeName.toLowerCase().equals("cellular")))
		{
			Boolean success = false;

			try
			{
				// The endpoint is the configured web root plus a path from resources. The client
				// access key and the approver's user id are passed as query parameters.
				URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_over_seas_apply_audit_handler) +"?key=" +ConfigHelper.getAppClientAccessServerKey()+"&uid=" +CurrentUser.getUserId());

				HttpURLConnection conn = null;

				if (ConfigHelper.getUseHttps(this))
				{
					// The HTTPS handling depends on the server_real_https string resource. When it
					// does not parse as true, ToolHelper.trustAllHosts is called and the
					// ToolHelper.DO_NOT_VERIFY hostname verifier is set.
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					{
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					{
						https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
					conn = https;
				}
				else
				{
					conn = (HttpURLConnection) url.openConnection();
				}

				// The timeout resources are in seconds and are converted here to milliseconds.
				conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				String boundary = "+++++";
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

				// The body is one multipart field named "applicationParam" holding the JSON text.
				// Written out, it reads: "--+++++", CRLF, the Content-Disposition line, a blank
				// line, the JSON, CRLF, then "--+++++--" and CRLF.
				StringBuilder sb = new StringBuilder();
				sb.append("--");
				sb.append(boundary);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"applicationParam\";");
				sb.append("\r\n");
				sb.append("\r\n");
				sb.append(applicationParam);

				byte[] fileHeader1Bytes = sb.toString().getBytes("UTF-8");

				byte[] fileHeader2Bytes = "\r\n".getBytes("UTF-8");

				byte[] boundaryBytes = ("--" + boundary + "--" + "\r\n").getBytes("UTF-8");

				conn.connect();

				OutputStream out = null;
				InputStream in = null;
				try
				{
					out = conn.getOutputStream();
					out.write(fileHeader1Bytes);
					out.write(fileHeader2Bytes);
					out.write(boundaryBytes);
					out.flush();
				}
				finally
				{
					DownloadHelper.safeClose(out);
				}

				// Reading the response code finishes the request. A non-2xx status usually makes
				// the getInputStream call below throw, which ends in the catch as a failure.
				int code = conn.getResponseCode();
				Log.d(TAG, "response code: " + code);
				Log.d(TAG, "response headers: " + conn.getHeaderFields());

				String resultJson = "";

				try
				{
					in = conn.getInputStream();
					// getContentLength returns -1 when the length is unknown, so the buffer starts
					// at 1024 bytes at least.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
					int len = -1;
					byte[] buffer = new byte[1024];
					while ((len = in.read(buffer)) > 0)
					{
						baos.write(buffer, 0, len);
					}
					

					resultJson = baos.toString("UTF-8");
				}
				finally
				{
					DownloadHelper.safeClose(in);
				}
				
				Log.d(TAG, "got response from server");
				// Logs at most the first 256 characters, so substring never runs past the end of a
				// short reply.
				Log.d(TAG, resultJson.substring(0, Math.min(256, resultJson.length())));

				JSONObject result = new JSONObject(resultJson);
				// Success needs both HTTP 200 and a true "Result" field. A missing field or a
				// non-JSON reply throws and is treated as failure.
				if (code == HttpURLConnection.HTTP_OK && result.getBoolean("Result"))
				{
					AuditProcessState = result.getInt("AuditProcessState");
					
					success = true;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			if (success == false)
			{
				msg.what = 1;
				data.putString("overSeasInfo", "审批失败，请重试");
				
			}
			else
			{
				msg.what = 2;
				// Both texts go with code 2. The handler then uses AuditProcessState again to
				// decide whether to notify anyone.
				if(AuditProcessState == 0)
				{
					data.putString("overSeasInfo", "审批成功");
				}
				else
				{
					data.putString("overSeasInfo", "该信息已被其他审核人审批");
				}
			}

			msg.setData(data);
			msg.sendToTarget();
			return;
			
		}
		
		msg.what = 1;
		data.putString("overSeasInfo", "网络连接不可用，请稍后再试");
		msg.setData(data);
		msg.sendToTarget();
		return;
	}
	public void browseLocationClick(View view)
	{
		// Opens the location view in mode "0" with the coordinates and address recorded at
		// submission. No result is expected back.
		Intent openBrowseLocation = new Intent(this,AppOverseasLocationNew.class);
		openBrowseLocation.putExtra("type", "0");
		openBrowseLocation.putExtra("SubmitInLat",currentApplyItem.overSeasSubmitInLat);
		openBrowseLocation.putExtra("SubmitInLng",currentApplyItem.overSeasSubmitInLng);
		openBrowseLocation.putExtra("SubmitCoordinate",currentApplyItem.overSeasSubmitCoordinate);
		openBrowseLocation.putExtra("Address",currentApplyItem.overSeasAddress);
		openBrowseLocation.putExtra("ApplySubmitTime",currentApplyItem.applySubmitDate);
		
		startActivity(openBrowseLocation);
		
	}
	
	public void AddClick(View view)
	{
		// Adds half an hour, then rounds through df to one decimal. For example, "2.5\n小时" gives
		// 3.0, formatted "3.0", so the text becomes "3.0\n小时". There is no upper limit.
		double overWorkHours = Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时",""))+0.5;
		double newOverWorkHours = Double.valueOf(df.format(overWorkHours));
		tv_overSeasOverWorkTime.setText(String.valueOf(newOverWorkHours)+"\n小时");
		
	}
	public void SUBClick(View view)
	{
		double overWorkHours = Double.valueOf(tv_overSeasOverWorkTime.getText().toString().replace("\n小时",""));
		double newOverWorkHours = 0;
		// The value cannot go below zero. Anything under 0.5 becomes 0, so 0.3 turns into 0.0
		// instead of -0.2. A value of 1.0 becomes 0.5.
		if (overWorkHours >= 0.5d)
		{
			newOverWorkHours = Double.valueOf(df.format(overWorkHours - 0.5d));
		}
		tv_overSeasOverWorkTime.setText(String.valueOf(newOverWorkHours)+"\n小时");
		
	}
	
	/**
	 * Expects comma-separated ids with the pipes already removed. Names are joined with "、" in the
	 * order the database returns them. The last character is then cut off. When nothing matches,
	 * Math.max keeps the substring at an empty string instead of throwing.
	 */
	private String getUserName(String userIds)
	{
		String names = "";
		ArrayList<ColleagueInfo> cs = DBManager.getInstance(this).queryColleagueByUserIds(userIds);
		for (ColleagueInfo c : cs)
		{
			names = names + c.realName + "、";
		}
		names = names.substring(0, Math.max(0, names.length() - 1));
		
		return names;
	}
	
	//循环审批列表
	private void initAuditList()
	{
		// Runs on the UI thread from handler case 3. It appends rows to ll_process: a divider,
		// then two rows and two dividers for each recorded decision, and finally the
		// pending-approvers box.
		int marginTop = 0;
		// Dividers are 0.5 dp tall and start 35 dp from the left, past the icon column.
		float linepx = Float.parseFloat("0.5");
		TextView tv_line = new TextView(this);
		android.widget.RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ToolHelper.dp2px(this, linepx));
		lineParams.setMargins(ToolHelper.dp2px(this,35), ToolHelper.dp2px(this, marginTop), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0));
		tv_line.setId(1111);
		tv_line.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(tv_line, lineParams);
		
		if(AuditCount > 0)
		{
			// Entries are read by AuditList.get(i-1), so AuditList must hold at least AuditCount
			// items from the server.
			for(int i = 1 ;i <= AuditCount ;i ++ )
			{
				RelativeLayout rl = new RelativeLayout(this);
				rl.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams  rlParams = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				
				AuditListItem item = AuditList.get(i-1);
				
				
				
				//图片
				
				ImageView im1 = new ImageView(this);
				// IDs are derived from i: the icon gets i, the time 10i, the result 100i, the
				// first divider 1000i. Later views add these together. For i = 1 that gives 1, 10,
				// 100, 1000, then 11, 101, 110, 1001 and 1010. Only the opinion label's id is used
				// in a layout rule, and that rule looks inside its own row.
				im1.setId(1*i);
				RelativeLayout.LayoutParams im1Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this, 30));
				im1Params.setMargins(ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this, 0));
				im1.setLayoutParams(im1Params);
				im1.setImageDrawable(getResources().getDrawable(R.drawable.time));
				rl.addView(im1);
				
				
				TextView tv  = new TextView(this);
				RelativeLayout.LayoutParams tv1Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv1Params.setMargins(ToolHelper.dp2px(this, 30), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0));
				tv.setId(1*10*i);
				
				String time = strToDate(item.ApprovalTime);
				tv.setText(time);
				tv.setPadding(ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5));
				tv.setTextColor(Color.parseColor("#999999"));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15* BaseActivity.getFontScaleValue(this));
				rl.addView(tv,tv1Params);
				
				
				//审批结果
				
				TextView tv2 = new TextView(this);
				RelativeLayout.LayoutParams tv2Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// An IsPass of 0 shows the approved wording and the punctual colour. Any other
				// value shows the rejection wording and the leave-early colour.
				tv2.setText(item.ApprovalName+(item.IsPass == 0?"审批通过":"驳回")+"了该申请。");
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15* BaseActivity.getFontScaleValue(this));
				tv2.setId(1*100*i);
				tv2.setPadding(ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5));
				if(item.IsPass == 0)
				{
					tv2.setTextColor((getResources().getColor(R.color.a_oa_round_color_punctual)));
				}
				else
				{
					tv2.setTextColor((getResources().getColor(R.color.a_oa_round_color_leaveearly)));
				}
				rl.addView(tv2,tv2Params);
				
				ll_process.addView(rl, rlParams);
				
				TextView tv_line1 = new TextView(this);
				// lineParams is shared by every divider. The margins are reset each time, but to
				// the same values.
				lineParams.setMargins(ToolHelper.dp2px(this,35), ToolHelper.dp2px(this, marginTop), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0));
				tv_line1.setId(1000*i);
				tv_line1.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(tv_line1, lineParams);
				
				
				//意见
				RelativeLayout rl2 = new RelativeLayout(this);
				rl2.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams  rl2Params = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				rl2Params.addRule(RelativeLayout.CENTER_VERTICAL);
				
				//图片
				
				ImageView im2 = new ImageView(this);
				im2.setId(tv.getId()+i);
				im2.setLayoutParams(im1Params);
				im2.setImageDrawable(getResources().getDrawable(R.drawable.time));
				rl2.addView(im2);
				
				
				ImageView im3 = new ImageView(this);
				im3.setId(tv2.getId()+i);
				RelativeLayout.LayoutParams im3Params = new RelativeLayout.LayoutParams(ToolHelper.dp2px(this,20), ToolHelper.dp2px(this,20));
				im3Params.setMargins(ToolHelper.dp2px(this,35), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this, 0));
				im3Params.addRule(RelativeLayout.CENTER_VERTICAL);
				im3.setLayoutParams(im3Params);
				im3.setImageDrawable(getResources().getDrawable(R.drawable.user));
				rl2.addView(im3);
				
				TextView tv_opinion  = new TextView(this);
				
				RelativeLayout.LayoutParams tvopinionParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvopinionParams.setMargins(ToolHelper.dp2px(this, 45+10+3), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0));
				
				tvopinionParams.addRule(RelativeLayout.CENTER_VERTICAL);
				tv_opinion.setId(tv2.getId()+tv.getId());
				
				String opinion = "意见：";
				tv_opinion.setText(opinion);
				tv_opinion.setPadding(ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2));
				tv_opinion.setTextColor((getResources().getColor(R.color.a_oa_bag_font)));
				tv_opinion.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15* BaseActivity.getFontScaleValue(this));
				rl2.addView(tv_opinion,tvopinionParams);
				
				TextView tv_opinionmessage  = new TextView(this);
				
				RelativeLayout.LayoutParams tvopinionmessageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvopinionmessageParams.setMargins(ToolHelper.dp2px(this, 2), ToolHelper.dp2px(this, 0), ToolHelper.dp2px(this,0), ToolHelper.dp2px(this, 0));
				tvopinionmessageParams.addRule(RelativeLayout.CENTER_VERTICAL);
				// The opinion text is placed to the right of the "意见：" label. This is why the
				// label needs an id in this row.
				tvopinionmessageParams.addRule(RelativeLayout.RIGHT_OF,tv_opinion.getId());
				tv_opinionmessage.setId(tv_line1.getId()+i);
				tv_opinionmessage.setPadding(ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2));
				tv_opinionmessage.setText(item.Opinion);
				tv_opinionmessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15* BaseActivity.getFontScaleValue(this));
				tv_opinionmessage.setTextColor(getResources().getColor(R.color.a_oa_attendance_title_gr));
				rl2.addView(tv_opinionmessage,tvopinionmessageParams);
				
				ll_process.addView(rl2, rl2Params);
				
				TextView tv_line2 = new TextView(this);
				tv_line2.setId(tv_line1.getId()+tv.getId());
				tv_line2.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(tv_line2, lineParams);
				
				
				
				
				
				
			}
		}
		
		
		
		
		
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		RelativeLayout rl = new RelativeLayout(this);
		rl.setPadding(ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2),ToolHelper.dp2px(this,2), ToolHelper.dp2px(this,2));
		
		TextView tv  = new TextView(this);
		RelativeLayout.LayoutParams tv1Params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ToolHelper.dp2px(this,30));
		tv1Params.addRule(RelativeLayout.CENTER_IN_PARENT);
		tv.setId(1100);
		
		String NoAuditOne = "";
		// With no pending approvers, the box shows the "none" text. Otherwise it lists their
		// names, with the pipes removed first.
		if(NoAudit.equals(""))
		{
			NoAuditOne = "无";
		}
		else
		{
			NoAuditOne = getUserName(NoAudit.replace("|",""))+"还未进行审批。";
		}
		
		tv.setText(NoAuditOne);
		
		tv.setPadding(ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5), ToolHelper.dp2px(this,5));
		tv.setTextColor(Color.parseColor("#ffffff"));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15* BaseActivity.getFontScaleValue(this));
		tv.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
		rl.addView(tv,tv1Params);
		ll_process.addView(rl, rlParams);
	}
	
	/**
	 * Parses from index 0 with the pattern "yyyy-MM-dd HH:mm" and formats with the same pattern.
	 * Extra trailing text, such as seconds, is ignored. Text that cannot be parsed makes parse
	 * return null, and format cannot accept that.
	 */
	public String strToDate(String strDate)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ParsePosition pos = new ParsePosition(0);
		return formatter.format(formatter.parse(strDate, pos));
	}
	
	
	/**
	 * Runs on a pool thread started from onCreate. It sends a fixed form field asking for the
	 * application's audit details. It either reports failure with code 1, or fills the audit
	 * fields and sends codes 0 and 3.
	 */
	private void initMyAuditList()
	{
		Boolean success = false;

		try
		{
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_overseas_info_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey()+"&id="+currentApplyItem.id);

			HttpURLConnection conn = null;

			if (ConfigHelper.getUseHttps(this))
			{
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");

			String boundary = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			StringBuilder sb = new StringBuilder();
			sb.append("--");
			sb.append(boundary);
			sb.append("\r\n");
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append("getOverSeasInfo");
			sb.append("\";");
			sb.append("\r\n");
			sb.append("\r\n");
			sb.append("IWantToGetOverSeasInfo");

			byte[] fileHeader1Bytes = sb.toString().getBytes("UTF-8");

			byte[] fileHeader2Bytes = "\r\n".getBytes("UTF-8");

			byte[] boundaryBytes = ("--" + boundary + "--" + "\r\n").getBytes("UTF-8");

			conn.connect();

			OutputStream out = null;
			InputStream in = null;
			try
			{
				out = conn.getOutputStream();
				out.write(fileHeader1Bytes);
				out.write(fileHeader2Bytes);
				out.write(boundaryBytes);
				out.flush();
			}
			finally
			{
				DownloadHelper.safeClose(out);
			}

			int code = conn.getResponseCode();
			Log.d(TAG, "response code: " + code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String resultJson = "";

			try
			{
				in = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				int len = -1;
				byte[] buffer = new byte[1024];
				while ((len = in.read(buffer)) > 0)
				{
					baos.write(buffer, 0, len);
				}

				resultJson = baos.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, resultJson.substring(0, Math.min(256, resultJson.length())));

			JSONObject result = new JSONObject(resultJson);
			// The counts and the pending-id string are read only when the reply has status 200 and
			// a true "Result". A missing key throws, and the load is then treated as failed.
			if (code == HttpURLConnection.HTTP_OK && result.getBoolean("Result"))
			{
				IsAuditPass = result.getInt("IsAuditPass"); 
				AuditCount = result.getInt("AuditCount");
				NeedAuditCount = result.getInt("NeedAuditCount");
				NoAudit = result.getString("NoAudit");
				
				if(AuditCount > 0)
				{
					// "AuditList" arrives as a string holding JSON array text, so it is read as a
					// string and parsed a second time. It is parsed only when AuditCount is
					// positive.
					JSONArray AuditListJosn = new JSONArray(result.getString("AuditList"));
					for (int i = 0; i < AuditListJosn.length(); i++)
					{
						JSONObject obj = AuditListJosn.getJSONObject(i);
						AuditListItem item = new AuditListItem();
						item.ApprovalID = obj.getInt("APPROVALID");
						item.ApprovalName = obj.getString("APPROVALNAME");
						item.ApprovalTime = obj.getString("APPROVALTIME");
						item.IsPass = obj.getInt("ISPASS");
						item.Opinion = obj.getString("OPINION");
						AuditList.add(item);
					}
				}
				
				
				
				success = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (success == false)
		{
			// On failure, the handler's code 1 dismisses a spinner that was never shown and shows
			// the error toast. The timeline is not built.
			Message failMsg = submitHandler.obtainMessage(1);
			Bundle failData = new Bundle();
			failData.putString("overSeasInfo", "加载审批信息失败，请重试");
			failMsg.setData(failData);
			failMsg.sendToTarget();
			return;
		}
		
		
		// Code 0 then code 3 are queued on the same handler, so the spinner is shown before
		// rendering starts and dismissed when it ends.
		submitHandler.sendEmptyMessage(0);
		
		
		Message msg = submitHandler.obtainMessage();
		msg.what = 3;
		msg.sendToTarget();
	}
	
	
	/**
	 * Toggles the timeline container and flips the arrow icon to match. The container's starting
	 * visibility comes from the layout.
	 */
	public void showProcessClick(View view)
	{
		if (rl_ShowProcess.getVisibility() == View.GONE)
		{
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_up_normal));
		}
		else
		{
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(R.drawable.mm_submenu_down_normal));
		}
	}

}
