/*
 * Lets a reviewer approve or reject one overtime application, optionally change its sign-out time,
 * and send the decision to the server. onCreate fills the form from the item passed in and wires
 * up the controls. The submit button checks the input and asks for confirmation. It then runs a
 * task on MainActivity's shared thread pool that builds a JSON payload and calls submitToServer.
 * That method reports back only through submitHandler messages: 0 shows the spinner, 1 carries a
 * failure text, 2 means success. On success the handler sets the activity result, notifies the
 * applicant and finishes. The isPass and leftCount fields are shared between the UI thread and the
 * worker.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkApplicationItem;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class UserOverWorkAudit extends BaseActivity {
	private static final String TAG = "UserOverWorkAudit";
	private InputMethodManager imm;
	private OverWorkApplicationItem currentApplyItem;
	private ProgressDialog mainPd;
	private ConnectivityManager sockMan;
	/**
	 * True means approve. It starts true and only the radio group listener changes it. Validation,
	 * the payload, the confirmation text and the success notice all read it.
	 */
	private boolean isPass = true;
	/**
	 * Remaining count returned by the server as "LeftCount". submitToServer writes it on the
	 * worker thread before sending message 2, and the handler passes it back to the caller.
	 */
	private int leftCount;
	private TextView txtSignInDate;
	private TextView txtSignOutDate;
	private TextView txtOverWorkTime;
	private RelativeLayout tv_Place;
	private RelativeLayout rl_signOutPlace;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_over_work_audit);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) this.getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Handler message 0 shows this spinner and messages 1 and 2 dismiss it. It is not
		// cancelable, so the user cannot leave while the request is running.
		mainPd.setMessage("正在提交，请稍候...");
		mainPd.setCancelable(false);
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry the item under "selectedItem", because the code below
		// dereferences it.
		currentApplyItem = (OverWorkApplicationItem) bundle.getSerializable("selectedItem");
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnTouchListener(ToolHelper.TouchDark);
		// 点击事件
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				UserOverWorkAudit.this.setResult(RESULT_CANCELED);
				UserOverWorkAudit.this.finish();
			}
		});

		TextView txtApplyUser = (TextView) findViewById(R.id.tv_applyUser);
		TextView txtSignInPlace = (TextView) findViewById(R.id.tv_signInPlace);
		txtSignInDate = (TextView) findViewById(R.id.tv_signInDate);

		TextView txtSignOutPlace = (TextView) findViewById(R.id.tv_signOutPlace);
		txtSignOutDate = (TextView) findViewById(R.id.tv_signOutDate);
		txtOverWorkTime = (TextView) findViewById(R.id.tv_overworkTime);
		TextView txtOverWorkDes = (TextView) findViewById(R.id.tv_overworkDes);
		final EditText txtReason = (EditText) findViewById(R.id.et_reason);
		txtReason.setCursorVisible(false);
		// 点击输入框 ，输入框 获取焦点，光标显示
		txtReason.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtReason.setCursorVisible(true);// 再次点击显示光标
				// Returning false lets the EditText handle the touch as usual, so focus and typing
				// still work.
				return false;
			}
		});
		final RelativeLayout rlSignOutPlaceLayout = (RelativeLayout) findViewById(R.id.rl_signOutPlace);
		final TextView tvPlaceLabel = (TextView) findViewById(R.id.tv_Place);
		final RelativeLayout rlChoose = (RelativeLayout) findViewById(R.id.rl_choose);
		final RelativeLayout rlReason = (RelativeLayout) findViewById(R.id.rl_reason);

		RadioGroup passType = (RadioGroup) findViewById(R.id.radioGroup);
		passType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The choice is detected by the button's label. Only the exact text "审批通过" counts
				// as approval; any other checked button is treated as a rejection.
				RadioButton rb = (RadioButton) findViewById(checkedId);
				if (rb.getText().equals("审批通过")) {
					isPass = true;
					rlChoose.setBackgroundResource(R.drawable.preference_item);
					txtReason.setHint("可输入通过理由");
					// Approval pre-fills the reason, so an approval has a reason even if the
					// reviewer types nothing.
					txtReason.setText("审批通过");
				} else {
					isPass = false;
					rlChoose.setBackgroundResource(R.drawable.preference_item);
					txtReason.setHint("请输入拒绝理由");
					// Rejection clears the reason, and the submit check then requires the reviewer
					// to type one.
					txtReason.setText("");
				}
			}
		});

		txtApplyUser.setText(currentApplyItem.applyUserName);
		// For "临时" sign-ins the application explanation is shown as the place and the remark as
		// the description. Otherwise the recorded places and the explanation are shown.
		txtSignInPlace.setText(currentApplyItem.signInState.equals("临时") == true ? currentApplyItem.applyExplain
				: currentApplyItem.signInPlace);
		// Keeps the first 16 characters, the "yyyy-MM-dd HH:mm" form that getTimes parses. The
		// stored dates must therefore be at least 16 characters long.
		txtSignInDate.setText(currentApplyItem.signInDate.substring(0, 16));
		txtSignOutPlace.setText(currentApplyItem.signInState.equals("临时") == true ? currentApplyItem.applyExplain
				: currentApplyItem.signOutPlace);
		txtSignOutDate.setText(currentApplyItem.signOutDate.substring(0, 16));
		txtOverWorkTime.setText(currentApplyItem.overWorkTime);
		txtOverWorkDes.setText(currentApplyItem.signInState.equals("临时") == true ? currentApplyItem.Remark
				: currentApplyItem.applyExplain);
		// A "临时" sign-in has a single place, so the sign-out place row is hidden and the remaining
		// place label is renamed.
		if (currentApplyItem.signInState.equals("临时")) {
			rlSignOutPlaceLayout.setVisibility(View.GONE);
			tvPlaceLabel.setText("加班地点");
		} else {
			rlSignOutPlaceLayout.setVisibility(View.VISIBLE);
		}
		// 选择签退时间
		txtSignOutDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens a date-time picker that writes the chosen value back into the sign-out
				// TextView.
				chooseEndTimeClick();
			}
		});
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The checks run in order: a rejection needs a non-blank reason, an approval needs
				// a non-zero overtime value, and only then does the confirmation dialog appear.
				if (!isPass && txtReason.getText().toString().trim().equals("")) {
					Toast.makeText(UserOverWorkAudit.this, "请输入拒绝理由", Toast.LENGTH_LONG).show();
					txtReason.requestFocus();
					txtReason.setCursorVisible(true);// 显示光标
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (isPass && txtOverWorkTime.getText().toString().equals("0")) {
					Toast.makeText(UserOverWorkAudit.this, "加班时间不能为0小时间", Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder b = new AlertDialog.Builder(UserOverWorkAudit.this);
					b.setIcon(R.drawable.question);
					b.setTitle("询问");
					b.setMessage("是否确定" + (isPass ? "同意" : "拒绝") + currentApplyItem.applyUserName + "提交的加班申请？");
					b.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Runnable myRunnable = new Runnable() {
								@Override
								public void run() {
									// Message 0 is posted first so the spinner appears on the UI
									// thread before the network work begins.
									submitHandler.sendEmptyMessage(0);
									try {

										JSONObject jsonObj = new JSONObject();
										jsonObj.put("Id", currentApplyItem.id);
										jsonObj.put("pairId", currentApplyItem.pairId);
										jsonObj.put("isPass", isPass);
										// The reason and the two time fields are read from the
										// views inside the worker task, so the values sent are the
										// ones shown when the user confirmed.
										jsonObj.put("reason", txtReason.getText().toString());
										jsonObj.put("signOutDate", txtSignOutDate.getText().toString());
										jsonObj.put("overWorkTime", txtOverWorkTime.getText().toString());

										submitToServer(jsonObj.toString());
									} catch (Exception e) {
										e.printStackTrace();
										Message msg = submitHandler.obtainMessage();
										Bundle b = new Bundle();
										msg.what = 1;
										b.putString("signInInfo", e.getMessage());
										msg.setData(b);
										msg.sendToTarget();
									}
								}
							};
							// The task runs off the UI thread because submitToServer does blocking
							// network I/O.
							MainActivity.cachedThreadPool.execute(myRunnable);
						}
					});

					b.setNegativeButton("否", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
					b.show();
				}
			}
		});
	}

	private Handler submitHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages are ignored if the handling thread has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: // 显示进度条对话框
					mainPd.show();
					break;
				case 1: // 审核失败
					mainPd.dismiss();
					Bundle b1 = msg.getData();
					Toast.makeText(UserOverWorkAudit.this, b1.getString("signInInfo"), Toast.LENGTH_LONG).show();
					break;
				case 2: // 审核成功
					Intent data = new Intent();
					// This first result is replaced further down by one that also carries
					// "sptype".
					data.putExtra("leftCount", leftCount);
					setResult(Activity.RESULT_OK, data);
					Bundle b2 = msg.getData();
					Toast.makeText(UserOverWorkAudit.this, b2.getString("signInInfo"), Toast.LENGTH_LONG).show();
					String isPassStr = isPass ? "通过了" : "拒绝了";
					String replyMsg = CurrentUser.getUserRealName() + isPassStr + "您的加班申请。";
					// Sends the applicant an offline command whose payload is joined by "#": the
					// task name, pairId, this reviewer's user id, then the readable reply.
					OfflineMsgHelper.sendCmdBroadCast(UserOverWorkAudit.this, String.valueOf(currentApplyItem.applyUserId),
							"ReceiveOverWorkAuditResultTask#" + currentApplyItem.pairId + "#"+ CurrentUser.getUserId() +"#" + replyMsg);

					mainPd.dismiss();
					Intent data2 = new Intent();
					data2.putExtra("sptype", isPass ? "审批通过" : "审批不通过");
					data2.putExtra("leftCount", leftCount);
					// This result replaces the earlier one and adds "sptype", the approve or
					// reject label the caller receives, before the activity closes.
					setResult(Activity.RESULT_OK, data2);
					UserOverWorkAudit.this.finish();
					break;
				default:
					break;
				}
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Runs on the worker thread and always ends by sending exactly one message. It sends 1 with a
	 * failure text when no network is usable or the request fails, and 2 when the server accepts
	 * the decision.
	 */
	private void submitToServer(String jsonString) {
		NetworkInfo info = null;
		Message msg = submitHandler.obtainMessage();
		Bundle b = new Bundle();
		info = sockMan.getActiveNetworkInfo();
		if (info == null) {
			msg.what = 1;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
		} else {
			String name = info.getTypeName();
			// Only connected Wi-Fi, mobile or cellular networks count. Any other type name is
			// reported as no connection.
			if (!info.isConnected() || !(name.toLowerCase().equals("wifi") || name.toLowerCase().equals("mobile")
					|| name.toLowerCase().equals("cellular"))) {
				msg.what = 1;
				b.putString("signInInfo", "网络连接不可用，请稍后再试");
			} else {
				Boolean result = false;
				try {
					// The handler path comes from a string resource, and the client key and the
					// current user id are added as query parameters.
					URL requestUrl = new URL(ConfigHelper.getServerWebRoot(this)
							+ getResources().getString(R.string.server_over_work_apply_audit_handler) + "?key="
							+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
					HttpURLConnection conn = null;
					if (ConfigHelper.getUseHttps(this)) { // https
						// The server_real_https string resource selects this. When it is not
						// "true", the helper's host trust setup and the DO_NOT_VERIFY hostname
						// verifier are applied to this connection.
						if (!(Boolean.parseBoolean(getString(R.string.server_real_https)))) {
							ToolHelper.trustAllHosts();
						}
						HttpsURLConnection https = (HttpsURLConnection) requestUrl.openConnection();

						if (!(Boolean.parseBoolean(getString(R.string.server_real_https)))) {
							https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						conn = https;
					} else { // http
						conn = (HttpURLConnection) requestUrl.openConnection();
					}

					// The timeouts are stored in seconds as string resources; for example "30"
					// becomes 30000 ms.
					conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout))
							* 1000);
					conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					String boundary = "+++++";
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					// The body is a single multipart part named "applicationParam": a part header
					// with the boundary, the JSON text, then the closing boundary line.
					byte[] header = String.format(
							"--%1$s\r\nContent-Disposition: form-data; name=\"applicationParam\";\r\n\r\n",
							new Object[] { boundary }).getBytes("UTF-8");
					byte[] content = jsonString.getBytes("UTF-8");
					byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
					java.io.InputStream dataIn = null;
					conn.connect();
					java.io.OutputStream out = null;
					try {
						out = conn.getOutputStream();
						out.write(header);
						out.write(content);
						out.write(end);
						out.flush();
					} finally {
						// The output stream is closed before the response code is read, which
						// completes the request body.
						DownloadHelper.safeClose(out);
					}

					int responseCode = conn.getResponseCode();
					Log.d(TAG, "response code: " + responseCode);
					Log.d(TAG, "response headers: " + (conn.getHeaderFields()));
					String contents = "";
					try {
						dataIn = conn.getInputStream();
						// getContentLength returns -1 when the length is unknown, so Math.max
						// keeps the starting buffer at 1024 bytes or more.
						ByteArrayOutputStream holder = new ByteArrayOutputStream(Math.max(1024,
								conn.getContentLength()));
						byte[] buf = new byte[1024];
						int read = 0;
						while ((read = dataIn.read(buf)) > 0) {
							holder.write(buf, 0, read);
						}
						contents = holder.toString("UTF-8");
					} finally {
						DownloadHelper.safeClose(dataIn);
					}

					Log.d(TAG, "got response from server");
					// Only the first 256 characters of the response are logged.
					Log.d(TAG, contents.substring(0, Math.min(256, contents.length())));
					JSONObject jsonObj = new JSONObject(contents);
					// 判断是否成功
					if ((responseCode == HttpURLConnection.HTTP_OK) && jsonObj.getBoolean("Result")) {
						// Stored before the message is sent, so the handler sees the new count.
						leftCount = jsonObj.getInt("LeftCount");
						result = true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (!result) {
					msg.what = 1;
					b.putString("signInInfo", "审批失败，请重试");
				} else {
					msg.what = 2;
					b.putString("signInInfo", "审批成功");
				}
			}
		}
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * Opens the picker seeded with the sign-out time currently shown. The picker writes its
	 * selection straight into txtSignOutDate.
	 */
	public void chooseEndTimeClick() {
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(this, txtSignOutDate.getText()
				.toString(), "yes2");
		dateTimePicKDialog.dateTimePicKDialog(txtSignOutDate);
	}

	/**
	 * Recomputes overtime hours from the displayed times. The millisecond difference is divided by
	 * 1000, then 60, then 60, rounding to 2, 2 and 1 decimals. For example, 18:00 to 20:30 on the
	 * same day gives 9000000 ms, then 9000.00 s, then 150.00 min, then 2.5 h, shown as "2.5".
	 */
	public void getTimes() {
		String startTime = txtSignInDate.getText().toString();
		String endTime = txtSignOutDate.getText().toString();
		if ((startTime != null && !startTime.equals("")) && (endTime != null && !endTime.equals(""))) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startData = null;
			Date endData = null;
			try {
				startData = sdf.parse(startTime);
				endData = sdf.parse(endTime);
			} catch (Exception e) {
			}
			long longDate = endData.getTime() - startData.getTime();
			double jishu = ToolHelper.divRoundUp(String.valueOf(longDate), "1000", 2);
			jishu = ToolHelper.divRoundUp(String.valueOf(jishu), "60", 2);
			jishu = ToolHelper.divRoundUp(String.valueOf(jishu), "60", 1);
			// A sign-out at or before the sign-in gives 0 or less. The field is set to "0", which
			// the submit check refuses for approvals.
			if (jishu <= 0.0) {
				txtOverWorkTime.setText(String.valueOf(0));
				Toast.makeText(UserOverWorkAudit.this, "加班时间不能为0小时间", Toast.LENGTH_SHORT).show();
			} else {
				txtOverWorkTime.setText(String.valueOf(jishu));
			}

		} else {
			// If either time is empty, the overtime is shown as "0".
			txtOverWorkTime.setText(String.valueOf(0));
		}
	}
}
