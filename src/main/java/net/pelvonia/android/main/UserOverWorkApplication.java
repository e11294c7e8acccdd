/*
 * Lets a user send an overtime application for approval. It shows the sign-in and sign-out places,
 * the times and the overtime hours that arrive in the intent extras. It takes the approver from
 * the last stored choice or from the colleague picker, and checks the approver and the
 * explanation. After a confirmation dialog, it builds a JSON application on a pool thread and
 * posts it with the sign-in parameter as a multipart form. Every outcome reaches the UI thread as
 * a submitHandler message: 0 shows the progress dialog, 1 reports failure, and 2 returns
 * RESULT_OK, notifies the approver and finishes.
 */
package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkSignInPlace;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class UserOverWorkApplication extends BaseActivity {
	private static final String TAG = "UserOverWorkApplication";
	private ConnectivityManager sockMan;
	private TextView txtSignInPlace, txtSignInDate, txtSignOutPlace; // 上班打卡地点
	private TextView txtSignOutDate, txtOverWorkTime, txtChoosedPerson;
	private EditText txtBrief; // 加班情况说明。
	private InputMethodManager imm;
	private ArrayList<WorkSignInPlace> mWorkSignInPlaceData;
	/**
	 * signInParam comes from the launching intent, is posted as its own form part, and is handed
	 * back in the result intent on success; applicationId is regenerated on each confirmed submit
	 * so the success branch can put it in the approver broadcast.
	 */
	private String signInParam, applicationId; // 考勤参数
	private ProgressDialog mainPd; // 加载数据时候的进度对话框
	/**
	 * Stays null until restored from the stored approver id or picked in the colleague list;
	 * submit refuses to proceed while it is null.
	 */
	private ColleagueInfo currentSelectedPerson; // 当前已选中的要审批的人员的信息。

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_over_work_apply);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		getWindow()
				.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		// Not cancelable, so the spinner stays up until submitHandler receives message 1 or 2,
		// which are the only places that dismiss it.
		mainPd.setCancelable(false);
		Bundle bundle = getIntent().getExtras();
		// getExtras() is used without a null check, so the screen requires the caller to supply
		// extras.
		signInParam = bundle.getString("signInParam");

		ImageButton backImgBtn = (ImageButton) findViewById(R.id.btn_back);
		backImgBtn.setOnTouchListener(ToolHelper.TouchDark);
		backImgBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserOverWorkApplication.this.setResult(RESULT_CANCELED);
				UserOverWorkApplication.this.finish();
			}
		});
		TextView txtDes = (TextView) findViewById(R.id.tv_des);
		txtDes.setText("（加班时间超过"
				+ CurrentUser.getNeedApproveOverWorkTimeLimit() + "小时，需要提交审批）");
		txtSignInPlace = (TextView) findViewById(R.id.tv_signInPlace);
		txtSignInDate = (TextView) findViewById(R.id.tv_signInDate);
		txtSignOutPlace = (TextView) findViewById(R.id.tv_signOutPlace);
		txtSignOutDate = (TextView) findViewById(R.id.tv_signOutDate);
		txtOverWorkTime = (TextView) findViewById(R.id.tv_overworkTime);
		txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedPerson);
		// 设置选择上一次选择的人员。
		int overWorkApprovePersonId = ConfigHelper
				.getOverWorkApprovePersonIndex(UserOverWorkApplication.this);
		ColleagueInfo colleague = DBManager.getInstance(UserOverWorkApplication.this)
				.queryColleagueByUserId(overWorkApprovePersonId);
		if (colleague != null) {
			txtChoosedPerson.setText(colleague.realName);
			currentSelectedPerson = colleague;
		}
		txtBrief = (EditText) findViewById(R.id.et_brief);
		// The cursor is hidden until the first touch; onTouch returns false so the EditText still
		// handles the touch itself.
		txtBrief.setCursorVisible(false);
		txtBrief.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtBrief.setCursorVisible(true);
				return false;
			}
		});
		// The place list must be assigned before getSignPlaceById runs, because the lookup
		// iterates it.
		mWorkSignInPlaceData = (ArrayList<WorkSignInPlace>) bundle
				.getSerializable("signPlaceData");
		WorkSignInPlace workSignInPlace = getSignPlaceById(bundle
				.getString("signInPlaceId"));
		// The sign-in and sign-out ids must match entries in signPlaceData, because the looked-up
		// place is used directly.
		txtSignInPlace.setText(workSignInPlace.unitName);
		txtSignInDate.setText(bundle.getString("signInDate"));
		workSignInPlace = getSignPlaceById(bundle.getString("signOutPlaceId"));
		txtSignOutPlace.setText(workSignInPlace.unitName);
		txtSignOutDate.setText(bundle.getString("signOutDate"));
		// A value of 2.5 shows as "2.5小时"; this displayed text, unit included, is what later goes
		// into the JSON overWorkTime field.
		txtOverWorkTime.setText(String.valueOf(bundle.getDouble("overWorkTime"))
				+ "小时");
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSelectedPerson == null) {
					Toast.makeText(UserOverWorkApplication.this, "请选择审批人员", Toast.LENGTH_LONG)
							.show();
					choosePerson();
					return ;
				} else if (currentSelectedPerson.userId == Integer.parseInt(CurrentUser.getUserId())){
					// 选择的人是自己。
					Toast.makeText(UserOverWorkApplication.this, "不能选择自己进行审批", Toast.LENGTH_LONG)
					.show();
					return;
				}
				String brief = txtBrief.getText().toString().trim();
				if (brief.equals("")) {
					Toast.makeText(UserOverWorkApplication.this, "请输入情况说明", Toast.LENGTH_LONG)
							.show();
					txtBrief.requestFocus();
					txtBrief.setCursorVisible(true);
					// With the brief empty, focus moves to the field and the keyboard is toggled
					// so the user can type at once.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						UserOverWorkApplication.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("询问");
				builder.setMessage("是否确定提交加班申请给"
						+ currentSelectedPerson.realName + "进行审批？");
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Network I/O runs on the shared pool; the thread first posts message 0 so
						// the spinner appears on the UI thread.
						MainActivity.cachedThreadPool.execute(new Runnable() {						
							@Override
							public void run() {
								submitHandler.sendEmptyMessage(0);
								try {
									JSONObject json = new JSONObject();
									// A fresh UUID per confirmed submit; it is stored in the field
									// because the handler's success case reads it later.
									applicationId = UUID.randomUUID().toString();
									json.put("Id", applicationId);
									json.put("applyUserId",
											CurrentUser.getUserId());
									json.put("sendToUserId",currentSelectedPerson.userId);
									json.put("signInPlace", txtSignInPlace
											.getText().toString());
									json.put("signInDate", txtSignInDate
											.getText().toString());
									json.put("signOutPlace", txtSignOutPlace
											.getText().toString());
									json.put("signOutDate", txtSignOutDate
											.getText().toString());
									json.put("overWorkTime", txtOverWorkTime
											.getText().toString());
									json.put("applyExplain", txtBrief.getText()
											.toString());
									submitToServer(signInParam, json.toString());
								} catch (Exception ex) {
									ex.printStackTrace();
									Message message = submitHandler
											.obtainMessage();
									Bundle bundle = new Bundle();
									message.what = 1;
									bundle.putString("signInInfo", ex.getMessage());
									message.setData(bundle);
									message.sendToTarget();
								}
							}
						});
						
					}
				});
				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.show();
			}
		});
		RelativeLayout rlAuditPerson = (RelativeLayout) findViewById(R.id.rl_auditPerson);
		rlAuditPerson.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				choosePerson();
			}
		});
	}
	
	/**
	 * 选择审批人员
	 */
	private void choosePerson(){
		Intent intent = new Intent(UserOverWorkApplication.this,
				ColleagueInfoList.class);
		intent.putExtra("isSingleChoose", true);
		intent.putExtra("singleContainCommon", false); //常用联系人不用包括。
		intent.putExtra("showTitle", "请选择审批人");
		// Request code 1001 is the one onActivityResult checks for.
		startActivityForResult(intent, 1001);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or any other request code leaves the previous approver selection untouched.
		if(requestCode == 1001 && resultCode == RESULT_OK){
			ColleagueListItem entity = (ColleagueListItem)data.getSerializableExtra("chooseEntity");
			currentSelectedPerson = new ColleagueInfo();
			// The picker returns the user id as a string; it is parsed here and saved so the next
			// launch preselects the same approver.
			currentSelectedPerson.userId = Integer.parseInt(entity.getUserId());
			currentSelectedPerson.realName = entity.getName();
			//保存最后一次选择的人员。
			ConfigHelper.setOverWorkApprovePersonIndex(UserOverWorkApplication.this, currentSelectedPerson.userId);
			txtChoosedPerson.setText(entity.getName());
		}
	}
	
	@SuppressWarnings("deprecation")
	private void submitToServer(final String signParam, final String applicationParam) {
		// A single message and bundle are filled for whichever outcome happens, and each path
		// sends it once, including the two early returns.
		final Message message = submitHandler.obtainMessage();
		final Bundle bundle = new Bundle();
		NetworkInfo info = sockMan.getActiveNetworkInfo();
		if (info == null) {
			message.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(bundle);
			message.sendToTarget();
			return;
		}
		// Only connected networks whose type name is wifi, mobile or cellular in any letter case
		// pass, so "WIFI" passes while "ETHERNET" reports the network as unavailable.
		String typeName = info.getTypeName();
		if (!info.isConnected()
				|| (!typeName.toLowerCase().equals("wifi")
						&& !typeName.toLowerCase().equals("mobile") && !typeName
						.toLowerCase().equals("cellular"))) {
			message.what = 1;
			bundle.putString("signInInfo", "网络连接不可用，请稍后再试");
			message.setData(bundle);
			message.sendToTarget();
			return;
		}
		Boolean result = false;
		try {
			URL url;
			// The address is the configured web root, then the handler path resource, then the
			// client access key as the key query parameter.
			url = new URL(ConfigHelper.getServerWebRoot(UserOverWorkApplication.this)
					+ getResources().getString(R.string.server_overwork_apply_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection connection = null;
			if(ConfigHelper.getUseHttps(this)){
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				connection = httpsConn;
			}else{
				connection = (HttpURLConnection) url.openConnection();
			}
			// The timeout resources are in seconds and are multiplied by 1000, so "30" becomes
			// 30000 ms.
			connection.setConnectTimeout((Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000));
			connection.setReadTimeout((Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000));
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			// The boundary is "+++++"; each part opens with "--+++++" and the body ends with
			// "--+++++--".
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");

			// Two form parts are built: signInParam, then the JSON application; the last part's
			// closing CRLF comes from bottomContents.
			String top = "--+++++\r\nContent-Disposition: form-data; name=\"signInParam\";\r\n\r\n"
					+ signParam
					+ "\r\n" +
					"--+++++\r\nContent-Disposition: form-data; name=\"applicationParam\";\r\n\r\n"
					+ applicationParam;
			byte[] topContents = top.getBytes("UTF-8");
			byte[] bottomContents = "\r\n--+++++--\r\n".getBytes("UTF-8");

			connection.connect();

			OutputStream output = null;
			try {
				output = connection.getOutputStream();
				output.write(topContents);
				output.write(bottomContents);
				output.flush();
			} finally {
				DownloadHelper.safeClose(output);
			}

			// For error status codes, getInputStream below throws; the outer catch handles it and
			// the submit counts as failed.
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());

			InputStream inputStream = null;
	    	String rspString = "";
	    	try {
	    		inputStream = connection.getInputStream();
	    		
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						Math.max(1024, connection.getContentLength()));
				byte[] buffer = new byte[1024];
				int offset;
				// read returns -1 at end of stream, which ends the loop.
				while ((offset = inputStream.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, offset);
				}

				rspString = byteArrayOutputStream.toString("UTF-8");
	    	}finally {
				DownloadHelper.safeClose(inputStream);
			}
	    	
	    	Log.d(TAG, "got response from server");
	    	Log.d(TAG, rspString.substring(0, Math.min(256, rspString.length())));
	    	
	    	// The body must parse as a JSON object with a boolean "Result"; if it does not, the
	    	// exception is caught and the submit is reported as failed.
	    	JSONObject jsonResult = new JSONObject(rspString);

			// Success needs both HTTP 200 and Result true; otherwise result stays false and
			// message 1 is sent.
			if(responseCode == 200){
				if (jsonResult.getBoolean("Result")) {
					result = true;
				} 
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!result) {
			message.what = 1;
			bundle.putString("signInInfo", "提交失败，请重试");
		} else {
			message.what = 2; // 表明提交成功。
			bundle.putString("signInInfo", "提交成功");
		}
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * 处理加班申请的 Handler
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the thread is interrupted, the message is passed to the base handler without
			// acting on it.
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case 0:
				mainPd.show();
				break;
			case 1:// 提交失败
				mainPd.dismiss();
				Toast.makeText(UserOverWorkApplication.this,
						msg.getData().getString("signInInfo"),
						Toast.LENGTH_LONG).show();
				break;
			case 2:// 提交成功
				// The result intent hands signInParam back to the caller with RESULT_OK before the
				// activity finishes.
				Intent intent = new Intent();
				intent.putExtra("signInParam", signInParam);
				UserOverWorkApplication.this.setResult(RESULT_OK, intent);
				Toast.makeText(UserOverWorkApplication.this,
						msg.getData().getString("signInInfo"),
						Toast.LENGTH_LONG).show();
				String string = CurrentUser.getUserRealName() + "向您提交了加班审批请求。";
				// The command goes to the approver's user id with the text
				// "ReceiveOverWorkApplicationTask#", then applicationId, the applicant's id and
				// the notification sentence, joined by "#".
				OfflineMsgHelper.sendCmdBroadCast(UserOverWorkApplication.this,
						String.valueOf(currentSelectedPerson.userId),
						"ReceiveOverWorkApplicationTask#" + applicationId + "#"
								+ CurrentUser.getUserId() + "#"
								+ string);
				mainPd.dismiss();
				UserOverWorkApplication.this.finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Linear search that returns the first place whose id equals the argument, or null when none
	 * matches.
	 */
	private WorkSignInPlace getSignPlaceById(String id) {
		for (WorkSignInPlace w : mWorkSignInPlaceData)
			if (w.id.equals(id))
				return w;
		return null;
	}
}
