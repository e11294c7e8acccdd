/*
 * Collects a business-trip application on one screen and posts it to the server. Click handlers
 * bound from the layout fill shared fields: distance type, travel mode, start and end half-day
 * choices, and approvers. The date and half-day handlers call getDays to recompute the day count
 * shown in tv_ApplySumDay. A Baidu LocationClient started in onCreate keeps lat, lng and the
 * address up to date, and SubmitAppClick will not go on until they are set. After validation and
 * confirmation, a pool thread builds the JSON and calls submitToServer. Its outcome reaches the UI
 * thread through submitHandler, which on success notifies the approvers and adds a schedule entry.
 */
package net.pelvonia.android.businesstrip;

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

public class BusinessTripApply extends BaseActivity {
	/**
	 * Spinner shown by submitHandler while a submission runs and dismissed on either outcome
	 * message.
	 */
	private ProgressDialog pdg;
	private static final String TAG = "BusinessTripApply";
    /**
     * Empty until one of the chooseOPT handlers sets it; SubmitAppClick rejects the form while it
     * is still empty.
     */
    private String BusinessTripDistanceType = "";
    /**
     * Empty until a chooseTripMode handler sets it; it must be non-empty before submission.
     */
    private String TripMode = "";
    /**提交的数据ID**/
    private String BusinessTripParam,BusinessTripId;
    private TextView tv_ApplyName;
    private TextView tv_UserPosition;
    private TextView tv_ApplyGroup;
    private EditText et_BusinessTripAddress;
    private EditText et_BusinessTripReasons;
    private TextView  tv_ApplySumDay;
    private TextView  tv_BusinessTripStartTime;
    private TextView tv_BusinessTripStartTimeWeekDay;
    private TextView  tv_ExpectEndTime;
    private TextView  tv_ExpectEndTimeWeekDay;
private CheckBox check_opT1;
private CheckBox check_opT2;
private CheckBox check_opT3;
private CheckBox check_opTripMode1;
private CheckBox check_opTripMode2;
private CheckBox check_opTripMode3;
private CheckBox check_opTripMode4;
private CheckBox check_opTripMode5;
private CheckBox check_op1;
private CheckBox check_op2;
private CheckBox check_op3;
private CheckBox checkB_op1;
private CheckBox checkB_op2;
private CheckBox checkB_op3;
	private TextView txt_ChoosedPerson;
	private ImageView img_approve;
	/**
	 * Start half-day label; it stays empty until a start option is picked, and getDays treats
	 * empty as contributing nothing.
	 */
	private String StartBusinessTripTime = "";
	/**
	 * The label meaning "same day" is a sentinel: it means no end half-day is chosen, so the day
	 * count comes from the start option alone.
	 */
	private String ExpectEndTime = "当日";
	/**
	 * Raw array returned by the approver picker, kept after onActivityResult has turned it into
	 * strings.
	 */
	private Object[] cobjs;
	/**
	 * Approver ids, each wrapped in pipes and joined by commas, sent as ApprovalIDGroup.
	 */
	private String suserid = "";
	//表格式化
	private DecimalFormat df = new DecimalFormat(".0");//格式化小数
	/**
	 * Day count that chooseApprovalPersonClick and chooseOP2Click read; only some getDays branches
	 * update it.
	 */
	double sumday = 0d ;
	//获取开始、结束时间
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	//ChoosePersonOrGroup
	protected static final int CHANGE = 1001;
	/**
	 * Comma-separated approver ids without pipes, used as the broadcast target list and for the
	 * self-approval check.
	 */
	private String checkedPersons = "";
	//是否必须添加董事长
	private int isMust = 0;
	private InputMethodManager imm;
	private LocationClient mLocClient;
	private String mCurrentPosition;
	/**
	 * Set only by the location listener, and stored as strings so they go straight into the JSON;
	 * both must be non-null before submission is offered.
	 */
	private String lat,lng;
	private LatLng currentMyLocation;
	public MyLocationListenner myListener = new MyLocationListenner();
	
