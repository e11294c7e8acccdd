/*
 * Shows the signed-in user's business trip applications for one year and month, with per-status
 * counts that also filter the list. onCreate picks the period from the launching extras or the
 * current GMT+8 date, shows a spinner and runs initMyBusinesStripList on MainActivity's thread
 * pool. That request stores the rows in list and posts message 1 to searchAttendanceListHandler,
 * whose case 1 binds the adapter and then starts initMyBusinesStripCount; the count request stores
 * four counts in listtj and posts message 2. A failure in either request posts message 3. The
 * status click handlers post 0 and then 4, and case 4 filters the already loaded list on the main
 * thread, so filtering needs a prior successful load.
 */
package net.pelvonia.android.businesstrip;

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

import net.pelvonia.android.adapters.ListBusinessTripAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose network work runs on pooled threads and whose results reach the views through
 * searchAttendanceListHandler messages.
 */
public class AppBusinesStripList extends BaseActivity{
	private final static String TAG = "AppBusinesStripList";
	
	private ListView ls;
	private ProgressDialog pdg;
	
	private ListBusinessTripAdpter mAdapter;
	private ListBusinessTripAdpter mAdapterquery;
	
	private Map<String, Object> listSelect;
	/**
	 * Rows of the last successful list load, in server order. Each map holds id, tv_number (the
	 * 1-based position as text), six display strings, ISOVER as an Integer and mainindex as the
	 * 0-based position. It is written on a worker thread and read by handler cases 1 and 4.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Filtered copy built by handler case 4; its tv_number is renumbered from 1, while mainindex
	 * keeps the row's position in list.
	 */
	private List<Map<String, Object>> listquery;
	/**
	 * The period is sent to the server as plain numbers in text, with the month unpadded (for
	 * example "3", not "03"). It is replaced by the qyear and qmonth values that the list response
	 * returns.
	 */
	private String queryyear;
	private String querymonth;
	private LinearLayout ll_YearMonth; //年月选择
	private TextView tv_qyear,tv_qmonth;
	private TextView tv_pending,tv_failurepend,tv_successpend,tv_over;
	private LinearLayout ll_pending,ll_successPend,ll_failurePned,ll_over;
	private LinearLayout ll_Hint,ll_List;
	private TextView tv_HintDate;
	private TextView tv_Select1,tv_Select2,tv_Select3,tv_Select4;
	private int selectMainIndex=0;
	private int selectQueryIndex=0;//点击查询后的选中索引
	private int isClickQuery=0;//是否点击查询，0为未点击，1点击审批中
	/**
	 * Set from the list response and read in case 1 to choose between ll_List and ll_Hint; any
	 * value other than 1 shows the hint.
	 */
	private int IsEmpty=0;//0没数据，1有数据
	
