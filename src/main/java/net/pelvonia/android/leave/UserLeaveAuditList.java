/*
 * Shows one month of leave applications that the current user must approve, downloads them on a
 * worker thread, and lets the user filter them by approval state. onCreate takes the year and
 * month from the launching intent, or from the current GMT+8 date, and starts initData.
 * processHandler receives the parsed items on the main thread, stores them in mDataArrays and then
 * starts initMyLeaveAuditTjInfo, which fetches the three per-state counts for
 * searchAttendanceListHandler. Tapping a count panel copies the matching items into
 * mDataArraysquery and swaps the list adapter to them. Both handlers share one ProgressDialog, and
 * results from the month picker (1143) or an approval screen (1001) reload the list.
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
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListLeaveApplicationViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.LeaveApplicationItem;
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

//请假审批列表
public class UserLeaveAuditList extends BaseActivity {

	/**
	 * Tag for every Log.d call in the network methods.
	 */
	private static String TAG = "UserLeaveAuditList";

	private ListView listApplication;
	/**
	 * Full list for the queried month; processHandler refills it in place on the main thread, and
	 * the unfiltered item-click listener indexes into it.
	 */
	private ArrayList<LeaveApplicationItem> mDataArrays;
	/**
	 * Set by whichever item-click listener is active, just before viewApplicationDetails reads its
	 * leaveState and id.
	 */
	private LeaveApplicationItem currentSelectedItem;

	/**
	 * Filtered copies rebuilt from mDataArrays on each panel tap; the filtered click listener
	 * indexes into this list, not the full one.
	 */
	private ArrayList<LeaveApplicationItem> mDataArraysquery;
	private ListLeaveApplicationViewAdapter mAdapter;
	
	private ListLeaveApplicationViewAdapter mAdapterquery;
	private LinearLayout ll_List, ll_Hint;
	private TextView tv_HintDate;

	/**
	 * IN_DATE_FORMAT parses server timestamps and DATE_FORMAT re-renders them, so a yyyy-MM-dd
	 * HH:mm:ss value keeps only its yyyy-MM-dd part.
	 */
	private static final SimpleDateFormat IN_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Shared by both handlers: message 0 shows it, and the success, failure and filter cases
	 * dismiss it.
	 */
	protected ProgressDialog pd;
	
	private LinearLayout ll_YearMonth, ll_successPend, ll_pending, ll_failurePned;
	
	private TextView tv_qyear, tv_qmonth, tv_pending, tv_failurepend, tv_successpend,
		 tv_Select1, tv_Select2, tv_Select3;
	
	/**
	 * Sent as qyear/qmonth in both request URLs and shown in the header labels; the picker result
	 * and each successful list reply overwrite them.
	 */
	private String queryyear, querymonth;

	/**
	 * IsEmpty is written from the server's IsEmpty field on the worker thread and read in
	 * processHandler case 1: the value 1 shows the list, anything else shows the hint panel.
	 */
	private int isClickQuery=0,IsEmpty=0;

    /**
     * 记录传入的申请ID
     */
    private String applicationId = "";

	/**
	 * Views and the progress dialog are set up before the first load starts, because initData
	 * immediately posts message 0, which shows pd.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_audit_info_list);

        ll_YearMonth=(LinearLayout)findViewById(R.id.ll_YearMonth);
		tv_qyear = (TextView) findViewById(R.id.tv_qyear);
		tv_qmonth = (TextView) findViewById(R.id.tv_qmonth);
		tv_pending = (TextView) findViewById(R.id.tv_pending);
		tv_failurepend = (TextView) findViewById(R.id.tv_failurepend);
		tv_successpend = (TextView) findViewById(R.id.tv_successpend);
		ll_pending=(LinearLayout)findViewById(R.id.ll_pending);
		ll_successPend=(LinearLayout)findViewById(R.id.ll_successPend);
		ll_failurePned=(LinearLayout)findViewById(R.id.ll_failurePned);

		ll_Hint = (LinearLayout) findViewById(R.id.ll_Hint);
		tv_HintDate = (TextView) findViewById(R.id.tv_HintDate);
		tv_Select1 = (TextView) findViewById(R.id.tv_select1);
		tv_Select2 = (TextView) findViewById(R.id.tv_select2);
		tv_Select3 = (TextView) findViewById(R.id.tv_select3);


		ll_List = (LinearLayout) findViewById(R.id.ll_List);

		listApplication = (ListView) findViewById(R.id.listLeaveApplication);

		mDataArrays = new ArrayList<LeaveApplicationItem>();
		pd = new ProgressDialog(this);

		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载数据，请稍候...");
		pd.setCancelable(false);


        // Launch extras may carry qyear, qmonth and applicationId; without extras the current year
        // and month are used.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {

			queryyear = bundle.getString("qyear");
			querymonth = bundle.getString("qmonth");
            //获取申请ID
            applicationId = bundle.getString("applicationId");

		}else{

			// The GMT+8 zone fixes which calendar month is the default, whatever zone the device
			// is set to.
			Time now =  new Time("GMT+8");
			now.setToNow();

			int qyear = now.year;

			//month+1:处理系统的月份是从0开始的！
			int qmonth = now.month+1;

			// No zero padding is added, so March becomes "3", the URL sends qmonth=3 and the label
			// reads 3月.
			queryyear = String.valueOf(qyear).toString();
			querymonth = String.valueOf(qmonth).toString();
		}




		tv_qyear.setText(queryyear+"年");
		tv_qmonth.setText(querymonth+"月");

		initView();
		// Opens the history picker with stype "4" and the current year; its answer arrives in
		// onActivityResult under request code 1143.
		ll_YearMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent viewIntent = new Intent(UserLeaveAuditList.this,DialogHistoryList.class);
				viewIntent.putExtra("stype", "4");
				viewIntent.putExtra("qyear", queryyear);
				startActivityForResult(viewIntent, 1143);
			}
		});

		// initData does blocking network I/O, so it runs on the shared pool and reports back only
		// through processHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				initData(0);
			}
		});
	}
	
	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Only the state text 审批中 opens the approval screen, with the whole item serialized under
	 * "selectedItem" and a result expected under 1001; any other state opens UserLeaveInfo with
	 * just the id and no result.
	 */
	private void viewApplicationDetails() {
        if(currentSelectedItem.leaveState.equals("审批中")) {
			Intent intent = new Intent(this, UserLeaveAudit.class);
			//利用Bundle携带数据
			Bundle bundle = new Bundle();
			bundle.putSerializable("selectedItem", currentSelectedItem);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1001);
		}else{
			Intent peopleView=new Intent();
			peopleView.setClass(this, UserLeaveInfo.class);
			peopleView.putExtra("applicationId", currentSelectedItem.id);
			startActivity(peopleView);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 继续执行父类标准的 onActivityResult()方法
		super.onActivityResult(requestCode, resultCode, data);

		// A completed approval updates the badge counters through OfflineMsgHelper, then reloads
		// the list on the pool with loadType 1.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			OfflineMsgHelper.updateAttandenceModuleNum(this, 3, 1);
			OfflineMsgHelper.updateHomePageNum(this, 6, 1);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initData(1);
				}
			});
		}
		// If the picker returns no intent, the previous year and month are kept, but the list is
		// still reloaded.
		if (requestCode == 1143 && resultCode == RESULT_OK) {
			if(data!=null){
				queryyear = data.getStringExtra("qyear");
				querymonth = data.getStringExtra("qmonth");
			}

			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initData(0);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing pd here stops a showing dialog from outliving the activity's window.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}

	/**
	 * A panel whose count label reads "0" ignores taps; "0" is the value the count handler writes
	 * for an empty state. The pool thread posts message 0 and then message 4 to the same handler,
	 * so the dialog is shown before filtering runs.
	 */
	public void onPendingClick(View view) {
		// 点击待审批
		if(!tv_pending.getText().toString().equals("0")) {
			isClickQuery = 1;
			tv_Select1.setVisibility(View.VISIBLE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					searchAttendanceListHandler.sendEmptyMessage(0);    //进度条显示-------------
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					//SearchType:0-审批中,1-审批通过,2-审批不通过
					bundle.putInt("SearchType", 0);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Same flow as the pending panel, but it filters with SearchType 1 and marks the second
	 * selection indicator.
	 */
	public void onSuccessPendClick(View view) {
		// 点击审批通过
		if(!tv_successpend.getText().toString().equals("0")) {
			isClickQuery = 2;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.VISIBLE);
			tv_Select3.setVisibility(View.GONE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					searchAttendanceListHandler.sendEmptyMessage(0);    //进度条显示-------------
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					//SearchType:0-审批中,1-审批通过,2-审批不通过
					bundle.putInt("SearchType", 1);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}

	/**
	 * Same flow again, with SearchType 2 and the third selection indicator.
	 */
	public void onFailurePnedClick(View view) {
		// 点击审批不通过
		if(!tv_failurepend.getText().toString().equals("0")) {
			isClickQuery = 3;
			tv_Select1.setVisibility(View.GONE);
			tv_Select2.setVisibility(View.GONE);
			tv_Select3.setVisibility(View.VISIBLE);
			MainActivity.cachedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					searchAttendanceListHandler.sendEmptyMessage(0);    //进度条显示-------------
					Message msg = searchAttendanceListHandler.obtainMessage();
					msg.what = 4;
					Bundle bundle = new Bundle();
					//SearchType:0-审批中,1-审批通过,2-审批不通过
					bundle.putInt("SearchType", 2);
					msg.setData(bundle);
					msg.sendToTarget();
				}
			});
		}
	}
	/**
	 * Created with the no-argument constructor while the activity is built, so its cases run on
	 * the main thread; what 0 shows the dialog, 1 delivers items and 2 reports failure.
	 */
	private Handler processHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();    //进度条显示-------------
					break;

				case 1:
					// The list object is kept and its contents replaced, so mDataArrays stays the
					// same reference that the click listener uses.
					mDataArrays.clear();
					mDataArrays.addAll((ArrayList<LeaveApplicationItem>) msg.obj);
					// Counts are requested only after the list arrives, so that request uses the
					// year and month the server echoed back in initData.
					MainActivity.cachedThreadPool.execute(new Runnable() {

						@Override
						public void run() {
							initMyLeaveAuditTjInfo(0);
						}
					});
					// IsEmpty equal to 1 means initData parsed a list, even if that list has zero
					// entries; any other value shows the hint instead.
					if (IsEmpty==1) {
						mAdapter = new ListLeaveApplicationViewAdapter(UserLeaveAuditList.this, mDataArrays);
						listApplication.setAdapter(mAdapter);
						listApplication.setCacheColorHint(0);

						// This listener uses positions in the full list, which match the adapter
						// set just above.
						listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								currentSelectedItem = mDataArrays.get(position);
								viewApplicationDetails();
							}
						});

						ll_List.setVisibility(View.VISIBLE);
						ll_Hint.setVisibility(View.GONE);

					}else{
						ll_Hint.setVisibility(View.VISIBLE);
						ll_List.setVisibility(View.GONE);
					}
					// The count request started above posts its own show message, so the dialog
					// can appear again until counts arrive or fail.
					pd.dismiss();

					//请求获取当前位置
					OfflineMsgHelper.requestMyCurrentLocation(UserLeaveAuditList.this);
					break;

					case 2:
						// Failure from initData: the toast shows the "info" text it put in the
						// bundle.
						pd.dismiss();
						Bundle data2 = msg.getData();
						Toast.makeText(UserLeaveAuditList.this, data2.getString("info"), Toast.LENGTH_LONG).show();
						break;

				}
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Handles count results and filtering on the main thread: what 0 shows the dialog, 2 applies
	 * counts, 3 ends a failed count request and 4 filters the list.
	 */
	private Handler searchAttendanceListHandler = new Handler() {// 发送结果的回调函数
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();    //进度条显示-------------
					break;

				case 2:
					// The list holds pending, approved and rejected counts in that order. Every
					// panel is first reset to the neutral color and "0", then only positive counts
					// are drawn; counts [2,0,1] give pending "2" highlighted, approved "0" neutral
					// and rejected "1" highlighted.
					listtj = (List<Integer>) msg.obj;
					tv_Select1.setVisibility(View.GONE);
					tv_Select2.setVisibility(View.GONE);
					tv_Select3.setVisibility(View.GONE);
					ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
					ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_attendance_overvieww_number_color));
				
					tv_pending.setText("0");
					tv_successpend.setText("0");
					tv_failurepend.setText("0");
					// Labels are refreshed here because a successful list reply may have changed
					// queryyear and querymonth.
					tv_qyear.setText(queryyear + "年");
					tv_qmonth.setText(querymonth + "月");

					if (listtj.get(0) > 0) {
						ll_pending.setBackgroundColor(getResources().getColor(R.color.a_oa_pending));
						tv_pending.setText(listtj.get(0).toString());
					}
					if (listtj.get(1) > 0) {
						ll_successPend.setBackgroundColor(getResources().getColor(R.color.a_oa_over));
						tv_successpend.setText(listtj.get(1).toString());
					}	
					if (listtj.get(2) > 0) {
						ll_failurePned.setBackgroundColor(getResources().getColor(R.color.a_oa_failurepend));
						tv_failurepend.setText(listtj.get(2).toString());
					}

					pd.dismiss();

					break;
					
				case 3:
					pd.dismiss();
					break;
					
				case 4:

					// Maps SearchType to the server's state text; an item matches only when its
					// leaveState equals that text exactly.
					int SearchType = msg.getData().getInt("SearchType");
					String StrSearchType = "";
					//SearchType:0-审批中,1-审批通过,2-审批不通过
					switch (SearchType) {
					case 0:
						StrSearchType = "审批中";
						break;
					case 1:
						StrSearchType = "审批通过";
						break;
					case 2:
						StrSearchType = "审批不通过";
						break;
					}


					// Each match is copied field by field into a new item; mainIndex keeps its
					// position in the server's array.
					mDataArraysquery = new ArrayList<LeaveApplicationItem>();
					for(int k=0;k<mDataArrays.size();k++) {

						String leaveState = mDataArrays.get(k).leaveState;
						if( mDataArrays.get(k).leaveState.equals(StrSearchType)) {

							LeaveApplicationItem item = new LeaveApplicationItem();
							item.id=mDataArrays.get(k).id;
							item.applyUserId=mDataArrays.get(k).applyUserId;
							item.applyUserName=mDataArrays.get(k).applyUserName;
							item.applyGroupName=mDataArrays.get(k).applyGroupName;
							item.applySubmitTime=mDataArrays.get(k).applySubmitTime;
							item.applySubmiDate=mDataArrays.get(k).applySubmiDate;
							item.leaveReasons=mDataArrays.get(k).leaveReasons;
							item.leaveStartTime=mDataArrays.get(k).leaveStartTime;
							item.leaveEndTime=mDataArrays.get(k).leaveEndTime;
							item.leaveStartTimeDay=mDataArrays.get(k).leaveStartTimeDay;
							item.leaveEndTimeDay=mDataArrays.get(k).leaveEndTimeDay;
							item.leaveTime=mDataArrays.get(k).leaveTime;
							item.leaveState=mDataArrays.get(k).leaveState;
							item.leaveType=mDataArrays.get(k).leaveType;
							item.leaveStartTimeWeekDay=mDataArrays.get(k).leaveStartTimeWeekDay;
							item.leaveEndTimeWeekDay=mDataArrays.get(k).leaveEndTimeWeekDay;
							item.approvalIDGroup=mDataArrays.get(k).approvalIDGroup;
							item.approvalGroup=mDataArrays.get(k).approvalGroup;
							item.mainIndex=mDataArrays.get(k).mainIndex;
							item.approvalID=mDataArrays.get(k).approvalID;


							mDataArraysquery .add(item);
						}
					}

					
					// A new adapter and a new listener are installed together, so click positions
					// index mDataArraysquery. The unfiltered view returns only when the list is
					// loaded again.
					mAdapterquery = new ListLeaveApplicationViewAdapter(UserLeaveAuditList.this, mDataArraysquery);
					listApplication.setAdapter(mAdapterquery);
					listApplication.setCacheColorHint(0);
					
					listApplication.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							currentSelectedItem = mDataArraysquery.get(position);
							viewApplicationDetails();
						}
					});

					pd.dismiss();
					break;
					
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on a pool thread. It builds a URL with the access key, user id, year and month, POSTs a
	 * one-part multipart body, parses the JSON reply and answers processHandler with what 1 and
	 * the items or what 2 and an error text. Any exception in network, JSON or date parsing leaves
	 * flag false, so it ends in the failure message.
	 */
	private void initData(final int loadType) {
		processHandler.sendEmptyMessage(0);

		Boolean flag = false;
		ArrayList<LeaveApplicationItem> items = new ArrayList<LeaveApplicationItem>();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream is = null;

		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_down_leave_audit_list_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + "&qyear=" + queryyear + "&qmonth="+querymonth);
			// The config decides between HTTPS and plain HTTP; when the server_real_https resource
			// does not parse as true, ToolHelper's trust and hostname-verifier settings are
			// applied first.
			if (ConfigHelper.getUseHttps(this)) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The timeouts are stored in string resources as seconds and converted to
			// milliseconds; a non-numeric value throws and ends in the failure path.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); // Don't use a cached copy.
			conn.setRequestMethod("POST");

			// The body is "--+++++" CRLF, a disposition header for field
			// downloadLeaveApplicationInfo, a blank line and the value, then the closing CRLF
			// "--+++++--" CRLF delimiter.
			final String BOUNDARY = "+++++";
			final String END = "\r\n";
			final String TWOHYPHENS = "--";

			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb1 = new StringBuilder();
			sb1.append(TWOHYPHENS);
			sb1.append(BOUNDARY);
			sb1.append(END);
			sb1.append("Content-Disposition: form-data; name=\"");
			sb1.append("downloadLeaveApplicationInfo");
			sb1.append("\";");
			sb1.append(END).append(END);
			sb1.append("IWantToMyLeaveApplicationList");

			byte[] form_data = sb1.toString().getBytes("UTF-8");
			byte[] boundary_bytes = (END + TWOHYPHENS + BOUNDARY + TWOHYPHENS + END)
					.getBytes("UTF-8");

			conn.connect();
			try {
				out = conn.getOutputStream();
				out.write(form_data);
				out.write(boundary_bytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			// HttpURLConnection's getInputStream throws for error statuses, so such replies reach
			// the catch block rather than the JSON check.
			int rspcode = conn.getResponseCode();
			Log.d(TAG, "response code: " + rspcode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String responseData = null;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream buff = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int c = 0;
				while ((c = is.read(buffer)) > 0)
					buff.write(buffer, 0, c);
				responseData = buff.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters of the reply.
			Log.d(TAG, responseData.substring(0,
					Math.min(256, responseData.length())));

			JSONObject resRoot = new JSONObject(responseData);
			// Success needs both HTTP 200 and Result true; the server's qyear and qmonth then
			// replace the query fields from this worker thread.
			if (rspcode == 200 && resRoot.getBoolean("Result")) {

				queryyear = String.valueOf(resRoot.getInt("qyear")).toString();
				querymonth = String.valueOf(resRoot.getInt("qmonth")).toString();
				
				IsEmpty =  resRoot.getInt("IsEmpty");
				if(IsEmpty==1)
				{
					// The array is read with getString and parsed again as a JSONArray.
					JSONArray arr = new JSONArray(resRoot.getString("MyLeaveApplicationList"));

					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						LeaveApplicationItem item = new LeaveApplicationItem();
						item.id = obj.getString("ID");
						item.applyUserId = obj.getInt("USERID");
						item.applyUserName = obj.getString("APPLYUSERNAME");
						item.applyGroupName = obj.getString("APPLYGROUPNAME");
						// An empty APPLYSUBMITTIME stays ""; otherwise it is cut down to its date,
						// while applySubmiDate keeps the raw string.
						item.applySubmitTime = obj.getString("APPLYSUBMITTIME").isEmpty() ?
								"" : DATE_FORMAT.format(IN_DATE_FORMAT.parse(obj.getString("APPLYSUBMITTIME")));
						item.applySubmiDate  = obj.getString("APPLYSUBMITTIME");
						item.leaveReasons = obj.getString("LEAVEREASONS");
						item.leaveStartTime = obj.getString("LEAVESTARTTIME");
						item.leaveEndTime = obj.getString("LEAVEENDTIME");
						item.leaveStartTimeDay = obj.getString("LEAVESTARTTIMEDAY");
						item.leaveEndTimeDay = obj.getString("LEAVEENDTIMEDAY");
						item.leaveTime = obj.getString("LEAVETIME");
						item.leaveState = obj.getString("LEAVESTATE");
						item.leaveType = obj.getString("LEAVETYPE");
						item.leaveStartTimeWeekDay = obj.getString("LEAVESTARTTIMEWEEKDAY");
						item.leaveEndTimeWeekDay = obj.getString("LEAVEENDTIMEWEEKDAY");
						item.approvalIDGroup = obj.getString("APPROVALIDGROUP");

						// Every "|" is removed from APPROVALIDGROUP before it is passed to
						// getUserName for the local database lookup.
						item.approvalGroup = getUserName(obj.getString("APPROVALIDGROUP").replace("|",""));
						item.approvalID = obj.getString("APPROVALID");
						item.mainIndex = i;
						items.add(item);
					}

				}

				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The reply message is built after the try block, so exactly one of what 1 or what 2 is
		// sent per call.
		Message msg = processHandler.obtainMessage();
		if (flag) {
			msg.what = 1;
			msg.obj = items; // 列表在主线程中替换（case 1）
			Bundle data = new Bundle();
			data.putInt("loadType", loadType);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			Bundle data = new Bundle();
			data.putString("info", "数据获取失败，请重试");
			msg.what = 2;
			msg.setData(data);
			msg.sendToTarget();
		}

	}


	/**
	 * The count handler stores the received list here; the method below fills its own local list
	 * and passes it by message.
	 */
	List<Integer> listtj = new ArrayList<Integer>();
	/**
	 * Uses the same request pattern as initData against the count endpoint, with field
	 * getLeavelist. It shows the dialog through processHandler but sends results to
	 * searchAttendanceListHandler, and sType travels in the bundle.
	 */
	private void initMyLeaveAuditTjInfo(final int sType) {
		processHandler.sendEmptyMessage(0);

		Boolean flag = false;
		List<Integer> listtj = new ArrayList<Integer>();

		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream is = null;

		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(R.string.server_leave_audit_main_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId()+ "&qyear=" + queryyear + "&qmonth="+querymonth);
			if (ConfigHelper.getUseHttps(this)) {
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false); // Don't use a cached copy.
			conn.setRequestMethod("POST");

			final String BOUNDARY = "+++++";
			final String END = "\r\n";
			final String TWOHYPHENS = "--";

			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + BOUNDARY);

			StringBuilder sb1 = new StringBuilder();
			sb1.append(TWOHYPHENS);
			sb1.append(BOUNDARY);
			sb1.append(END);
			sb1.append("Content-Disposition: form-data; name=\"");
			sb1.append("getLeavelist");
			sb1.append("\";");
			sb1.append(END).append(END);
			sb1.append("IWantToGetLeaveList");

			byte[] form_data = sb1.toString().getBytes("UTF-8");
			byte[] boundary_bytes = (END + TWOHYPHENS + BOUNDARY + TWOHYPHENS + END)
					.getBytes("UTF-8");

			conn.connect();
			try {
				out = conn.getOutputStream();
				out.write(form_data);
				out.write(boundary_bytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			int rspcode = conn.getResponseCode();
			Log.d(TAG, "response code: " + rspcode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String responseData = null;
			try {
				is = conn.getInputStream();
				ByteArrayOutputStream buff = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int c = 0;
				while ((c = is.read(buffer)) > 0)
					buff.write(buffer, 0, c);
				responseData = buff.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d(TAG, "got response from server");
			Log.d(TAG, responseData.substring(0,
					Math.min(256, responseData.length())));

			JSONObject resRoot = new JSONObject(responseData);
			if (rspcode == 200 && resRoot.getBoolean("Result")) {
				int PendingTemp = resRoot.getInt("Pending");
				int FailurePendTemp = resRoot.getInt("FailurePend");
				int SuccessPendTemp = resRoot.getInt("SuccessPend");

				// The order pending, approved, rejected must match the indexes 0, 1, 2 that the
				// handler reads.
				listtj.add(PendingTemp);
				listtj.add(SuccessPendTemp);
				listtj.add(FailurePendTemp);

				flag = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Failure sends what 3, which only dismisses the dialog, so the panels keep whatever
		// counts they showed before.
		if (!flag) {
			searchAttendanceListHandler.sendEmptyMessage(3);
		}else {
			Message msg = searchAttendanceListHandler.obtainMessage();
			msg.what = 2;
			msg.obj = listtj;
			Bundle data = new Bundle();
			data.putInt("sType", sType);

			msg.setData(data);
			msg.sendToTarget();
		}
	}


	/**
	 * Looks up colleagues by the id string and joins their realName values with "、", then drops
	 * the trailing separator; names A and B build "A、B、", which becomes "A、B". No match returns
	 * "".
	 */
	private String getUserName(String str){


		Iterator<ColleagueInfo> it = DBManager.getInstance(this).queryColleagueByUserIds(str).iterator();
		String name = "";
		while (it.hasNext()){
			ColleagueInfo colleagueInfo = it.next();
			name += colleagueInfo.realName + "、";
		}

		// 没有找到审批人时不截取末尾的分隔符
		if (name.isEmpty()) {
			return name;
		}
		return name.substring(0, name.length()-1);
	}
}
