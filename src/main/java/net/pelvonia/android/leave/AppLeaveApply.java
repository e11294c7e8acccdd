/*
 * Collects one leave request on a screen, checks it and posts it as JSON to the leave handler on
 * the server. The start and end dates, the start and end day periods, the leave type and the
 * approvers are each set by their own click handlers. Each change runs getDays, which recomputes
 * the day count shown on screen. Submitting starts a chain of steps: SubmitAppClick checks the
 * form, asks for confirmation, then builds the JSON on a pool thread. submitToServer posts it as
 * multipart form data, and submitHandler reports the outcome on the UI thread. On success it also
 * notifies the approvers and adds a schedule entry.
 */
package net.pelvonia.android.leave;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.android.work.schedule.ScheduleAddModel;
import net.pelvonia.android.work.schedule.ScheduleAddTask;
import net.pelvonia.oa.R;

import org.json.JSONObject;

/**
 * Most form state lives in view texts plus a few string fields. Handlers read these back instead
 * of keeping a separate model, so the screen text and the fields must be kept in step.
 */
public class AppLeaveApply extends BaseActivity {
	private static final String TAG = "AppLeaveApply";
	private TextView tv_ApplyName, tv_ApplyGroup, txt_ChoosedPerson,
			txt_starttime, txt_endtime, txt_starttimeWeekDay,
			txt_endtimeWeekDay, tv_ApplySumDay, tv_LeaveType;
	private CheckBox check_op1, check_op2, check_op3, checkB_op1, checkB_op2,
			checkB_op3;
	private EditText et_LeaveReasons;
	private ImageView img_approve;
	private InputMethodManager imm;
	private ConnectivityManager sockMan;
	private ProgressDialog pdg; // 进度对话框
	private String suserid = "";// 调用审批人选择器使用的参数，“|id|”
	private String StartLeaveTime = "";// 申请请假开始时间，后台使用
	private String EndLeaveTime = "当日";// 申请请假结束时间，后台使用
	/**
	 * Its pattern gives one decimal digit and no forced leading zero, so 3 formats as "3.0" and
	 * 0.5 as ".5". Both parse back through Double.valueOf.
	 */
	private DecimalFormat df = new DecimalFormat(".0");// 保留一位小数
	/**
	 * Written only by the multi-day branch of getDays. Single-day selections leave the value from
	 * the last multi-day calculation.
	 */
	double sumday = 0; // 请假天数
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private String checkedPersons = "";// 提交服务器选人返回字符串
	/**
	 * Raw result array from the approver picker; each element is cast to ColleagueListItem.
	 */
	private Object[] cobjs;
	private String LeaveParam;// 传送给服务器的请假字符串
	/**
	 * New UUID per submission. The success branch of submitHandler reuses it for the approver
	 * broadcast and the schedule entry.
	 */
	private String LeaveId;
	/**
	 * Set to 1 by getDays when the fixed approver must be included, and passed to the picker as
	 * "isMust".
	 */
	private int isMust = 0;
	/**
	 * Remaining annual leave as text, filled only when the annual type is picked in non-cloud
	 * mode. SubmitAppClick parses it with Double.valueOf.
	 */
	private String annualLeave = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_leave_apply);

		// 初始化输入法，连接管理者和设置软输入法
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | // 窗口平移
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 始终隐藏软键盘

		// 声明对象，并设值
		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		txt_ChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		txt_starttime = (TextView) findViewById(R.id.tv_ApplyStartDate);
		txt_endtime = (TextView) findViewById(R.id.tv_ApplyEndDate);
		txt_starttimeWeekDay = (TextView) findViewById(R.id.tv_ApplyStartDateWeekDay);
		txt_endtimeWeekDay = (TextView) findViewById(R.id.tv_ApplyEndDateWeekDay);
		tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);
		img_approve = (ImageView) findViewById(R.id.img_approve);
		check_op1 = (CheckBox) findViewById(R.id.check_op1);
		check_op2 = (CheckBox) findViewById(R.id.check_op2);
		check_op3 = (CheckBox) findViewById(R.id.check_op3);
		checkB_op1 = (CheckBox) findViewById(R.id.checkB_op1);
		checkB_op2 = (CheckBox) findViewById(R.id.checkB_op2);
		checkB_op3 = (CheckBox) findViewById(R.id.checkB_op3);
		tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);
		et_LeaveReasons = (EditText) findViewById(R.id.et_LeaveReasons);

		// 初始化进度对话框
		pdg = new ProgressDialog(this);
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细请假数据，请稍候...");
		pdg.setCancelable(false);// 不可取消

		// 后退按钮
		ImageButton btn = (ImageButton) findViewById(R.id.btn_back);
		btn.setOnTouchListener(ToolHelper.TouchDark);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Defaults the start date to today. The end date stays empty, which getDays treats as a
		// single-day request.
		Calendar dtime = Calendar.getInstance();
		String dstr = sdf.format(dtime.getTime());
		txt_starttime.setText(dstr);

		Time t = new Time("GMT+8:00");
		t.setToNow();
		int year = dtime.get(Calendar.YEAR);
		int month = dtime.get(Calendar.MONTH);
		int day = dtime.get(Calendar.DAY_OF_MONTH);

		int h = t.hour;
		if (h >= 16 && h < 24) {
			month = month + 1;
		} else {
			month = month + 1;
		}
		// Calendar months are zero-based, and the month has already been raised by one above, so
		// CaculateWeekDay receives a 1-based month here.
		String WeekDay = ToolHelper.CaculateWeekDay(year, month, day);
		txt_starttimeWeekDay.setText(WeekDay);

		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());
	}

	/**
	 * Maps Calendar day-of-week numbers 1 to 7, Sunday through Saturday, to a Chinese weekday
	 * name. Any other value returns only the prefix.
	 */
	public String getWeekDayName(int wd) {
		String weekday = "星期";
		switch (wd) {
		case 1:
			weekday = weekday + "日";
			break;
		case 2:
			weekday = weekday + "一";
			break;
		case 3:
			weekday = weekday + "二";
			break;
		case 4:
			weekday = weekday + "三";
			break;
		case 5:
			weekday = weekday + "四";
			break;
		case 6:
			weekday = weekday + "五";
			break;
		case 7:
			weekday = weekday + "六";
			break;
		}
		return weekday;
	}

	/* 选择请假开始日期button响应 */
	public void chooseStartTimeClick(View v) {
		// 一个用于日期表示的类
		final Calendar c = Calendar.getInstance();
		// With an empty start field the picker opens on today; otherwise it opens on the shown
		// date.
		if (!txt_starttime.getText().toString().equals("")) {
			c.setTime(strToDate(txt_starttime.getText().toString()));
		}
		// 响应onDateSet()回调方法，通过DatePickerDialog完成
		new DatePickerDialog(AppLeaveApply.this,
				new DatePickerDialog.OnDateSetListener() {
					// 参数代表的是选择后的日期
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						// DatePicker reports a zero-based month, the same convention as
						// Calendar.set, so no adjustment is needed here.
						c.set(year, month, dayOfMonth);
						String dstr = sdf.format(c.getTime());
						txt_starttime.setText(dstr);

						// Only the weekday helper takes a 1-based month, hence month + 1.
						String WeekDay = ToolHelper.CaculateWeekDay(year,
								month + 1, dayOfMonth);
						txt_starttimeWeekDay.setText(WeekDay);
						// dateCompare is false when the end date is not at least one day after the
						// start. The end date and the end-period choices are then cleared, so
						// getDays falls back to a single-day count. An empty end date makes
						// dateCompare true, so nothing is cleared.
						if (!dateCompare()) {
							// 开始日期大于或等于结束日期,让用户重选
							txt_endtime.setText("");
							Toast.makeText(AppLeaveApply.this, "开始日期不能大于或等于结束日期",
									Toast.LENGTH_SHORT).show();
							txt_endtimeWeekDay.setText("");
							checkB_op2.setChecked(false);
							checkB_op3.setChecked(false);
							checkB_op1.setChecked(false);
						}
						getDays(); // 调用计算请假天数的过程
					}
				},
				c.get(Calendar.YEAR), // 传入年份
				c.get(Calendar.MONTH), // 传入月份
				c.get(Calendar.DAY_OF_MONTH) // 传入天数
				).show();
	}

	/* 选择请假结束日期button响应 */
	public void chooseEndTimeClick(View v) {
		// 一个用于日期表示的类
		final Calendar c = Calendar.getInstance();
		if (!txt_endtime.getText().toString().equals("")) {
			c.setTime(strToDate(txt_endtime.getText().toString()));
		}
		// 回调可能执行两次，此处用此标识控制仅执行一次业务逻辑
		// 响应onDateSet()回调方法，通过DatePickerDialog完成
		new DatePickerDialog(AppLeaveApply.this,
				new DatePickerDialog.OnDateSetListener() {			
					// Flips on every callback: the first call does the work, the next only resets
					// the flag, the third works again, and so on.
					boolean mFired = true;
					// 参数代表的是选择后的日期
					public void onDateSet(DatePicker dp, int year, int month,
							int dayOfMonth) {
						if(mFired){
							c.set(year, month, dayOfMonth);
							String dstr = sdf.format(c.getTime());
							txt_endtime.setText(dstr);
							String WeekDay = ToolHelper.CaculateWeekDay(year,
									month + 1, dayOfMonth);
							txt_endtimeWeekDay.setText(WeekDay);
							closeDaterDialog();
							mFired = false;
						}else{
						        mFired = true;
						}
					}

					private void closeDaterDialog() {
						// Runs the same check as the start picker after the end date changes. If
						// the end date is not after the start, it clears the end date and end
						// periods, then recomputes the day count.
						if (!dateCompare()) {
							// 结束日期小于或等于开始日期,让用户重选
							Toast.makeText(AppLeaveApply.this, "结束日期不能小于或等于开始日期",
									Toast.LENGTH_SHORT).show();
							txt_endtime.setText("");
							txt_endtimeWeekDay.setText("");
							checkB_op2.setChecked(false);
							checkB_op3.setChecked(false);
							checkB_op1.setChecked(false);
						}
						getDays(); // 调用计算请假天数的过程

					}
				},
				c.get(Calendar.YEAR), // 传入年份
				c.get(Calendar.MONTH), // 传入月份
				c.get(Calendar.DAY_OF_MONTH) // 传入天数
				).show();
	}

	/**
	 * Parsing with a ParsePosition returns null on unparseable text instead of throwing
	 * ParseException.
	 */
	public Date strToDate(String str) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date d = sdf.parse(str, new ParsePosition(0));
		return d;
	}

	/* 选择请假类别按钮 */
	public void chooseLeaveTypeClick(View v) {
		Intent itlt = new Intent(AppLeaveApply.this, LeaveTypeList.class);
		// Request code 1043 is matched in onActivityResult to read the chosen leave type.
		startActivityForResult(itlt, 1043);
	}

	/* 选择审批人按钮 */
	public void chooseApprovalPersonClick(View v) {
		// Only a reminder: the picker still opens whatever the day count. getDays adds the
		// required approver itself.
		if (sumday > 2) {
			if (ConfigHelper.getIsDxOA(this)) {
				Toast.makeText(AppLeaveApply.this, "大于2天的请假，审批人必须包括董事长",
						Toast.LENGTH_SHORT).show();
			}
		}
		Intent ip = new Intent(AppLeaveApply.this, ChoosePersonOrGroup.class);
		// The picker receives plain comma-separated ids; any '|' characters are stripped first.
		ip.putExtra("checkPerson", checkedPersons.replace("|", ""));
		ip.putExtra("isMust", isMust);
		ip.putExtra("type", "0");// 类型为0，属于请假选择
		startActivityForResult(ip, 1001);
	}
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == 1001 && resultCode == RESULT_OK) {

			// "chooseList" holds the selected colleagues. Three parallel strings are built from
			// it, each with a trailing separator that is cut off below.
			cobjs = (Object[]) data.getSerializableExtra("chooseList");
			StringBuilder sIds = new StringBuilder();
			StringBuilder sNames = new StringBuilder();
			StringBuilder sUserid = new StringBuilder();
			for (Object obj : cobjs) {
				ColleagueListItem item = (ColleagueListItem) obj;
				sNames.append(item.getName() + "、");
				sIds.append(item.getUserId() + ",");
				sUserid.append("|" + item.getUserId() + "|,");
			}
			// For ids 5 and 8 this yields checkedPersons "5,8", names joined by "、", and suserid
			// "|5|,|8|". The submitted JSON uses suserid; the broadcast and self-check use
			// checkedPersons.
			checkedPersons = sIds.toString().substring(0, sIds.length() - 1);
			txt_ChoosedPerson.setText(sNames.toString().substring(0,
					sNames.length() - 1));
			suserid = sUserid.toString().substring(0, sUserid.length() - 1);
		}

		if (reqCode == 1043 && resultCode == RESULT_OK) {
			// Outside cloud mode an annual-leave pick is checked against the balance; cloud mode
			// takes any type as is.
			if (!ConfigHelper.getIsCloudOA(this)) {
				String name = data.getStringExtra("LeaveType");
				if (!name.contains("年假")) {
					tv_LeaveType.setText(name);
				} else {
					// Remaining balance is AnnualLeave minus sumSpzssz. For example 5 and 2 give
					// annualLeave "3.0". 5 and 5 show the used-up message and clear the type, so
					// SubmitAppClick will ask for a type again.
					Double annu = Double.valueOf(data
							.getStringExtra("AnnualLeave"));
					Double sp = Double.valueOf(data
							.getStringExtra("sumSpzssz"));
					if (sp == 0) {
						if (annu == 0) {
							Toast.makeText(this, "您的年假已用完。", Toast.LENGTH_SHORT)
									.show();
							tv_LeaveType.setText("");
						} else {
							tv_LeaveType.setText("年假");
							annualLeave = annu.toString();
						}
					} else {
						if (((annu - sp) == 0)) {
							Toast.makeText(this, "您的年假已用完。", Toast.LENGTH_SHORT)
									.show();
							tv_LeaveType.setText("");
						} else {
							tv_LeaveType.setText("年假");
                            annualLeave = (annu - sp)+"";
						}

					}
				}
			} else {
				String name = data.getStringExtra("LeaveType");
				tv_LeaveType.setText(name);
			}
		}
	}

	/* 线程处理和网络请求,主要实现流和JSON数据的发送与解析 */
	private Handler submitHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1:
					pdg.dismiss();
					Bundle data1 = msg.getData();
					String val1 = data1.getString("leaveInfo");
					Toast.makeText(AppLeaveApply.this, val1, Toast.LENGTH_LONG)
							.show();
					break;
				case 2:
					pdg.dismiss();
					Bundle data2 = msg.getData();
					String val2 = data2.getString("leaveInfo");
					Toast.makeText(AppLeaveApply.this, val2, Toast.LENGTH_LONG)
							.show();
                    String msg1 =CurrentUser.getUserRealName()+" 向您提交了请假申请。";
					// Approvers get a '#'-joined command: tag, leave id, applicant id and the
					// display message. The text is built from checkedPersons as it stood at submit
					// time.
					OfflineMsgHelper.sendCmdBroadCast(AppLeaveApply.this,
							checkedPersons, "ReceiveLeaveApplicationTask#"+LeaveId+"#"+CurrentUser.getUserId()+"#"+msg1);
					
					Intent mIntent=new Intent();
					// Marks the screen's result as OK for the caller. The activity is not finished
					// here, so the user leaves it by themselves.
					setResult(RESULT_OK, mIntent);
                    final ScheduleAddModel sa = new ScheduleAddModel();
                    sa.setAttendanceID(LeaveId);
                    sa.setName("请假");
                    sa.setDate(txt_starttime.getText().toString());
                    // Start clock time from the start period: morning and full day 09:00,
                    // afternoon 13:00, anything else 00:00.
                    String time = "00:00";
                    if (StartLeaveTime.equals("上午(上班)")) {
                        time = "09:00";
                    } else if (StartLeaveTime.equals("下午(上班)")) {
                        time = "13:00";
                    } else if ((StartLeaveTime.equals("全天"))) {
                        time = "09:00";
                    } else {
                        time = "00:00";
                    }
                    sa.setTime(time);

                    // A single-day request ends by its start period: morning 12:00, afternoon or
                    // full day 17:30. A multi-day request ends by the end period: morning 00:00,
                    // afternoon 12:00, full day 17:30.
                    if (EndLeaveTime.equals("当日")) {
                        if (StartLeaveTime.equals("上午(上班)")) {
                            time = "12:00";
                        } else if (StartLeaveTime.equals("下午(上班)")) {
                            time = "17:30";
                        } else if ((StartLeaveTime.equals("全天"))) {
                            time = "17:30";
                        } else {
                            time = "00:00";
                        }
                    } else {
                        if (EndLeaveTime.equals("上午(上班)")) {
                            time = "00:00";
                        } else if (EndLeaveTime.equals("下午(上班)")) {
                            time = "12:00";
                        } else if ((EndLeaveTime.equals("全天"))) {
                            time = "17:30";
                        } else {
                            time = "00:00";
                        }
                    }
                    StringBuilder eTime = new StringBuilder();
                    // Without an end date the start date is used. A same-day morning request
                    // therefore becomes "<start date> 12:00".
                    eTime.append(txt_endtime.getText().toString().equals("") ? txt_starttime.getText().toString() : txt_endtime.getText().toString());
                    eTime.append(" ").append(time);
                    sa.setEndTime(eTime.toString());

                    sa.setAddress("无");
                    sa.setKind("请假");
                    sa.setInfo(et_LeaveReasons.getText().toString());
                    sa.setIsRemind(0);
                    sa.setModifiable(0);
                    new ScheduleAddTask(AppLeaveApply.this).execute(sa);
					break;
				}
			}
			// Passed on to the base Handler after every message, including ones skipped by the
			// interrupt check.
			super.handleMessage(msg);
		}
	};

	/* 向服务器后台请求提交数据 */
	public void submitToServer(final String leaveParam) {
		Message msg = submitHandler.obtainMessage();
		Bundle data = new Bundle();

		// 检查网络连接是否可用
		boolean connResult = false;
		NetworkInfo info = sockMan.getActiveNetworkInfo();
		if (info == null) {
			msg.what = 1;
			data.putString("leaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(data);
			msg.sendToTarget();
			return;
		} else {
			// Only a connected wifi, mobile or cellular network counts. Any other network type
			// gets the same "unavailable" reply as no network.
			String tn = info.getTypeName();
			connResult = info.isConnected()
					&& (tn.toLowerCase().equals("wifi")
							|| tn.toLowerCase().equals("mobile") || tn
								.toLowerCase().equals("cellular"));
		}

		if (connResult) {
			Boolean result = false;
			String errmsg = "";
			try {
				// Server web root plus the handler path from resources, with the client access key
				// as the "key" query parameter.
				URL url = new URL(
						ConfigHelper.getServerWebRoot(this)
								+ getResources().getString(
										R.string.server_leave_apply_handler)
								+ "?key=" + ConfigHelper.getAppClientAccessServerKey());
				HttpURLConnection conn = null;
				if (ConfigHelper.getUseHttps(this)) {
					if (!Boolean
							.parseBoolean(getString(R.string.server_real_https))) {
						// trust all certifications and hosts
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection httpsConn = (HttpsURLConnection) url
							.openConnection();
					conn = httpsConn;
					if (!Boolean
							.parseBoolean(getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// The timeout resources hold seconds and are multiplied by 1000 because the
				// connection expects milliseconds.
				conn.setConnectTimeout(Integer.parseInt(
						getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(
						getString(R.string.chat_upload_read_timeout)) * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				// The body is one form field named LeaveParam holding the JSON. The boundary line
				// and part header go first, then the value, then the closing boundary "--+++++--".
				// Writing only header and footer produces exactly one part.
				final String boundary = "+++++";
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);
				byte[] header = ("--"
						+ boundary
						+ "\r\n"
						+ "Content-Disposition: form-data; name=\"LeaveParam\";"
						+ "\r\n\r\n" + leaveParam + "\r\n").getBytes("UTF-8");
				byte[] footer = ("\r\n--" + boundary + "--\r\n")
						.getBytes("UTF-8");
				
				// 联合传递参数
				conn.connect();
				OutputStream os = null;
				InputStream is = null;
				try {
					os = conn.getOutputStream();
					os.write(header);
					os.write(footer);
					os.flush();
				} finally {
					// The output stream is closed before getResponseCode, so the request is
					// complete before the response is read.
					DownloadHelper.safeClose(os);
				}

				int code = conn.getResponseCode();
				Log.d(TAG, "response code: " + code);
				Log.d(TAG, "response headers: " + conn.getHeaderFields());
				String jsonstr = null;
				try {
					is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream ros = new ByteArrayOutputStream(
							Math.max(1024, conn.getContentLength()));
					byte[] tmp = new byte[1024];
					int c;
					// read returns -1 at end of stream, which ends the loop.
					while ((c = is.read(tmp)) > 0) {
						ros.write(tmp, 0, c);
					}
					jsonstr = ros.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(is);
				}

				Log.d(TAG, "got response from server");
				Log.d(TAG, jsonstr.substring(0, Math.min(256, jsonstr.length())));
				JSONObject jsobj = new JSONObject(jsonstr);
				// Success needs both HTTP 200 and a true "Result" field. Otherwise "ErrorMsg" is
				// shown. If that field is missing, getString throws, and the exception text
				// becomes the message instead.
				if (code == HttpURLConnection.HTTP_OK && jsobj.getBoolean("Result")) {
					result = true;
				} else {
					errmsg = jsobj.getString("ErrorMsg");
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				// Any network, parse or JSON failure ends as a type 1 message carrying the
				// exception text.
				errmsg = ex.toString();
			}

			if (!result) {
				msg.what = 1;
				data.putString("leaveInfo", errmsg);
			} else {
				msg.what = 2;
				data.putString("leaveInfo", "提交成功");
			}
			msg.setData(data);
			msg.sendToTarget();

		} else {
			msg.what = 1;
			data.putString("leaveInfo", "网络连接不可用，请稍后再试");
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	/* 点击提交按钮，提交请假数据到服务器 */
	public void SubmitAppClick(View v) {
		if (et_LeaveReasons.getText().toString().trim().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请输入请假原因", Toast.LENGTH_SHORT)
					.show();
			et_LeaveReasons.requestFocus();
			et_LeaveReasons.setCursorVisible(true);
			imm.showSoftInput(et_LeaveReasons, 0);
		} else if (tv_LeaveType.getText().toString().trim().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请选择请假类别", Toast.LENGTH_SHORT)
					.show();
			chooseLeaveTypeClick(v);
		} else if (txt_starttime.getText().toString().trim().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请选择请假开始时间", Toast.LENGTH_SHORT)
					.show();
			chooseLeaveTypeClick(v);
		} else if (Double.valueOf(tv_ApplySumDay.getText().toString()) <= 0) {
			Toast.makeText(this, "请假时间不能为0天", Toast.LENGTH_SHORT).show();
		}else if(!ConfigHelper.getIsCloudOA(this)&&tv_LeaveType.getText().toString().equals("年假") && Dsub(Double.valueOf(annualLeave), Double.valueOf(tv_ApplySumDay.getText().toString())) < 0){
			Toast.makeText(this, "对不起，扣除今年您还未审批的年假天数后，今年您只有"+annualLeave+"天的年假额度了!", Toast.LENGTH_LONG).show();
		}else if (checkedPersons.equals("") || suserid.equals("")) {
			Toast.makeText(AppLeaveApply.this, "请选择审批人员", Toast.LENGTH_SHORT)
					.show();
			chooseApprovalPersonClick(v);
		} else if (checkedPersons.equals(CurrentUser.getUserId())) {
			Toast.makeText(AppLeaveApply.this, "不能选择自己进行审批", Toast.LENGTH_SHORT)
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.question);
			builder.setTitle("询问");
			builder.setMessage("是否确定提交请假申请给 " + txt_ChoosedPerson.getText()
					+ " 进行审批？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
                    // Work moves off the UI thread because submitToServer blocks. View texts are
                    // read on the pool thread while the form stays on screen.
                    MainActivity.cachedThreadPool.execute(new Runnable() {
                        public void run() {
                            // The spinner is shown through the handler because this code runs on a
                            // pool thread.
                            submitHandler.sendEmptyMessage(0);
                            try {
                                JSONObject jsobj = new JSONObject();
                                LeaveId = UUID.randomUUID().toString();
                                jsobj.put("ID", LeaveId);
                                jsobj.put("userId", CurrentUser.getUserId());
                                jsobj.put("leavestarttime",
                                        txt_starttime.getText().toString());
                                String endtime = "";
                                // A single-day request sends an empty end date and an empty end
                                // period; the start fields alone describe it.
                                if (EndLeaveTime.equals("当日"))
                                    endtime = "";
                                else
                                    endtime = txt_endtime.getText().toString();
                                jsobj.put("leaveendtime", endtime);
                                jsobj.put("leavestarttimeday", StartLeaveTime);

                                String endleave = "";
                                if (EndLeaveTime.equals("当日"))
                                    endleave = "";
                                else
                                    endleave = EndLeaveTime;
                                jsobj.put("leaveendtimeday", endleave);

                                jsobj.put("leavestartweekday",
                                        txt_starttimeWeekDay.getText()
                                                .toString());
                                jsobj.put("leaveendweekday",
                                        txt_endtimeWeekDay.getText()
                                                .toString());
                                jsobj.put("leavetime", tv_ApplySumDay.getText()
                                        .toString());
                                jsobj.put("leavetype", tv_LeaveType.getText()
                                        .toString());
                                jsobj.put(
                                        "leavereasons",
                                        et_LeaveReasons.getText().toString()
                                                .trim());
                                jsobj.put("isAssignOutWork",
                                        CurrentUser.getIsAssignOutWork() ? 1 : 0);
                                // The pipe-wrapped form, for example "|5|,|8|", not the plain ids.
                                jsobj.put("ApprovalIDGroup", suserid);
                                LeaveParam = jsobj.toString();

                                submitToServer(jsobj.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message msg = submitHandler.obtainMessage();
                                Bundle data = new Bundle();
                                msg.what = 1;
                                data.putString("leaveInfo", e.getMessage());
                                msg.setData(data);
                                msg.sendToTarget();
                            }

                        }
                    });
                    }
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}

	}

	/* 选择开始AM/PM按钮响应 */
	public void chooseOP1Click(View v) {
		if (txt_starttime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", Toast.LENGTH_SHORT)
					.show();
			check_op1.setChecked(false);
		} else {
			check_op2.setChecked(false);
			check_op3.setChecked(false);
			check_op1.setChecked(true);
			StartLeaveTime = "上午(上班)";
			getDays(); // 调用计算请假天数的过程
		}
	}

	public void chooseOP2Click(View v) {
		// Blocked only after a multi-day calculation has left sumday negative.
		if (sumday < 0) {
			Toast.makeText(this, "请正确选择请假时间", Toast.LENGTH_SHORT).show();
		} else if (txt_starttime.getText().equals("")) {
			check_op2.setChecked(false);
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期",
					Toast.LENGTH_SHORT).show();
		} else {
			check_op1.setChecked(false);
			check_op3.setChecked(false);
			check_op2.setChecked(true);
			StartLeaveTime = "下午(上班)";
			getDays(); // 调用计算请假天数的过程
		}
	}

	public void chooseOP3Click(View v) {
		if (txt_starttime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", Toast.LENGTH_SHORT)
					.show();
			check_op3.setChecked(false);
		} else {
			check_op1.setChecked(false);
			check_op2.setChecked(false);
			check_op3.setChecked(true);
			StartLeaveTime = "全天";
			getDays(); // 调用计算请假天数的过程
		}
	}

	/* 选结束AM/PM按钮1响应 */
	public void chooseBOP1Click(View v) {
		// Unlike the other two end options, this one needs no end date and cannot be unticked back
		// to single-day.
		if (txt_starttime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", Toast.LENGTH_SHORT)
					.show();
			checkB_op1.setChecked(false);
		} else {
			checkB_op2.setChecked(false);
			checkB_op3.setChecked(false);
			checkB_op1.setChecked(true);
			EndLeaveTime = "上午(上班)";
			getDays(); // 调用计算请假天数的过程
		}

	}

	/* 选结束AM/PM按钮2响应 */
	public void chooseBOP2Click(View v) {
		if (txt_starttime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", Toast.LENGTH_SHORT)
					.show();
			checkB_op2.setChecked(false);
		} else if (txt_endtime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择结束日期", Toast.LENGTH_SHORT)
					.show();
			checkB_op2.setChecked(false);
		} else {
			// isChecked reflects the state after the tap. Unticking returns EndLeaveTime to "当日",
			// so getDays counts from the start period alone.
			if (checkB_op2.isChecked()) {
				checkB_op1.setChecked(false);
				checkB_op3.setChecked(false);
				checkB_op2.setChecked(true);
				EndLeaveTime = "下午(上班)";
			} else {
				checkB_op2.setChecked(false);
				EndLeaveTime = "当日";
			}
			getDays(); // 调用计算请假天数的过程
		}

	}

	/* 选结束AM/PM按钮3响应 */
	public void chooseBOP3Click(View v) {
		if (txt_starttime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择开始日期", Toast.LENGTH_SHORT)
					.show();
			checkB_op3.setChecked(false);
		} else if (txt_endtime.getText().equals("")) {
			Toast.makeText(AppLeaveApply.this, "请先选择结束日期", Toast.LENGTH_SHORT)
					.show();
			checkB_op3.setChecked(false);
		} else {
			if (checkB_op3.isChecked()) {
				checkB_op1.setChecked(false);
				checkB_op2.setChecked(false);
				checkB_op3.setChecked(true);
				EndLeaveTime = "全天";
			} else {
				checkB_op3.setChecked(false);
				EndLeaveTime = "当日";
			}
			getDays(); // 调用计算请假天数的过程
		}

	}

	/* 计算请假天数的过程 */
	private void getDays() {
		String begintime = txt_starttime.getText().toString();
		String endtime = txt_endtime.getText().toString();

		if (begintime.equals("")) {
			tv_ApplySumDay.setText("0");
			return;
		}
		if (endtime.equals("")) {
			double sumd = 0;
			if (StartLeaveTime.equals("上午(上班)"))
				sumd = 0.5;
			else if (StartLeaveTime.equals("下午(上班)"))
				sumd = 0.5;
			else if (StartLeaveTime.equals("全天"))
				sumd = 1;
			else
				sumd = 0;
			tv_ApplySumDay.setText(String.valueOf(sumd));
		} else if (StartLeaveTime.equals("")) {
			tv_ApplySumDay.setText("0");
			return;
		} else {
			if (EndLeaveTime.equals("当日")) {
				double sumd = 0;
				if (StartLeaveTime.equals("上午(上班)"))
					sumd = 0.5;
				else if (StartLeaveTime.equals("下午(上班)"))
					sumd = 0.5;
				else if (StartLeaveTime.equals("全天"))
					sumd = 1;
				else
					sumd = 0;
				tv_ApplySumDay.setText(String.valueOf(sumd));
			} else {
				SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
				Date d1 = null;
				Date d2 = null;
				try {
					d1 = myFmt.parse(begintime);
					d2 = myFmt.parse(endtime);
				} catch (Exception e) {
				}
				// 两个日期相差的天数
				long dd = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
				double begin = 0;
				if (StartLeaveTime.equals("上午(上班)"))
					begin = 0;
				else if (StartLeaveTime.equals("下午(上班)"))
					begin = 0.5;
				else if (StartLeaveTime.equals("全天"))
					begin = 0;

				double end = 0;
				if (EndLeaveTime.equals("上午(上班)"))
					end = 0;
				else if (EndLeaveTime.equals("下午(上班)"))
					end = 0.5;
				else if (EndLeaveTime.equals("全天"))
					end = 1;
				sumday = Double.valueOf(df.format(dd - begin + end));
				tv_ApplySumDay.setText(String.valueOf(sumday));
			}

		}

		// 是否添加董事长选
		if (ConfigHelper.getIsDxOA(this)) {
			if (Double.valueOf(tv_ApplySumDay.getText().toString()) > 2) {
				if (txt_ChoosedPerson.getText().toString().equals("")) {
					txt_ChoosedPerson.setText("张三");
					checkedPersons = "3";
					suserid = "|3|";
				} else {
					if (!txt_ChoosedPerson.getText().toString().contains("张三")) {
						txt_ChoosedPerson
								.setText("张三、" + txt_ChoosedPerson.getText());
						checkedPersons = "3," + checkedPersons;
						suserid = "|3|," + suserid;
					}
				}
				isMust = 1;
			} else
				isMust = 0;
		}

	}

	/* 比较结束和开始日期，用于天数计算，日期联动 */
	private boolean dateCompare() {
		long dd = 0;
		String timeUpper = txt_starttime.getText().toString();
		String timeLower = txt_endtime.getText().toString();
		if (timeUpper == null || timeUpper.equals(""))
			return false;
		if (timeLower == null || timeLower.equals(""))
			return true;
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = null;
		Date d2 = null;
		try {
			d1 = myFmt.parse(timeUpper);
			d2 = myFmt.parse(timeLower);
		} catch (Exception e) {
		}
		dd = (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24);
		if (dd > 0)
			return true;
		else
			return false;

	}

	/**
	 * Each value goes through its toString into BigDecimal before subtracting, which avoids binary
	 * rounding. For example 0.3 minus 0.1 returns 0.2 rather than 0.19999999999999998.
	 */
	public static Double Dsub(Double v1, Double v2) {
		BigDecimal b1 = new BigDecimal(v1.toString());
		BigDecimal b2 = new BigDecimal(v2.toString());
		return b1.subtract(b2).doubleValue();
	}

}
