/*
 * Shows one user's overtime records for a chosen year and month, with counts for each approval
 * state and the month's valid overtime total, and lets the user filter the list by state. onCreate
 * picks the period and runs initMyAttendanceList on a shared thread pool. The network methods fill
 * fields (list, listtj, SumValidOverWorkTime, IsEmpty and the period strings) and then post a
 * numbered message to searchAttendanceListHandler, which does all view updates. Message 1 shows
 * the list and, when the server reports records, starts initMyAttendanceTjInfo, whose message 2
 * fills the counters. The four state-panel clicks post 0 then 4 to filter the loaded list without
 * a new request, and picking another period returns through onActivityResult and reloads.
 */
package net.pelvonia.android.overwork;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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

import net.pelvonia.android.adapters.OverWorkListAdpter;
import net.pelvonia.android.controls.ImageViewPagerActivity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DialogHistoryList;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppOverWorkList extends BaseActivity {

	/**
	 * Full row list from the last successful list request; each map holds String values under the
	 * keys the adapter reads, with tv_number as the 1-based row position. It is written on a
	 * worker thread before message 1 is posted, then read on the main thread.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Rows of the last state filter, renumbered from 1; each filter starts again from list, not
	 * from this.
	 */
	private List<Map<String, Object>> listquery;
	private ListView ls;
	private TextView tv_pending;
	private TextView tv_successpend;
	private TextView tv_failurepend;
	private TextView tv_over;
	private TextView tv_sumvalidoverworktime;
	private Double SumAllOverWorkTime;
	/**
	 * Valid overtime total from the statistics request; it stays null until that request succeeds,
	 * and message 2 is only posted after it is set.
	 */
	private Double SumValidOverWorkTime;
	
	private TextView tv_Select1;
	private TextView tv_Select2;
	private TextView tv_Select3;
	private TextView tv_Select4;
	
	private TextView tv_qyear;
	private TextView tv_qmonth;	
	
	private LinearLayout ll_YearMonth;
	private LinearLayout ll_pending;
	private LinearLayout ll_successPend;
	private LinearLayout ll_failurePned;
	private LinearLayout ll_over;
	
	
	private LinearLayout ll_Hint;
	private TextView 	 tv_HintDate;
	private LinearLayout ll_HintEmpty;
	private LinearLayout ll_HintSumTime;
	
	private static final String TAG = "AppOverWorkList";
	/**
	 * Copied from IsEmpty in the list response; 1 means the month has records, and only then is
	 * the list shown and the statistics request made.
	 */
	private int IsEmpty = 0;
	
	/**
	 * Query period as strings, with a 1-based month, e.g. "3" for March; each successful list
	 * response overwrites both with the server's qyear and qmonth.
	 */
	private String querymonth;
	private String queryyear;
	private int isClickQuery = 0;
	private LinearLayout ll_List;
	
	/**
	 * Non-cancellable spinner shown from onCreate and by message 0; messages 1, 3 and 4 dismiss
	 * it.
	 */
	private ProgressDialog pdg;
	
	/**
	 * Four counts in fixed order: pending, approved, rejected, no approval needed; message 2 reads
	 * indexes 0 to 3 into tv_pending, tv_successpend, tv_failurepend and tv_over.
	 */
	List<Integer> listtj = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overwork_list);
		ls = (ListView) findViewById(R.id.app_overwork_list_item);
				
		ll_YearMonth=(LinearLayout) findViewById(R.id.ll_YearMonth);
		tv_qyear=(TextView) findViewById(R.id.tv_qyear);
		tv_qmonth=(TextView) findViewById(R.id.tv_qmonth);
		
		tv_pending = (TextView) findViewById(R.id.tv_pending);// 待审核
		tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);// 未通过
		tv_successpend = (TextView) findViewById(R.id.tv_successpend);// 已通过
		tv_over = (TextView) findViewById(R.id.tv_over);// 无需审批
		
		ll_pending = (LinearLayout) findViewById(R.id.ll_pending);// 待审核
		ll_successPend = (LinearLayout) findViewById(R.id.ll_successPend);// 已通过
		ll_failurePned = (LinearLayout) findViewById(R.id.ll_failurePned);// 未通过
		ll_over = (LinearLayout) findViewById(R.id.ll_over);// 无需审批
		
		ll_Hint= (LinearLayout) findViewById(R.id.ll_Hint);
				
		tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
		ll_HintEmpty=(LinearLayout) findViewById(R.id.ll_HintEmpty);
		ll_HintSumTime=(LinearLayout) findViewById(R.id.ll_HintSumTime);
		tv_sumvalidoverworktime = (TextView) findViewById(R.id.tv_sumvalidoverworktime);
		
		tv_Select1 = (TextView) findViewById(R.id.tv_select1);
		tv_Select2 = (TextView) findViewById(R.id.tv_select2);
		tv_Select3 = (TextView) findViewById(R.id.tv_select3);
		tv_Select4 = (TextView) findViewById(R.id.tv_select4);
		
		ll_List=(LinearLayout) findViewById(R.id.ll_List);
		
		pdg=new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 一个圆形的进度条显示不明确的进度
		pdg.setMessage("正在加载加班数据，请稍候...");
		pdg.setCancelable(false);	//设置进度条不可以按退回键取消
		pdg.show();
		
		// The period comes from the qyear and qmonth extras whenever the intent has any extras;
		// otherwise the current date in GMT+8 is used. Time.month is 0-based, so a value of 2
		// becomes "3" for March.
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			queryyear=bundle.getString("qyear");
			querymonth=bundle.getString("qmonth");
		}
		else{
			Time t = new Time("GMT+8");//指定时区为北京时区
			t.setToNow();
			int year = t.year;
			int month = t.month+1;
			queryyear=String.valueOf(year).toString();
			querymonth=String.valueOf(month).toString();
		}	
		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");
		
		final ImageButton back_btn = (ImageButton) findViewById(R.id.btn_back);//创建了一个ImageButton对象并指定了ImageButton控件
		back_btn.setOnTouchListener(ToolHelper.TouchDark);//点击变黑
		//设置按钮的onclick事件
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		
		// Opens the history picker with type "3" and the current year; its answer arrives in
		// onActivityResult under request code 1143.
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AppOverWorkList.this,DialogHistoryList.class);
				intent.putExtra("stype", "3");	//加班
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent, 1143);
				
			}
		});
		
		// The request runs off the main thread; its result reaches the views only through the
		// handler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// 初始化加班列表信息
				initMyAttendanceList();
			}
		});
				
	}

	
	/**
	 * Opens the image pager only when the current user id equals "1117"; for any other user the
	 * click does nothing.
	 */
	public void onTestClick(View v) {
		
		if (CurrentUser.getUserId().equals("1117")) {
			Intent intentPagerS=new Intent();
			intentPagerS.setClass(AppOverWorkList.this, ImageViewPagerActivity.class);
			startActivity(intentPagerS);
		}
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both codes must match, so a cancelled picker leaves the period and list unchanged; if
		// data is null the current period is loaded again.
		if(resultCode==RESULT_OK && requestCode==1143)				// RESULT_OK 表示选择了年月
		{
			if (data!=null) {
				queryyear=data.getStringExtra("qyear");
				querymonth=data.getStringExtra("qmonth");
			}
			
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					// 初始化加班列表信息
					initMyAttendanceList();
				}
			});
		}	
	}
	
	// 处理加载、统计和筛选结果的handler
		private Handler searchAttendanceListHandler = new Handler() {

			// The handler is created with the no-argument constructor during activity
			// construction, so it is bound to the main looper and each case below runs on the UI
			// thread; worker threads only set fields and post a what code.
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message inputMessage) {
				Thread currentThread = Thread.currentThread();
				if (!currentThread.isInterrupted()) {

					// Codes: 0 shows the spinner, 1 installs the full list, 2 fills the counters,
					// 3 reports a failed request, 4 applies a state filter.
					switch (inputMessage.what) {
					case 0:
						pdg.show();
						break;
					case 1:
						ls.setAdapter(new OverWorkListAdpter(AppOverWorkList.this, list));
						ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view,
									int idx, long id) {
								// Rows are HashMap<String, Object> whose values were all put as
								// Strings, so this cast works at runtime through erasure; pairid
								// is the record id passed to AppOverWorkInfo.
								HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(idx);
								String PairId = String.valueOf(map.get("pairid").toString());
								
								Intent intent = new Intent();
								intent.setClass(AppOverWorkList.this, AppOverWorkInfo.class);
								intent.putExtra("pairid", PairId);
								startActivity(intent);
							}
						});
						
						// Statistics are fetched only when records exist; that second request
						// later posts message 2, or message 3 with the failure toast.
						if (IsEmpty==1)//有数据
						{
							MainActivity.cachedThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									// 初始化加班统计信息
									initMyAttendanceTjInfo();
								}
							});
							ll_List.setVisibility(View.VISIBLE);
							ll_HintSumTime.setVisibility(View.VISIBLE);
							ll_HintEmpty.setVisibility(View.GONE);				
						}
						else{
							
							// With no records, no statistics request is made, so the counters and
							// panel colours are reset to zero here; otherwise the values from a
							// previously viewed month would remain.
							ll_HintEmpty.setVisibility(View.VISIBLE);
							tv_qyear.setText(queryyear+"年");
							tv_qmonth.setText(querymonth+"月");
							ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
							tv_pending.setText("0");
							tv_successpend.setText("0");
							tv_failurepend.setText("0");
							tv_over.setText("0");
							ll_HintSumTime.setVisibility(View.GONE);
							ll_List.setVisibility(View.GONE);
						}						
						pdg.dismiss();
						break;
					case 2:
						// Reads the field at handling time; the worker replaces it with a new list
						// object rather than changing the old one.
						List<Integer> listtj = AppOverWorkList.this.listtj;
						// Everything is reset first, hiding any filter marker and greying all four
						// panels, and then only categories with a count above zero are coloured
						// and numbered; e.g. counts [2,0,1,0] light only the pending and rejected
						// panels. The "0" text is also what the click handlers test to ignore
						// empty categories.
						tv_Select1.setVisibility(View.GONE);
						tv_Select2.setVisibility(View.GONE);
						tv_Select3.setVisibility(View.GONE);
						tv_Select4.setVisibility(View.GONE);
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
						
						tv_pending.setText("0");
						tv_successpend.setText("0");
						tv_failurepend.setText("0");
						tv_over.setText("0");
						tv_sumvalidoverworktime.setText("0.0");
						tv_qyear.setText(queryyear+"年");
						tv_qmonth.setText(querymonth+"月");
						if (listtj.get(0)>0) {
							ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
							tv_pending.setText(listtj.get(0).toString());
						}	
						if (listtj.get(1)>0) {
							ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
							tv_successpend.setText(listtj.get(1).toString());
						}	
						if (listtj.get(2)>0) {
							ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
							tv_failurepend.setText(listtj.get(2).toString());
						}
						if (listtj.get(3)>0) {
							ll_over.setBackgroundColor(getResources().getColor(R.color.a_oa_successpend));
							tv_over.setText(listtj.get(3).toString());
						}
						// A total of 0 keeps the plain "0.0"; a positive total such as 7.5 is
						// shown bold and enlarged through Html.fromHtml.
						if (SumValidOverWorkTime>0) {
							tv_sumvalidoverworktime.setText(Html.fromHtml("<b><big>" + String.valueOf(SumValidOverWorkTime) + "</big></b>"));
						}
						break;
					case 3:
						pdg.dismiss();
						Toast.makeText(AppOverWorkList.this, "加载加班数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
						break;
					case 4:
						// SearchType 0 to 3 maps to the state label text found in tv_sapprovestate
						// (in review, approved, not approved, no approval needed), matching the
						// four panels in order.
						String strType = "";
						switch (inputMessage.getData().getInt("SearchType")) {
						case 0:
							strType = "审批中";
							break;
						case 1:
							strType = "审批通过";
							break;
						case 2:
							strType = "审批不通过";
							break;
						case 3:
							strType = "无需审批";
							break;
						}

						// Filters the full list, not the previous filter result, and renumbers the
						// matching rows from 1; e.g. states [approved, pending, approved] with
						// SearchType 1 give two rows numbered "1" and "2". All other keys are
						// copied unchanged.
						List<Map<String, Object>> lsa = new ArrayList<Map<String, Object>>();
						int i = 1;
						for (int j = 0; j < list.size(); j++) {
							Map<String, Object> ma = new HashMap<String, Object>();
							if(list.get(j).get("tv_sapprovestate").equals(strType)) {
								String c = String.valueOf(i);
								ma.put("pairid", list.get(j).get("pairid"));
								ma.put("tv_number", c);
								ma.put("tv_owpending",list.get(j).get("tv_owpending"));
								ma.put("tv_sapprovestate",list.get(j).get("tv_sapprovestate"));
								ma.put("tv_address",list.get(j).get("tv_address"));
								ma.put("tv_remark",list.get(j).get("tv_remark"));
								ma.put("tv_smonthday",list.get(j).get("tv_smonthday"));
								ma.put("SignInState",list.get(j).get("SignInState"));
								
								lsa.add(ma);
								i++;
							}
						}
						listquery = lsa;
						ls.setAdapter(new OverWorkListAdpter(AppOverWorkList.this, listquery));
						pdg.dismiss();
						break;
					}
				}
				super.handleMessage(inputMessage);
			}
		};
		
		
		/**
		 * Does nothing while the pending count reads "0", so an empty category cannot be selected.
		 * Otherwise it marks the first panel and posts 0 to show the spinner, then 4 with
		 * SearchType 0; both go to the main looper and are handled in that order.
		 */
		public void onPendingClick(View v) {
			if (!tv_pending.getText().toString().equals("0")) {
				
				isClickQuery = 1;
				tv_Select1.setVisibility(View.VISIBLE);
				tv_Select2.setVisibility(View.GONE);
				tv_Select3.setVisibility(View.GONE);
				tv_Select4.setVisibility(View.GONE);
				
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						searchAttendanceListHandler
								.sendEmptyMessage(0);
						Message message = searchAttendanceListHandler
								.obtainMessage();
						message.what = 4;
						Bundle bundle = new Bundle();
						bundle.putInt("SearchType", 0);
						message.setData(bundle);
						message.sendToTarget();
					}
				});
			}
		}

		/**
		 * Same pattern as onPendingClick for the approved panel, with SearchType 1.
		 */
		public void onSuccessPendClick(View v) {
			if (!tv_successpend.getText().toString().equals("0")) {
				
				isClickQuery = 2;
				tv_Select1.setVisibility(View.GONE);
				tv_Select2.setVisibility(View.VISIBLE);
				tv_Select3.setVisibility(View.GONE);
				tv_Select4.setVisibility(View.GONE);
				
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						searchAttendanceListHandler.sendEmptyMessage(0);
						Message message = searchAttendanceListHandler.obtainMessage();
						message.what = 4;
						Bundle bundle = new Bundle();
						bundle.putInt("SearchType", 1);
						message.setData(bundle);
						message.sendToTarget();
					}
				});
			}
		}
		
		/**
		 * Same pattern for the rejected panel, with SearchType 2.
		 */
		public void onFailurePnedClick(View v) {
			if (!tv_failurepend.getText().toString().equals("0")) {
				
				isClickQuery = 3;
				tv_Select1.setVisibility(View.GONE);
				tv_Select2.setVisibility(View.GONE);
				tv_Select3.setVisibility(View.VISIBLE);
				tv_Select4.setVisibility(View.GONE);
				
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						searchAttendanceListHandler.sendEmptyMessage(0);
						Message message = searchAttendanceListHandler.obtainMessage();
						message.what = 4;
						Bundle bundle = new Bundle();
						bundle.putInt("SearchType", 2);
						message.setData(bundle);
						message.sendToTarget();
					}
				});
			}
		}
		
		/**
		 * Same pattern for the no-approval panel, with SearchType 3.
		 */
		public void onOverClick(View v) {
			if (!tv_over.getText().toString().equals("0")) {
				
				isClickQuery = 4;
				tv_Select1.setVisibility(View.GONE);
				tv_Select2.setVisibility(View.GONE);
				tv_Select3.setVisibility(View.GONE);
				tv_Select4.setVisibility(View.VISIBLE);
				
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						searchAttendanceListHandler
								.sendEmptyMessage(0);
						Message message = searchAttendanceListHandler
								.obtainMessage();
						message.what = 4;
						Bundle bundle = new Bundle();
						bundle.putInt("SearchType", 3);
						message.setData(bundle);
						message.sendToTarget();
					}
				});
			}
		}
	
	/**
	 * 初始化加班列表
	 */
	@SuppressWarnings("unchecked")
	private void initMyAttendanceList() {
		// Becomes true only when the status is 200 and the JSON Result is true; any other outcome,
		// including any exception from connecting, reading or parsing, leads to message 3.
		boolean successful = false;
		try {
			// The query carries the access key, the user id and the period as nyear and nmonth;
			// the statistics request sends the same period as qyear and qmonth.
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_overwork_list_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + "&nyear=" +queryyear + "&nmonth=" + querymonth);
			
			// 如果服务器设置了使用https;
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				// 如果不是正式的https,接受所有证书
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				// 如果不是正式的https,接受所有域名
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			}
			// 如果服务器没设置了使用https
			else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// The timeout resources are in seconds, so "30" becomes 30000 ms.
			conn.setConnectTimeout(Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout))
					* 1000); // 联接超时
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true); // 允许输入流，即允许下载
			conn.setDoOutput(true); // 允许输出流，即允许上传
			conn.setUseCaches(false); // 不使用缓冲
			conn.setRequestMethod("POST"); // 使用POST方法
			String BOUNDARY = "+++++"; // 定义数据分隔线
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			
			// The body is a single multipart form field named getOverWorklist with a fixed value;
			// the user and period travel in the URL.
			StringBuilder sbForm= new StringBuilder();
			sbForm.append("--");
			sbForm.append(BOUNDARY);
			sbForm.append("\r\n");
			sbForm.append("Content-Disposition: form-data; name=\"getOverWorklist\";");
			sbForm.append("\r\n").append("\r\n").append("IWantToGetOverWorkList");
			String strForm = sbForm.toString();	// 最后 再一次性使用UTF-8编码	
			byte[] byteForm = strForm.getBytes("UTF-8");
			
			// The closing delimiter spells out the boundary literally, so it must change together
			// with BOUNDARY.
			String strLast="\r\n--+++++--\r\n";
			byte[] byteLast = strLast.getBytes("UTF-8");
			
			// The body is written and the stream closed before getResponseCode, which waits for
			// the server's reply.
			conn.connect(); // 开始连接
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(byteForm); // 写form分隔线和表单内容
				out.write(byteLast); // 写结束符
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}		
			int responseCode = conn.getResponseCode(); // 获取响应代码
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream in = null;
			String serverResult;
			try {
				in = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes at minimum; the loop ends when read returns -1 at end of stream.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int read = 0;
				while ((read = in.read(buf)) > 0) {
					baos.write(buf, 0, read);
				}
				serverResult = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, so long responses do not flood the log.
			Log.d(TAG, serverResult.substring(0, Math.min(256, serverResult.length())));
			JSONObject jsonRoot = new JSONObject(serverResult);
			
			// Rows collect in a fresh list that replaces list only on success, so a failed request
			// keeps the rows already shown.
			List<Map<String, Object>> li = new ArrayList<Map<String, Object>>();
			if (responseCode == HttpURLConnection.HTTP_OK
				&& jsonRoot.getBoolean("Result") == true) {
					
					// The period is taken from the server's reply, so the header shows the month
					// the rows belong to.
					queryyear= String.valueOf(jsonRoot.getInt("qyear"));
					querymonth= String.valueOf(jsonRoot.getInt("qmonth"));
					IsEmpty = jsonRoot.getInt("IsEmpty");
					if (IsEmpty == 1) {			
						JSONArray jslist = new JSONArray(jsonRoot.getString("OverWorkListDate"));
						for (int i = 0; i < jslist.length(); i++) { 
							// 1-based row number stored as text, e.g. index 0 gives "1".
							String c = String.valueOf(i+1);
							
							JSONObject jsmap = jslist.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("pairid", jsmap.getString("pairid"));
							map.put("tv_number", c);
							map.put("tv_owpending",jsmap.getString("tv_owpending"));
							map.put("tv_sapprovestate",jsmap.getString("tv_sapprovestate"));
							// An empty address or remark becomes "无" (none) for display; other
							// values are copied as they are.
							map.put("tv_address",jsmap.getString("tv_address").isEmpty() ? "无" : jsmap.getString("tv_address"));
							map.put("tv_remark",jsmap.getString("tv_remark").isEmpty() ? "无" : jsmap.getString("tv_remark"));
							map.put("tv_smonthday",jsmap.getString("tv_smonthday"));
							map.put("SignInState",jsmap.getString("SignInState"));							
							li.add(map);
						}
					}
					list = li;
					successful = true;
			}			
		} catch (Exception e) {			
			e.printStackTrace();
		}
				
		// Exactly one message is posted per call: 1 on success, 3 otherwise.
		if (!successful) {
			searchAttendanceListHandler
					.sendEmptyMessage(3);
		} else {
			Message message = searchAttendanceListHandler.obtainMessage();
			message.what = 1;
			message.sendToTarget();
		}
	}

	/**
	 * 初始化加班统计信息
	 */
	@SuppressWarnings("unchecked")
	private void initMyAttendanceTjInfo() {
		// Same request shape and failure handling as initMyAttendanceList, but sent to the
		// statistics handler; it is only started from message 1 when records exist.
		boolean successful = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_overwork_main_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + "&qyear=" +queryyear + "&qmonth=" + querymonth);
			
			// 如果服务器设置了使用https;
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				// 如果不是正式的https,接受所有证书
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				// 如果不是正式的https,接受所有域名
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = https;
			}
			// 如果服务器没设置了使用https
			else {
				conn = (HttpURLConnection) url.openConnection();
			}

			conn.setConnectTimeout(Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout))
					* 1000); // 联接超时
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true); // 允许输入流，即允许下载
			conn.setDoOutput(true); // 允许输出流，即允许上传
			conn.setUseCaches(false); // 不使用缓冲
			conn.setRequestMethod("POST"); // 使用POST方法
			String BOUNDARY = "+++++"; // 定义数据分隔线
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);
			
			StringBuilder sbForm= new StringBuilder();
			sbForm.append("--");
			sbForm.append(BOUNDARY);
			sbForm.append("\r\n");
			sbForm.append("Content-Disposition: form-data; name=\"getOverWorklist\";");
			sbForm.append("\r\n").append("\r\n").append("IWantToGetOverWorkList");
			String strForm = sbForm.toString();	// 最后 再一次性使用UTF-8编码	
			byte[] byteForm = strForm.getBytes("UTF-8");
			
			String strLast="\r\n--+++++--\r\n";
			byte[] byteLast = strLast.getBytes("UTF-8");
			
			conn.connect(); // 开始连接
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(byteForm); // 写form分隔线和表单内容
				out.write(byteLast); // 写结束符
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}		
			int responseCode = conn.getResponseCode(); // 获取响应代码
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream in = null;
			String serverResult;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int read = 0;
				while ((read = in.read(buf)) > 0) {
					baos.write(buf, 0, read);
				}
				serverResult = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, serverResult.substring(0, Math.min(256, serverResult.length())));
			JSONObject jsonRoot = new JSONObject(serverResult);
			
			if (responseCode == HttpURLConnection.HTTP_OK
				&& jsonRoot.getBoolean("Result") == true) {
					// The fields are stored in the order Pending, SuccessPend, FailurePend,
					// NoPend, which is the index order message 2 maps onto the four panels.
					int pending = jsonRoot.getInt("Pending");
					int noPend = jsonRoot.getInt("NoPend");
					int failurePend = jsonRoot.getInt("FailurePend");
					int successPend = jsonRoot.getInt("SuccessPend");
					// Set before listtj and before message 2 is posted, so the handler does not
					// read a null total after a successful response.
					SumValidOverWorkTime = jsonRoot.getDouble("SumValidOverWorkTime");
					List<Integer> tj = new ArrayList<Integer>();
					tj.add(pending);
					tj.add(successPend);
					tj.add(failurePend);
					tj.add(noPend);
					listtj = tj;
					
					successful = true;
			}			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		// On failure message 3 shows the toast; the spinner it dismisses was already closed by
		// message 1.
		if (!successful) {
			searchAttendanceListHandler
					.sendEmptyMessage(3);
		} else {
			Message message = searchAttendanceListHandler.obtainMessage();
			message.what = 2;
			message.sendToTarget();
		}	
	}
}
