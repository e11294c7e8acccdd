/*
 * Shows the full detail of one business-trip application whose ID arrives in the launching Intent
 * under "applicationId". onCreate binds the views, shows a blocking spinner and hands the network
 * load to a shared thread pool, where initMyBusinessTripInfo POSTs a one-field multipart form and
 * parses the JSON reply into businessTripList, AuditList and the audit counters. The worker never
 * touches views; it posts what-codes to searchOverSeasListHandler, which on the main thread fills
 * the fixed fields (code 1) or dismisses the spinner and toasts a failure (code 2). initAuditList
 * then builds the approval timeline in code, one block per audit record, and ends with a status
 * line chosen by the trip state.
 */
package net.pelvonia.android.businesstrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.AuditListItem;
import net.pelvonia.android.domain.BusinessTripItem;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.overseas.AppOverseasLocation;
import net.pelvonia.android.overseas.AppOverseasLocationNew;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 出差信息详细 Activity
 */
public class BusinessTripInfo extends BaseActivity {

	private TextView tv_UserName; // 姓名
	private TextView tv_UserPosition; // 岗位
	private TextView tv_UserGroup; // 部门
	private TextView tv_BusinessTripAddress; // 目的地
	private TextView tv_BusinessTripReasons; // 出差事由
	private TextView tv_BusinessTripDistanceType; // 出差类型
	private TextView tv_TripMode; // 出差方式
	private TextView tv_BusinessTripStartTime; // 出差开始时间
	private TextView tv_BusinessTripStartTimeDay; // 开始时间具体时间点
	private TextView tv_ExpectTime; // 预完结时间
	private TextView tv_ExpectTimeDay; // 预完结时间具体时间点
	private TextView tv_ApplySumDay; // 申请总天数
	/**
	 * Stays hidden until the handler finds that the applicant is not the current user; tapping it
	 * opens one of two map screens through browseLocationClick.
	 */
	private RelativeLayout rl_browselocation; // 查看出差位置
	private TextView tv_locationBottom; // 查看出差位置底部
	/**
	 * Shown only when the trip state is "已完结" and the server sent a non-empty advance time; the
	 * handler hides it first on every fill.
	 */
	private RelativeLayout rl_AdvanceExpectEndTime; // 提前完结时间
	private TextView tv_AdvanceTime; // 提前时间
	private TextView tv_AdvanceTimeBottom; // 提前的实际结束时间

	private RelativeLayout rl_ApprovalNameGroup; // 审批部分
	private TextView tv_ApprovalNameGroup; // 审批人

	/**
	 * Container the timeline is appended to at runtime; initAuditList only adds children, so each
	 * call lengthens the list.
	 */
	private LinearLayout ll_process; // 审批流程
	private TextView tv_submitTime; // 申请时间
	private TextView tv_ApplyMessage; // 申请消息
	private LinearLayout rl_ShowProcess; // 展开审批流程隐藏部分
	private ImageView img_Show; // 展开按钮
	private TextView tv_overTime; // 完结时间
	private TextView tv_overMessage; // 完结消息
	private TextView tv_overHead; // 完结头部
	/**
	 * Made visible only when ISOVER is 1, together with tv_overHead.
	 */
	private RelativeLayout rl_ShowOver; // 完结信息

	/**
	 * Server-side application ID, sent as the "id" query parameter; an empty value skips loading
	 * altogether.
	 */
	private String infoid;
	/**
	 * Non-cancelable spinner that blocks the screen until handler code 1 or 2 dismisses it, or
	 * until onCreate sees an empty ID.
	 */
	private ProgressDialog pdg;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");; // 其他日期格式,待转换
	private SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private DecimalFormat df = new DecimalFormat(".0"); // 格式

	private static final String TAG = "BusinessTripInfo";

