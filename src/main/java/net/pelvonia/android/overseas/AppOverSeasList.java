/*
 * Shows one user's overseas applications for a chosen year and month, with count tiles that filter
 * the list by approval state. Network work runs on MainActivity.cachedThreadPool. initMySeasList
 * downloads the month's rows into list and posts message 1. The handler then binds the adapter and
 * starts initMySeasTjInfo, whose counts come back as message 2. Tile clicks post message 0 and
 * then message 4, which filters list into listquery without a new request; message 3 closes the
 * progress dialog after a failed request. queryyear and querymonth are read by both requests and
 * overwritten by the server's reply.
 */
package net.pelvonia.android.overseas;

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

import net.pelvonia.android.adapters.OverSeasListAdpter;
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
 * Screen that owns the list, the summary tiles and the dialog-driven year/month selection; it
 * relaunches itself into sub-screens with request codes 143, 1043 and 1143 and reloads when they
 * return RESULT_OK.
 */
public class AppOverSeasList extends BaseActivity {

	/**
	 * Full list for the current month, rebuilt from scratch by initMySeasList on each successful
	 * reply; each row is a HashMap keyed by the same names the adapter and the click handler read.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Subset of list matching the last clicked tile, renumbered from 1 but keeping each row's
	 * mainindex into list.
	 */
	private List<Map<String, Object>> listquery;
	private ListView ls;
	private TextView tv_qyear, tv_qmonth, tv_pending, tv_successpend, tv_Select1, tv_Select2, tv_Select3,
			tv_HintDate,tv_over,tv_failurepend;
	private LinearLayout ll_pending, ll_successPend, ll_failurePned,ll_over,
			ll_Hint,ll_YearMonth,ll_List;
	private OverSeasListAdpter mAdapter;
	private OverSeasListAdpter mAdapterquery;
	private ProgressDialog pdg;

	/**
	 * Year and month as decimal strings without padding, for example "2024" and "3"; sent as query
	 * parameters and echoed in the header labels with 年 and 月.
	 */
	private String queryyear, querymonth;

	/**
	 * 0 until a tile is clicked, then 1 to 4 for the pending, success, failure and finished tiles
	 * in that order.
	 */
	private int isClickQuery = 0;
	private static final String TAG = "AppOverSeasList";

	/**
	 * Counts in the order Pending, SuccessPend, FailurePend, Apply; replaced only by a successful
	 * initMySeasTjInfo, so message 2 always finds four entries.
	 */
	List<Integer> listtj = new ArrayList<Integer>();

	private Map<String, Object> listSelect;
	/**
	 * Position of the clicked row in list, taken from its mainindex so it is the same whether the
	 * full or the filtered adapter is showing.
	 */
	private int selectMainIndex;
	private int selectQueryIndex;
	/**
	 * Copied from the server's IsEmpty field, defaulting to 1; when it is 1 the rows are parsed
	 * and the list panel is shown, otherwise list stays empty and the hint panel is shown.
	 */
	private int IsEmpty = 1;

	/**
	 * Built with the activity, so its messages run on the UI thread; background methods only post
	 * message codes here and never touch views themselves.
	 */
	private Handler searchAttendanceListHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Sent just before a filter message, so the spinner is up while the list is
				// rebuilt.
				case 0:
					pdg.show();
					break;
				// Runs after initMySeasList succeeds; a fresh adapter over list replaces any
				// filtered one, so the view returns to the unfiltered month.
				case 1:
					mAdapter = new OverSeasListAdpter(AppOverSeasList.this,
							list);
					ls.setAdapter(mAdapter);