	/**
	 * Counts from the count request in a fixed order: 0 pending, 1 approved, 2 rejected, 3
	 * finished.
	 */
	List<Integer> listtj =new ArrayList<Integer>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.app_businesstrip_list);
		
		
		ls = (ListView)findViewById(R.id.app_businesstrip_info_list_item);
			
		ll_YearMonth=(LinearLayout)findViewById(R.id.ll_YearMonth);
			
		tv_qyear=(TextView)findViewById(R.id.tv_qyear);
		tv_qmonth=(TextView)findViewById(R.id.tv_qmonth);
		
		tv_pending=(TextView)findViewById(R.id.tv_pending);
		tv_failurepend=(TextView)findViewById(R.id.tv_failurepend);
		tv_successpend=(TextView)findViewById(R.id.tv_successpend);
		
		ll_pending=(LinearLayout)findViewById(R.id.ll_pending);
		ll_successPend=(LinearLayout)findViewById(R.id.ll_successPend);
		ll_failurePned=(LinearLayout)findViewById(R.id.ll_failurePned);
		ll_Hint=(LinearLayout)findViewById(R.id.ll_Hint);
		tv_HintDate=(TextView)findViewById(R.id.tv_HintDate);
		tv_Select1=(TextView)findViewById(R.id.tv_select1);
		tv_Select2=(TextView)findViewById(R.id.tv_select2);
		tv_Select3=(TextView)findViewById(R.id.tv_select3);
		ll_List=(LinearLayout)findViewById(R.id.ll_List);
		
		// The spinner cannot be cancelled, so it stays up until handler case 1, 3 or 4 dismisses
		// it.
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载出差数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			queryyear = bundle.getString("qyear");
			querymonth = bundle.getString("qmonth");
		}
		else{
			// Time.month is 0-based, hence the +1: March gives month 2, so querymonth becomes "3".
			Time now = new Time("GMT+8");
			now.setToNow();
			int nowyear=now.year;
			int nowmonth=now.month+1;
			
			queryyear=String.valueOf(nowyear).toString();
		    querymonth=String.valueOf(nowmonth).toString();
		}
		
		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");
		
		ImageButton btn = (ImageButton) findViewById(R.id.right_btn);
		btn.setOnTouchListener(ToolHelper.TouchDark);
		// Request code 143 marks the new-application screen; onActivityResult reloads the current
		// month when that screen returns RESULT_OK.
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppBusinesStripList.this, BusinessTripApply.class);
				startActivityForResult(intent,143);
			}
		});
		
		// --- 返回按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppBusinesStripList.this.finish();
			}
		});
		// Opens the year-month picker with stype "7" and the current year; its result comes back
		// under request code 1143.
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AppBusinesStripList.this, DialogHistoryList.class);
				intent.putExtra("stype", "7");
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent,1143);
			}
		});
		
		// Network I/O has to stay off the main thread; the worker's result reaches the UI only
		// through searchAttendanceListHandler.
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				initMyBusinesStripList();
			}
		});
	}
	
	/**
	 * Reloads only on RESULT_OK; request codes 143, 1043 and 1143 each start a fresh
	 * initMyBusinesStripList on the pool. The spinner is not shown again here, but case 1 or 3
	 * still dismisses it.
	 */
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data){  
	    super.onActivityResult(requestCode, resultCode, data);  
	      
	    if(resultCode==RESULT_OK){
	    	if(requestCode==143){
	    		// Updates the counters kept by OfflineMsgHelper with the same arguments as the
	    		// 1043 branch, before the reload starts.
	    		OfflineMsgHelper.updateAttandenceModuleNum(this, 8, 3);
	        	OfflineMsgHelper.updateHomePageNum(this, 6, 3);
	        	// After a new application, the view returns to the current GMT+8 month, whatever
	        	// period was being viewed.
	        	Time now = new Time("GMT+8");
				now.setToNow();
				int nowyear=now.year;
				int nowmonth=now.month+1;
				queryyear=String.valueOf(nowyear).toString();
			    querymonth=String.valueOf(nowmonth).toString();
			    MainActivity.cachedThreadPool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						initMyBusinesStripList();
					}
				});
	    	}
	    	if(requestCode==1043){
	    		OfflineMsgHelper.updateAttandenceModuleNum(this, 8, 3);
	        	OfflineMsgHelper.updateHomePageNum(this, 6, 3);
	        	
	        	MainActivity.cachedThreadPool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						initMyBusinesStripList();
					}
				});
	    	}
	    	if(requestCode==1143){
	    		// Without result data the previous year and month are kept, so the reload repeats
	    		// the current query.
	    		if(data!=null){
	    			queryyear=data.getStringExtra("qyear");
	    		    querymonth=data.getStringExtra("qmonth");
	    		}
	    		MainActivity.cachedThreadPool.execute(new Runnable()
				{
					@Override
					public void run()
					{
						initMyBusinesStripList();
					}
				});
				
	    	}
	    	
	    }
	}
	/**
	 * Each status filter ignores the click while its count label reads "0", then marks its own
	 * selector. From a pool thread it posts message 0 (show spinner) and then message 4 with
	 * SearchType 0 to 3. Both messages go to the same handler queue, so the spinner shows before
	 * the filter runs, and case 4 dismisses it.
	 */
	public void onPendingClick(View v){//审批中
		if(!tv_pending.getText().toString().equals("0")){
		isClickQuery=1;//点击审批中
		tv_Select1.setVisibility(View.VISIBLE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.GONE);
		
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				searchAttendanceListHandler.sendEmptyMessage(0);
				
				Message message = searchAttendanceListHandler.obtainMessage();
				message.what = 4;
				Bundle data = new Bundle();
				data.putInt("SearchType", 0);
				message.setData(data);
				message.sendToTarget();
			}
		});
	}
	}
	/**
	 * SearchType 1 selects rows whose state text is the approved label.
	 */
	public void onSuccessPendClick(View v){//审批通过
		if(!tv_successpend.getText().toString().equals("0")){
		
		isClickQuery=2;//点击审批通过
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.VISIBLE);
		tv_Select3.setVisibility(View.GONE);
		
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				searchAttendanceListHandler.sendEmptyMessage(0);
				
				Message message = searchAttendanceListHandler.obtainMessage();
				message.what = 4;
				Bundle data = new Bundle();
				data.putInt("SearchType", 1);
				message.setData(data);
				message.sendToTarget();
			}
		});
		
		}
	}
	/**
	 * SearchType 2 selects rejected rows, which case 1's click listener opens read-only in
	 * BusinessTripInfo.
	 */
	public void onFailurePnedClick(View v){//审批不通过
		if(!tv_failurepend.getText().toString().equals("0")){
		
		isClickQuery=3;//点击审批不通过
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.VISIBLE);
		
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				searchAttendanceListHandler.sendEmptyMessage(0);
				
				Message message = searchAttendanceListHandler.obtainMessage();
				message.what = 4;
				Bundle data = new Bundle();
				data.putInt("SearchType", 2);
				message.setData(data);
				message.sendToTarget();
			}
		});
		
		}
	}
	/**
	 * SearchType 3 selects finished rows and hides all three bound selectors.
	 */
	public void onOverClick(View v){//已完结
		
		if(!tv_over.getText().toString().equals("0")){
		
		isClickQuery=4;//点击已完结
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.GONE);
		
		MainActivity.cachedThreadPool.execute(new Runnable()
		{
			@Override
			public void run()
			{
				searchAttendanceListHandler.sendEmptyMessage(0);
				
				Message message = searchAttendanceListHandler.obtainMessage();
				message.what = 4;
				Bundle data = new Bundle();
				data.putInt("SearchType", 3);
				message.setData(data);
				message.sendToTarget();
			}
		});
		
		}
		
	}
	
	/**
	 * Runs on a pool thread. It sends key, uid, nyear and nmonth as query parameters on a POST
	 * whose multipart body carries one fixed field, then reads the JSON reply. Only for HTTP 200
	 * with Result true does it replace queryyear, querymonth, IsEmpty and list and post message 1;
	 * every other outcome posts 3.
	 */
	private void initMyBusinesStripList()
	{

		Boolean serviceOK = false;
			try
			{
				URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_list_handler) +
						"?key=" + ConfigHelper.getAppClientAccessServerKey() + 
						"&uid=" + CurrentUser.getUserId()+
                        "&nyear="+queryyear+
						"&nmonth="+querymonth);

				HttpURLConnection conn = null;
				if(ConfigHelper.getUseHttps(this)){
					if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
						https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
					conn = https;
				}
				else
				{
					conn = (HttpURLConnection) url.openConnection();
				}

				// Timeouts come from string resources in seconds and are multiplied to the
				// milliseconds HttpURLConnection expects; a non-numeric resource throws and ends
				// as message 3.
				conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				String BOUNDARY = "+++++";
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

				String fieldName = "getBusinessTriplist";
				String fieldValue = "IWantToGetBusinessTripList";

				StringBuilder temp = new StringBuilder();
				// Body layout: "--+++++", CRLF, the Content-Disposition line, a blank line and the
				// field value; endsep then closes the multipart with "\r\n--+++++--\r\n".
				temp.append("--").append(BOUNDARY).append("\r\n");
				temp.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";");
				temp.append("\r\n").append("\r\n").append(fieldValue);
				byte[] headers = temp.toString().getBytes("UTF-8");

				byte[] endsep = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

				conn.connect();

				OutputStream outStream = null;
				InputStream inStream = null;

				try
				{
					outStream = conn.getOutputStream();
					outStream.write(headers);
					outStream.write(endsep);
					outStream.flush();
				}
				finally
				{
					// outStrem用完了就关了吧
					DownloadHelper.safeClose(outStream);
				}

				// getResponseCode completes the exchange; on an error status getInputStream below
				// throws an IOException, which the outer catch turns into message 3.
				int response = conn.getResponseCode();
				Log.d(TAG, "response code: " + response);
				Log.d(TAG, "response headers: " + conn.getHeaderFields());

				String resultJson = "";

				try
				{
					inStream = conn.getInputStream();
					// getContentLength is -1 when the length is unknown, so the buffer starts at
					// 1024 bytes or more. read returns -1 at end of stream, which ends the loop.
					ByteArrayOutputStream stream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inStream.read(buffer)) > 0)
					{
						stream.write(buffer, 0, len);
					}
					resultJson = stream.toString("UTF-8");
				}
				finally
				{
					DownloadHelper.safeClose(inStream);
				}

				Log.d(TAG, "got response from server");
				// Logs at most the first 256 characters; a shorter reply is logged whole.
				Log.d(TAG, resultJson.substring(0, Math.min(256, resultJson.length())));
				// The reply is parsed before the status check, so a body that is not JSON fails
				// here as an exception.
				JSONObject result = new JSONObject(resultJson);

				List<Map<String, Object>> autoList = new ArrayList<Map<String, Object>>();
				if (response == HttpURLConnection.HTTP_OK)
				{
					if (result.getBoolean("Result"))
					{
						// The server's period replaces the requested one, and case 2 later shows
						// it in the year and month labels.
						queryyear=String.valueOf(result.getInt("qyear"));
						querymonth=String.valueOf(result.getInt("qmonth"));
						
						IsEmpty=result.getInt("IsEmpty");
						// When IsEmpty is anything but 1, list becomes an empty list and case 1
						// shows the hint panel.
						if(IsEmpty==1){
							// Each element becomes one row map; a missing key in any element
							// throws, so the whole load fails with message 3.
							JSONArray data = new JSONArray(result.getString("BusinessTripList"));
							for (int i = 0; i < data.length(); i++)
							{
								// tv_number is the 1-based display number: element 0 shows "1".
								String number = String.valueOf(i + 1);
								JSONObject item = data.getJSONObject(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", item.getString("id"));
								map.put("tv_number", number);
								map.put("tv_BusinessTripTime", item.getString("tv_BusinessTripTime"));
								map.put("tv_BusinessTripState", item.getString("tv_BusinessTripState"));
								map.put("tv_BusinessTripAddress", item.getString("tv_BusinessTripAddress"));
								map.put("tv_BusinessTripReasons", item.getString("tv_BusinessTripReasons"));
								map.put("tv_TripMode", item.getString("tv_TripMode"));
								map.put("tv_MonthDay", item.getString("tv_MonthDay"));
								map.put("ISOVER", item.getInt("ISOVER"));
								// mainindex keeps the 0-based position, so filtered rows can still
								// be traced back to list.
								map.put("mainindex", i);//自定义一个索引
								autoList.add(map);
					}
				}
						// Assigned only after the loop finishes, so a parse error leaves the
						// previous list in place.
						AppBusinesStripList.this.list = autoList;
				
						serviceOK = true;
					}
					
					
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		// serviceOK becomes true only when the Result branch finishes; any other path, exceptions
		// included, reaches this failure message.
		if (!serviceOK)
		{
			// 触发提交失败操作
			searchAttendanceListHandler.sendEmptyMessage(3);
			return;
		}
		
		// 通知列表加载完成
		Message msg = searchAttendanceListHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
		
	}

	/**
	 * Same request shape as the list load, but sent to the count endpoint with the parameter names
	 * qyear and qmonth. It is started from handler case 1, so it runs after each successful list
	 * load and uses the period that response just set. On success listtj receives four counts and
	 * message 2 is posted.
	 */
	private void initMyBusinesStripCount()
	{

		Boolean serviceOK = false;
			try
			{
				URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_mybusinesstrip_list_count_handler) +
						"?key=" + ConfigHelper.getAppClientAccessServerKey() + 
						"&uid=" + CurrentUser.getUserId()+
                        "&qyear="+queryyear+
						"&qmonth="+querymonth);

				HttpURLConnection conn = null;
				if(ConfigHelper.getUseHttps(this)){
					if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
					if(!Boolean.parseBoolean(this.getString(R.string.server_real_https))){
						https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
					conn = https;
				}
				else
				{
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				String BOUNDARY = "+++++";
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

				String fieldName = "getBusinessTriplistCount";
				String fieldValue = "IWantToGetBusinessTripListCount";

				StringBuilder temp = new StringBuilder();
				temp.append("--").append(BOUNDARY).append("\r\n");
				temp.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\";");
				temp.append("\r\n").append("\r\n").append(fieldValue);
				byte[] headers = temp.toString().getBytes("UTF-8");

				byte[] endsep = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

				conn.connect();

				OutputStream outStream = null;
				InputStream inStream = null;

				try
				{
					outStream = conn.getOutputStream();
					outStream.write(headers);
					outStream.write(endsep);
					outStream.flush();
				}
				finally
				{
					// outStrem用完了就关了吧
					DownloadHelper.safeClose(outStream);
				}

				int response = conn.getResponseCode();
				Log.d(TAG, "response code: " + response);
				Log.d(TAG, "response headers: " + conn.getHeaderFields());

				String resultJson = "";

				try
				{
					inStream = conn.getInputStream();
					ByteArrayOutputStream stream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = inStream.read(buffer)) > 0)
					{
						stream.write(buffer, 0, len);
					}
					resultJson = stream.toString("UTF-8");
				}
				finally
				{
					DownloadHelper.safeClose(inStream);
				}

				Log.d(TAG, "got response from server");
				Log.d(TAG, resultJson.substring(0, Math.min(256, resultJson.length())));
				JSONObject result = new JSONObject(resultJson);

				if (response == HttpURLConnection.HTTP_OK)
				{
					if (result.getBoolean("Result"))
					{
						// The order added to tj fixes the indexes case 2 reads: 0 pending, 1
						// approved, 2 rejected, 3 finished.
						int Pending=result.getInt("Pending");
						int SuccessPend=result.getInt("SuccessPend");
						int FailurePend=result.getInt("FailurePend");
						int IsOver=result.getInt("IsOver");
						
						List<Integer> tj = new ArrayList<Integer>();
						tj.add(Pending);
						tj.add(SuccessPend);
						tj.add(FailurePend);
						tj.add(IsOver);
						// The whole list is swapped in at once, after all four values have been
						// read.
						listtj = tj;
				
						serviceOK = true;
					}
					
					
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		if (!serviceOK)
		{
			// 触发提交失败操作
			searchAttendanceListHandler.sendEmptyMessage(3);
			return;
		}
		
		// 通知计数加载完成
		Message msg = searchAttendanceListHandler.obtainMessage();
		msg.what = 2;
		msg.sendToTarget();
		
	}
	/**
	 * Created during activity construction, so it runs on the main thread and view changes from
	 * worker results happen here. Message codes: 0 show the spinner, 1 list loaded, 2 counts
	 * loaded, 3 load failed, 4 filter by SearchType.
	 */
	private Handler searchAttendanceListHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
				case 0://查询开始
					pdg.show();
					break;
				case 1: //加载数据成功
					
					// A fresh adapter over the full list replaces any filtered adapter left by
					// case 4.
					mAdapter = new ListBusinessTripAdpter(AppBusinesStripList.this, list);
					ls.setAdapter(mAdapter);
					
					ls.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							// The cast depends on the adapter returning the row maps, which are
							// built as HashMap in both list and listquery.
							HashMap<String, Object> selectedItem = (HashMap<String, Object>) a.getItemAtPosition(position);
							String busId = String.valueOf(selectedItem.get("id").toString());
							String busSate = String.valueOf(selectedItem.get("tv_BusinessTripState").toString());
							int isOver = Integer.valueOf(selectedItem.get("ISOVER").toString());
							// Rejected trips, or trips with ISOVER 1, open BusinessTripInfo
							// without a result. Others open BusinessTripEnd under request code
							// 1043, so a RESULT_OK return reloads the list.
							if(busSate.equals("审批不通过")||isOver==1){
								Intent intent = new Intent();
								intent.setClass(AppBusinesStripList.this, BusinessTripInfo.class);
								intent.putExtra("applicationId", busId);
								startActivity(intent);
							}
							else{

								Intent intent = new Intent(AppBusinesStripList.this, BusinessTripEnd.class);
				    			intent.putExtra("applicationId", busId);
				    			startActivityForResult(intent,1043);
							}
							
						}
					});
					//查询计数程序
					MainActivity.cachedThreadPool.execute(new Runnable()
					{
						@Override
						public void run()
						{
							initMyBusinesStripCount();
						}
					});
					if(IsEmpty==1){
					ll_List.setVisibility(View.VISIBLE);
					ll_Hint.setVisibility(View.GONE);
					}
					else{
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}
					pdg.dismiss();
					
					OfflineMsgHelper.requestMyCurrentLocation(AppBusinesStripList.this);
					break;
				case 2: //查询计数成功
					// Every badge is first reset to zero and the default colour, so a status whose
					// count dropped to zero does not keep its old number. Only counts above zero
					// then get a status colour and their number. Index 3 of listtj is not read
					// here.
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);
					
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));//默认背景颜色
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					
					tv_qyear.setText(queryyear+"年");
					tv_qmonth.setText(querymonth+"月");
					
					if(listtj.get(0)>0){
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));//设置背景颜色
						tv_pending.setText(listtj.get(0).toString());
					}
					
					if(listtj.get(1)>0){
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}
					if(listtj.get(2)>0){
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}
					break;
				case 3: 
					// 提交失败
					pdg.dismiss();
					Toast.makeText(AppBusinesStripList.this, "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				// Filters the loaded list by exact match of tv_BusinessTripState against the label
				// for SearchType. For example, SearchType 2 over rows in the states approved,
				// rejected and rejected yields two rows, numbered "1" and "2", with mainindex 1
				// and 2.
				case 4: //点击任意查询状态
					int n=msg.getData().getInt("SearchType");
					
					String searchState="";
					
					switch(n){
					case 0:
						searchState="审批中";
						break;
					case 1:
						searchState="审批通过";
						break;
					case 2:
						searchState="审批不通过";
						break;
					case 3:
						searchState="已完结";
						break;
				
					}
					
					int num=1;
					List<Map<String, Object>> querylist = new ArrayList<Map<String, Object>>();
					for(int i=0;i<list.size();i++){
						Map<String, Object> mapSearch = new HashMap<String, Object>();
						
						//动态赋值
						if(list.get(i).get("tv_BusinessTripState").equals(searchState)){
							String strNum=String.valueOf(num);
							mapSearch.put("id", list.get(i).get("id"));
							mapSearch.put("tv_number", strNum);
							mapSearch.put("tv_BusinessTripTime", list.get(i).get("tv_BusinessTripTime"));
							mapSearch.put("tv_BusinessTripState", list.get(i).get("tv_BusinessTripState"));
							mapSearch.put("tv_BusinessTripAddress", list.get(i).get("tv_BusinessTripAddress"));
							mapSearch.put("tv_BusinessTripReasons", list.get(i).get("tv_BusinessTripReasons"));
							mapSearch.put("tv_TripMode", list.get(i).get("tv_TripMode"));
							mapSearch.put("tv_MonthDay", list.get(i).get("tv_MonthDay"));
							mapSearch.put("ISOVER", list.get(i).get("ISOVER"));
							mapSearch.put("mainindex", list.get(i).get("mainindex"));
							
							num++;
							querylist.add(mapSearch);
						}
						}
					
					// The filtered adapter replaces the full one; the item click listener set in
					// case 1 stays attached and also works on these rows.
					AppBusinesStripList.this.listquery = querylist;
					mAdapterquery = new ListBusinessTripAdpter(AppBusinesStripList.this, listquery);
					ls.setAdapter(mAdapterquery);
					
					pdg.dismiss();
					
					break;
				}	
			}	
			super.handleMessage(msg);
		};
	};
	
}
