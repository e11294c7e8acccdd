/*
 * Loads the details of one overtime record, identified by the "pairid" intent extra, and shows
 * them. onCreate shows a spinner and runs initMyOverWorkInfo on MainActivity.cachedThreadPool.
 * That method POSTs a small multipart form to the server and parses the JSON reply into
 * OverWorkInfo objects in lOverWorkInfo. It then sends the handler message 1, which fills the
 * views from element 0, or message 2, which only dismisses the spinner. owApproveStateClick passes
 * the loaded approval fields to AppOverWorkApprovalInfo, and showRemarkClick expands or collapses
 * the remark section.
 */
package net.pelvonia.android.overwork;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.OverWorkInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OA-快速加班(My OverWork)的每个Item点击进来的详细界面
 * 
 */
public class AppOverWorkInfo extends BaseActivity {
	private static final String TAG = "AppOverWorkInfo";
	private static final SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

	/**加班信息列表*/
	private ArrayList<OverWorkInfo> lOverWorkInfo = new ArrayList<OverWorkInfo>();
	
	private TextView tv_owname;
	private TextView tv_owunitname;

	private TextView tv_owoverworktime;
	private TextView tv_owstarttime;
	private TextView tv_owendttime;

	private TextView tv_owsapprovestate;
	private TextView tv_owsapprovename;

	private EditText et_owremark;
	private RelativeLayout rl_owremark;
	private ImageView img_remark;
	private ImageView img_approve;

	private TextView tv_boottom;

	// 进度条
	private ProgressDialog pdg;
	