					// Registered once per load but reads rows through getItemAtPosition, so it
					// works for whichever adapter is current; both adapters hold HashMaps, which
					// the cast relies on.
					ls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0,
								View view, int position, long id) {

							@SuppressWarnings("unchecked")
							HashMap<String, Object> item = (HashMap<String, Object>) arg0
									.getItemAtPosition(position);

							// item的id
							String viewid = String.valueOf(item.get("id")
									.toString());		
							String approvestate = String.valueOf(item.get("tv_sapprovestate")
									.toString());	
							int isover = Integer.valueOf(item.get("ISOVER").toString()).intValue();			
							selectMainIndex = Integer.parseInt(item.get("mainindex")
									.toString());

							// The tv_number of a filtered row is its 1-based rank inside
							// listquery; it is recorded only while the pending tile is the active
							// filter.
							if(isClickQuery == 1)
								selectQueryIndex = Integer.parseInt(item.get("tv_number")
									.toString());

							// Rejected or finished applications open the read-only detail screen
							// without a result; any other state opens the submit screen for
							// request 1043, whose RESULT_OK reloads the month.
							if (approvestate.equals("审批不通过") || isover == 1) {
								Intent intent = new Intent();
								intent.setClass(AppOverSeasList.this,
										UserOverSeasInfo.class);
								intent.putExtra("applicationId", viewid);
								startActivity(intent);
							} else {
								Intent intent = new Intent(
										AppOverSeasList.this,
										AppOverseasApplySubmit.class);
								intent.putExtra("applicationId", viewid);
								startActivityForResult(intent, 1043);
							}
						}
					});

					// Both branches start the summary request; only which panel is visible
					// differs.
					if(IsEmpty == 1)
					{	
						MainActivity.cachedThreadPool.execute(new Runnable(){
							public void run(){
								initMySeasTjInfo();
							}
						});		
						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);		
					}
					else
					{
						MainActivity.cachedThreadPool.execute(new Runnable(){
							public void run(){
								initMySeasTjInfo();
							}
						});
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}
					
					// The dialog opened in onCreate or by message 0 closes here even though the
					// summary request is still running; its reply updates the tiles without the
					// spinner.
					pdg.dismiss();	
					OfflineMsgHelper.requestMyCurrentLocation(AppOverSeasList.this);
					break;
				// Counts arrived: first reset every tile to the neutral colour, "0" and no
				// selection marker, so values from a previously viewed month do not linger; then
				// colour and fill only the positive ones.
				case 2:
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);

					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));

					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					tv_qyear.setText(queryyear + "年");
					tv_qmonth.setText(querymonth + "月");
					
					// Index 0 is Pending, 1 SuccessPend, 2 FailurePend; the fourth count, Apply,
					// is not shown by this step.
					if(listtj.get(0).intValue() > 0)
					{
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
						tv_pending.setText(listtj.get(0).toString());		
					}
					
					if(listtj.get(1).intValue() > 0)
					{
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}
					
					if(listtj.get(2).intValue() > 0)
					{					
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}			
					break;
				// A request failed; list, listtj and the views keep their previous contents.
				case 3:
					pdg.dismiss();
					break;
				// SearchType 0 to 3 maps to the state text each row carries in tv_sapprovestate;
				// the compare is exact string equality.
				case 4:
					int index = msg.getData().getInt("SearchType");
					String searchtype = "";
					switch (index) {
					case 0://待处理
						searchtype = "审批中";
						break;
					case 1://已处理
						searchtype = "审批通过";
						break;
					case 2://被拒绝
						searchtype = "审批不通过";
						break;
					case 3://已完结
						searchtype = "已完结";
						break;
					// Any other index leaves searchtype empty, so only rows whose state is the
					// empty string would match.
					default:
						break;
					}
					// Copies matching rows with a new running number. For example, states [审批中,
					// 审批通过, 审批中] filtered on 审批中 give tv_number 1 and 2 with mainindex 0 and 2.
					listquery = new ArrayList<Map<String, Object>>();
					int j=1;
					for (int i = 0; i < list.size(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();

						if (list.get(i).get("tv_sapprovestate").equals(searchtype))
						{	
							String tv_number = String.valueOf(j);							
							map.put("id", list.get(i).get("id"));
							map.put("tv_number", tv_number);
							map.put("tv_smonthday", list.get(i).get("tv_smonthday"));
							map.put("tv_sapprovestate", list.get(i).get("tv_sapprovestate"));
							map.put("tv_overseasaddress", list.get(i).get("tv_overseasaddress"));
							map.put("tv_reasons", list.get(i).get("tv_reasons"));
							map.put("tv_submitDate", list.get(i).get("tv_submitDate"));		
							map.put("mainindex", list.get(i).get("mainindex"));	
							map.put("ISOVER", list.get(i).get("ISOVER"));					
							listquery.add(map);
							j++;
						}
					}
					
					// Replaces the adapter only; list is untouched, so message 1 or a reload
					// restores the full view.
					mAdapterquery = new OverSeasListAdpter(AppOverSeasList.this, listquery);
					ls.setAdapter(mAdapterquery);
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
	 * Shows the spinner before anything loads, takes year and month from the caller's extras or
	 * from the current date, wires the buttons and starts the first list request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_list);

		ls = (ListView) findViewById(R.id.app_overseas_list_item);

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
		
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载外出数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

		// With extras present, both values come from them; a missing key leaves the field null,
		// and null is then sent in the request URL.
		Bundle b = this.getIntent().getExtras();// 得到传过来的bundle
		if (b != null) {
			queryyear = b.getString("qyear");
			querymonth = b.getString("qmonth");
		}else {
			//默认获取当前月份的外出数据
			Time t = new Time("GMT+8");
			t.setToNow();
			
			int nyear = t.year;
			// Time.month is zero-based, so January gives 0 + 1 = 1 and the month string is "1".
			int nmonth = t.month + 1;
			
			queryyear = String.valueOf(nyear).toString();
			querymonth = String.valueOf(nmonth).toString();
		}

		tv_qyear.setText(queryyear + "年");
		tv_qmonth.setText(querymonth + "月");

		// The header's right-hand button opens the new-application screen; its RESULT_OK (request
		// 143) reloads the current month.
		ImageButton btnleft = (ImageButton) findViewById(R.id.right_btn);
		btnleft.setOnTouchListener(ToolHelper.TouchDark);
		btnleft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AppOverSeasList.this,
						AppOverseasApply.class);
				startActivityForResult(intent, 143);
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppOverSeasList.this.finish();
			}
		});

		ll_YearMonth = (LinearLayout) findViewById(R.id.ll_YearMonth);

		// Opens the year/month picker with the current year; request 1143 brings back the chosen
		// qyear and qmonth.
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AppOverSeasList.this,
						DialogHistoryList.class);
				intent.putExtra("stype", "2");
				intent.putExtra("qyear", queryyear);
				startActivityForResult(intent, 1143);
			}
		});

		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				initMySeasList();
			}
		});
	}
	/**
	 * Handles only RESULT_OK replies. Each handled request code ends by reloading the list on the
	 * pool thread, which in turn refreshes the counts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK)
	    {
	    	// A new application was submitted, so module and home-page counters are updated and
	    	// the view jumps to the current month, where the new entry belongs.
	    	if (requestCode == 143) {	
				OfflineMsgHelper.updateAttandenceModuleNum(this, 5, 3);
				OfflineMsgHelper.updateHomePageNum(this, 6, 3);
				Time t = new Time("GMT+8");
				t.setToNow();
				
				int nyear = t.year;
				int nmonth = t.month + 1;
				
				queryyear = String.valueOf(nyear).toString();
				querymonth = String.valueOf(nmonth).toString();
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						initMySeasList();
					}
				});
			}
	    	if (requestCode == 1043) {
				OfflineMsgHelper.updateAttandenceModuleNum(this, 5, 3);
				OfflineMsgHelper.updateHomePageNum(this, 6, 3);
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						initMySeasList();
					}
				});
			}
	    	// Without returned data the previous year and month are reloaded unchanged.
	    	if (requestCode == 1143) {
	    		if(data != null)
	    		{
					queryyear = data.getStringExtra("qyear");
					querymonth = data.getStringExtra("qmonth");
	    		}
					
				MainActivity.cachedThreadPool.execute(new Runnable(){
					public void run(){
						initMySeasList();
					}
				});
			}
	    }
	}
	
	/**
	 * Filters to pending rows; a tile showing "0" is ignored, since it would yield an empty list.
	 */
	public void onPendingClick (View view) {
		
		if(tv_pending.getText().toString().equals("0"))
			return;
		
		isClickQuery = 1;
		
		tv_Select1.setVisibility(View.VISIBLE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.GONE);
		
		// Message 0 and message 4 go to the same queue in order, so the spinner is shown before
		// the filter runs and closes at its end.
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				searchAttendanceListHandler.sendEmptyMessage(0);
				Message msg = searchAttendanceListHandler.obtainMessage();
				msg.what = 4;
				Bundle b = new Bundle();
				b.putInt("SearchType", 0);// 待处理
				msg.setData(b);
				msg.sendToTarget();
			}
		});
	}
	
	public void onSuccessPendClick (View view) {
		
		if(tv_successpend.getText().toString().equals("0"))
			return;
		isClickQuery = 2;
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.VISIBLE);
		tv_Select3.setVisibility(View.GONE);
		
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				searchAttendanceListHandler.sendEmptyMessage(0);
				Message msg = searchAttendanceListHandler.obtainMessage();
				msg.what = 4;
				Bundle b = new Bundle();
				b.putInt("SearchType", 1);// 已处理
				msg.setData(b);
				msg.sendToTarget();
			}
		});
	}
	
	public void onFailurePnedClick (View view) {
		
		if(tv_failurepend.getText().toString().equals("0"))
			return;
		
		isClickQuery = 3;
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.VISIBLE);
		
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				searchAttendanceListHandler.sendEmptyMessage(0);
				Message msg = searchAttendanceListHandler.obtainMessage();
				msg.what = 4;
				Bundle b = new Bundle();
				b.putInt("SearchType", 2);// 已拒绝
				msg.setData(b);
				msg.sendToTarget();
			}
		});
	}
	
	/**
	 * Same pattern as the other tile handlers with SearchType 3, but it clears all three selection
	 * markers instead of showing one.
	 */
	public void onOverClick (View view) {
		
		if(tv_over.getText().toString().equals("0"))
			return;
		
		isClickQuery = 4;
		tv_Select1.setVisibility(View.GONE);
		tv_Select2.setVisibility(View.GONE);
		tv_Select3.setVisibility(View.GONE);
		
		MainActivity.cachedThreadPool.execute(new Runnable(){
			public void run(){
				searchAttendanceListHandler.sendEmptyMessage(0);
				Message msg = searchAttendanceListHandler.obtainMessage();
				msg.what = 4;
				Bundle b = new Bundle();
				b.putInt("SearchType", 3);// 已完结
				msg.setData(b);
				msg.sendToTarget();
			}
		});
	}
	
	/**
	 * Runs on a pool thread. It posts one multipart form field, reads the whole reply as UTF-8
	 * JSON and, when the code is 200 and Result is true, rebuilds list and posts message 1. Any
	 * exception, such as a timeout, an HTTP error or a missing JSON key, skips the assignment and
	 * posts message 3.
	 */
	private void initMySeasList()
	{
		Boolean isSuccess = false;

		try
		{
			// User and period travel in the query string as nyear and nmonth; the POST body
			// carries only a fixed marker field.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) 
					+ getResources().getString(
					R.string.server_overseas_list_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()
					+ "&nyear=" + queryyear
					+ "&nmonth=" + querymonth);

			HttpURLConnection httpUrlConnection;

			// The HTTPS path is taken only when configured, and the host checks are relaxed only
			// when the server_real_https resource is not "true".
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();

				httpUrlConnection = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					((HttpsURLConnection) httpUrlConnection)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else
				httpUrlConnection = (HttpURLConnection) url.openConnection();

			// The timeout resources hold whole seconds; "30", for instance, becomes 30000 ms. A
			// non-numeric value throws and ends as message 3.
			httpUrlConnection
					.setConnectTimeout(1000 * Integer
							.parseInt(getString(R.string.chat_upload_connection_timeout)));

			httpUrlConnection
					.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));

			// specifies that URL connection is used for output
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);

			httpUrlConnection.setRequestMethod("POST");

			// The body is a single part: --+++++, a Content-Disposition line naming
			// getOverSeaslist, a blank line and the value, followed by the closing --+++++--
			// delimiter.
			final String attachmentName = "getOverSeaslist";
			final String crlf = "\r\n";
			final String twoHyphens = "--";
			final String boundary =  "+++++";

			httpUrlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			String value = "IWantToGetOverSeasList";
			StringBuilder sb = new StringBuilder();
			sb.append(twoHyphens);
			sb.append(boundary);
			sb.append(crlf);
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(attachmentName);
			sb.append("\";");
			sb.append(crlf);
			sb.append(crlf);			
			sb.append(value);
			String param1 = sb.toString();

			// 最后的定界符（尾）
			sb = new StringBuilder();
			sb.append(crlf);
			sb.append(twoHyphens);
			sb.append(boundary);
			sb.append(twoHyphens);
			sb.append(crlf);

			String end = sb.toString();

			byte[] postParam1 = param1.getBytes("UTF-8");
			byte[] postEnd = end.getBytes("UTF-8");
			// Streams are closed through DownloadHelper.safeClose in finally blocks so that a
			// write or read failure still releases them before the outer catch.
			httpUrlConnection.connect();

			OutputStream os = null;
			try {
				os = httpUrlConnection.getOutputStream();
				// 是体字段部分内容
				os.write(postParam1);
				os.write(postEnd);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			// Asking for the code first sends the request and completes the exchange; for codes of
			// 400 and above getInputStream throws, which routes to the failure message.
			final int responseCode = httpUrlConnection.getResponseCode();
			final Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + headerFields);

			InputStream in = null;
			final String jsonString;

			try {
				in = httpUrlConnection.getInputStream();

				// getContentLength is -1 when the length is unknown, so the buffer starts at 1024
				// bytes or more. Reading stops when read returns -1 at end of stream.
				final ByteArrayOutputStream byteArrayOutputStream =
						new ByteArrayOutputStream(Math.max(1024, httpUrlConnection.getContentLength()));
				byte[] buffer = new byte[1024];

				int nRead;

				while ((nRead = in.read(buffer)) > 0)
					byteArrayOutputStream.write(buffer, 0, nRead);

				jsonString = byteArrayOutputStream.toString("UTF-8");
			}finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so long replies do not flood the log.
			Log.d(TAG,jsonString.substring(0,Math.min(256,jsonString.length())));

			JSONObject jsonObject = new JSONObject(jsonString);

			List<Map<String, Object>> seasList = new ArrayList<Map<String, Object>>();
			
			// The server's year and month replace the requested ones, so labels and the later
			// summary request use what the server actually answered.
			if (responseCode == 200 && jsonObject.getBoolean("Result")) {
				queryyear = String.valueOf(jsonObject.getInt("qyear"));
				querymonth = String.valueOf(jsonObject.getInt("qmonth"));

				IsEmpty = jsonObject.has("IsEmpty") ? jsonObject
						.getInt("IsEmpty") : 1;
						
			if(IsEmpty == 1)
			{
				JSONArray jsonArray = new JSONArray(jsonObject.getString("OverSeasList"));

				for (int i = 0; i < jsonArray.length(); i++) {
					// tv_number is the 1-based display position and mainindex the 0-based index
					// into list; the second survives filtering and the first is recomputed.
					String tv_number = String.valueOf(i + 1);

					JSONObject job = jsonArray.getJSONObject(i);

					String id = job.getString("id");
					String tv_smonthday = job.getString("tv_smonthday");
					String tv_sapprovestate = job.getString("tv_sapprovestate");
					String tv_overseasaddress = job.getString("tv_overseasaddress");
					String tv_reasons = job.getString("tv_reasons");
					String tv_submitDate = job.getString("tv_submitDate");
					int isover = job.getInt("ISOVER");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("id", id);
					map.put("tv_number", tv_number);
					map.put("tv_smonthday", tv_smonthday);
					map.put("tv_sapprovestate", tv_sapprovestate);
					map.put("tv_overseasaddress", tv_overseasaddress);
					map.put("tv_reasons", tv_reasons);
					map.put("tv_submitDate", tv_submitDate);
					map.put("ISOVER", isover);
					map.put("mainindex", i);
					
					seasList.add(map);
				}
			}
				// Assigned only on success, even when IsEmpty is not 1 and the new list is empty;
				// a failure leaves the previous list in place.
				list = seasList;
				
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isSuccess) {
			searchAttendanceListHandler.sendEmptyMessage(3);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Same request shape as initMySeasList, sent to the summary handler with qyear and qmonth; on
	 * success it stores four counts in listtj and posts message 2, otherwise message 3.
	 */
	private void initMySeasTjInfo()
	{
		Boolean isSuccess = false;

		try
		{
			URL url = new URL(ConfigHelper.getServerWebRoot(this) 
					+ getResources().getString(
					R.string.server_overseas_main_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() 
					+ "&qyear=" + queryyear
					+ "&qmonth=" + querymonth);

			HttpURLConnection httpUrlConnection;

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();

				httpUrlConnection = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					((HttpsURLConnection) httpUrlConnection)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else
				httpUrlConnection = (HttpURLConnection) url.openConnection();

			httpUrlConnection
					.setConnectTimeout(1000 * Integer
							.parseInt(getString(R.string.chat_upload_connection_timeout)));

			httpUrlConnection
					.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));

			// specifies that URL connection is used for output
			httpUrlConnection.setDoInput(true);
			httpUrlConnection.setDoOutput(true);
			httpUrlConnection.setUseCaches(false);

			httpUrlConnection.setRequestMethod("POST");

			final String attachmentName = "getOverSeaslist";
			final String crlf = "\r\n";
			final String twoHyphens = "--";
			final String boundary =  "+++++";

			httpUrlConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);

			String value = "IWantToGetOverSeasList";
			StringBuilder sb = new StringBuilder();
			sb.append(twoHyphens);
			sb.append(boundary);
			sb.append(crlf);
			sb.append("Content-Disposition: form-data; name=\"");
			sb.append(attachmentName);
			sb.append("\";");
			sb.append(crlf);
			sb.append(crlf);			
			sb.append(value);
			String param1 = sb.toString();

			// 最后的定界符（尾）
			sb = new StringBuilder();
			sb.append(crlf);
			sb.append(twoHyphens);
			sb.append(boundary);
			sb.append(twoHyphens);
			sb.append(crlf);

			String end = sb.toString();

			byte[] postParam1 = param1.getBytes("UTF-8");
			byte[] postEnd = end.getBytes("UTF-8");
			httpUrlConnection.connect();

			OutputStream os = null;
			try {
				os = httpUrlConnection.getOutputStream();
				// 是体字段部分内容
				os.write(postParam1);
				os.write(postEnd);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}

			final int responseCode = httpUrlConnection.getResponseCode();
			final Map<String, List<String>> headerFields = httpUrlConnection.getHeaderFields();

			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + headerFields);

			InputStream in = null;
			final String jsonString;

			try {
				in = httpUrlConnection.getInputStream();

				final ByteArrayOutputStream byteArrayOutputStream =
						new ByteArrayOutputStream(Math.max(1024, httpUrlConnection.getContentLength()));
				byte[] buffer = new byte[1024];

				int nRead;

				while ((nRead = in.read(buffer)) > 0)
					byteArrayOutputStream.write(buffer, 0, nRead);

				jsonString = byteArrayOutputStream.toString("UTF-8");
			}finally {
				DownloadHelper.safeClose(in);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG,jsonString.substring(0,Math.min(256,jsonString.length())));

			JSONObject jsonObject = new JSONObject(jsonString);
			
			// getInt throws on any missing count key, so a partial reply leaves listtj unchanged
			// and reports failure.
			if (responseCode == 200 && jsonObject.getBoolean("Result")) {
				int tj1 = jsonObject.getInt("Pending");
				int tj2 = jsonObject.getInt("SuccessPend");
				int tj3 = jsonObject.getInt("FailurePend");
				int tj4  = jsonObject.getInt("Apply");
				// A new list is filled and then swapped in with one assignment, so the UI thread
				// never reads a half-filled listtj.
				List<Integer> tj = new ArrayList<Integer>();
				tj.add(tj1);
				tj.add(tj2);
				tj.add(tj3);
				tj.add(tj4);
				listtj = tj;
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!isSuccess) {
			searchAttendanceListHandler.sendEmptyMessage(3);
		} else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}	
}