	/**
	 * Shows the spinner before any view lookup or network work, so the screen stays blocked until
	 * the worker reports back through the handler; the back button returns RESULT_CANCELED and
	 * finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.app_businesstrip_info);
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载数据，请稍候...");
		pdg.setCancelable(false);
		pdg.show();

		tv_UserName = (TextView) findViewById(R.id.tv_UserName);
		tv_UserPosition = (TextView) findViewById(R.id.tv_UserPosition);
		tv_UserGroup = (TextView) findViewById(R.id.tv_UserGroup);
		tv_BusinessTripAddress = (TextView) findViewById(R.id.tv_BusinessTripAddress);
		tv_BusinessTripReasons = (TextView) findViewById(R.id.tv_BusinessTripReasons);
		tv_BusinessTripDistanceType = (TextView) findViewById(R.id.tv_BusinessTripDistanceType);
		tv_TripMode = (TextView) findViewById(R.id.tv_TripMode);
		tv_BusinessTripStartTime = (TextView) findViewById(R.id.tv_BusinessTripStartTime);
		tv_BusinessTripStartTimeDay = (TextView) findViewById(R.id.tv_BusinessTripStartTimeDay);
		tv_ExpectTime = (TextView) findViewById(R.id.tv_ExpectTime);
		tv_ExpectTimeDay = (TextView) findViewById(R.id.tv_ExpectTimeDay);
		tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
		rl_browselocation = (RelativeLayout) findViewById(R.id.rl_browselocation);
		tv_locationBottom = (TextView) findViewById(R.id.tv_locationBottom);
		rl_ApprovalNameGroup = (RelativeLayout) findViewById(R.id.rl_ApprovalNameGroup);
		tv_ApprovalNameGroup = (TextView) findViewById(R.id.tv_ApprovalNameGroup);
		rl_AdvanceExpectEndTime = (RelativeLayout) findViewById(R.id.rl_AdvanceExpectEndTime);
		tv_AdvanceTime = (TextView) findViewById(R.id.tv_AdvanceTime);
		tv_AdvanceTimeBottom = (TextView) findViewById(R.id.tv_AdvanceTimeBottom);

		AuditList = new ArrayList<AuditListItem>();
		ll_process = (LinearLayout) findViewById(R.id.ll_process);
		tv_submitTime = (TextView) findViewById(R.id.tv_submitTime);
		tv_ApplyMessage = (TextView) findViewById(R.id.tv_ApplyMessage);
		rl_ShowProcess = (LinearLayout) findViewById(R.id.ll_process);
		img_Show = (ImageView) findViewById(R.id.img_Show);
		tv_overTime = (TextView) findViewById(R.id.tv_overTime);
		tv_overMessage = (TextView) findViewById(R.id.tv_overMessage);
		rl_ShowOver = (RelativeLayout) findViewById(R.id.rl_ShowOver);
		tv_overHead = (TextView) findViewById(R.id.tv_overHead);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				BusinessTripInfo.this.finish();
			}
		});

		// 从上一相关列表获得出差申请ID
		infoid = getIntent().getStringExtra("applicationId");

		// 联网获取出差申请信息
		if (!infoid.isEmpty()) {
			// The HTTP call runs off the main thread; the shared pool belongs to MainActivity, so
			// this screen does not own or shut it down.
			MainActivity.cachedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					initMyBusinessTripInfo();
				}
			});
		} else {
			// Without an ID nothing is loaded, so the spinner is dropped here and the fixed fields
			// keep their layout defaults.
			pdg.dismiss();
		}
	}

	/**
	 * Filled by the worker thread and read on the main thread only after handler message 1, which
	 * is posted once parsing is done.
	 */
	private ArrayList<AuditListItem> AuditList; // 申请记录列表
	/**
	 * Holds the parsed trip records; the handler and browseLocationClick use only the first entry,
	 * so at least one record is needed before they run.
	 */
	private ArrayList<BusinessTripItem> businessTripList = new ArrayList<BusinessTripItem>();
	/**
	 * Taken from the reply's "AuditCount"; it decides both whether "AuditList" is parsed and how
	 * many timeline blocks initAuditList draws, reading AuditList by index up to this count.
	 */
	private int AuditCount = 0; // 申请记录数
	private int IsAuditPass = 1; // 当前审批状态
	private int NeedAuditCount = 0;
	/**
	 * Raw ID group of approvers who have not acted yet; initAuditList strips its "|" characters
	 * and looks the names up only when the state is "审批中".
	 */
	private String NoAudit = ""; // 申请未审批的人

