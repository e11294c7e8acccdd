/*
 * Shows one place's attendance summary list. onCreate reads the filters and labels from the
 * launching intent, shows a spinner dialog, and hands the network fetch to a shared thread pool.
 * initAttendanceListO posts a form to the server with the filters in the query string and parses
 * the JSON reply into row maps stored in listPlaceMap. It then sends message 1 on success, or 2 on
 * any failure, to searchAttendanceListHandler. On 1 the handler fills in the header labels, sets
 * the list adapter and closes the dialog; on 2 it closes the dialog and shows an error toast.
 */
package net.pelvonia.android.attendance.overview;

import android.app.ProgressDialog;
import android.content.Intent;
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

import net.pelvonia.android.adapters.AttendancePlaceStatisticalListAdpter;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceStatisticList extends BaseActivity {

	private static final String TAG = "PlaceStatisticList";
	
	private TextView tv_nowWeekDay, tv_nowDate;
	private TextView tv_workPlace, tv_title;

	/**
	 * Row maps keyed tv_userName and tv_sginInInfo; assigned only after a successful parse on the
	 * worker thread, and read by the handler once message 1 arrives.
	 */
	private List<Map<String, Object>> listPlaceMap;
	private ListView listPlace;
	private ProgressDialog pdg;
	private String nowWeekDay = "", nowDate = "";
	/**
	 * typeId, stateId, tjId and funcid are overwritten from intent extras in onCreate;
	 * Bundle.getInt yields 0 for a missing key, not these -1 defaults.
	 */
	private int typeId = -1;
	private String placeID = "";
	private int stateId = -1, tjId = -1;
	private String placeName = "";
	private int funcid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_attendance_statistic_list);
		listPlace = (ListView) findViewById(R.id.app_attendance_place_statistic_list_item);
		tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);
		tv_workPlace = (TextView) findViewById(R.id.tv_workPlace);
		tv_title = (TextView) findViewById(R.id.tv_title);

		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		// Shown before the fetch starts and dismissed by both handler outcomes;
		// setCancelable(false) stops the user from closing it while the request is in progress.
		pdg.show();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		nowWeekDay = extras.getString("nowWeekDay");
		nowDate = extras.getString("nowDate");
		typeId = extras.getInt("typeId");
		tjId = extras.getInt("tjId");
		placeID = extras.getString("placeID");
		stateId = extras.getInt("stateId");
		placeName = extras.getString("placeName");
		funcid = extras.getInt("funcid");

		// 返回
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlaceStatisticList.this.finish();
			}
		});

		// The HTTP request runs off the UI thread, and its result comes back only through
		// searchAttendanceListHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initAttendanceListO();
			}
		});

	}

	// 后台消息交互
	private Handler searchAttendanceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler has no explicit Looper, so it runs on the thread that constructed the
			// activity; msg.what 1 means the list loaded and 2 means the fetch failed.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
					// falls through to refresh the views
				case 1:
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					// funcid 0 builds a label from stateId, typeId and tjId; any other funcid
					// shows only the place name under a fixed title.
					if (funcid == 0) {
						String tempStartCheck = "";
						// The half-day tag is added only when typeId is 1: stateId below 3 gives
						// the morning tag, otherwise the afternoon one. For example, stateId 1,
						// typeId 1, tjId 1 and placeName A give A-(上午)迟到.
						if (stateId < 3) {
							if (typeId == 1) {
								tempStartCheck = "(上午)";
							}
						} else {
							if (typeId == 1) {
								tempStartCheck = "(下午)";
							}
						}
						// tjId 0, 1 and 2 select on-time, late or early-leave; any other value
						// shows 无.
						tv_workPlace.setText(placeName + "-" + tempStartCheck
								+ (tjId == 0 ? "准时" : tjId == 1 ? "迟到" : tjId == 2 ? "早退" : "无"));
						String check = "";
						if (typeId == 1) {
							check = "考勤汇总-非驻外";
						} else if (typeId == 0) {
							check = "考勤汇总-驻外";
						} else {
							check = "无";
						}
						tv_title.setText(check);
					} else {
						tv_workPlace.setText(placeName);
						tv_title.setText("考勤汇总-当日未打卡");
					}
					// The adapter is rebuilt from listPlaceMap on each message 1.
					listPlace.setAdapter(new AttendancePlaceStatisticalListAdpter(PlaceStatisticList.this, listPlaceMap));
					pdg.dismiss();
					break;
				case 2:

					pdg.dismiss();
					Toast.makeText(PlaceStatisticList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * 获取作息考勤考勤列表
	 */
	private void initAttendanceListO() {

		Boolean IsOK = false;
		try {
			// Turns the displayed date, in the form Y年M月D日, into Y-M-D for the qdate parameter.
			String tempSerSearchTime = nowDate.replace("年", "-").replace("月", "-").replace("日", "");
			// All filters travel in the query string; the POST body written below carries only a
			// fixed marker field.
			URL postUrl = new URL(ConfigHelper.getServerWebRoot(PlaceStatisticList.this)
					+ getResources().getString(R.string.server_attendance_place_statistic_list_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&pid=" + placeID + "&qdate=" + tempSerSearchTime
					+ "&sid=" + stateId + "&tid=" + tjId + "&fid=" + funcid + "&orgid="
					+ ConfigHelper.getCloudOAOrgId(this));
			HttpURLConnection connection = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) postUrl.openConnection();
				connection = (HttpURLConnection) httpsConn;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				connection = (HttpURLConnection) postUrl.openConnection();
			}

			// The timeout resources are in seconds, so a value of 30 becomes 30000 ms.
			connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");

			// The boundary +++++ must match the delimiters written into the body below.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			// A single form part named getAttandencePlaceList with the fixed value
			// IWantToGetAttandencePlaceList; the writes that follow close the body with
			// \r\n--+++++--\r\n.
			byte[] content = new StringBuilder().append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("getAttandencePlaceList").append("\";")
					.append("\r\n").append("\r\n").append("IWantToGetAttandencePlaceList").toString()
					.getBytes("UTF-8");
			byte[] ending = "\r\n".getBytes("UTF-8");
			byte[] twoHyphens = "--".getBytes("UTF-8");

			connection.connect();

			OutputStream output = null;
			try {
				output = connection.getOutputStream();

				output.write(content);

				output.write(ending);
				output.write(twoHyphens);
				output.write("+++++".getBytes("UTF-8"));
				output.write(twoHyphens);
				output.write(ending);

				output.flush();
			} finally {
				DownloadHelper.safeClose(output);
			}

			// Reading the status code completes the request; a status of 400 or higher makes
			// getInputStream throw, which lands in the catch and reports failure.
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());

			InputStream input = null;
			String responseText = null;
			try {
				input = connection.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, connection.getContentLength()));
				byte[] buffer = new byte[1024];
				int read;
				while ((read = input.read(buffer)) > 0) {
					baos.write(buffer, 0, read);
				}
				responseText = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, responseText.substring(0, Math.min(256, responseText.length())));

			JSONObject jo = new JSONObject(responseText);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			Map<String, Object> map;
			// Success needs both HTTP 200 and a true Result flag. AttendancePlaceStatisticList is
			// read as a string and then parsed as an array. An empty array still counts as
			// success, with no rows.
			if (responseCode == 200 && jo.getBoolean("Result")) {
				JSONArray a = new JSONArray(jo.getString("AttendancePlaceStatisticList"));
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					map = new HashMap<String, Object>();

					map.put("tv_userName", o.getString("tv_userName"));
					map.put("tv_sginInInfo", o.getString("tv_sginInInfo"));
					list.add(map);

				}

				// The list is published only after the whole array has parsed, so a JSON error
				// partway through leaves the previous list in place and reports failure.
				listPlaceMap = list;
				IsOK = true;

			} else {
				IsOK = false;
			}

		} catch (Exception e) {
			// Any exception, including a missing JSON field, leaves IsOK false.
			e.printStackTrace();
		}

		// Exactly one message is sent per fetch, so the handler dismisses the dialog in either
		// outcome.
		if (!IsOK) {
			searchAttendanceListHandler.sendEmptyMessage(2);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

}
