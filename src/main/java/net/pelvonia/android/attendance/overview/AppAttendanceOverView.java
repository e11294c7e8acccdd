/*
 * Shows one day's attendance summary. On creation it fetches the counts from the server on a pool
 * thread. After the user picks a date in a dialog, it fetches again for that date. The worker
 * thread stores the parsed JSON values in the activity's fields and posts a message to a handler
 * bound to the UI thread. That handler copies the fields into the text views and dismisses the
 * progress dialog, or shows a failure toast. Tapping a count opens a detail list that receives the
 * loaded week day and date; the tap does nothing while the shown count is "0".
 */
package net.pelvonia.android.attendance.overview;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class AppAttendanceOverView extends BaseActivity {

	private static final String TAG = "AppAttendanceOverView";
	
	/**
	 * Spinner shown in onCreate before the first fetch and dismissed by the handler on both
	 * success and failure; it cannot be cancelled, so the screen stays blocked until the first
	 * reply or a timeout.
	 */
	private ProgressDialog pdg;
	/**
	 * Filled only from a successful server reply and passed to every detail screen; both stay
	 * empty until a load succeeds.
	 */
	private String nowWeekDay = "";
    private String nowDate = "";
    /**
     * Kept as text because the server sends these two rates as ready-made "signed/total" strings,
     * read with getString rather than getInt.
     */
    private String headquartersCount = "0/0";			// 总部打卡率,已打卡数/总数
    private String noHeadquartersCount = "0/0";			// 非总部打卡率,已打卡数/总数
    private int noSignInCount = 0;						// 未打卡人数
    private int leaveCount = 0;							// 请假人数
    private int overSeasCount = 0;						// 海外出差人数
    private int businessTripCount = 0;					// 出差人数
    private int overWorkCount = 0;						// 加班人数
    private TextView tv_nowWeekDay, tv_nowDate, tv_headquartersCount,
    				 tv_noHeadquartersCount, tv_noSignInCount, tv_leaveCount,
    				 tv_overSeasCount, tv_businessTripCount, tv_overworkCount;
    
    /**
     * Writes the picked date as yyyy-MM-dd; initAttendanceO later sends that text as the nowdate
     * parameter.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_attendance_overview);

        tv_nowWeekDay = (TextView) findViewById(R.id.tv_nowWeekDay);
        tv_nowDate = (TextView) findViewById(R.id.tv_nowDate);
        tv_headquartersCount = (TextView) findViewById(R.id.tv_headquartersCount);
        tv_noHeadquartersCount = (TextView) findViewById(R.id.tv_noHeadquartersCount);
        tv_noSignInCount = (TextView) findViewById(R.id.tv_noSignInCount);
        tv_overSeasCount = (TextView) findViewById(R.id.tv_overSeasCount);
        tv_leaveCount = (TextView) findViewById(R.id.tv_leaveCount);
        tv_businessTripCount = (TextView) findViewById(R.id.tv_businessTripCount);
        tv_overworkCount = (TextView) findViewById(R.id.tv_overworkCount);
        
        RelativeLayout rl_headquarter = (RelativeLayout) findViewById(R.id.rl_headquarter);
        TextView tv_dv1 = (TextView) findViewById(R.id.tv_dv1);
        TextView tv_outsideplace = (TextView) findViewById(R.id.tv_outsideplace);
        // When the config flag is false, the headquarters row and its divider are hidden and the
        // other row is relabelled, so only one place group is shown.
        if(!ConfigHelper.getIsDxOA(this)){
	        rl_headquarter.setVisibility(View.GONE);
	        tv_dv1.setVisibility(View.GONE);
	        tv_outsideplace.setText("公司本部上班"); 
        }
        
        // 加载等待弹框
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER); //设置进动度样式，这里为圆圈
		pdg.setMessage("正在加载考勤数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

        // 顶部的返回键
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_nowDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 选择时间组件
				chooseTimeClick(v);
			}
		});
		// The request runs on the shared pool so the UI thread never waits on the network; "init"
		// sends no date, so the server chooses the day.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initAttendanceO("init");
			}
		});
    }
    
    /**
     * Builds the URL, posts a fixed multipart body, reads the whole reply as UTF-8 and parses it
     * as JSON; only a 200 reply whose Result is true updates the fields. Any exception on the way,
     * such as a timeout, a non-JSON body or a missing key, is caught and ends in message 2.
     */
    private void initAttendanceO(String type)
    {
    	boolean resultBoolean = false;
		try {
			URL serverURL = null;
			// Any type other than "init" appends nowdate from tv_nowDate, which onDateSet has
			// already set to yyyy-MM-dd before it schedules this call.
			if(!type.equals("init")) {
				serverURL = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_attendance_overview_count_handler) +
						"?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&nowdate=" + tv_nowDate.getText().toString());
			} else {
				serverURL = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_attendance_overview_count_handler) +
						"?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			}
			HttpURLConnection connection;
			if (ConfigHelper.getUseHttps(this)) {
				// avoid validation of Server's certificate which is self-generated
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}

				HttpsURLConnection httpsConnection = (HttpsURLConnection) serverURL
						.openConnection();
				connection = httpsConnection;

				// avoid validation of Server's host name
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				connection = (HttpURLConnection) serverURL.openConnection();
			}

			// The resource values are in seconds and are multiplied into milliseconds, e.g. a
			// value of 30 becomes 30000.
			connection.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			connection.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));

			// DoInput代表允许输入(读取服务器返回的HTTP响应信息)
			connection.setDoInput(true);
			// DoOutput代表允许输出(向服务器传送请求参数)
			connection.setDoOutput(true);
			// 无缓存，无论何时都从服务器重新获取数据
			connection.setUseCaches(false);
			// 设置HTTP的请求方式为POST
			connection.setRequestMethod("POST");
			// 设置头里面的编码方式, 设置因为是多份提交数据，所以设置为 Content-Type
			// ,multipart/form-data分隔符
			connection.setRequestProperty("Content-Type",
					"multipart/form-data" + "; boundary=" + "+++++");

			// 以UTF-8编码提交数据: 数据分隔线、字段名及字段值
			byte[] PostData = new StringBuilder().append("--").append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("getAttandenceOverViewCount")
					.append("\";").append("\r\n").append("\r\n").append("IWantToGetAttandenceOverViewCount")
					.toString().getBytes("UTF-8");
			// 定义最后数据结束分隔线
			byte[] endData = "\r\n--+++++--\r\n".getBytes("UTF-8");

			// 进行连接
			connection.connect();

			// 得到HttpURLConnection的输出流,　就是的HttpRequest.getOutputStream()
			OutputStream outputStream = null;
			// The form part and the closing boundary are written back to back; the boundary text
			// "+++++" must match the one declared in the Content-Type header or the body cannot be
			// split into parts.
			try {
				outputStream = connection.getOutputStream();
				outputStream.write(PostData);
				outputStream.write(endData);
				outputStream.flush();
			} finally {
				// Closed in finally so the stream is released even when a write throws.
				DownloadHelper.safeClose(outputStream);
			}

			// Asking for the code waits for the server's reply; an error status can make
			// getInputStream below throw, which lands in the catch.
			int serverResponseCode = connection.getResponseCode();
			Log.d(TAG, "response code: " + serverResponseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());
			// 读取服务器返回的HTTP响应信息
			InputStream inputStream = null;
			String result = null;
			try {
				inputStream = connection.getInputStream();
				// getContentLength is -1 when the length is unknown, so the buffer starts at 1024
				// bytes; a declared 5000-byte reply starts at 5000.
				ByteArrayOutputStream os = new ByteArrayOutputStream(Math.max(1024, connection
						.getContentLength()));
				byte[] buff = new byte[1024];
				int byteRead;
				// read returns -1 at end of stream, which ends the loop.
				while ((byteRead = inputStream.read(buff)) > 0) {
					os.write(buff, 0, byteRead);
				}
				result = os.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters so a long reply does not flood the log.
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));

			JSONObject json = new JSONObject(result);
			// A non-200 status counts as failure even when its body parses and holds Result true.
			if (serverResponseCode == 200 && json.getBoolean("Result")){
				nowWeekDay = json.getString("nowWeekDay");
				nowDate = json.getString("nowDate");
				headquartersCount = json.getString("headquartersCount");
				noHeadquartersCount = json.getString("NoHeadquartersCount");
				noSignInCount = json.getInt("noSignInCount");
				leaveCount = json.getInt("leaveCount");
				overSeasCount = json.getInt("overSeasCount");
				businessTripCount = json.getInt("businessTripCount");
				overWorkCount = json.getInt("overWorkCount");
				resultBoolean = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 将数据加载到界面控件上
		if(!resultBoolean){
			// Both outcomes go through the handler because views may only be changed on the thread
			// that created them, not on this pool thread.
			searchAttendanceListHandler.sendEmptyMessage(2);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
    }
    
    // 将结果载入到界面控件: 0 显示等待框后刷新, 1 刷新, 2 加载失败
	private Handler searchAttendanceListHandler = new Handler() { 
	    @Override 
	    public void handleMessage(Message msg) {
	    	// The handler is built while the activity is constructed on the UI thread, so messages
	    	// run there. Case 0 has no break: it shows the dialog and then does the full refresh
	    	// of case 1. initAttendanceO itself only sends 1 or 2.
	    	if (!Thread.currentThread().isInterrupted()) {
	    		switch (msg.what) {
	    		case 0:
	    			pdg.show();
	    		case 1:
	    			tv_nowWeekDay.setText(nowWeekDay);
	    			tv_nowDate.setText(nowDate);
    		        tv_headquartersCount.setText(String.valueOf(headquartersCount));
    		        tv_noHeadquartersCount.setText(String.valueOf(noHeadquartersCount));
    		        tv_noSignInCount.setText(String.valueOf(noSignInCount));
    		        tv_leaveCount.setText(String.valueOf(leaveCount));
    		        tv_overSeasCount.setText(String.valueOf(overSeasCount));
    		        tv_businessTripCount.setText(String.valueOf(businessTripCount));
    		        tv_overworkCount.setText(String.valueOf(overWorkCount));
	    			pdg.dismiss();
	    			// Location is requested only after a successful load, not after a failure.
	    			OfflineMsgHelper.requestMyCurrentLocation(AppAttendanceOverView.this);
	    			break;
	    		case 2:
	    			// On failure only the day and date are rewritten, using the last successfully
	    			// loaded values or empty text before any success, so a freshly picked date in
	    			// tv_nowDate is replaced.
	    			tv_nowWeekDay.setText(nowWeekDay);
	    			tv_nowDate.setText(nowDate);
	    			pdg.dismiss();
	    			Toast.makeText(AppAttendanceOverView.this, "考勤数据加载失败，请稍后重试", Toast.LENGTH_SHORT).show();
	    			break;
	    		}
	    		super.handleMessage(msg);
	    	}
	    } 
	};
	
	/**
	 * The headquarters list opens with typeId 1 and the non-headquarters one below with 0; both
	 * use the same list screen.
	 */
	public void chooseHeadquartersClick(View source)
	{
		Intent intent = new Intent();
		intent.setClass(AppAttendanceOverView.this, AttendancePlaceList.class);
		intent.putExtra("nowWeekDay", nowWeekDay);
		intent.putExtra("nowDate", nowDate);
		intent.putExtra("typeId", 1);
		startActivity(intent);
	}
	
	public void chooseNoHeadquartersClick(View source)
	{
		Intent intent = new Intent();
		intent.setClass(AppAttendanceOverView.this, AttendancePlaceList.class);
		intent.putExtra("nowWeekDay", nowWeekDay);
		intent.putExtra("nowDate", nowDate);
		intent.putExtra("typeId", 0);
		startActivity(intent);
	}
	
	public void chooseNoSignInClick(View source)		// 未打卡记录
	{
		// Compares the displayed text rather than the field, so nothing opens while the view reads
		// "0".
		if(!tv_noSignInCount.getText().toString().equals("0")){
			// 跳转考勤统计详情
			Intent intent = new Intent();
			intent.setClass(AppAttendanceOverView.this, PlaceStatisticList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			// Fixed filter values for the not-signed-in list: typeId -1, tjId 2, placeID "0",
			// stateId -1 and funcid 1.
			intent.putExtra("typeId", -1);
			intent.putExtra("tjId", 2);
			intent.putExtra("placeID", "0");
			intent.putExtra("placeName", "未打卡");
			intent.putExtra("stateId", -1);
			intent.putExtra("funcid", 1);
			startActivity(intent);
		}
	}
	
	public void chooseLeaveClick(View source)		// 请假记录
	{
		if(!tv_leaveCount.getText().toString().equals("0")){
			Intent intent = new Intent();
			intent.setClass(AppAttendanceOverView.this, AttendanceLeaveList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}
	
	public void chooseOverSeasClick(View source)	// 海外出差记录
	{
		if(!tv_overSeasCount.getText().toString().equals("0")){
			Intent intent = new Intent();
			intent.setClass(AppAttendanceOverView.this, AttendanceOverSeasList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}
	
	public void chooseBusinessTripClick(View source)	// 出差记录
	{
		if(!tv_businessTripCount.getText().toString().equals("0")){
			Intent intent = new Intent();
			intent.setClass(AppAttendanceOverView.this, AttendanceBusinessTripList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}
	
	public void chooseOverWorkClick(View source)		// 加班记录
	{
		if(!tv_overworkCount.getText().toString().equals("0")){
			Intent intent = new Intent();
			intent.setClass(AppAttendanceOverView.this, AttendanceOverWorkList.class);
			intent.putExtra("nowWeekDay", nowWeekDay);
			intent.putExtra("nowDate", nowDate);
			startActivity(intent);
		}
	}
	
	/**
	 * Uses the ParsePosition overload, which does not throw on mismatch; text that does not fit
	 * yyyy-MM-dd gives null instead.
	 */
	public Date strToDate(String strDate){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  
	    ParsePosition pos = new ParsePosition(0);  
	    Date strtodate = format.parse(strDate, pos);  
	    return strtodate; 
	}

	public void chooseTimeClick(View v) {
		Calendar c = Calendar.getInstance();
		// The label may hold the server's form with 年, 月 and 日; the replacements turn e.g. Y年M月D日
		// into Y-M-D before parsing. An empty label leaves the calendar at the current date.
		if(!tv_nowDate.getText().toString().equals("")){
			c.setTime(strToDate(tv_nowDate.getText().toString().replace("年", "-").replace("月", "-").replace("日", "")));
		}
		new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based like Calendar's, so they go straight
						// into c.set, while the week-day helper gets monthOfYear+1; e.g. March
						// arrives as 2 and is passed as 3.
						c.set(year, monthOfYear, dayOfMonth);  
				        String dateStr = sdf.format(c.getTime());  
						tv_nowDate.setText(dateStr);
						tv_nowWeekDay.setText(ToolHelper.CaculateWeekDay(year, monthOfYear+1, dayOfMonth));
						Toast.makeText(AppAttendanceOverView.this,
								"当前选择了 " + tv_nowDate.getText().toString(),
								Toast.LENGTH_SHORT).show();
						// Reloads on the pool with type "choose", so the request carries the date
						// just written into tv_nowDate.
						MainActivity.cachedThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								initAttendanceO("choose");
							}
						});
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}
}