	/**
	 * Sent as the pairid query parameter; if it is empty, no request is made and the spinner is
	 * not dismissed.
	 */
	private String pairid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overwork_info);
		tv_owname = (TextView) this.findViewById(R.id.tv_owname);
		tv_owunitname = (TextView) this.findViewById(R.id.tv_owunitname);
		tv_owoverworktime = (TextView) this.findViewById(R.id.tv_owoverworktime);
		tv_owstarttime = (TextView) this
				.findViewById(R.id.tv_owstarttime);
		tv_owendttime = (TextView) this.findViewById(R.id.tv_owendttime);

		tv_owsapprovestate = (TextView) this
				.findViewById(R.id.tv_owsapprovestate);
		tv_owsapprovename = (TextView) this
				.findViewById(R.id.tv_owsapprovename);

		tv_boottom = (TextView) this.findViewById(R.id.tv_boottom);

		rl_owremark = (RelativeLayout) this.findViewById(R.id.rl_owremark);
		img_remark = (ImageView) this.findViewById(R.id.img_remark);
		img_approve = (ImageView) this.findViewById(R.id.img_approve);

		et_owremark = (EditText) this.findViewById(R.id.et_owremark);

		// 进度条初始化
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细加班数据，请稍候...");
		pdg.setCancelable(false); // 对话框不可取消点击

		pdg.show();

		// 导航栏的返回按钮
		final ImageButton btnBack = (ImageButton) this
				.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppOverWorkInfo.this.finish();
			}
		});

		// 获取传过来加班信息(OverWorkInfos)id
		Intent intent = getIntent();
		pairid = intent.getStringExtra("pairid");

		if (!pairid.isEmpty()) {
			// 异步方式获取加班详细信息
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initMyOverWorkInfo();
				}
			});
		}
	}

	/**
	 * [Button Click]加班备注Click
	 * 
	 * @param view
	 */
	public void showRemarkClick(View view) {
		// A collapsed (GONE) remark section expands with an up arrow and hides tv_boottom. Any
		// other visibility collapses it and shows tv_boottom again.
		if (rl_owremark.getVisibility() == View.GONE) {
			img_remark.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
			rl_owremark.setVisibility(View.VISIBLE);

			tv_boottom.setVisibility(View.GONE);
		} else {
			img_remark.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
			rl_owremark.setVisibility(View.GONE);

			tv_boottom.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * [Button Click]加班审核状态Click
	 * 
	 * @param view
	 */
	public void owApproveStateClick(View view) {
		// 数据未加载成功时不跳转
		if (lOverWorkInfo.isEmpty()) {
			return;
		}
		// The "无需审批" state has no detail page to open; the handler also hides img_approve for it,
		// so the row shows no arrow.
		if (!lOverWorkInfo.get(0).ApproveState.equals("无需审批")) {
			Intent intent = new Intent();
			intent.setClass(this, AppOverWorkApprovalInfo.class);

			// These four extras are exactly the keys AppOverWorkApprovalInfo reads in its
			// onCreate.
			intent.putExtra("ApproveState", lOverWorkInfo.get(0).ApproveState);
			intent.putExtra("ApproveName", lOverWorkInfo.get(0).ApproveName);
			intent.putExtra("RefuseReason", lOverWorkInfo.get(0).RefuseReason);
			intent.putExtra("ApplyExplain", lOverWorkInfo.get(0).ApplyExplain);
			startActivity(intent);
		}
	}

	// 加班开始的时间
	private String OWStartTime;

	// 从后台获取数据后的Handler消息处理
	private Handler searchOverWorkListHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 停止线程后不执行handler消息处理
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: // 显示加载框
					pdg.show();
					break;
				case 1: // 页面数据加载
					// The pattern keeps at most two decimals and drops trailing zeros, so 2.5
					// shows "2.5 小时", 3.0 shows "3 小时" and 1.333 shows "1.33 小时".
					NumberFormat nf = new DecimalFormat("0.##");// 最多保留小数点后两位
					tv_owname.setText(lOverWorkInfo.get(0).ApplyUserName);
					tv_owunitname.setText(lOverWorkInfo.get(0).UnitName);

					et_owremark.setText(lOverWorkInfo.get(0).Remark);

					tv_owoverworktime.setText(nf.format(lOverWorkInfo.get(0).OverWorkTime) + " 小时");

					tv_owstarttime.setText(OWStartTime);
					tv_owendttime.setText(lOverWorkInfo.get(0).OWEndDateTime);

					tv_owsapprovestate.setText(lOverWorkInfo.get(0).ApproveState);
					tv_owsapprovename.setText(lOverWorkInfo.get(0).ApproveName);
					
					// Maps the state to a colour: "审批中" uses the late colour, "审批不通过" red and
					// "审批通过" the success colour, while "无需审批" hides the arrow instead.
					if (tv_owsapprovestate.getText().equals("无需审批")) {
						img_approve.setVisibility(View.GONE);
					} else if (tv_owsapprovestate.getText().equals("审批中")) {
						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_attendance_title_late));
					} else if (tv_owsapprovestate.getText().equals("审批不通过")) {
						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_light_red_ui_title));
					} else if (tv_owsapprovestate.getText().equals("审批通过")) {
						tv_owsapprovestate.setTextColor(getResources().getColor(
								R.color.a_oa_overwork_title_success));
					}

					pdg.dismiss();
					break;
				// Failure path from initMyOverWorkInfo: the views keep their layout contents and
				// only the spinner closes.
				case 2: // 加载失败，关闭加载框
					pdg.dismiss();
					break;
				default:
					break;
				}
			}

			super.handleMessage(msg);
		}

	};
	/**
	 * 从服务器获取加班详细信息
	 */
	private void initMyOverWorkInfo() {
		// Stays false unless the reply is HTTP 200, Result is true and at least one item was
		// parsed. Any exception on the way, such as a missing JSON key or a network error, also
		// leaves it false.
		Boolean tag = false;
		try {
			// ////////////////////////
			// 服务器端URL
			// ////////////////////////
			final URL url = new URL(
					ConfigHelper.getServerWebRoot(this)
							+ getResources().getString(
									R.string.server_overwork_info_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&uid=" + CurrentUser.getUserId() + "&pairid="
							+ pairid);
			// ////////////////////////
			// 打开连接
			// ////////////////////////
			final HttpURLConnection conn;
			// For HTTPS, when the server_real_https string resource does not parse as true,
			// ToolHelper.trustAllHosts() is called and the connection's hostname verifier is set
			// to ToolHelper.DO_NOT_VERIFY.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				final HttpsURLConnection conns = (HttpsURLConnection) url
						.openConnection();
				conn = conns;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					conns.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The resources hold seconds, so a value of "30" gives a 30000 ms timeout.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000); // in milliseconds
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			// ////////////////////////
			// 在POST请求的Request Header设置多部份表单提交 - 多部份RFC2388
			// ////////////////////////
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is one part, --+++++ CRLF, the Content-Disposition line for name
			// "getOverWorklist" with a trailing semicolon, a blank line and the text
			// IWantToGetOverWorkList. It ends with end_data, which is CRLF --+++++-- CRLF.
			final String boundary = "+++++";
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			// ////////////////////////
			// 准备设定多部份表单的内容
			// ////////////////////////
			final String part1Name = "getOverWorklist"; // 客户端动作
			final String part1Message = "IWantToGetOverWorkList"; // 消息内容
			final String multipartFormLinef = "\r\n";
			final StringBuilder sb1 = new StringBuilder();
			sb1.append("--");
			sb1.append(boundary);
			sb1.append(multipartFormLinef);
			sb1.append("Content-Disposition: form-data; name=");
			sb1.append("\"" + part1Name + "\";");
			sb1.append(multipartFormLinef); // Form Value与Headers，需要用再空一行隔开。
			sb1.append(multipartFormLinef);
			sb1.append(part1Message);
			final byte[] form_data1 = sb1.toString().getBytes("UTF-8");

			// 准备设置未尾所需要的byte[](Multi-part Form Data File)
			final byte[] end_data = (multipartFormLinef + "--" + boundary + "--"
					+ multipartFormLinef).getBytes("UTF-8"); // 未尾

			// 连接(HTTP/1.1协议)
			conn.connect();

			OutputStream os = null;
			try {
				os = conn.getOutputStream();
				os.write(form_data1);
				os.write(end_data);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// ////////////////////////
			// 取得返回代码
			// ////////////////////////
			final int respCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + respCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			// ////////////////////////
			// 取出服务器回传内容string
			// ////////////////////////
			String responseString;
			InputStream is = null;
			try {
				is = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes at least.
				final ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.max(
						1024, conn.getContentLength()));
				final byte[] buffer = new byte[1024];
				while (true) {
					final int count = is.read(buffer);
					// read returns -1 at end of stream; a 0 also ends the loop.
					if (count <= 0)
						break;
					bos.write(buffer, 0, count);
				}
				responseString = bos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			// ////////////////////////
			// 显示回传内容
			// ////////////////////////
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, so long replies do not flood the log.
			Log.d(TAG, responseString
					.substring(0, Math.min(256, responseString.length())));
			final JSONObject jsonRootObject = new JSONObject(responseString);

			// 获取加班开始时间
			OWStartTime = jsonRootObject.getString("OWStartDateTime");

			if (respCode == HttpURLConnection.HTTP_OK) {
				if (jsonRootObject.getBoolean("Result")) {
					// OverWorkListDate holds the array as a JSON string, so it is parsed a second
					// time.
					JSONArray jsonArray = new JSONArray(
							jsonRootObject.getString("OverWorkListDate"));

					String remark;//备注
					String sState;
					for (int i = 0; i < jsonArray.length(); i++) {
						// 声明一个JSONObject来解析JSONArray中的每个信息对象
						final JSONObject jsonObject = jsonArray.getJSONObject(i);
						final OverWorkInfo overWorkInfo = new OverWorkInfo();
						overWorkInfo.ApplyUserName = jsonObject.getString("ApplyUserName");
						overWorkInfo.UnitName = jsonObject.getString("UnitName");
						overWorkInfo.OverWorkTime = jsonObject.getDouble("OverWorkTime");
						overWorkInfo.OWEndDateTime = jsonObject.getString("OWEndDateTime");
						overWorkInfo.ApproveState = jsonObject.getString("ApproveState");
						overWorkInfo.ApproveName = jsonObject.getString("ApproveName");
						
						// sState is reused for three fields in turn: refusal reason, sign-in state
						// and explanation. An empty refusal reason becomes "没有理由".
						sState = jsonObject.getString("RefuseReason");
	                    if (sState.isEmpty()) {
	                        sState = "没有理由";
	                    }
						overWorkInfo.RefuseReason = sState;
						
						remark = jsonObject.getString("Remark");
						if (remark.isEmpty()) {
							remark = "没有备注";
						}
						overWorkInfo.Remark = remark;
						
						// 对于职员是否为临时要进行状态判断，临时职员的说明取备注
						sState = jsonObject.getString("SignInState");
						// For "临时" the explanation is the remark after its default was applied. An
						// empty remark therefore gives the explanation "没有备注", not "没有说明".
						if (sState.equals("临时")) {
							sState = remark;
						} else {
							sState = jsonObject.getString("ApplyExplain");
						}

						if (sState.isEmpty()) {
							sState = "没有说明";
						}
						overWorkInfo.ApplyExplain = sState;

						overWorkInfo.SignInState = jsonObject.getString("SignInState");

						lOverWorkInfo.add(overWorkInfo);
					}

					// 添加成功
					tag = !lOverWorkInfo.isEmpty();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Message 2 only dismisses the spinner. Message 1 reads element 0, so it is sent only when
		// the list is non-empty.
		if (!tag) {
			searchOverWorkListHandler.sendEmptyMessage(2);
			return;
		}

		Message msg = searchOverWorkListHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget(); // 发送
	}

	/**
	 * ParsePosition makes parse return null instead of throwing, and the input is then returned
	 * unchanged, so "abc" comes back as "abc". A lenient parse rolls out-of-range fields over, so
	 * a seconds field of 61 is formatted as 01 with the minute advanced by one.
	 */
	public static String dateToStrLong(String dates) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = formatter.parse(dates, new ParsePosition(0));
		return date == null ? dates : formatter.format(date);
	}

}
