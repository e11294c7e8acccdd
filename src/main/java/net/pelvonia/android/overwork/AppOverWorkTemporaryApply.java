/*
 * Runs a screen for filing a temporary overtime application: it shows the current user's name and
 * department, lets the user pick start and end times and one approver, and tracks the device
 * position through a Baidu LocationClient started in onCreate and stopped in onDestroy. When the
 * user confirms, a pooled worker thread builds a JSON request from the form and the latest
 * position, then submitToServer posts it as a multipart form. Outcomes come back as messages to
 * submitHandler, which runs on the main thread and drives the progress dialog, toasts and activity
 * result. Submitting needs an approver chosen in onActivityResult and at least one location fix to
 * have arrived first.
 */
package net.pelvonia.android.overwork;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.ColleagueInfoList;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class AppOverWorkTemporaryApply extends BaseActivity
{
	private TextView tv_ApplyName;//申报人姓名
	private TextView tv_ApplyGroup;//申报人组织结构
	private TextView txt_ChoosedPerson;
	private TextView tv_startTime;
	private TextView tv_expectEndTime;
	private TextView txt_starttimeWeekDay;//开始时间星期几
	private TextView txt_endtimeWeekDay;//结束时间星期几
	private TextView tv_ApplySumDay;//加班时长(小时数)
	private ImageView img_approve;
	private EditText et_Reasons;
	private TextView tv_LeaveType;//请假类型
	private ConnectivityManager sockMan;
	private ProgressDialog pdg;
	private String suserid="";
	private DecimalFormat df = new DecimalFormat(".0");
	/**
	 * Null until an approver is picked in onActivityResult; SubmitAppClick only dereferences it
	 * after checking that txt_ChoosedPerson is no longer empty.
	 */
	private ColleagueInfo currentSelectedPerson;
	private final static String TAG = "AppLeaveApply";
	private InputMethodManager imm;
	/**
	 * Same pattern that getTimes and endCompare parse, so the initial texts set in onCreate always
	 * parse back.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");//24小时时间计时法

	private LocationClient mLocClient;
	/**
	 * Written by the location callback and read by the submit worker thread; null until the first
	 * fix arrives.
	 */
	private LatLng currentMyLocation;
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();

	/**
	 * Address text, set only by network-type fixes, so it can still be null when a request is
	 * built.
	 */
	private String mCurrentPosition;
	public MyLocationListenner myListener = new MyLocationListenner();
	private String lat;
	private String lng;
	/**
	 * Created on the worker thread just before posting; submitHandler case 2 reads it again for
	 * the approver broadcast.
	 */
	private String OverWorkId;
	/**
	 * JSON text last sent to the server, returned to the caller as the "OverWorkInfo" extra on
	 * success.
	 */
	private String OverWorkParam;

	private Object[] cobjs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_temporary_overwork_apply);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Keeps the keyboard hidden on entry; it is shown explicitly only when the reason field
		// fails validation.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		txt_ChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
		txt_starttimeWeekDay = (TextView) findViewById(R.id.tv_ApplyStartDateWeekDay);
		txt_endtimeWeekDay = (TextView) findViewById(R.id.tv_ApplyEndDateWeekDay);
		tv_ApplySumDay = (TextView) findViewById(R.id.tv_ApplySumDay);

		img_approve = (ImageView) findViewById(R.id.img_approve);
		et_Reasons = (EditText) findViewById(R.id.et_Reasons);

		//提交进度条
		pdg = new ProgressDialog(this);
		// Not cancelable, so only submitHandler cases 1 and 2 can dismiss it once case 0 has shown
		// it.
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细加班数据，请稍候...");
		pdg.setCancelable(false);

		//返回
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnTouchListener(ToolHelper.TouchDark);
		btn_back.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Leaving through the back button reports RESULT_CANCELED; only a successful
					// submission sets RESULT_OK.
					AppOverWorkTemporaryApply.this.setResult(RESULT_CANCELED);
					AppOverWorkTemporaryApply.this.finish();
				}
			});

		//开始时间选择
		TextView tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		// This local shadows the field, but both refer to the same view found by the same id.
		tv_startTime.setOnTouchListener(ToolHelper.TouchDark);
		tv_startTime.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					chooseStartTimeClick();
				}
			});

		//结束时间选择
		TextView tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
		tv_expectEndTime.setOnTouchListener(ToolHelper.TouchDark);
		tv_expectEndTime.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					chooseEndTimeClick();
				}
			});

		// Start and end both begin at the current minute, so the span is zero until one of them is
		// changed.
		Calendar calendar = Calendar.getInstance();//获取当前日期时间
		String currentTime = sdf.format(calendar.getTime());

		this.tv_startTime.setText(currentTime);
		this.tv_expectEndTime.setText(currentTime);

		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());

		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		// High-accuracy mode with GPS, a one-second scan span and address lookup; the address is
		// what fills mCurrentPosition, and bd09ll is the Baidu coordinate type the LatLng values
		// use.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式
		option.setProdName(getString(R.string.app_name));//设置产品线名称
		option.setAddrType("all");//返回的定位结果包含地址信息
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setOpenGps(true);
		option.setCoorType("bd09ll");//设置坐标类型
		option.setScanSpan(1000);

		mLocClient.setLocOption(option);
		mLocClient.start();

	}

	@Override
	protected void onDestroy()
	{
		// Stops the periodic fixes before the activity goes away, so the listener no longer writes
		// into this instance.
		mLocClient.stop();
		super.onDestroy();
	}



	//选择开始时间
	public void chooseStartTimeClick()
	{
		// The picker opens preset to the text already in the field and writes its choice back into
		// that same view.
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(AppOverWorkTemporaryApply.this, tv_startTime.getText().toString(), "yes");
		dateTimePicKDialog.dateTimePicKDialog(tv_startTime);
	}

	//选择结束时间
	public void chooseEndTimeClick()
	{
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(AppOverWorkTemporaryApply.this, tv_expectEndTime.getText().toString(), "yes");
		dateTimePicKDialog.dateTimePicKDialog(tv_expectEndTime);
	}

	public Date strToDate(String strDate)
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

	public void chooseApprovalPersonClick(View v)
	{
		Intent intent = new Intent(this, ColleagueInfoList.class);
		intent.putExtra("isSingleChoose", true);
		intent.putExtra("singleContainCommon", false);
		intent.putExtra("showTitle", "请选择审批人");
		// Request code 1001 is the only one that onActivityResult handles.
		startActivityForResult(intent, 1001);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1001:
				{
					if (resultCode == RESULT_OK)
					{
						// The picker returns a ColleagueListItem with a string id;
						// Integer.parseInt throws if that id is not numeric.
						ColleagueListItem person = (ColleagueListItem) data.getSerializableExtra("chooseEntity");
						currentSelectedPerson = new ColleagueInfo();
						currentSelectedPerson.userId = Integer.parseInt(person.getUserId());
						// Stores the chosen approver id through ConfigHelper, then shows the name,
						// which makes the approver check in SubmitAppClick pass.
						ConfigHelper.setOverWorkApprovePersonIndex(this, currentSelectedPerson.userId);
						txt_ChoosedPerson.setText(person.getName());
					}
					break;
				}
		}
	}

	private Handler submitHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Messages are posted from the worker thread, but the Handler is created with the
			// activity and so handles them on the main thread, where dialog and toast calls are
			// allowed.
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case 0:
						pdg.show();
						//加载进度
						break;
					// Failure path: any error text placed under "OverWorkInfo" is shown, and the
					// screen stays open so the user can retry.
					case 1:
						pdg.dismiss();
						Toast.makeText(AppOverWorkTemporaryApply.this, msg.getData().getString("OverWorkInfo"), Toast.LENGTH_LONG).show();
						break;
					// Success path: the result is set before finish() so the caller receives
					// RESULT_OK together with the JSON that was sent.
					case 2:
						Intent result = new Intent();
						result.putExtra("OverWorkInfo", OverWorkParam);
						setResult(RESULT_OK, result);
						Toast.makeText(AppOverWorkTemporaryApply.this, msg.getData().getString("OverWorkInfo"), Toast.LENGTH_LONG).show();
						String msgToApprover = CurrentUser.getUserRealName() + "向您提交了加班审批请求。";
						// Notifies the approver with a '#'-separated command: the command name,
						// the application id, the applicant id and a readable message.
						OfflineMsgHelper.sendCmdBroadCast(AppOverWorkTemporaryApply.this, String.valueOf(currentSelectedPerson.userId), "ReceiveOverWorkApplicationTask#" + OverWorkId + "#" + CurrentUser.getUserId() + "#" + msgToApprover);

						pdg.dismiss();
						finish();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};

	public void submitToServer(String paramJson)
	{
		// Obtained up front so every exit from this method sends exactly one message: case 1 on
		// failure, case 2 on success.
		final Message msg = submitHandler.obtainMessage();
		Bundle b = new Bundle();
		// A null NetworkInfo means there is no active network; the request is skipped and a
		// network-unavailable message goes to case 1.
		NetworkInfo info = sockMan.getActiveNetworkInfo();
		if (info == null)
		{
			msg.what = 1;
			b.putString("OverWorkInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}
		String type = info.getTypeName();
		// The network is accepted only if it is connected and its type name is wifi, mobile or
		// cellular, ignoring case; anything else gets the same message.
		if (!info.isConnected()
			|| (!type.toLowerCase().equals("wifi")//wifi环境下
				&& !type.toLowerCase().equals("mobile") && !type.toLowerCase().equals("cellular")))
		{
			msg.what = 1;
			b.putString("OverWorkInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}
		Boolean br = false;

		try
		{
			// The endpoint is the configured web root plus the handler path from resources, with
			// the client access key as the "key" query parameter.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + 
				getResources().getString(R.string.server_overwork_temporary_apply_handler) +
				"?key=" +
				ConfigHelper.getAppClientAccessServerKey());
			HttpURLConnection conn;

			if (ConfigHelper.getUseHttps(this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https =
					(HttpsURLConnection) url.openConnection();
				conn=https;
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
				{
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			// Timeout resources are in seconds and are multiplied by 1000 because both setters
			// take milliseconds.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			String boundary = "+++++";
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// The body has a single form part, sent as: "--+++++", CRLF, the Content-Disposition
			// line naming OverWorkParam, a blank line, the JSON, CRLF, then the closing
			// "--+++++--".
			byte[] paramHeader = ("--" + boundary + "\r\n" +
				"Content-Disposition: form-data; name=\"OverWorkParam\";\r\n\r\n" +
				paramJson + "\r\n").getBytes("UTF-8");
			byte[] divider = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

			// Connect happens before the body is written; the stream is closed in finally even if
			// a write throws.
			conn.connect();
			OutputStream os = null;
			try
			{
				os = conn.getOutputStream();
				os.write(paramHeader);
				os.write(divider);
				os.flush();
			}
			finally
			{
				DownloadHelper.safeClose(os);
			}

			// Reading the status code completes the request. For status codes of 400 and above,
			// getInputStream below throws, and the catch turns that into the failure message.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream is = null;
			String responseStr;
			try
			{
				is = conn.getInputStream();
				// getContentLength is -1 when the length is unknown, so the buffer never starts
				// smaller than 1024 bytes.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				// Copies 1 KB chunks until read returns -1 at end of stream.
				for (int read; (read = is.read(buf)) > 0; baos.write(buf, 0, read));
				responseStr = baos.toString("UTF-8");
			}
			finally
			{
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			// Logs at most the first 256 characters, so a short reply is logged whole.
			Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));

			JSONObject result = new JSONObject(responseStr);
			// Success needs both HTTP 200 and a JSON body whose "Result" field is true; a missing
			// field or invalid JSON throws into the catch.
			if (responseCode == 200 && result.getBoolean("Result"))
			{
				//上传成功
				br = true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// br stays false for every exception, so all failures, network or parsing, map to the same
		// retry message.
		if (!br)
		{
			msg.what = 1;
			b.putString("OverWorkInfo", "提交失败，请重试");
		}
		else
		{
			msg.what = 2;
			b.putString("OverWorkInfo", "提交成功");
		}
		msg.setData(b);
		msg.sendToTarget();
	}


	//提交
	public void SubmitAppClick(View view)
	{
		// Checks run in this order and the first failing one stops submission: reason, start time,
		// end time not in the future, positive hours, approver chosen, approver not the user.
		if (et_Reasons.getText().toString().trim().equals(""))
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "请输入加班原因", Toast.LENGTH_SHORT).show();
			et_Reasons.requestFocus();
			et_Reasons.setCursorVisible(true);
			imm.showSoftInput(et_Reasons, 0);
			return;
		}
		//时间筛查 逻辑-------------------------------------//
		if (tv_startTime.getText().toString().trim().equals(""))
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "请选择加班开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		// endCompare returns true only when the end time is at or before the current minute.
		if (!endCompare())//过去时间
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "加班结束时间不能大于当前时间", Toast.LENGTH_SHORT).show();
			return;
		}
		// Needs tv_ApplySumDay to hold a number, as getTimes writes it; text that is not a number
		// makes Double.valueOf throw.
		double time = Double.valueOf(tv_ApplySumDay.getText().toString());
		if (time <= 0)
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "加班时间不能为0小时时间", Toast.LENGTH_SHORT).show();
			return;
		}
		//逻辑 end-------------------------------//

		if (txt_ChoosedPerson.getText().toString().equals(""))
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "请选择审批人员", Toast.LENGTH_SHORT).show();
			// With no approver chosen, the picker opens straight away, and the user has to tap
			// submit again after choosing.
			chooseApprovalPersonClick(view);
			return;
		}
		// userId is an int and CurrentUser.getUserId() is a string, so they are compared as
		// strings.
		if (String.valueOf(currentSelectedPerson.userId).equals(CurrentUser.getUserId()))
		{
			Toast.makeText(AppOverWorkTemporaryApply.this, "不能选择自己进行审批", Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(AppOverWorkTemporaryApply.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定提交(" + tv_ApplySumDay.getText().toString() + "小时)加班申请给 " + txt_ChoosedPerson.getText() + " 进行审批？");
		builder.setPositiveButton("是",
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The request runs on a pooled worker thread because submitToServer does
					// blocking network I/O.
					MainActivity.cachedThreadPool.execute(new Runnable()
						{
							@Override
							public void run()
							{
								//在开始上传的时候开启进度条
								submitHandler.sendEmptyMessage(0);

								try
								{
									JSONObject Param = new JSONObject();

									// A fresh UUID for every confirmed tap, so each retry is sent
									// with a new application id.
									OverWorkId = UUID.randomUUID().toString();
									Param.put("OverWorkId", OverWorkId);

									Param.put("userId", CurrentUser.getUserId());
									Param.put("signInDate", tv_startTime.getText().toString());//开始日期
									Param.put("signInDateEnd", tv_expectEndTime.getText().toString());//结束日期
									Param.put("signInPlace", "00000000-0000-0000-0000-000000000000");
									Param.put("signInState", "临时");
									// Read once into a local so the null check and the two
									// coordinates all come from the same fix, even if the listener
									// replaces the field meanwhile.
									LatLng loc = currentMyLocation;
									if (loc == null)
									{
										// The exception message becomes the toast text through
										// case 1, so the user sees why nothing was sent.
										throw new Exception("未获取到当前位置，请稍后再试");
									}
									Param.put("signInLat", String.valueOf(loc.latitude));
									Param.put("signInLng", String.valueOf(loc.longitude));
									Param.put("overWorkTime", tv_ApplySumDay.getText().toString());

									Param.put("sendToUserId", currentSelectedPerson.userId);
									Param.put("remark", et_Reasons.getText().toString().trim());
									Param.put("signInCellPhoneModel", Build.MODEL);
									Param.put("signInVersion", ToolHelper.getAppVersionName(AppOverWorkTemporaryApply.this));
									Param.put("approveState", "审批中");
									// If no network fix has arrived, mCurrentPosition is null;
									// org.json's put with a null value removes the key, so
									// "ApplyExplain" is then simply left out.
									Param.put("ApplyExplain", mCurrentPosition);//签到位置
									OverWorkParam = Param.toString();
									submitToServer(Param.toString());
								}
								catch (Exception e)
								{
									e.printStackTrace();
									// Any exception while building the JSON is reported through
									// case 1 so that the spinner opened by message 0 is dismissed.
									Message msg = submitHandler.obtainMessage();
									Bundle b = new Bundle();
									msg.what = 1;
									b.putString("OverWorkInfo", e.getMessage());
									msg.setData(b);
									msg.sendToTarget();
									return;
								}
							}
						});
				}
			});


		builder.setNegativeButton("否", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{

				}
			});
		builder.show();
	}

	/**
	 * Recomputes the hour count shown in tv_ApplySumDay from the two time fields; an empty field
	 * sets it to 0.
	 */
	public void getTimes()
	{
		Settings.System.getString(AppOverWorkTemporaryApply.this.getContentResolver(), Settings.System.TIME_12_24);

		String start = tv_startTime.getText().toString();//获取开始时间
		String end = tv_expectEndTime.getText().toString();//获取结束时间
		if (start != null && !start.equals("") && end != null && !end.equals(""))
		{
			//逻辑2 时间差测算 start------------------------//
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date startDate = null;
			Date endDate = null;
			try
			{
				// Parse errors are swallowed here, so both texts must already be in yyyy-MM-dd
				// HH:mm form for the Dates to be non-null.
				startDate = df.parse(start);
				endDate = df.parse(end);
			}
			catch (Exception e)
			{}

			// 毫秒差换算为小时
			double count = ToolHelper.divRoundUp(String.valueOf(endDate.getTime() - startDate.getTime()), "1000", 2);
			count = ToolHelper.divRoundUp(String.valueOf(count), "60", 2);
			count = ToolHelper.divRoundUp(String.valueOf(count), "60", 1);
			// An end at or before the start gives zero or a negative count; that case shows 0 and
			// a warning instead of a negative value.
			if (count <= 0)
			{
				tv_ApplySumDay.setText(String.valueOf(0));
				Toast.makeText(this, "加班时间不能为0小时时间", Toast.LENGTH_SHORT).show();
			}
			else
			{
				tv_ApplySumDay.setText(String.valueOf(count));
			}

			//End---------------------------------//
		}
		else
		{
			tv_ApplySumDay.setText(String.valueOf(0));
		}
	}

	/**
	 * Returns true when the end time is not later than now, compared at minute precision; an empty
	 * end text gives false.
	 */
	private boolean endCompare()
	{
		//逻辑2 时间差测算 start------------------------//
		String end = tv_expectEndTime.getText().toString();

		if (end != null && !end.equals(""))
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Calendar calendar = Calendar.getInstance();//获取当前日期时间
			// The current time is formatted and then parsed back, which drops seconds, so an end
			// time equal to the current minute still counts as not in the future.
			String currentTime = df.format(calendar.getTime());
			Date nowDate = null;
			Date endDate = null;
			try
			{
				nowDate = df.parse(currentTime);
				endDate = df.parse(end);
			}
			catch (Exception e)
			{}
			// Positive or zero means the end time has passed or is this minute; negative means it
			// is still ahead.
			long dvalue = nowDate.getTime() - endDate.getTime();//时间差
			//小于零-时间未到
			//大于零-时间已过
			if (dvalue >= 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
		//End---------------------------------//
	}

	/**
	 * Receives each location fix, about once a second as configured in onCreate, on the
	 * LocationClient's callback.
	 */
	public class MyLocationListenner implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			// Overwritten on every fix, including ones whose coordinates are 0, which are stored
			// but skip the containment check below.
			currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
			Boolean isReached = false;
			if (currentMyLocation.latitude != 0 && currentMyLocation.longitude != 0)
			{
				// Tests the fix against a circle of the user's sign-in radius around each stored
				// centre and stops at the first one that contains it.
				for (LatLng currentptcenter : mPtArray)
				{
					//判断一个圆内是否包含某一个点（圆半径,中心点）
					if (SpatialRelationUtil.isCircleContainsPoint(currentptcenter, CurrentUser.getUserSignInRadius(), currentMyLocation))
					{
						isReached = true;
						break;
					}
				}
			}

			//网络定位成功时记录地址与坐标
			if (location.getLocType() == BDLocation.TypeNetWorkLocation)
			{
				// Only network-type fixes update the address and the lat/lng strings, so GPS fixes
				// leave the last network values in place.
				mCurrentPosition = location.getAddrStr();
				lat = String.valueOf(currentMyLocation.latitude);
				lng = String.valueOf(currentMyLocation.longitude);
			}
		}

		/**
		 * Empty; it receives no data and has no effect.
		 */
		public void onReceivePoi(BDLocation poiLocation)
		{}
	}
}
