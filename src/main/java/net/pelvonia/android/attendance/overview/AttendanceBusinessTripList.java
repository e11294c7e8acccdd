/*
 * Shows one day's business-trip attendance records in a list. onCreate reads the day and weekday
 * text from the launching intent, shows a spinner the user cannot cancel, and hands
 * initAttendanceListO to the shared thread pool. That method POSTs to the server, turns the JSON
 * array into one map per record, and stores the maps in listInfoMap. It then sends message 1 on
 * success or 2 on failure to searchAttendanceListHandler. The handler, on the main thread, binds
 * the maps to the ListView through the adapter or shows an error toast, and dismisses the spinner
 * in both cases. getUserName turns approver ID strings into display names from the local colleague
 * database.
 */
package net.pelvonia.android.attendance.overview;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

import net.pelvonia.android.adapters.AttendanceBusinessTripListAdpter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttendanceBusinessTripList extends BaseActivity {
	private static final String TAG = "AttendanceBusinessTrip";
	private ListView listInfo;
	/**
	 * Holds one map per trip record, keyed by the names the adapter reads. It is written on the
	 * worker thread and read by the handler only after the success message has been sent.
	 */
	private List<Map<String, Object>> listInfoMap;
	private TextView tv_nowWeekDay;
	private TextView tv_nowDate;
	private String nowWeekDay = "";
	private String nowDate = "";
	/**
	 * The spinner stays up from onCreate until the handler dismisses it on message 1 or 2.
	 */
	private ProgressDialog pdg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_attendance_businesstrip_list);
		listInfo = (ListView) this
				.findViewById(R.id.app_attendance_businesstrip_list_item);
		tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);

		// 加载LoadingDialog
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		// 是否可退出
		pdg.setCancelable(false);
		pdg.show();

		// The launching intent must carry nowWeekDay and nowDate extras, otherwise this throws.
		// nowDate is expected in the 年/月/日 form that initAttendanceListO converts for the query.
		Bundle bundle = getIntent().getExtras();
		nowWeekDay = bundle.getString("nowWeekDay");
		nowDate = bundle.getString("nowDate");

		final ImageButton btnBackButton = (ImageButton) findViewById(R.id.btn_back);
		// 触摸效果
		btnBackButton.setOnTouchListener(ToolHelper.TouchDark);
		btnBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 回退
				finish();
			}
		});

		// 初始化资源
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// The network request runs off the main thread, and its results come back only
				// through searchAttendanceListHandler.
				initAttendanceListO();
			}
		});
	}

	/*
	 * 获取考勤记录
	 */
	private void initAttendanceListO() {

		// Stays true unless the whole response is parsed, so any exception, a non-200 status or
		// Result false ends in message 2.
		boolean isError = true;

		try {
			// 截取标准化日期

			String qDate = nowDate.replace("年", "-").replace("月", "-")
					.replace("日", "");

			// qDate turns Y年M月D日 into Y-M-D by replacing 年 and 月 with dashes and dropping 日. The
			// URL is the configured web root plus the handler path, with the access key, that date
			// and the org ID as query parameters.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_attendance_businesstrip_list_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&qdate=" + qDate + "&orgid="
					+ ConfigHelper.getCloudOAOrgId(this));

			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(AttendanceBusinessTripList.this)) {
				// trust all https certificates
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Both timeouts are kept in seconds in string resources and multiplied by 1000 to get
			// milliseconds; a non-numeric value throws and is reported as a failure.
			conn.setConnectTimeout(1000 * Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer
					.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			//content/data
			byte[] head = ("--" + "+++++"+ "\r\n"
					+"Content-Disposition: form-data; name=\""+ "getAttandenceBusinessTripList"+ "\";"+ "\r\n"+ "\r\n" + "IWantToGetAttandenceBusinessTripList").getBytes("UTF-8");
			// The body is a single multipart part with a fixed field name and value, framed by the
			// +++++ boundary declared in Content-Type. head opens the part and tail closes the
			// whole body.
			byte[]tail = ("\r\n--" +"+++++" + "--" + "\r\n").getBytes("UTF-8");
			conn.connect();

			InputStream inputStream = null;
			OutputStream out = null;
			try {
				// The body must be written and the stream closed before getResponseCode, which
				// completes the request and waits for the reply.
				out = conn.getOutputStream();
				out.write(head);
				out.write(tail);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}

			int httpPostCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + httpPostCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String httpPostResult;
			try {
				// For error statuses, HttpURLConnection.getInputStream throws, so such replies go
				// straight to the catch block and end as message 2.
				inputStream = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes; a reply announcing 5000 bytes starts at 5000.
				ByteArrayOutputStream result = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] readBuffer = new byte[1024];
				int read = 0;
				while ((read = inputStream.read(readBuffer)) > 0) {
					result.write(readBuffer, 0, read);
				}
				httpPostResult = result.toString("UTF-8");
			}
			finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d(TAG, "got response from server");
			// Logs only the first 256 characters, so long replies do not flood the log.
			Log.d(TAG, httpPostResult.substring(0, Math.min(256, httpPostResult.length())));
			JSONObject jsonObj =new JSONObject(httpPostResult);

			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

			// The body is parsed before the status is checked. Only a 200 with Result true fills
			// the list.
			if (httpPostCode == 200) {
				if (jsonObj.getBoolean("Result")) {
					// The list arrives as a string that holds a JSON array. getString and getInt
					// throw if any record lacks a key, and that throw drops the whole list.
					JSONArray mArray = new JSONArray(jsonObj.getString("AttendanceBusinessTripList"));
					for (int i = 0; i < mArray.length(); i++) {
						String no = String.valueOf(i + 1);
						JSONObject tripItem = mArray.getJSONObject(i);
						Map<String, Object> map_list = new HashMap<String, Object>();

						map_list.put("tv_userName",tripItem.getString("tv_userName"));
						map_list.put("tv_sumDay", tripItem.getString("tv_sumDay"));
						map_list.put("tv_userGroup",tripItem.getString("tv_userGroup"));
						map_list.put("tv_reasons", tripItem.getString("tv_reasons"));
						map_list.put("tv_address", tripItem.getString("tv_address"));
						map_list.put("tv_applyState",tripItem.getString("tv_applyState"));

						//同意抄送人
						String approvalIDGroup= tripItem.getString("approvalIDGroup");
						// Every approver field follows the same rule: an empty value becomes 无,
						// otherwise every '|' is removed and the rest is resolved through
						// getUserName. That call can still yield an empty string when no colleague
						// matches.
						if(approvalIDGroup.equals("")) {
							approvalIDGroup ="无";
						}
						else {
							approvalIDGroup = getUserName(approvalIDGroup.replace("|", ""));
						}

						map_list.put("tv_approvalGroupName", approvalIDGroup);
						//审批人
						String approvalID= tripItem.getString("approvalID");
						if(approvalID.equals("")) {
							approvalID ="无";
						}
						else {
							approvalID = getUserName(approvalID.replace("|", ""));
						}

						map_list.put("tv_approvalName",approvalID);

						map_list.put("tv_BusinessTripTime",tripItem.getString("tv_BusinessTripTime"));
						// The server's id key is stored under btid.
						map_list.put("btid", tripItem.getString("id"));
						map_list.put("userid", tripItem.getString("userid"));

						String approvalIDPass= tripItem.getString("approvalIDPass");
						if(approvalIDPass.equals("")) {
							approvalIDPass ="无";
						}
						else {
							approvalIDPass = getUserName(approvalIDPass.replace("|", ""));
						}
						map_list.put("tv_approvalNamePass", approvalIDPass);

						String approvalIDNoPass= tripItem.getString("approvalIDNoPass");
						if(approvalIDNoPass.equals("")) {
							approvalIDNoPass ="无";
						}
						else {
							approvalIDNoPass = getUserName(approvalIDNoPass.replace("|", ""));
						}
						map_list.put("tv_approvalNamNoPass", approvalIDNoPass);

						// ISOVER is stored as an int, unlike the other values, which are strings.
						map_list.put("ISOVER", tripItem.getInt("ISOVER"));

						result.add(map_list);
					}
					isError = false;
					// 将结果填充至View中
					listInfoMap = result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Results go through the handler so the views are touched only on the main thread, where
		// the handler was created along with the activity.
		if (isError) {

			// 关闭loading加载条
			searchAttendanceListHandler.sendEmptyMessage(2);
		} else {
			// 联机查询完毕
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}

	}

	// 填充考勤记录数据
	private Handler searchAttendanceListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				// Message 1 sets the header texts, wraps listInfoMap in a new adapter and
				// dismisses the spinner. Message 2 dismisses it and shows a short failure toast.
				switch (msg.what) {
				case 0:
					// 加载LoadingDialog
					pdg.show();
				case 1:
					// 设置今日日期
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					listInfo.setAdapter(new AttendanceBusinessTripListAdpter(
							AttendanceBusinessTripList.this, listInfoMap));
					pdg.dismiss();
					break;
				case 2:
					// 关闭loading加载条
					pdg.dismiss();
					Toast.makeText(AttendanceBusinessTripList.this,
							"加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}

	};

	/**
	 * Looks up colleagues for userId in the local database and joins their real names with 、, then
	 * cuts the trailing separator. For example, names A and B give "A、B", and no match gives an
	 * empty string.
	 */
	private String getUserName(String userId) {
		String receivers = "";
		List<ColleagueInfo> list = DBManager.getInstance(
				AttendanceBusinessTripList.this).queryColleagueByUserIds(userId);

		for (ColleagueInfo ConcatUserInfo : list) {
			receivers = receivers + ConcatUserInfo.realName + "、";
		}

		// 去掉末尾的分隔符
		if (receivers.length() > 0) {
			receivers = receivers.substring(0, receivers.length() - 1);
		}
		return receivers;
	}
}