	/**
	 * Runs on a pool thread: builds the request URL from the server root, a resource path, the
	 * client access key and infoid, sends the form, and parses the reply only when the HTTP status
	 * is 200 and "Result" is true. Any exception, including a missing JSON key, leaves loadSuccess
	 * false, so the handler receives code 2 and shows the failure toast.
	 */
	private void initMyBusinessTripInfo() {
		Boolean loadSuccess = false;
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(this)
							+ getResources().getString(
									R.string.server_mybusinesstrip_info_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&id=" + infoid);
			// Declared as the plain type so both branches share one configuration path below;
			// HttpsURLConnection is a subclass.
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(BusinessTripInfo.this)) {
				// The resource flag server_real_https decides whether the host-trust and
				// hostname-verifier helpers from ToolHelper are applied to this connection.
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// The resource values are in seconds and the setters take milliseconds, so a value of
			// 30 becomes 30000.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			// Output must be enabled before getOutputStream is called below, or the POST body
			// cannot be written.
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The same boundary string is used in the body delimiters and in the Content-Type
			// header; they must stay in step or the server cannot split the form.
			String boundary = "+++++";
			// The body holds one form part named getBusinessTripInfo with a fixed value; the
			// record itself is chosen by the id query parameter, not by this body.
			String httpEntityHeader = "--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\""
					+ "getBusinessTripInfo" + "\";" + "\r\n" + "\r\n"
					+ "IWantToGetBusinessTripInfo";
			byte[] httpEntityHeaderBytes = httpEntityHeader.getBytes("UTF-8");
			// Closing delimiter: CRLF, the boundary, then "--" to mark the last part.
			String httpEntityFooter = "\r\n--" + boundary + "--\r\n";
			byte[] httpEntityFooterBytes = httpEntityFooter.getBytes("UTF-8");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// The header must be set before connect, since request properties cannot change once
			// the connection is open.
			conn.connect();
			{
				// Header and footer are written back to back with nothing between them, and the
				// stream is closed in finally even if a write fails.
				OutputStream os = null;
				try {
					os = conn.getOutputStream();
					os.write(httpEntityHeaderBytes);
					os.write(httpEntityFooterBytes);
					os.flush();
				} finally {
					DownloadHelper.safeClose(os);
				}
			}
			// Reading the status code completes the request; it is checked together with "Result"
			// further down.
			int status = conn.getResponseCode();
			Log.d(TAG, "response code: " + status);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String responseString;
			{
				InputStream is = null;
				try {
					is = conn.getInputStream();
					// getContentLength returns -1 when the length is unknown, so Math.max falls
					// back to a 1024-byte starting capacity; the buffer grows as needed either
					// way.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(Math
							.max(1024, conn.getContentLength()));
					byte[] buf = new byte[1024];
					while (true) {
						int bytesRead = is.read(buf);
						// read returns -1 at end of stream, which ends the loop.
						if (bytesRead <= 0) {
							break;
						}
						baos.write(buf, 0, bytesRead);
					}
					responseString = baos.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(is);
				}
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so a short reply is logged whole and a long
			// one is cut.
			Log.d(TAG,
					responseString.substring(0,
							Math.min(256, responseString.length())));
			// A reply that is not JSON throws here, before the status check, and so also ends in
			// the failure path.
			JSONObject json = new JSONObject(responseString);
			if (status == 200 && json.getBoolean("Result") == true) {
				// The top-level audit fields are read before the trip array, so a missing key
				// aborts parsing before any record is added.
				IsAuditPass = json.getInt("IsAuditPass");
				AuditCount = json.getInt("AuditCount");
				NeedAuditCount = json.getInt("NeedAuditCount");
				NoAudit = json.getString("NoAudit");
				// 出差信息
				JSONArray businessTripInfoList = new JSONArray(json
						.getString("MyBusinessTripInfo"));
				// "MyBusinessTripInfo" arrives as a string holding a JSON array, which is why it
				// is read with getString and parsed a second time.
				for (int i = 0; i < businessTripInfoList.length(); i++) {
					JSONObject businessTripInfo = businessTripInfoList
							.getJSONObject(i);
					BusinessTripItem businessTripItem = new BusinessTripItem();

					String businessTripState = businessTripInfo
							.getString("BUSINESSTRIPSTATE");
					businessTripItem.UserName = businessTripInfo
							.getString("USERNAME");
					businessTripItem.UserPosition = businessTripInfo
							.getString("USERPOSITION");
					businessTripItem.UserGroup = businessTripInfo
							.getString("USERGROUP");
					businessTripItem.BusinessTripAddress = businessTripInfo
							.getString("BUSINESSTRIPADDRESS");

					// An empty reason is replaced by the display text "无理由"; the same rule is
					// applied to REFUSEREASON below.
					businessTripItem.BusinessTripReasons = businessTripInfo
							.getString("BUSINESSTRIPREASONS").equals("") ? "无理由"
							: businessTripInfo.getString("BUSINESSTRIPREASONS");
					businessTripItem.BusinessTripDistanceType = businessTripInfo
							.getString("BUSINESSTRIPDISTANCETYPE");
					businessTripItem.TripMode = businessTripInfo
							.getString("TRIPMODE");
					businessTripItem.BusinessTripStartTime = businessTripInfo
							.getString("BUSINESSTRIPSTARTTIME");
					businessTripItem.BusinessTripStartTimeWeekDay = businessTripInfo
							.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");
					businessTripItem.BusinessTripStartTimeDay = businessTripInfo
							.getString("BUSINESSTRIPSTARTTIMEDAY");
					businessTripItem.ExpectEndTime = businessTripInfo
							.getString("EXPECTENDTIME");
					businessTripItem.ExpectEndTimeWeekDay = businessTripInfo
							.getString("EXPECTENDTIMEWEEKDAY");
					businessTripItem.ExpectEndTimeDay = businessTripInfo
							.getString("EXPECTENDTIMEDAY");

					businessTripItem.BusinessTripTime = businessTripInfo
							.getString("BUSINESSTRIPTIME");// 申请总天数
					
					businessTripItem.SubmitInLat = businessTripInfo
							.getString("SUBMITINLAT"); // 纬度
					businessTripItem.SubmitInLng = businessTripInfo
							.getString("SUBMITINLNG"); // 经度
					businessTripItem.SubmitCoordinate = businessTripInfo
							.getString("SUBMITCOORDINATE"); // 位置描述
					
					String applySubmitTime = businessTripInfo
							.getString("APPLYSUBMITTIME");// 申请提交时间
					// strToDate with type 1 keeps only year through minute, so a server value that
					// also carries seconds comes out in the yyyy-MM-dd HH:mm shape.
					businessTripItem.ApplySubmitTime = applySubmitTime
							.equals("") ? "" : strToDate(applySubmitTime, 1);
					businessTripItem.approvalIDGroup = businessTripInfo
							.getString("APPROVALIDGROUP");// 申请审批人s
					businessTripItem.BusinessTripState = businessTripState;
					businessTripItem.RefuseReason = businessTripInfo
							.getString("REFUSEREASON").equals("") ? "无理由"
							: businessTripInfo.getString("REFUSEREASON");
					businessTripItem.BusinessTripTime = businessTripInfo
							.getString("BUSINESSTRIPTIME");// 申请天数
					businessTripItem.ID = businessTripInfo.getString("ID");// 出差申请ID
					// While the state is "审批中" the approver ID is left empty and APPROVALID is not
					// read from the record.
					businessTripItem.approvalID = businessTripState
							.equals("审批中") ? "" : businessTripInfo
							.getString("APPROVALID");// 当前同意的审批人ID
					businessTripItem.IsOver = businessTripInfo.getInt("ISOVER"); // 是否完结

					// The end-position, end-time and advance fields are read only for finished
					// records; for other records they keep whatever BusinessTripItem starts them
					// with.
					if (businessTripInfo.getInt("ISOVER") == 1) {
						businessTripItem.BusinessTripInLat = businessTripInfo
								.getString("BUSINESSTRIPINLAT"); // 纬度
						businessTripItem.BusinessTripLng = businessTripInfo
								.getString("BUSINESSTRIPINLNG"); // 经度
						businessTripItem.BusinessTripCoordinate = businessTripInfo
								.getString("BUSINESSTRIPCOORDINATE"); // 位置描述
						String applyOverTime = businessTripInfo
								.getString("BUSINESSTRIPENDTIME");
						businessTripItem.BusinessTripEndTime = strToDate(
								applyOverTime, 1); // 完结时间

						businessTripItem.BusinessTripEndTimeWeekDay = businessTripInfo
								.getString("BUSINESSTRIPSTARTTIMEWEEKDAY");

						businessTripItem.AdvanceTime = businessTripInfo
								.getString("ADVANCETIME");
						// The advance end time is kept only when ADVANCETIME is non-empty,
						// otherwise it is stored as "".
						businessTripItem.AdvanceExpectEndTime = businessTripInfo
								.getString("ADVANCETIME").equals("") ? ""
								: businessTripInfo
										.getString("ADVANCEEXPECTENDTIME");
					}

					businessTripList.add(businessTripItem);
				}
				// 审批分支
				if (AuditCount > 0) {
					// "AuditList" is likewise a JSON array carried as a string and is parsed only
					// when AuditCount is above zero.
					JSONArray auditList = new JSONArray(json.getString("AuditList"));
					for (int j = 0; j < auditList.length(); j++) {
						JSONObject auditInfo = auditList.getJSONObject(j);
						AuditListItem auditItem = new AuditListItem();

						auditItem.ApprovalID = auditInfo.getInt("APPROVALID");
						auditItem.ApprovalName = auditInfo.getString("APPROVALNAME");
						auditItem.ApprovalTime = auditInfo.getString("APPROVALTIME");
						auditItem.IsPass = auditInfo.getInt("ISPASS");
						auditItem.Opinion = auditInfo.getString("OPINION");

						AuditList.add(auditItem);
					}
				}
				// Set only after every field above was read without an exception.
				loadSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!loadSuccess) {
			// Code 2 makes the handler dismiss the spinner and show the failure toast.
			searchOverSeasListHandler.sendEmptyMessage(2);
		} else {
			// Two messages go to the same handler in order: code 0 shows the spinner and code 1
			// fills the views, so both run on the main thread one after the other.
			searchOverSeasListHandler.sendEmptyMessage(0);
			Message msg = searchOverSeasListHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/*
	 * 功能：格式化日期 参数：type时间类型 = 0 yyyy-MM-dd , = 1 yyyy-MM-dd HH:mm
	 */
	public String strToDate(String str, int type) {
		// Any type other than 0 or 1 leaves the pattern empty.
		String format = "";
		switch (type) {
		case 0:
			format = "yyyy-MM-dd";
			break;
		case 1:
			format = "yyyy-MM-dd HH:mm";
			break;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		// Parsing starts at index 0 and stops where the pattern ends, so trailing text such as
		// seconds is ignored; formatting with the same pattern then returns the shortened string.
		Date date = sdf.parse(str, new ParsePosition(0));
		return sdf.format(date);
	}

	// 将结果传递给Handler主线程处理
	private Handler searchOverSeasListHandler = new Handler() {
		// The Handler is created in a field initializer while the activity is being built on the
		// main thread, so this method runs on the main looper even when the message is sent from
		// the pool thread.
		public void handleMessage(Message msg) {
			// 如果当前线程没有中断，仅在主线程中更新UI
			if (!Thread.currentThread().isInterrupted()) {
				// 0 re-shows the spinner, 1 fills the screen from the first trip record and builds
				// the timeline, 2 reports a failed load; any other code is ignored.
				switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1:
					// Only the first record is displayed.
					BusinessTripItem item = businessTripList.get(0);
					tv_UserName.setText(item.UserName); // 姓名
					tv_UserPosition.setText(item.UserPosition); // 岗位
					tv_UserGroup.setText(item.UserGroup); // 部门
					tv_BusinessTripAddress.setText(item.BusinessTripAddress); // 目的地
					tv_BusinessTripReasons.setText(item.BusinessTripReasons);// 出差事由
					tv_BusinessTripDistanceType
							.setText(item.BusinessTripDistanceType); // 出差类型
					tv_TripMode.setText(item.TripMode); // 出差方式
					tv_BusinessTripStartTime
							.setText(item.BusinessTripStartTime
									+ " "
									+ item.BusinessTripStartTimeWeekDay);// 开始时间
					tv_BusinessTripStartTimeDay
							.setText(item.BusinessTripStartTimeDay); // 开始时间具体时间
					// When the server sends no expected end date, the start date and its weekday
					// are shown in its place; when there is no end clock time, "17:30" is shown.
					tv_ExpectTime
							.setText(item.ExpectEndTime.equals("") ? item.BusinessTripStartTime
									+ " " + item.BusinessTripStartTimeWeekDay
									: item.ExpectEndTime
											+ " "
											+ item.ExpectEndTimeWeekDay);// 预完结时间
					tv_ExpectTimeDay
							.setText(item.ExpectEndTimeDay.equals("") ? "17:30"
									: item.ExpectEndTimeDay);// 预完结时间具体时间
					tv_ApplySumDay.setText(item.BusinessTripTime); // 申请总天数

					// Advance-end views are hidden first so that only a finished trip with a
					// non-empty advance time shows them.
					rl_AdvanceExpectEndTime.setVisibility(View.GONE);
					tv_AdvanceTimeBottom.setVisibility(View.GONE);

					if (item.BusinessTripState.equals("已完结")
							&& !item.AdvanceTime.equals("")) {
						// The advance end time is split by position: the first 14 characters go to
						// the date field and the text from index 15 on, trimmed, goes to the time
						// field, so the value must be at least 15 characters long.
						tv_ExpectTime.setText(item.AdvanceExpectEndTime
								.toString().substring(0, 14)); // 预完结时间
						tv_ExpectTimeDay.setText(item.AdvanceExpectEndTime
								.toString().substring(15).trim());// 预完结时间具体时间
						rl_AdvanceExpectEndTime.setVisibility(View.VISIBLE);
						tv_AdvanceTime.setVisibility(View.VISIBLE);
						tv_AdvanceTimeBottom.setVisibility(View.VISIBLE);
						tv_AdvanceTime.setText(item.AdvanceTime);// 有效时间
					}

					String state = item.BusinessTripState;
					String nextAuditIDGroup = item.approvalIDGroup; // 当前出差申请下级审批人
					// The pending-approver group has its "|" characters removed and is resolved to
					// names from the local database; an empty group shows "无".
					tv_ApprovalNameGroup
							.setText(nextAuditIDGroup.equals("") ? "无"
									: getUserName(nextAuditIDGroup.replace("|",
											"")));

					// 非提交者身份可以查看位置
					if (!item.UserName.equals(CurrentUser.getUserRealName())) {
						// The applicant is told apart from the viewer by comparing display names,
						// not IDs.
						rl_browselocation.setVisibility(View.VISIBLE);
						tv_locationBottom.setVisibility(View.VISIBLE);
					}

					tv_submitTime.setText(item.ApplySubmitTime);
					// Reads as "you submitted" when the applicant name matches the current user,
					// otherwise it names the applicant.
					String submitMesage = item.UserName.equals(CurrentUser
							.getUserRealName()) ? "你提交了申请。" : item.UserName
							+ "提交了申请。";
					tv_ApplyMessage.setText(submitMesage);

					// Builds the timeline after the header fields are filled; it adds views to
					// ll_process each time it runs.
					initAuditList();

					// The completion block is shown only for records with ISOVER equal to 1, whose
					// end time was formatted during parsing.
					if (item.IsOver == 1) {
						tv_overHead.setVisibility(View.VISIBLE);
						rl_ShowOver.setVisibility(View.VISIBLE);
						tv_overTime.setText(item.BusinessTripEndTime);// 完结时间
						String submitMessage = item.UserName
								.equals(CurrentUser.getUserRealName()) ? "你完结了出差工作。"
								: item.UserName + "完结了出差工作。";
						tv_overMessage.setText(submitMessage);// 完结消息
					}

					// Dismissed only after the timeline is built, so the spinner covers the whole
					// fill.
					pdg.dismiss();
					break;
				case 2:
					pdg.dismiss();
					Toast.makeText(BusinessTripInfo.this, "加载数据失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
			// Passed on to the base Handler whether or not the message was handled above.
			super.handleMessage(msg);
		}
	};

	// 根据UserID返回人员姓名
	private String getUserName(String userId) {
		// Looks up every ID in the given string in one database query and joins the real names
		// with "、".
		DBManager db = DBManager.getInstance(this);
		List<ColleagueInfo> result = db.queryColleagueByUserIds(userId);

		String userName = "";
		Iterator<ColleagueInfo> it = result.iterator();
		while (it.hasNext()) {
			ColleagueInfo person = it.next();
			userName = userName + person.realName + "、";
		}
		// 去掉末尾的分隔符
		if (userName.length() > 0) {
			userName = userName.substring(0, userName.length() - 1);
		}
		return userName;
	}

	// 根据用户ID获取用户姓名
	private String getUserNameSingle(int userId) {
		// Resolves one user ID to a real name through the local database, returning "查无此人" when no
		// colleague row is found.
		DBManager db = DBManager.getInstance(this);
		ColleagueInfo result = db.queryColleagueByUserId(userId);
		String userName = "";
		if (result != null) {
			userName = result.realName;
		} else {
			userName = "查无此人";
		}
		return userName;
	}

	/* 查看位置 */
	public void browseLocationClick(View v) {
		// Uses the first trip record, like the handler; finished and unfinished trips open
		// different map screens.
		BusinessTripItem item = businessTripList.get(0);

		if (item.IsOver == 1) {
			// A finished trip also passes the end position and end time so both the submit point
			// and the end point can be shown; the submit time goes under the key "applySubmitDate"
			// here.
			Intent intent = new Intent(this, AppOverseasLocation.class);
			intent.putExtra("type", "1");
			intent.putExtra("Address", item.BusinessTripAddress);

			intent.putExtra("InLat", item.BusinessTripInLat);
			intent.putExtra("InLng", item.BusinessTripLng);
			intent.putExtra("Coordinate", item.BusinessTripCoordinate);
			// The first 16 characters are the "yyyy-MM-dd HH:mm" part; a shorter end time would
			// make substring throw.
			intent.putExtra("EndTime", item.BusinessTripEndTime.substring(0, 16));

			intent.putExtra("SubmitInLat", item.SubmitInLat);
			intent.putExtra("SubmitInLng", item.SubmitInLng);
			intent.putExtra("SubmitCoordinate", item.SubmitCoordinate);
			intent.putExtra("applySubmitDate", item.ApplySubmitTime);
			startActivity(intent);
		} else {
			// An unfinished trip passes only the submit position, under the key "ApplySubmitTime".
			Intent intent = new Intent(this, AppOverseasLocationNew.class);
			intent.putExtra("type", "1");
			intent.putExtra("Address", item.BusinessTripAddress);
			intent.putExtra("SubmitInLat", item.SubmitInLat);
			intent.putExtra("SubmitInLng", item.SubmitInLng);
			intent.putExtra("SubmitCoordinate", item.SubmitCoordinate);
			intent.putExtra("ApplySubmitTime", item.ApplySubmitTime);
			startActivity(intent);
		}
	}

	/* 展开审批流程 */
	public void showProcessClick(View v) {
		// Toggles the process block between GONE and VISIBLE and swaps the arrow icon to match: up
		// when shown, down when hidden.
		if (rl_ShowProcess.getVisibility() == View.GONE) {
			rl_ShowProcess.setVisibility(View.VISIBLE);
			img_Show.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_up_normal));
		} else {
			rl_ShowProcess.setVisibility(View.GONE);
			img_Show.setImageDrawable(getResources().getDrawable(
					R.drawable.mm_submenu_down_normal));
		}
	}

	/**
	 * Appends to ll_process a leading separator, then for each audit record a header row (time and
	 * verdict), a separator, an opinion row and another separator, and finally one status row
	 * chosen by the trip state. It relies on AuditList holding at least AuditCount items and on
	 * businessTripList holding at least one record.
	 */
	private void initAuditList() {
		// 设置分割线
		RelativeLayout.LayoutParams rllp = null;
		// Separator height is 0.5 dp, converted to pixels by ToolHelper.dp2px.
		float linetext = Float.parseFloat("0.5");
		TextView textLine0 = new TextView(this);
		// This params object is reused for every separator added below, so all of them share its
		// size and its 35 dp left margin.
		rllp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				ToolHelper.dp2px(BusinessTripInfo.this, linetext));
		rllp.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 35.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
		textLine0.setId(Integer.parseInt("1111"));
		textLine0.setBackgroundColor(Color.parseColor("#dddddd"));
		ll_process.addView(textLine0, rllp);

		// Loop index i starts at 1, and every view ID below is a multiple or sum of i.
		if (AuditCount > 0) {
			for (int i = 1; i <= AuditCount; i++) {
				RelativeLayout rl = new RelativeLayout(BusinessTripInfo.this);
				rl.setBackgroundColor(getResources().getColor(R.color.a_oa_bag));

				// Each block row fills the width and wraps its height.
				LayoutParams relativeParams = new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// Timeline position i shows record i-1 of AuditList.
				final AuditListItem item = AuditList.get(i - 1);

				// 图片时间线
				ImageView imageview = new ImageView(BusinessTripInfo.this);

				// 组件ID
				imageview.setId(1 * i);
				// 高宽、边距
				RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						ToolHelper.dp2px(BusinessTripInfo.this, 30.0f));
				// The icon is 30 dp tall with a 5 dp right gap; the same params object is reused
				// later for the opinion row's icon.
				ivlp.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				imageview.setLayoutParams(ivlp);
				// 图片
				imageview.setImageDrawable(getResources().getDrawable(
						R.drawable.time));

				rl.addView(imageview);

				// 标题一： 时间
				TextView textView = new TextView(BusinessTripInfo.this);
				RelativeLayout.LayoutParams tvlp = null;
				tvlp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvlp.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 30.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				// View IDs are built from i: for i = 2 the header row uses 2, 20 and 200, the
				// separators 2000 and 2020, and the opinion row 22, 202, 220 and 2002.
				textView.setId(10 * i);
				// Approval time is trimmed to minutes the same way as the submit time.
				textView.setText(strToDate(item.ApprovalTime, 1));
				textView.setPadding(
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f));
				textView.setTextColor(Color.parseColor("#999999"));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						BaseActivity.getFontScaleValue(this) * 15);
				rl.addView(textView, tvlp);

				// 标题二：审批结果，审批人
				TextView textView2 = new TextView(BusinessTripInfo.this);
				RelativeLayout.LayoutParams tv2lp = null;
				tv2lp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The verdict text is pinned to the row's right edge while the time sits at its
				// left.
				tv2lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				// IsPass 0 reads as approved and any other value as rejected, and the text color
				// follows the same split.
				String iteminfo = item.ApprovalName
						+ (item.IsPass == 0 ? "审批通过" : "驳回") + "了该申请。";
				textView2.setText(iteminfo);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						BaseActivity.getFontScaleValue(this) * 15);
				textView2.setId(100 * i);
				textView2.setPadding(
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f));
				if (item.IsPass == 0) {
					textView2
							.setTextColor(getResources().getColor(
									R.color.a_oa_round_color_punctual));
				} else {
					textView2
							.setTextColor(getResources().getColor(
									R.color.a_oa_round_color_leaveearly));
				}
				rl.addView(textView2, tv2lp);

				// 添加父组件
				ll_process.addView(rl, relativeParams);

				// 设置分割线
				TextView textLine = new TextView(BusinessTripInfo.this);
				// The shared separator params get the same 35 dp left inset again before the next
				// separator is added.
				rllp.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 35.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				textLine.setId(1000 * i);
				textLine.setBackgroundColor(Color.parseColor("#dddddd"));
				ll_process.addView(textLine, rllp);

				// 备注信息
				// 创建父组件
				RelativeLayout rl2 = new RelativeLayout(BusinessTripInfo.this);
				rl2.setBackgroundColor(getResources()
						.getColor(R.color.a_oa_bag));
				RelativeLayout.LayoutParams relativeParams2 = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// CENTER_VERTICAL is added to the row's own params; the children below also center
				// vertically inside the row.
				relativeParams2.addRule(RelativeLayout.CENTER_VERTICAL);

				// 时间图片
				ImageView imageview2 = new ImageView(BusinessTripInfo.this);
				imageview2.setId(10 * i + 1 * i);
				// Reuses the header icon's params, so both icons get the same 30 dp height and
				// margins.
				imageview2.setLayoutParams(ivlp);
				imageview2.setImageDrawable(getResources().getDrawable(
						R.drawable.time));
				rl2.addView(imageview2);

				// 用户图片
				ImageView imageview3 = new ImageView(BusinessTripInfo.this);
				imageview3.setId(100 * i + 1 * i);
				RelativeLayout.LayoutParams ivlp3 = new RelativeLayout.LayoutParams(
						ToolHelper.dp2px(BusinessTripInfo.this, 20.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 20.0f));
				ivlp3.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 35.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				// The 20 dp user icon sits 35 dp from the left, between the timeline icon and the
				// "意见：" label at 58 dp.
				ivlp3.addRule(RelativeLayout.CENTER_VERTICAL);
				imageview3.setLayoutParams(ivlp3);
				imageview3.setImageDrawable(getResources().getDrawable(
						R.drawable.user));
				rl2.addView(imageview3);

				// 标题标签 ：意见：
				TextView textView3 = new TextView(BusinessTripInfo.this);
				RelativeLayout.LayoutParams tvlp3 = null;
				tvlp3 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tvlp3.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 58.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				tvlp3.addRule(RelativeLayout.CENTER_VERTICAL);
				textView3.setId(100 * i + 10 * i);
				textView3.setText("意见：");
				textView3.setPadding(
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f));
				textView3.setTextColor(getResources().getColor(
						R.color.a_oa_bag_font));
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						BaseActivity.getFontScaleValue(this) * 15);
				rl2.addView(textView3, tvlp3);

				// 标题三：意见内容
				TextView textView4 = new TextView(BusinessTripInfo.this);
				RelativeLayout.LayoutParams tv4lp = null;
				tv4lp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tv4lp.setMargins(ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 0.0f));
				tv4lp.addRule(RelativeLayout.CENTER_VERTICAL);
				// Places the opinion text to the right of the label; this works only because the
				// label got its own ID on the line above.
				tv4lp.addRule(RelativeLayout.RIGHT_OF, textView3.getId());
				textView4.setId(1000 * i + i);
				textView4.setPadding(
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
						ToolHelper.dp2px(BusinessTripInfo.this, 2.0f));
				textView4.setText(item.Opinion);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						BaseActivity.getFontScaleValue(this) * 15);
				textView4.setTextColor(getResources().getColor(
						R.color.a_oa_attendance_title_gr));
				rl2.addView(textView4, tv4lp);

				// 添加父组件
				ll_process.addView(rl2, relativeParams2);

				// 设置分割线
				TextView textLine2 = new TextView(BusinessTripInfo.this);
				textLine2.setId(1000 * i + 10 * i);
				textLine2.setBackgroundColor(Color.parseColor("#dddddd"));
				// Closes each record block with a separator drawn from the same shared params.
				ll_process.addView(textLine2, rllp);
			}
		}

		// 设置当前出差申请的状态
		RelativeLayout.LayoutParams rllp2 = null;
		// The status row fills the width; its text is centered inside it at a fixed 30 dp height.
		rllp2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The status row is chosen from the first record's state, not from the audit entries.
		BusinessTripItem item = businessTripList.get(0);
		String businessTripState = item.BusinessTripState;
		RelativeLayout rl2 = new RelativeLayout(BusinessTripInfo.this);
		rl2.setPadding(ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 2.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 2.0f));

		TextView tv = new TextView(BusinessTripInfo.this);
		tv.setPadding(ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 5.0f),
				ToolHelper.dp2px(BusinessTripInfo.this, 5.0f));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				BaseActivity.getFontScaleValue(this) * 15);
		// 高宽、边距
		RelativeLayout.LayoutParams btnp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				ToolHelper.dp2px(BusinessTripInfo.this, 30.0f));
		btnp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The status text always gets the same fixed ID, whatever state is shown.
		tv.setId(Integer.parseInt("1100"));

		// Four states are handled; any other state string adds no status row.
		if (businessTripState.equals("审批中")) {
			// While approval is pending, the names of approvers who have not acted are listed, or
			// "无" when none are given.
			tv.setText(NoAudit.equals("") ? "无"
					: getUserName(NoAudit.replace("|", "")) + "还未进行审批。");
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			rl2.addView(tv, btnp);

			ll_process.addView(rl2, rllp2);
		} else if (businessTripState.equals("审批通过")) {
			// Approved and finished states share the pressed background with white text.
			tv.setText("该申请已通过审批。");
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			rl2.addView(tv, btnp);

			ll_process.addView(rl2, rllp2);
		} else if (businessTripState.equals("审批不通过")) {
			// A rejected application gets the disabled background with the early-leave color for
			// its text.
			tv.setText("该申请已被驳回。");
			tv.setTextColor(getResources().getColor(
					R.color.a_oa_round_color_leaveearly));
			tv.setBackgroundResource(R.drawable.voice_rcd_btn_disable);
			rl2.addView(tv, btnp);
			ll_process.addView(rl2, rllp2);
		} else if (businessTripState.equals("已完结")) { // 申请完结
			// Finished trips reuse the approved styling but with their own text.
			tv.setText("该出差申请已完结。");
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);
			rl2.addView(tv, btnp);

			ll_process.addView(rl2, rllp2);
		}
	}
}