	/**
	 * Centre points for the sign-in radius test in the location listener.
	 */
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
    private ConnectivityManager sockMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_businesstrip_apply);
		
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the keyboard hidden on entry; the submit checks open it on the empty field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );		
		
		tv_ApplyName = (TextView)findViewById(R.id.tv_ApplyName);
		tv_UserPosition = (TextView)findViewById(R.id.tv_UserPosition);
		tv_ApplyGroup = (TextView)findViewById(R.id.tv_ApplyGroup);

		et_BusinessTripAddress = (EditText)findViewById(R.id.et_BusinessTripAddress);
		et_BusinessTripReasons = (EditText)findViewById(R.id.et_BusinessTripReasons);
		
		check_opT1 = (CheckBox)findViewById(R.id.check_opT1);
		check_opT2 = (CheckBox)findViewById(R.id.check_opT2);
		check_opT3 = (CheckBox)findViewById(R.id.check_opT3);
		
		check_opTripMode1 = (CheckBox)findViewById(R.id.check_opTripMode1);
		check_opTripMode2 = (CheckBox)findViewById(R.id.check_opTripMode2);
		check_opTripMode3 = (CheckBox)findViewById(R.id.check_opTripMode3);
		check_opTripMode4 = (CheckBox)findViewById(R.id.check_opTripMode4);
		check_opTripMode5 = (CheckBox)findViewById(R.id.check_opTripMode5);
		
		tv_BusinessTripStartTime = (TextView)findViewById(R.id.tv_BusinessTripStartTime);
		tv_BusinessTripStartTimeWeekDay = (TextView)findViewById(R.id.tv_BusinessTripStartTimeWeekDay);
		
		check_op1 = (CheckBox)findViewById(R.id.check_op1);
		check_op2 = (CheckBox)findViewById(R.id.check_op2);
		check_op3 = (CheckBox)findViewById(R.id.check_op3);
		
		tv_ExpectEndTime = (TextView)findViewById(R.id.tv_ExpectEndTime);
		tv_ExpectEndTimeWeekDay = (TextView)findViewById(R.id.tv_ExpectEndTimeWeekDay);
		
		checkB_op1 = (CheckBox)findViewById(R.id.checkB_op1);
		checkB_op2 = (CheckBox)findViewById(R.id.checkB_op2);
		checkB_op3= (CheckBox)findViewById(R.id.checkB_op3);
		
		tv_ApplySumDay = (TextView)findViewById(R.id.tv_ApplySumDay);
		
		txt_ChoosedPerson = (TextView)findViewById(R.id.tv_choosedperson);
		img_approve = (ImageView)findViewById(R.id.img_approve);
		
		 pdg = new ProgressDialog(this);
		 pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		 pdg.setMessage("正在加载详细出差数据，请稍候...");
		 pdg.setCancelable(false);//设置是否使用后退键取消加载框		
		 
         ImageButton back = (ImageButton)findViewById(R.id.btn_back);
         back.setOnTouchListener(ToolHelper.TouchDark);
         back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
         
		 Calendar c = Calendar.getInstance();

		 // The start date defaults to today in the same yyyy-MM-dd format that strToDate and
		 // getDays parse back.
		 String today = sdf.format(c.getTime());
		 tv_BusinessTripStartTime.setText(today);
		 
	     Time now = new Time("GMT+8:00");
	     now.setToNow();
	     int y = now.year;
	     int m = now.month; //0--11 要+1
	     int d = now.monthDay;//1--31
	     int hour = now.hour;
	     if (hour>=16&&hour<24) {
	    	 m = m+1;
	    	 d = d+1;	    	
	     }else {
	    	 m = m+1;	    	
	     }
	     
	     // The weekday label is taken from the Calendar, with its 0-based month shifted to the
	     // 1-based month CaculateWeekDay is given elsewhere.
	     String strN = ToolHelper.CaculateWeekDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	     
	     tv_BusinessTripStartTimeWeekDay.setText(strN);
		 
		 tv_ApplyName.setText(CurrentUser.getUserRealName());
		 tv_UserPosition.setText(CurrentUser.getUserPost());
		 tv_ApplyGroup.setText(CurrentUser.getUserDepName());
		 

			//开启定位
			mLocClient = new LocationClient(this);
			mLocClient.registerLocationListener(myListener);
			LocationClientOption option = new LocationClientOption();
			// Fixes arrive roughly every 1000 ms in bd09ll coordinates with address data, and each
			// one goes to myListener.
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
				option.setProdName(getString(R.string.app_name)); // 设置产品线名称
				option.setAddrType("all");// 返回的定位结果包含地址信息
				option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
				option.setNeedDeviceDirect(false);// 返回的定位结果包含手机机头的方向
				option.setOpenGps(true);// 是否打开gps进行定位
				option.setCoorType("bd09ll");// 设置坐标类型
				option.setScanSpan(1000);
				mLocClient.setLocOption(option);
				mLocClient.start();		 
		
	}	
	
	@Override
	protected void onDestroy() {
		// Stops the repeating location requests so that callbacks end with the activity.
		mLocClient.stop();
		super.onDestroy();
	}

    /**
     * Opens a date picker seeded with the current start date, or today if the field is empty;
     * choosing a date rewrites the start labels.
     */
    public void chooseStartTimeClick(View v) {
		
		// 响应控件
		final Calendar c = Calendar.getInstance();
		if(!tv_BusinessTripStartTime.getText().toString().equals("")) {
		 c.setTime(strToDate(tv_BusinessTripStartTime.getText().toString()));
		}
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				c.set(year, monthOfYear, dayOfMonth);
				String strDate = sdf.format(c.getTime());
				tv_BusinessTripStartTime.setText(strDate);
				String strWeekDay = ToolHelper.CaculateWeekDay(year, monthOfYear+1, dayOfMonth);
				tv_BusinessTripStartTimeWeekDay.setText(strWeekDay);
				// A start on or after an existing end clears the end date, its weekday and all
				// three end half-day boxes, and then the days are recomputed.
				if(!dateCompare()){
					tv_ExpectEndTime.setText("");
					Toast.makeText(BusinessTripApply.this, "开始日期不能大于或等于结束日期", Toast.LENGTH_SHORT).show();
					tv_ExpectEndTimeWeekDay.setText("");
					checkB_op2.setChecked(false);
					checkB_op3.setChecked(false);
					checkB_op1.setChecked(false);
				}
				getDays();
			}
		};	
		
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

		
		DatePickerDialog dateDlg = new DatePickerDialog(this,
				listener, year, monthOfYear, dayOfMonth);
		dateDlg.show();
	 }
	
	 /**
	  * Same flow as the start picker, but for the end date, and the validation runs inside
	  * closeDaterDialog.
	  */
	 public void chooseEndTimeClick(View v) {
		
		final Calendar c = Calendar.getInstance();
		if(!tv_ExpectEndTime.getText().toString().equals("")) {
		
		   c.setTime(strToDate(tv_ExpectEndTime.getText().toString()));
		}
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {			
			// Only every other onDateSet call acts: the first call applies the date and clears the
			// flag, and the next call only sets it again.
			boolean mFired = true;
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(mFired){
				c.set(year, monthOfYear, dayOfMonth);
				String strDate = sdf.format(c.getTime());
				tv_ExpectEndTime.setText(strDate);
				String strWeekDay = ToolHelper.CaculateWeekDay(year, monthOfYear+1, dayOfMonth);
				tv_ExpectEndTimeWeekDay.setText(strWeekDay);	
				closeDaterDialog();
			    mFired = false;
				}else{
				mFired = true;
				}
			}			
			private void closeDaterDialog(){
				// An end that is not strictly after the start is rejected, which clears the end
				// fields and the end boxes before getDays runs.
				if(!dateCompare()){
					Toast.makeText(BusinessTripApply.this, "结束日期不能小于或等于开始日期", Toast.LENGTH_SHORT).show();
					tv_ExpectEndTime.setText("");
					tv_ExpectEndTimeWeekDay.setText("");
					checkB_op2.setChecked(false);
					checkB_op3.setChecked(false);
					checkB_op1.setChecked(false);
				}				
				getDays();					
			}
		};

	
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

		
		DatePickerDialog dateDlg = new DatePickerDialog(this,
				listener, year, monthOfYear, dayOfMonth);
		dateDlg.show();
	 }

	/**
	 * Parses from position 0 with the shared pattern; on text that does not match, parse with a
	 * ParsePosition returns null instead of throwing.
	 */
	public Date strToDate(String strTime) {   
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");   
		ParsePosition pos = new ParsePosition(0);   
		Date strtodate = formatter.parse(strTime, pos);    
		return strtodate;   
		}
	
	 
	 /**选择审批人**/
	 public void chooseApprovalPersonClick(View v){
		 
		 // Only a warning: the picker still opens, and the isMust flag passed to it carries the
		 // requirement.
		 if(sumday>2&&ConfigHelper.getIsDxOA(BusinessTripApply.this)){
			 Toast.makeText(BusinessTripApply.this, "大于2天的出差，审批人必须包括董事长",Toast.LENGTH_SHORT).show();
		 }
		Intent i = new Intent(BusinessTripApply.this,
				ChoosePersonOrGroup.class);
		// Pipes are removed so the picker receives plain comma-separated ids.
		i.putExtra("checkPerson", checkedPersons.replace("|", ""));
		i.putExtra("isMust", isMust);
		i.putExtra("type", "1");
		// The result comes back to onActivityResult under request code CHANGE.
		BusinessTripApply.this.startActivityForResult(i, CHANGE);
	 }
	 
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Results with other codes or a cancel leave the current approver fields unchanged.
			if (requestCode == CHANGE && resultCode == RESULT_OK) {
				cobjs = (Object[]) (Object[]) data
						.getSerializableExtra("chooseList");

				StringBuilder sbname = new StringBuilder();
				StringBuilder sbid = new StringBuilder();
				StringBuilder sbuserid = new StringBuilder();
				// For items with ids 5 and 8, the loop builds "5,8," and "|5|,|8|,", and the
				// trailing separator is cut off below, giving "5,8" and "|5|,|8|". Each builder's
				// last character is removed, so at least one item is expected.
				for (Object obj : cobjs) {
					ColleagueListItem item = (ColleagueListItem) obj;
					sbname.append(item.getName()).append("、");

					sbid.append(item.getUserId()).append(",");
					sbuserid.append("|").append(item.getUserId()).append("|")
							.append(",");
				}
				checkedPersons = sbid.toString().substring(0,
						sbid.length() - 1);
				txt_ChoosedPerson
						.setText(sbname.toString()
								.substring(0, sbname.length() - 1));
				suserid = sbuserid.toString().substring(0,
						sbuserid.length() - 1);
			}
		}	
	 
		/**
		 * Runs on the UI thread and takes messages from the pool thread: 0 shows the spinner, 1
		 * shows a failure text from the bundle, and 2 handles success.
		 */
		private Handler submitHandler = new Handler() {
			public void handleMessage(Message msg) {
					if (!Thread.currentThread().isInterrupted()) {
						switch (msg.what) {
						case 0:
							pdg.show();
							break;
						case 1:
							pdg.dismiss();
							Toast.makeText(BusinessTripApply.this,
									msg.getData().getString("BusinessTripInfo"),
									Toast.LENGTH_LONG).show();
							break;
						case 2:
							pdg.dismiss();
							Toast.makeText(BusinessTripApply.this,
									msg.getData().getString("BusinessTripInfo"),Toast.LENGTH_LONG).show();

							// Approvers in checkedPersons get a command string joined with "#":
							// task name, application id, sender id and notice text.
							String notic = CurrentUser.getUserRealName()+" 向您提交了出差申请。";
							OfflineMsgHelper.sendCmdBroadCast(BusinessTripApply.this, checkedPersons, 
									"ReceiveBusinessTripApplicationTask"+"#"+ BusinessTripId+"#"+CurrentUser.getUserId()+"#"+notic);
							
							Intent i = new Intent();
							// Only marks the result as OK; the activity stays open after a
							// successful submit.
							setResult(RESULT_OK, i);

							ScheduleAddModel scheduleModel = new ScheduleAddModel();
							scheduleModel.setAttendanceID(BusinessTripId);
							scheduleModel.setName("出差");
							scheduleModel.setDate(tv_BusinessTripStartTime.getText().toString());
							// Same start-time mapping as the submit payload: morning or full day
							// gives 09:00, afternoon gives 13:00, and anything else gives 00:00.
							String startTimeDay = "09:00";
							if(StartBusinessTripTime.equals("上午(上班)")){
								startTimeDay = "09:00";
							}else if(StartBusinessTripTime.equals("下午(上班)")){
								startTimeDay = "13:00";
							} else if(StartBusinessTripTime.equals("全天")) {
								startTimeDay = "09:00";
							}else {
								startTimeDay = "00:00";
							}
							scheduleModel.setTime(startTimeDay);
							String expectEndTimeDay = "17:30";
							// For a same-day trip the end time comes from the start option, so an
							// afternoon start gives 13:00 to 17:30 on the start date. Otherwise
							// the end half-day decides it: morning gives 00:00, afternoon 12:00
							// and full day 17:30.
							if(ExpectEndTime.equals("当日")) {							
								if(StartBusinessTripTime.equals("上午(上班)")){
									expectEndTimeDay = "12:00";
								}else if(StartBusinessTripTime.equals("下午(上班)")){
									expectEndTimeDay = "17:30";
								} else if(StartBusinessTripTime.equals("全天")) {
									expectEndTimeDay = "17:30";
								}else {
									expectEndTimeDay = "00:00";
								}			
							}else {
								if(ExpectEndTime.equals("上午(上班)")){
									expectEndTimeDay = "00:00";
								}else if(ExpectEndTime.equals("下午(上班)")){
									expectEndTimeDay = "12:00";
								} else if(ExpectEndTime.equals("全天")) {
									expectEndTimeDay = "17:30";
								}else {
									expectEndTimeDay = "00:00";
								}						
							}

							// When no end date was chosen, the entry ends on the start date at the
							// time worked out above.
							String endTime = (tv_ExpectEndTime.getText().toString().equals("")?tv_BusinessTripStartTime:tv_ExpectEndTime).getText().toString()+" "+expectEndTimeDay;
							scheduleModel.setEndTime(endTime);
							scheduleModel.setAddress(et_BusinessTripAddress.getText().toString());
							scheduleModel.setKind("出差");
							scheduleModel.setInfo(et_BusinessTripReasons.getText().toString());
							scheduleModel.setIsRemind(0);
							scheduleModel.setModifiable(0);

							// The trip is also saved as a schedule entry that is not reminded and
							// not modifiable, tied to the trip id.
							ScheduleAddTask scheduleAddTask = new ScheduleAddTask(BusinessTripApply.this);
							scheduleAddTask.execute(scheduleModel);
								
							
						}
				}
				super.handleMessage(msg);
			}
		
		};	

		/**
		 * Blocking network call, run on the pool thread from SubmitAppClick; it always ends by
		 * sending exactly one message to submitHandler.
		 */
		public void submitToServer(String paramJson) {
			Message msg = submitHandler.obtainMessage();
			Bundle data = new Bundle();
			
			NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
			// With no active network the call reports unavailability at once and never opens a
			// connection.
			if (networkInfo == null) {
				msg.what = 1;
				data.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
				msg.setData(data);
				msg.sendToTarget();
				return;				
			}
			String networkType = networkInfo.getTypeName();				

			// Only connected wifi or mobile/cellular networks are used, and any other type gets
			// the same unavailable message.
			if (networkInfo.isConnected()&&
					(networkType.toLowerCase().equals("wifi")||
							networkType.toLowerCase().equals("mobile")||
							networkType.toLowerCase().equals("cellular"))
					) {				
				// Stays false unless the status is 200 and the JSON field "Result" is true; any
				// exception on the way also leaves it false.
				Boolean success = false;
				try {				
					// The handler path comes from resources and the access key goes in the query
					// string.
					URL url = new URL(ConfigHelper.getServerWebRoot(BusinessTripApply.this)+getResources().getString(R.string.server_mybusinesstrip_apply_handler)+"?key="+
							ConfigHelper.getAppClientAccessServerKey());
					HttpURLConnection httpConn;
					
					if (ConfigHelper.getUseHttps(BusinessTripApply.this)) {
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							ToolHelper.trustAllHosts();
						}
						HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
						if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
							conn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
						}
						
						httpConn = conn;
					}else {
						httpConn = (HttpURLConnection)url.openConnection();
					}
					
					// Timeouts are stored in seconds as string resources and turned into
					// milliseconds.
					httpConn.setConnectTimeout(1000*Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
					httpConn.setReadTimeout(1000*Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
		        
	    			 httpConn.setDoInput(true);                
	    			 httpConn.setDoOutput(true);
	    			 httpConn.setUseCaches(false); 	    	
	    			 httpConn.setRequestMethod("POST");
	                
	    			 String boundary = "+++++";
	    			 
	    			 httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
	        
	    			 // The body is a hand-built multipart form with a single field,
	    			 // BusinessTripParam, holding the JSON text, followed by the closing boundary.
	    			 byte[] formBytes = ("--"+boundary+"\r\n"+"Content-Disposition: form-data; name=\"BusinessTripParam\";"+"\r\n\r\n"+paramJson+"\r\n").getBytes("UTF-8");
	    			 byte[] end_data = ("\r\n--"+boundary+"--\r\n").getBytes("UTF-8"); 
			
	    			 httpConn.connect();
	    			 OutputStream streamOut = null;
	    			 InputStream ins = null;
	    			 try {
	    			 streamOut = httpConn.getOutputStream();
	                
	    			 streamOut.write(formBytes);
	    			 streamOut.write(end_data);
	                
	    			 streamOut.flush();
	    			 }finally {
	    				 // The output stream is closed before the response code is read, so the
	    				 // request body is complete.
	    				 DownloadHelper.safeClose(streamOut);
	    			 }

	    			 int response = httpConn.getResponseCode();

	    			Log.d(TAG,"response code: "+response);
	    			Log.d(TAG,"response headers: "+httpConn.getHeaderFields());

	    			String ret = null;
	    			try {
	    			 ins=null;
					 // For error statuses getInputStream throws, and the outer catch turns that
					 // into a failure message.
					 ins= httpConn.getInputStream();

					int read = 0;
					byte[] buf = new byte[1024];
					
					// getContentLength returns -1 when the length is unknown, so the buffer starts
					// at no less than 1024 bytes.
					ByteArrayOutputStream bous = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
					
					while((read = ins.read(buf))>0) {
						bous.write(buf, 0, read);
					}
					ret = bous.toString("UTF-8");
					
		    		}finally {
		    			DownloadHelper.safeClose(ins);
		    		}
					Log.d(TAG,"got response from server");
					// Logs at most the first 256 characters of the reply.
					Log.d(TAG, ret.substring(0, Math.min(256, ret.length())));
	    			 JSONObject jsonRet = new JSONObject(ret);
	    			 if (response==HttpURLConnection.HTTP_OK&&jsonRet.getBoolean("Result")) {
					
	    				 success = true;
	    			
	    			 }
				}catch(Exception e) {
					e.printStackTrace();
				}

				if (!success){
					msg.what = 1;
					data.putString("BusinessTripInfo", "提交失败，请重试");				
				} else {
					msg.what = 2;
					data.putString("BusinessTripInfo", "提交成功");
				}

				msg.setData(data);
				msg.sendToTarget();				
			}else {
				msg.what = 1;
				data.putString("BusinessTripInfo", "网络连接不可用，请稍后再试");
				msg.setData(data);
				msg.sendToTarget();				
			}
			
		}	
		
	/**
	 * Checks run in order and stop at the first failure: address, reason, distance, travel mode,
	 * start date, a positive day count, approvers present, not self-approval, and finally a
	 * location fix.
	 */
	public void SubmitAppClick(View v){
		
		if (et_BusinessTripAddress.getText().toString().trim().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请输入出差地点", Toast.LENGTH_SHORT).show();
			et_BusinessTripAddress.requestFocus();
			et_BusinessTripAddress.setCursorVisible(true);
			imm.showSoftInput(et_BusinessTripAddress, 0);
			return;
		}
		
		if (et_BusinessTripReasons.getText().toString().trim().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请输入出差事由", Toast.LENGTH_SHORT).show();
			et_BusinessTripReasons.requestFocus();
			et_BusinessTripReasons.setCursorVisible(true);
			imm.showSoftInput(et_BusinessTripReasons, 0);
			return;
		}
		
		if(BusinessTripDistanceType.equals("")) {
			Toast.makeText(BusinessTripApply.this, "请选择出差距离", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(TripMode.equals("")) {
			Toast.makeText(BusinessTripApply.this, "请选择出差出行交通方式", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(tv_BusinessTripStartTime.getText().toString().trim().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请选择出差开始时间", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The day count is read back from the label that getDays wrote.
		if(Double.valueOf(tv_ApplySumDay.getText().toString())<=0) {
			Toast.makeText(BusinessTripApply.this, "出差时间不能为0天", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// A missing approver opens the picker directly after the message.
		if(checkedPersons.equals("") || suserid.equals("")){
			Toast.makeText(BusinessTripApply.this,
					"请选择审批人员", 0).show();
			chooseApprovalPersonClick(v);
			return;
		}
		// The whole id list is compared, so this matches only when the single chosen id is the
		// user's own.
		if(checkedPersons.equals(CurrentUser.getUserId())) {
			Toast.makeText(BusinessTripApply.this,
					"不能选择自己进行审批", 0).show();
			return;		
		}				

		
		// lat and lng stay null until the listener accepts a fix, so submission waits for a
		// location.
		if(lat!=null&&lng!=null){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.question);
			builder.setTitle("询问");
			builder.setMessage("是否确定提交出差申请给 " + txt_ChoosedPerson.getText()
					+ " 进行审批？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The JSON build and the network call run off the UI thread; the spinner is
					// requested first through message 0.
					MainActivity.cachedThreadPool.execute(new Runnable() {						
						@Override
						public void run() {
							submitHandler.sendEmptyMessage(0);
							try {
								JSONObject param = new JSONObject();
								// A new id is made on every confirmed submit, so retrying after a
								// failure sends a different id.
								BusinessTripId = UUID.randomUUID().toString(); 
								param.put("ID", BusinessTripId);
								param.put("userId", CurrentUser.getUserId());
								param.put("UserPosition",
										CurrentUser.getUserPost());
								param.put(
										"BusinessTripAddress",
										et_BusinessTripAddress.getText().toString().trim());
								param.put(
										"BusinessTripReasons",
										et_BusinessTripReasons.getText().toString().trim());
								param.put("BusinessTripDistanceType", BusinessTripDistanceType);
								param.put("TripMode",TripMode);								
								param.put(
										"BusinessTripStartTime",
										tv_BusinessTripStartTime.getText().toString());
								String startTimeDay = "09:00";
								if(StartBusinessTripTime.equals("上午(上班)")){
									startTimeDay = "09:00";
								}else if(StartBusinessTripTime.equals("下午(上班)")){
									startTimeDay = "13:00";
								} else if(StartBusinessTripTime.equals("全天")) {
									startTimeDay = "09:00";
								}else {
									startTimeDay = "00:00";
								}
								param.put("BusinessTripStartTimeDay", startTimeDay);
								param.put(
										"BusinessTripStartTimeWeekDay",
										tv_BusinessTripStartTimeWeekDay.getText().toString()
										);
								// A same-day trip sends an empty ExpectEndTime and
								// ExpectEndTimeDay, even if an end date field holds text.
								param.put(
										"ExpectEndTime",
										(ExpectEndTime.equals("当日")?"":tv_ExpectEndTime.getText().toString())
										);
								String expectEndTimeDay = "";
								if(ExpectEndTime.equals("当日")) {							
									expectEndTimeDay = "";			
								}else {
									if(ExpectEndTime.equals("上午(上班)")){
										expectEndTimeDay = "00:00";
									}else if(ExpectEndTime.equals("下午(上班)")){
										expectEndTimeDay = "12:00";
									} else if(ExpectEndTime.equals("全天")) {
										expectEndTimeDay = "17:30";
									}else {
										expectEndTimeDay = "00:00";
									}						
								}
								param.put("ExpectEndTimeDay", expectEndTimeDay);
								param.put(
										"ExpectEndTimeWeekDay",
										tv_ExpectEndTimeWeekDay.getText().toString()
										);
								param.put(
										"BusinessTripTime",
										tv_ApplySumDay.getText().toString());								
								param.put("ApprovalIDGroup", suserid);
			                    param.put("SubmitInLat", lat);
			                    param.put("SubmitInLng", lng);	
			                    param.put("SubmitCoordinate", mCurrentPosition);								
			                    param.put("isAssignOutWork",CurrentUser.getIsAssignOutWork()?1:0);
			                    
			                    BusinessTripParam = param.toString();
			                    
			                    // BusinessTripParam keeps the same JSON string that is sent.
			                    submitToServer(param.toString());
			                    								
							} catch (Exception e) {
								e.printStackTrace();
								Message msg = submitHandler.obtainMessage();
								Bundle data = new Bundle();   								
								msg.what = 1;
								data.putString("BusinessTripInfo", e.getMessage());
								msg.setData(data);
								msg.sendToTarget();  							
								
							}							
							
						}
					});						
				}
			});
			builder.setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
			builder.show();			

		} else {
			Toast.makeText(BusinessTripApply.this,
					"定位失败，请尝试移动至开阔地带后重试",
					Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Start half-day options behave as a radio group: choosing one clears the others, sets the
	 * label and recomputes the days, but only once a start date exists.
	 */
	public void chooseOP1Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			check_op1.setChecked(false);
			return;
		}
		check_op2.setChecked(false);
		check_op3.setChecked(false);
		check_op1.setChecked(true);
		StartBusinessTripTime = "上午(上班)";
		getDays();
	}
	public void chooseOP2Click(View v){
		// A negative stored day count blocks choosing an afternoon start.
		if(sumday<0){
			Toast.makeText(BusinessTripApply.this, "请正确选择出差时间",
					Toast.LENGTH_SHORT).show();
			return;
		}	
		if(tv_BusinessTripStartTime.getText().equals("")) {
			check_op2.setChecked(false);
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			return;
		}		
		check_op1.setChecked(false);
		check_op3.setChecked(false);
		check_op2.setChecked(true);
		StartBusinessTripTime = "下午(上班)";
		getDays();
	}
	public void chooseOP3Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			check_op3.setChecked(false);
			return;
		}
		check_op1.setChecked(false);
		check_op2.setChecked(false);
		check_op3.setChecked(true);
		StartBusinessTripTime = "全天";
		getDays();
	}		
    
	/**
	 * Chooses the morning end option; unlike the other two end options it does not fall back to
	 * same-day when clicked again.
	 */
	public void chooseBOP1Click(View v){
	
		if(tv_BusinessTripStartTime.getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op1.setChecked(false);
			return;
		}
		checkB_op2.setChecked(false);
		checkB_op3.setChecked(false);
		checkB_op1.setChecked(true);
		ExpectEndTime = "上午(上班)";
		getDays();
	}
	
	
	public void chooseBOP2Click(View v){
	 if(tv_BusinessTripStartTime.getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op2.setChecked(false);
			return;
		}
	 if(tv_ExpectEndTime .getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择结束日期", Toast.LENGTH_SHORT).show();
			checkB_op2.setChecked(false);
			return;
		}
		// The box has already toggled when the click arrives: checked selects the afternoon end,
		// and unchecked goes back to the same-day sentinel.
		if(checkB_op2.isChecked()){
		checkB_op1.setChecked(false);
		checkB_op3.setChecked(false);
		
		checkB_op2.setChecked(true);
		ExpectEndTime = "下午(上班)";
		}else{
			checkB_op2.setChecked(false);
			ExpectEndTime = "当日";
		}
		getDays();
	}
	
	
	
	public void chooseBOP3Click(View v){
		if(tv_BusinessTripStartTime.getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择开始日期", Toast.LENGTH_SHORT).show();
			checkB_op3.setChecked(false);
			return;
		}	
		if(tv_ExpectEndTime .getText().equals("")) {
			Toast.makeText(BusinessTripApply.this, "请先选择结束日期", Toast.LENGTH_SHORT).show();
			checkB_op3.setChecked(false);
			return;
		}
		// Same toggle as the afternoon end option, for a full-day end.
		if(checkB_op3.isChecked()){
			checkB_op1.setChecked(false);
			checkB_op2.setChecked(false);
			checkB_op3.setChecked(true);
			ExpectEndTime = "全天";	
		}else{
			checkB_op3.setChecked(false);
			ExpectEndTime = "当日";	
		}
		getDays();
	}
	/////////出差距离////////////////////
	public void chooseOPT1Click(View v) {
		check_opT2.setChecked(false);
		check_opT3.setChecked(false);
		check_opT1.setChecked(true);
		BusinessTripDistanceType = "省内";
	}
	
	public void chooseOPT2Click(View v) {
		check_opT3.setChecked(false);
		check_opT1.setChecked(false);
		check_opT2.setChecked(true);
		BusinessTripDistanceType = "省外";
	}
	
	public void chooseOPT3Click(View v) {
		check_opT1.setChecked(false);
		check_opT2.setChecked(false);
		check_opT3.setChecked(true);
		BusinessTripDistanceType = "国外";
	}
	//////////////////选择交通方式///////////////////////////
	public void chooseTripMode1Click(View v) {
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(true);
		TripMode = "自驾车";
		
	}
	
	public void chooseTripMode2Click(View v) {
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode2.setChecked(true);
		TripMode = "客车";		
	}

	public void chooseTripMode3Click(View v) {
		check_opTripMode5.setChecked(false);
		check_opTripMode4.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode3.setChecked(true);
		TripMode = "火车";		
	}
	
	public void chooseTripMode4Click(View v) {
		check_opTripMode5.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode4.setChecked(true);
		TripMode = "飞机";		
	}	
	
	public void chooseTripMode5Click(View v) {
		check_opTripMode4.setChecked(false);
		check_opTripMode3.setChecked(false);
		check_opTripMode2.setChecked(false);
		check_opTripMode1.setChecked(false);
		check_opTripMode5.setChecked(true);
		TripMode = "轮船";		
	}		
	/**选择出差天数，自动计算
	 */
	private void getDays() {
		String start = tv_BusinessTripStartTime.getText().toString();
		String end = tv_ExpectEndTime.getText().toString();

		if (start.equals("")) {
			tv_ApplySumDay.setText("0");
			return;
		}
		if (end.equals("")) {
			// 上午或下午计半天
			double s = 0.5;
			if(!StartBusinessTripTime.equals("上午(上班)")&&!StartBusinessTripTime.equals("下午(上班)")) {
				if(StartBusinessTripTime.equals("全天")) {
					s = 1.0;	
				}else {
					s = 0.0;	
				}
						
			}
			tv_ApplySumDay.setText(String.valueOf(s));
		} else {
			// With an end date but no start half-day chosen, the count is 0.
			if (StartBusinessTripTime.equals("")) {
				tv_ApplySumDay.setText("0");
				return;
			}

			// Same-day sentinel: the count is the start option alone, as in the no-end-date
			// branch, and here sumday is updated too.
			if(ExpectEndTime.equals("当日")) {
				// 上午或下午计半天
				double s = 0.5;
				if(!StartBusinessTripTime.equals("上午(上班)")&&!StartBusinessTripTime.equals("下午(上班)")) {
					if(StartBusinessTripTime.equals("全天")) {
						s = 1.0;	
					}else {
						s = 0.0;	
					}
							
				}
				tv_ApplySumDay.setText(String.valueOf(s));
				sumday = s;
				
			}else {
			
			SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
			Date dStart = null;
			Date dEnd = null;
			try {
				dStart = myFmt.parse(start);
				dEnd = myFmt.parse(end);
			} catch (Exception e) {
			}
			// 两个日期相差的天数
			long days = (dEnd.getTime() - dStart.getTime()) / (1000 * 60 * 60 * 24);
			double STime = 0.0;// 开始时间
			double ETime = 0.0;// 结束时间
			if(StartBusinessTripTime.equals("上午(上班)")){
				STime = 0.0;
			}else if(StartBusinessTripTime.equals("下午(上班)")){
				STime = 0.5;
			} else if(StartBusinessTripTime.equals("全天")) {
				STime = 0.0;
			}else {
				STime = 0.0;
			}

			if(ExpectEndTime.equals("上午(上班)")){
				ETime = 0.0;
			}else if(ExpectEndTime.equals("下午(上班)")){
				ETime = 0.5;
			} else if(ExpectEndTime.equals("全天")) {
				ETime = 1.0;
			}else {
				ETime = 0.0;
			}

			// Days minus the start offset plus the end share. For example, an end three days
			// later, an afternoon start (0.5) and a full-day end (1.0) give 3 - 0.5 + 1.0 = 3.5,
			// while a morning end (0.0) after a morning start gives exactly the date difference.
			ETime = days-STime+ETime;
			// The value is rounded to one decimal through df and then parsed back.
			sumday= Double.valueOf(df.format(ETime));
			tv_ApplySumDay.setText(String.valueOf(sumday));			
		}
		
	}
		// In the configured OA mode, trips longer than two days force a fixed approver into the
		// list. The name and its id entry are added once, guarded by a check on the shown names.
		// isMust is set so the picker receives the rule; shorter trips reset it to 0.
		if (ConfigHelper.getIsDxOA(BusinessTripApply.this)) {
			if (Double.valueOf(tv_ApplySumDay.getText().toString()) > 2) {
				if (txt_ChoosedPerson.getText().toString().equals("")) {
					txt_ChoosedPerson.setText("李明");
					checkedPersons = checkedPersons + "|3|,";
					suserid = checkedPersons;
				} else {
					if (!txt_ChoosedPerson.getText().toString()
							.contains("李明")) {
						txt_ChoosedPerson.setText("李明、"
								+ txt_ChoosedPerson.getText());
						checkedPersons = "|3|," + checkedPersons;
						suserid = "|3|," + suserid;
					}
				}
				isMust = 1;
			} else {
				isMust = 0;
			}
		}
	}

	/**
	 * True when the end is empty or strictly later than the start. False when the start is empty
	 * or the end is on or before the start, which the pickers use to clear the end fields.
	 */
	private boolean dateCompare(){
		String start = tv_BusinessTripStartTime.getText().toString();
		String end = tv_ExpectEndTime.getText().toString();
        if(start==null||start.equals("")) {
			return false;
		}
        if(end==null||end.equals("")) {
			return true;
		}
		
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd");
        Date dStart = null;
        Date dEnd = null;
        try {
			dStart = myFmt.parse(start);
			dEnd = myFmt.parse(end);
		} catch (Exception e) {
			
		}
        //两个日期相差的天数
        long days = (dEnd.getTime() - dStart.getTime()) / (1000 * 60 * 60 * 24);  
		if(days<=0) {
			return false;
		}else {
			return true;
		}
	}

	 /**
	  * Receives each periodic fix from the LocationClient and keeps the latest accepted
	  * coordinates and address for submission.
	  */
	 public class MyLocationListenner implements BDLocationListener {

			@Override
			public void onReceiveLocation(BDLocation location) {
				currentMyLocation = new LatLng(location.getLatitude(),
						location.getLongitude());

		        Boolean bSigned = false;

		        // A 0,0 fix skips the radius test against the stored centre points, each checked
		        // with the user's sign-in radius.
		        if (currentMyLocation.latitude!=0 && currentMyLocation.longitude!=0 ) {           
		           for (LatLng p : mPtArray) {						
						if (SpatialRelationUtil.isCircleContainsPoint(p,
								CurrentUser.getUserSignInRadius(),
								currentMyLocation)) {
							bSigned = true;
							break;
						}
		           }
		        }
				// Only fixes of type 161 or TypeGpsLocation update the address and coordinates;
				// other types keep the last accepted values.
				if (location.getLocType() == 161 || location.getLocType() == BDLocation.TypeGpsLocation) {// 定位为网络定位或GPS定位
					mCurrentPosition = location.getAddrStr();
					
					lat = String.valueOf(currentMyLocation.latitude);
					lng = String.valueOf(currentMyLocation.longitude);	
				}
				
			}

			public void onReceivePoi(BDLocation poiLocation) {
			}
		}
	 
}
