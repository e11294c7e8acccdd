/*
 * Shows the current user's leave applications for one year and month, with counts of pending,
 * approved and rejected ones that also act as filters. Loads run on MainActivity.cachedThreadPool.
 * initMyLeaveList stores the server's rows in list and sends message 1. Handling that message on
 * the main thread binds the adapter and starts initMyLeaveTjInfo, which stores three counts in
 * listtj and sends message 2 to paint the counters. A failed load in either method sends message
 * 3, which only closes the progress dialog. The counter clicks filter list locally through message
 * 4, so they depend on a list load that has already finished.
 */
package net.pelvonia.android.leave;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.LeaveListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLeaveList extends BaseActivity {
	private static final String TAG = "AppLeaveList";
	private LinearLayout ll_YearMonth, ll_pending, ll_successPend, ll_failurePned, ll_Hint, ll_List;
	private TextView tv_qyear, tv_qmonth, tv_pending, tv_failurepend, tv_successpend;
	private ListView ls;
	private TextView tv_Select1, tv_Select2, tv_Select3, tv_HintDate;
	private String queryyear, querymonth;
	private ProgressDialog pdg;

	private int isClickQuery = 0; // 查询按钮点击标记(默认0 查询全部申请 1 查询正在审批 2 查询审批通过 3
									// 查询审批不通过)
	private int IsEmpty = 0;
	/**
	 * list holds every row of the loaded month and is replaced as a whole on each successful load.
	 * listquery holds the filtered copy built by message 4, with tv_number renumbered from 1.
	 */
	private List<Map<String, Object>> list, listquery;
	/**
	 * Counts in the order pending, approved, rejected. The list starts empty, so message 2 must
	 * only follow a successful initMyLeaveTjInfo, which fills it first.
	 */
	List<Integer> listtj = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_list);
		ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
		tv_pending = (TextView) findViewById(R.id.tv_pending);
		tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
		tv_successpend = (TextView) findViewById(R.id.tv_successpend);
		ll_pending = (LinearLayout) findViewById(R.id.ll_pending);
		ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);
		ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);
		ll_Hint = (LinearLayout) findViewById(R.id.ll_Hint);
		tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
		tv_Select1 = (TextView) findViewById(R.id.tv_select1);
		tv_Select2 = (TextView) findViewById(R.id.tv_select2);
		tv_Select3 = (TextView) findViewById(R.id.tv_select3);
		ll_List = (LinearLayout) findViewById(R.id.ll_List);
		ls = (ListView) findViewById(R.id.app_leave_list_item);
		// Shown before the first load and closed by message 1, 3 or 4. setCancelable(false) keeps
		// it up until one of those arrives.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载请假数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		// Year and month passed by the caller take priority; without extras the current month in
		// GMT+8 is used.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			queryyear = bundle.getString("qyear"); // 获取字符串的值
			querymonth = bundle.getString("qmonth");
		} else {
			Time t = new Time("GMT+8");
			t.setToNow(); // 取得系统时间
			int year = t.year;
			// Time.month is zero-based, so in March t.month is 2 and querymonth becomes "3".
			int month = t.month + 1;
			queryyear = String.valueOf(year).toString(); // 整数转换成字符串
			querymonth = String.valueOf(month).toString(); // 整数转换成字符串
		}

		tv_qyear.setText(queryyear + "年");
		tv_qmonth.setText(querymonth + "月");
		ImageButton btnRight = (ImageButton) findViewById(R.id.right_btn);
		btnRight.setOnTouchListener(ToolHelper.TouchDark);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AppLeaveList.this, AppLeaveApply.class);
				// Request code 143 is matched in onActivityResult to reload after a new
				// application is submitted.
				AppLeaveList.this.startActivityForResult(i, 143);

			}

		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener()

		{
			@Override
			public void onClick(View v) {
				finish();

			}

		});

		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(AppLeaveList.this, DialogHistoryList.class);
				// Opens the month picker with the current year; its answer comes back under
				// request code 1043 carrying qyear and qmonth.
				i.putExtra("stype", "1");
				i.putExtra("qyear", queryyear);
				AppLeaveList.this.startActivityForResult(i, 1043);

			}

		});

		// The HTTP request must run off the main thread; its result returns only through
		// searchAttendanceListHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initMyLeaveList();
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful new application, OfflineMsgHelper refreshes its counters. The query
		// then resets to today's month so the new entry is shown.
		if (requestCode == 143 && resultCode == RESULT_OK) {
			OfflineMsgHelper.updateAttandenceModuleNum(AppLeaveList.this, 6, 3);
			OfflineMsgHelper.updateHomePageNum(AppLeaveList.this, 6, 3);
			Time t = new Time("GMT+8");
			t.setToNow(); // 取得系统时间
			int year = t.year;
			int month = t.month + 1;
			queryyear = String.valueOf(year).toString(); // 整数转换成字符串
			querymonth = String.valueOf(month).toString(); // 整数转换成字符串

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initMyLeaveList();
				}
			});
		}

		if (requestCode == 1043 && resultCode == RESULT_OK) {
			// With no result data the previous year and month are kept, but the list is still
			// reloaded.
			if (data != null) {
				queryyear = data.getStringExtra("qyear"); // 获取字符串的值
				querymonth = data.getStringExtra("qmonth");
			}

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					initMyLeaveList();
				}
			});
		}
	}

	/**
	 * 审批中
	 * 
	 * @param view
	 */
	public void onPendingClick(View view) {
		// A counter whose text is "0" is ignored, so clicking an empty category neither shows the
		// spinner nor replaces the list.
		if (!tv_pending.getText().toString().equals("0")) {
			isClickQuery = 1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					// Message 0 shows the dialog and message 4 then filters. Both go to the same
					// main-thread queue in this order, so the dialog appears before filtering and
					// is dismissed at its end.
					searchAttendanceListHandler.sendEmptyMessage(0);
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle b = new Bundle();
					// SearchType 0 selects "审批中" in case 4; the isClickQuery value set above uses
					// a different numbering (1 here).
					b.putInt("SearchType", 0);
					msg.setData(b);
					msg.sendToTarget();
				}
			});

		}
	}

	/**
	 * 审批未通过
	 * 
	 * @param view
	 */
	public void onFailurePnedClick(View view) {
		if (!tv_failurepend.getText().toString().equals("0")) {
			isClickQuery = 3;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);

			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					searchAttendanceListHandler.sendEmptyMessage(0);
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle b = new Bundle();
					// SearchType 2 selects "审批不通过" in case 4.
					b.putInt("SearchType", 2);
					msg.setData(b);
					msg.sendToTarget();
				}
			});

		}
	}

	/**
	 * 审批通过
	 * 
	 * @param view
	 */
	public void onSuccessPendClick(View view) {
		if (!tv_successpend.getText().toString().equals("0")) {
			isClickQuery = 2;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					searchAttendanceListHandler.sendEmptyMessage(0);
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle b = new Bundle();
					// SearchType 1 selects "审批通过" in case 4.
					b.putInt("SearchType", 1);
					msg.setData(b);
					msg.sendToTarget();
				}
			});

		}
	}

	/**
	 * 操作结果处理
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {

				case 0:
					pdg.show();
					break;

				case 1:
					// Binds the full month list; any earlier filter is discarded.
					ls.setAdapter(new LeaveListAdpter(AppLeaveList.this, list));

					// The listener reads "id" from whichever adapter is bound at click time, so it
					// keeps working after message 4 swaps in filtered rows.
					ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> adapter,
								View view, int position, long id) {
							HashMap<String, String> map = (HashMap<String, String>) adapter
									.getItemAtPosition(position);
							String id1 = map.get("id").toString();
							Intent i = new Intent();
							i.setClass(AppLeaveList.this, UserLeaveInfo.class);
							i.putExtra("applicationId", id1);
							AppLeaveList.this.startActivity(i);
						}
					});

					// Counts are fetched only after the list arrives, so they use the year and
					// month the server returned in that response.
					MainActivity.cachedThreadPool.execute(new Runnable() {
						public void run() {
							initMyLeaveTjInfo();
						}
					});
					if (IsEmpty == 1) {
						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);
					} else {
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);

					}
					pdg.dismiss();

					OfflineMsgHelper.requestMyCurrentLocation(AppLeaveList.this);
					break;

				case 2:
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);

					// All three counters are reset before the new values are applied, so a
					// category that dropped to zero loses its earlier colour and number.
					ll_pending.setBackgroundColor(getResources().getColor(
							R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources().getColor(
							R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(
							R.color.a_oa_attendance_overvieww_number_color));
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					tv_qyear.setText(queryyear + "年");
					tv_qmonth.setText(querymonth + "月");

					// Example: counts 2, 0, 1 give a coloured pending counter showing "2", an
					// approved counter left at default "0", and a coloured rejected counter
					// showing "1".
					if (listtj.get(0) > 0) {
						ll_pending.setBackgroundColor(getResources().getColor(
								R.color.a_oa_pending));
						tv_pending.setText(listtj.get(0).toString());
					}

					if (listtj.get(1) > 0) {
						ll_successPend.setBackgroundColor(getResources()
								.getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}

					if (listtj.get(2) > 0) {
						ll_failurePned.setBackgroundColor(getResources()
								.getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}

					break;
				case 3:
					// A failed load only closes the dialog; the previously shown list and counters
					// stay as they were.
					pdg.dismiss();
					break;
				case 4:
					int SearchType = msg.getData().getInt("SearchType");

					String searchState = "";
					// An unknown SearchType leaves searchState as "", which matches no row whose
					// state is non-empty.
					switch (SearchType) {
					case 0:
						searchState = "审批中";

						break;
					case 1:
						searchState = "审批通过";

						break;
					case 2:
						searchState = "审批不通过";

						break;

					}

					List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
					int ii = 1;
					String ni = "";
					// Example: rows in states pending, approved, pending filtered by pending give
					// two rows numbered "1" and "2", each keeping its original id.
					for (int i = 0; i < list.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						if (list.get(i).get("tv_lapprovestate")
								.equals(searchState)) {
							ni = String.valueOf(ii);
							map.put("id", list.get(i).get("id"));
							map.put("tv_number", ni);
							// Kept blank, as in initMyLeaveList, so filtered rows carry the same
							// keys as loaded ones.
							map.put("tv_userName", "");
							map.put("tv_leavetype",
									list.get(i).get("tv_leavetype"));
							map.put("tv_leavetime",
									list.get(i).get("tv_leavetime"));
							map.put("tv_lapprovestate",
									list.get(i).get("tv_lapprovestate"));
							map.put("tv_reasons",
									list.get(i).get("tv_reasons"));
							map.put("tv_approvalGroup",
									list.get(i).get("tv_approvalGroup"));
							map.put("tv_lmonthday",
									list.get(i).get("tv_lmonthday"));
							list1.add(map);
							ii = ii + 1;
						}
					}
					listquery = list1;
					ls.setAdapter(new LeaveListAdpter(AppLeaveList.this,
							listquery));

					pdg.dismiss();
					break;

				}

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 获取当前用户请假列表
	 */
	private void initMyLeaveList() {
		Boolean ret = false;
		try {
			// The user id, year and month travel in the query string; the request body below
			// carries only a fixed form field.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_leave_list_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
					+ CurrentUser.getUserId() + "&nyear=" + queryyear + "&nmonth="
					+ querymonth);

			HttpURLConnection con = null;
			// When HTTPS is configured, the resource flag server_real_https decides whether the
			// two ToolHelper calls below replace the default certificate and host-name checks for
			// this connection.
			if (ConfigHelper.getUseHttps(this)) {
				final String realHttps = getString(R.string.server_real_https);
				if (!Boolean.parseBoolean(realHttps)) {
					// Trust any certificates even if non-signed.
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsCon = (HttpsURLConnection) url
						.openConnection();

				if (!Boolean.parseBoolean(realHttps)) {
					httpsCon.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				con = httpsCon;
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			// The resource values are in seconds and become milliseconds here. A non-numeric
			// resource throws NumberFormatException, which the outer catch turns into message 3.
			final int connectionTimeout = Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000;
			final int readTimeout = Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000;

			con.setConnectTimeout(connectionTimeout);
			con.setReadTimeout(readTimeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");

			// The body becomes "--+++++\r\nContent-Disposition: form-data;
			// name=\"getLeavelist\";\r\n\r\nIWantToGetLeaveList" followed by the closing
			// "\r\n--+++++--\r\n" from endBytes.
			final String boundary = "+++++";
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			final String prefix = "--", end = "\r\n";
			final String formCode = "getLeavelist";
			String uppermsg = "IWantToGetLeaveList";
			String updatemsg = "";

			StringBuilder sb = new StringBuilder();
			sb.append(prefix);
			sb.append(boundary);
			sb.append(end);
			sb.append("Content-Disposition: form-data; name=\"").append(
					formCode).append("\";");
			sb.append(end);
			sb.append(end);
			sb.append(uppermsg);
			updatemsg = sb.toString();

			byte[] buffer = updatemsg.getBytes("UTF-8");
			byte[] endBytes = (end + prefix + boundary + prefix + end)
					.getBytes("UTF-8");
			con.connect();

			OutputStream out = null;
			try {
				out = con.getOutputStream();
				out.write(buffer);
				out.write(endBytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			// Read before the body. For error status codes HttpURLConnection.getInputStream throws
			// IOException, which also ends in message 3.
			final int responseCode = con.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + con.getHeaderFields());
			InputStream in = null;
			String jsonString = null;
			try {
				in = con.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes and grows as needed.
				final int estimatedSize = Math
						.max(1024, con.getContentLength());
				ByteArrayOutputStream bo = new ByteArrayOutputStream(
						estimatedSize);
				byte[] buf = new byte[1024];
				int size = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((size = in.read(buf)) > 0) {
					bo.write(buf, 0, size);
				}
				jsonString = bo.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so a short response is logged whole without
			// an out-of-range substring.
			final int samplesize = Math.min(256, jsonString.length());
			Log.d(TAG, jsonString.substring(0, samplesize));

			JSONObject jsonObject = new JSONObject(jsonString);
			List<Map<String, Object>> list1 = new ArrayList<Map<String, Object>>();
			// A successful load needs both HTTP 200 and Result true. A missing JSON key throws
			// JSONException and is treated as a failure.
			if (responseCode == HttpURLConnection.HTTP_OK
					&& jsonObject.getBoolean("Result")) {
				// The server's year and month overwrite the query fields. The header in message 2
				// and the follow-up count request then use these values.
				queryyear = String.valueOf(jsonObject.getInt("qyear"));
				querymonth = String.valueOf(jsonObject.getInt("qmonth"));
				IsEmpty = jsonObject.getInt("IsEmpty");
				if (IsEmpty == 1) {
					// LeaveList is read as a string and parsed again as a JSONArray.
					JSONArray dataList = new JSONArray(
							jsonObject.getString("LeaveList"));
					for (int i = 0; i < dataList.length(); i++) {

						// Display numbers start at 1, so the third array element shows "3".
						String ni = String.valueOf(i + 1);
						JSONObject obj = dataList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", obj.getString("id"));
						map.put("tv_number", ni);
						map.put("tv_userName", "");
						map.put("tv_leavetype", obj.getString("tv_leavetype"));
						map.put("tv_leavetime", obj.getString("tv_leavetime"));
						map.put("tv_lapprovestate",
								obj.getString("tv_lapprovestate"));
						map.put("tv_reasons", obj.getString("tv_reasons"));
						String groupid = obj.getString("approvalIDGroup");
						String GroupName = "";
						// An empty approver group is shown as "无" without a database lookup.
						if (groupid.equals("")) {
							GroupName = "无";

						} else {
							// Every "|" character is stripped before the lookup; for example
							// "|12|" becomes "12".
							String pidstr = groupid.replace("|", "");
							GroupName = getUserName(pidstr);
						}
						map.put("tv_approvalGroup", GroupName);
						map.put("tv_lmonthday", obj.getString("tv_lmonthday"));
						list1.add(map);
					}
				}

				// list is replaced only on success. When IsEmpty is not 1 it becomes an empty
				// list, and message 4 then finds nothing to show.
				list = list1;
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any caught exception or rejected response leaves ret false, so only message 3 is sent
		// and list keeps its earlier contents.
		if (ret == false) {
			searchAttendanceListHandler.sendEmptyMessage(3);
			return;
		}

		Message msgDownload = searchAttendanceListHandler.obtainMessage();
		msgDownload.what = 1;
		msgDownload.sendToTarget();
	}
	
	/**
	 * 获取当前用户请假数量统计
	 */
	private void initMyLeaveTjInfo() {
		// Sends the same request and form body as initMyLeaveList, but to
		// server_leave_main_info_handler with the query named qyear and qmonth. It is started only
		// from message 1.
		Boolean ret = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_leave_main_info_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid="
					+ CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth="
					+ querymonth);

			HttpURLConnection con = null;
			if (ConfigHelper.getUseHttps(this)) {
				final String realHttps = this.getString(R.string.server_real_https);
				if (!Boolean.parseBoolean(realHttps)) {
					// Trust any certificates even if non-signed.
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsCon = (HttpsURLConnection) url
						.openConnection();

				if (!Boolean.parseBoolean(realHttps)) {
					httpsCon.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}

				con = httpsCon;
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			final int connectionTimeout = Integer.parseInt(this
					.getString(R.string.chat_upload_connection_timeout)) * 1000;
			final int readTimeout = Integer.parseInt(this
					.getString(R.string.chat_upload_read_timeout)) * 1000;

			con.setConnectTimeout(connectionTimeout);
			con.setReadTimeout(readTimeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");

			final String boundary = "+++++";
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			final String prefix = "--", end = "\r\n";
			final String formCode = "getLeavelist";
			String uppermsg = "IWantToGetLeaveList";
			String updatemsg = "";

			StringBuilder sb = new StringBuilder();
			sb.append(prefix);
			sb.append(boundary);
			sb.append(end);
			sb.append("Content-Disposition: form-data; name=\"").append(
					formCode).append("\";");
			sb.append(end);
			sb.append(end);
			sb.append(uppermsg);
			updatemsg = sb.toString();

			byte[] buffer = updatemsg.getBytes("UTF-8");
			byte[] endBytes = (end + prefix + boundary + prefix + end)
					.getBytes("UTF-8");
			con.connect();

			OutputStream out = null;
			try {
				out = con.getOutputStream();
				out.write(buffer);
				out.write(endBytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			final int responseCode = con.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + con.getHeaderFields());
			InputStream in = null;
			String jsonString = null;
			try {
				in = con.getInputStream();
				final int estimatedSize = Math
						.max(1024, con.getContentLength());
				ByteArrayOutputStream bo = new ByteArrayOutputStream(
						estimatedSize);
				byte[] buf = new byte[1024];
				int size = 0;
				while ((size = in.read(buf)) > 0) {
					bo.write(buf, 0, size);
				}
				jsonString = bo.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			final int samplesize = Math.min(256, jsonString.length());
			Log.d(TAG, jsonString.substring(0, samplesize));

			JSONObject jsonObject = new JSONObject(jsonString);

			if (responseCode == HttpURLConnection.HTTP_OK
					&& jsonObject.getBoolean("Result")) {
				int Pending = jsonObject.getInt("Pending");
				int FailurePend = jsonObject.getInt("FailurePend");
				int SuccessPend = jsonObject.getInt("SuccessPend");
				// Stored as pending, approved, rejected, which differs from the order the values
				// are read in. Message 2 relies on these exact indexes.
				List<Integer> tj = new ArrayList<Integer>();
				tj.add(Pending);
				tj.add(SuccessPend);
				tj.add(FailurePend);
				listtj = tj;

				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure listtj keeps its previous counts and message 2 is not sent.
		if (ret == false) {
			searchAttendanceListHandler.sendEmptyMessage(3);
			return;
		}

		Message msgDownload = searchAttendanceListHandler.obtainMessage();
		msgDownload.what = 2;
		msgDownload.sendToTarget();
	}
	
	/**
	 * 通过用户OID得到用户姓名
	 * 
	 * @param pstr 用户OID
	 */

	private String getUserName(String pstr) {
		// Looks up the given user ids and joins the real names with "、". It returns "" when no
		// colleague matches.
		String userName = "";
		List<ColleagueInfo> myColleagueInfo = DBManager.getInstance(this)
				.queryColleagueByUserIds(pstr);
			if (myColleagueInfo.size() > 0) {
				for (ColleagueInfo myColleague : myColleagueInfo) {
					userName = userName + myColleague.realName + "、";
				}
				// Drops the trailing separator: names A and B build "A、B、", which becomes "A、B".
				userName = userName.substring(0, userName.length() - 1);
			}

		return userName;
	}
}
