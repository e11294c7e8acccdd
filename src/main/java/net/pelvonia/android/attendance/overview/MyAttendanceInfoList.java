/*
 * Loads and lists one user's sign-in records for one place and day. onCreate reads the date,
 * place, user and image extras, shows a spinner that cannot be cancelled, and calls
 * initAttendanceListO. That method runs on a shared thread pool and sends a multipart form whose
 * query carries pid, qdate and uid. It parses the MyAttendanceicInfoList array into maps holding
 * index, info and state strings, and signals searchAttendanceListHandler with message 1 or 2. On
 * message 1 the handler fills the header, loads the avatar, binds the list and dismisses the
 * spinner; on message 2 it dismisses the spinner and shows a toast. getLoacalBitmap is a
 * standalone static helper that decodes an image file.
 */
package net.pelvonia.android.attendance.overview;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.MyAttendanceListAdpter;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ImageUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAttendanceInfoList extends BaseActivity {

	private static final String TAG = "MyAttendanceInfoList";
	private ListView listPlace;
	/**
	 * Set only by the worker after a fully successful parse, so it stays null when the load fails.
	 */
	private List<Map<String, Object>> listPlaceMap;
	private TextView tv_nowWeekDay;
	private ImageView img_userPic;
	private TextView tv_userName;
	private TextView tv_nowDate;
	private TextView tv_workPlace;
	private String nowWeekDay = "";
	private String nowDate = "";
	private String placeID = "";
	private String placeName = "";
	private String userName = "";
	/**
	 * Comes from getInt, which gives 0 if "userID" is missing, and is sent as uid.
	 */
	private int userID = 0;
	private String imgUserUrl = "";

	private ProgressDialog pdg;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_myattendance_info_list);
		listPlace = (ListView) findViewById(R.id.app_myattendance_info_list_item);
		tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
		tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);
		tv_workPlace = (TextView) findViewById(R.id.tv_workPlace);

		// 用户头像
		img_userPic = (ImageView) findViewById(R.id.img_userPic);
		// 用户名
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		// 弹出加载对话框
		pdg = new ProgressDialog(MyAttendanceInfoList.this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();
		// Every value below comes from the launching Intent's extras. A missing string extra
		// leaves its field null, which then goes into the query or the views as is.
		Bundle bundle = getIntent().getExtras();
		nowWeekDay = bundle.getString("nowWeekDay");
		nowDate = bundle.getString("nowDate");
		placeID = bundle.getString("placeID");
		placeName = bundle.getString("placeName");
		userName = bundle.getString("userName");
		userID = bundle.getInt("userID");
		imgUserUrl = bundle.getString("imgUrl");
		// 返回按钮
		ImageButton btnTitleBack = (ImageButton) findViewById(R.id.btn_back);
		btnTitleBack.setOnTouchListener(ToolHelper.TouchDark);
		btnTitleBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyAttendanceInfoList.this.finish();
			}
		});
		initAttendanceListO();
	}

	private void initAttendanceListO() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Boolean ret = false;

				try {
					// 替换时间中的 年月日
					String qdate = nowDate.replace("年", "-");
					qdate = qdate.replace("月", "-");
					qdate = qdate.replace("日", "");
					// pid and uid are appended unencoded. Unlike the place list query, no orgid is
					// sent.
					URL url = new URL(ConfigHelper.getServerWebRoot(MyAttendanceInfoList.this)
							+ getResources().getString(R.string.server_myattendance_info_list_handler)
							+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
							+ "&pid=" + placeID
							+ "&qdate=" + qdate
							+ "&uid=" + userID);
					HttpURLConnection conn = null;
					boolean useHttps = ConfigHelper.getUseHttps(MyAttendanceInfoList.this);
					if (useHttps) {
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							ToolHelper.trustAllHosts();
						}
						HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						conn = httpsConn;
					}
					else {
						conn = (HttpURLConnection) url.openConnection();
					}
					// 设置连接与读取超时
					conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
					conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
					// 设置输入输出流
					conn.setDoInput(true);
					conn.setDoOutput(true);
					// 设置不进行缓存
					conn.setUseCaches(false);
					// 设置请求方式
					conn.setRequestMethod("POST");
					// 设置表单类型
					conn.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=+++++");

					// This fixed form field is the only body content, and its boundary must match
					// the one in the Content-Type header.
					String boundaryMessage = "--+++++\r\n"
							+ "Content-Disposition: form-data; name=\"getMyAttandenceInfoList\";\r\n"
							+ "\r\n"
							+ "IWantToMyAttandenceInfoList";
					byte[] bufferHeader = boundaryMessage.getBytes("UTF-8");
					byte[] bufferFooter = ("\r\n" + "--" + "+++++" + "--\r\n").getBytes("UTF-8");

					conn.connect();

					OutputStream out = null;
					InputStream in = null;

					try {
						out = conn.getOutputStream();
						out.write(bufferHeader);
						out.write(bufferFooter);
						out.flush();
					} finally {
						DownloadHelper.safeClose(out);
					}

					// An error status makes getInputStream throw below, which sends the load to
					// the failure path.
					int responseCode = conn.getResponseCode();
					Log.d(TAG, "response code: " + responseCode);
					Log.d(TAG, "response headers: " + conn.getHeaderFields());

					String responseText = null;
					try {
						in = conn.getInputStream();
						// Uses at least 1024 bytes, because getContentLength gives -1 when the
						// server sends no length.
						ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
						byte[] scratch = new byte[1024];
						int cnt = 0;
						while ((cnt = in.read(scratch)) > 0) {
							buf.write(scratch, 0, cnt);
						}
						responseText = new String(buf.toString("UTF-8"));
					}
					finally {
						DownloadHelper.safeClose(in);
					}
					Log.d(TAG, "got response from server");
					// Logs a preview capped at 256 characters.
					Log.d(TAG, responseText.substring(0, Math.min(256, responseText.length())));

					// Parsing comes before the status check, so a non-JSON body also ends as
					// message 2.
					JSONObject jsonR = new JSONObject(responseText);
					// 更新listPlaceMap
					List<Map<String, Object>> listPlaceMap = new ArrayList<Map<String, Object>>();
					if(responseCode == 200 && jsonR.getBoolean("Result"))
					{
						// The array is fetched as a string and parsed again, which accepts either
						// a nested array or a string that contains one.
						JSONArray jsonSignIns = new JSONArray(
								jsonR.getString("MyAttendanceicInfoList"));
						for (int i = 0; i < jsonSignIns.length(); i++)
						{
							String mId = String.valueOf(i + 1);
							JSONObject signInItem = jsonSignIns.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// Each item must have all three keys. A missing one throws
							// JSONException and discards the whole list.
							map.put("tv_sginInIndex",
									signInItem.getString("tv_sginInIndex"));
							map.put("tv_sginInInfo",
									signInItem.getString("tv_sginInInfo"));
							map.put("tv_sginInState",
									signInItem.getString("tv_sginInState"));
							listPlaceMap.add(map);
						}
						// Replaces the field in one step, after every item has parsed.
						MyAttendanceInfoList.this.listPlaceMap = listPlaceMap;
						ret = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Exactly one message is sent per load: 2 selects the error toast and 1 selects
				// binding.
				if (ret == false) {
					searchAttendanceListHandler.sendEmptyMessage(2);
				} else {
					Message message = searchAttendanceListHandler.obtainMessage();
					message.what = 1;
					message.sendToTarget();
				}
			}
		});
	}

	// 字段绑定
	private Handler searchAttendanceListHandler = new Handler() {

		// Runs on the main thread, because the Handler was created without a Looper argument while
		// the activity was being constructed.
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
				case 1:// 完成主界面更新,拿到数据
					tv_nowWeekDay.setText(nowWeekDay);
					tv_nowDate.setText(nowDate);
					// 设置地点
					tv_workPlace.setText(placeName);
					// 设置人员名字
					tv_userName.setText(userName);
					// 设置人员头像
					ImageUtil.loadHead(MyAttendanceInfoList.this.img_userPic, ImageUtil.getImageUrlToUri(MyAttendanceInfoList.this.imgUserUrl));
					// Reached only after a successful load, so listPlaceMap is set.
					listPlace.setAdapter(new MyAttendanceListAdpter(
							MyAttendanceInfoList.this, listPlaceMap));
					// 关闭圈圈
					pdg.dismiss();
					break;
				case 2:
					pdg.dismiss();
					Toast.makeText(MyAttendanceInfoList.this, "加载考勤数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Takes a file path despite the parameter name. It returns null when the file does not exist;
	 * otherwise it returns whatever decodeStream produces, which is null for data it cannot
	 * decode.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				// The decoded result is computed before the finally block closes the stream, so
				// the bitmap is already in memory when the stream closes.
				return BitmapFactory.decodeStream(fis);
			} finally {
				DownloadHelper.safeClose(fis);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

}
