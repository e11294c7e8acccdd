/*
 * An Android form for requesting to go out. It collects a reason, an address, a subsidy zone, a
 * time range, the approvers and the device's current location, checks them, and posts them as one
 * JSON record to the server. onCreate binds the views, pre-fills the times and starts a location
 * client whose listener keeps lat, lng and the address string up to date. SubmitAppClick checks
 * the form and asks for confirmation, then builds the JSON on a pooled thread and hands it to
 * submitToServer. submitToServer reports back only through submitHandler, which on success
 * notifies the approvers and adds a schedule entry. sMode picks how times are read (a date plus a
 * fixed slot, or free start and end date-times), and the JSON and the schedule entry both branch
 * on it.
 */
package net.pelvonia.android.overseas;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.SpatialRelationUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.android.work.schedule.ScheduleAddModel;
import net.pelvonia.android.work.schedule.ScheduleAddTask;
import net.pelvonia.oa.R;

import org.json.JSONObject;

/**
 * <p>外出申请表</p>
*/
public class AppOverseasApply extends BaseActivity{
	private TextView tv_ApplyName;
	private TextView tv_ApplyGroup;
	private TextView tv_ApplyDate;
	private TextView tv_boottomt;
	private CheckBox check_op1;
	private CheckBox check_op2;
	private EditText et_overSeasReasons;
	private EditText et_overSeasAddress;
	private TextView txt_endtime;
	private TextView txt_starttime;
	private TextView txt_ChoosedPerson;
	private TextView tv_ApplyStartDate;
	private TextView tv_expectEndTime;
	private ConnectivityManager sockMan;
	private ProgressDialog pdg;
	private RelativeLayout rl_modeA;
	private RelativeLayout rl_modeB;
	private RelativeLayout rl_modeC;
	private CheckBox check_time1;
	private CheckBox check_time2;
	private CheckBox check_opA1;
	private CheckBox check_opA2;
	private CheckBox check_opA3;
	private CheckBox check_dx;
	private InputMethodManager imm;
	private LocationClient mLocClient;
	/**
	 * Approver ids, each wrapped in pipes and joined by commas (ids 7 and 9 give "|7|,|9|"); sent
	 * as approvalIDGroup and empty until the picker returns a choice.
	 */
	private String suserid = "";
	/**
	 * Set to a fresh UUID on the worker thread just before submitToServer runs, so handler case 2
	 * can read it for the broadcast and the schedule entry.
	 */
	private String overSeasId;
	private String overSeasParam;
	private static final String TAG = "AppOverseasApply";
	/**
	 * Paired with OverseasSubsidies; the chooseOP*Click methods always set both together, so index
	 * 0, 1 or 2 matches its label. The defaults match the first checkbox.
	 */
	private int OverseasSubsidiesIndex = 0;
	private String OverseasSubsidies = "二环内";
	private Calendar c = null;
	/**
	 * Plain comma-joined approver ids such as "7,9"; passed back to the picker, used as the
	 * broadcast target and compared with the user's own id.
	 */
	private String checkedPersons = "";
	/**
	 * Time slot used when sMode is 0; the default is the same morning slot that chooseOPA1Click
	 * sets.
	 */
	private String opTimeStart = "09:00";
	private String opTimeEnd = "12:00";
	/**
	 * 0 means a start date plus one of the opA slots; 1 means explicit start and expected-end
	 * date-times. Only chooseTimeAClick and chooseTimeBClick change it.
	 */
	private int sMode = 0;
	public MyLocationListenner myListener = new MyLocationListenner();
	private boolean needApprove = false;
	/**
	 * Centres of the circles the location listener tests the current position against.
	 */
	private ArrayList<LatLng> mPtArray = new ArrayList<LatLng>();
	private String mCurrentPosition;
	private boolean isFirstLoc = true;
	private LatLng currentMyLocation;
	/**
	 * lat and lng stay null until the listener receives a network or GPS fix; SubmitAppClick
	 * refuses to submit while either is null.
	 */
	private String lat;
	private String lng;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	/**
	 * Raw array returned by the person picker, kept from the last successful selection.
	 */
	private Object[] cobjs;
	
	/**
	 * Dialog ids that onCreateDialog switches on to decide which text view receives the picked
	 * time.
	 */
	private static final int TIME_START = 0;  
	private static final int TIME_END = 1;  
	
	/**
	 * This pattern fixes the layout the code later cuts by index: characters 0 to 9 are the date
	 * and characters from 11 on are the time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private SimpleDateFormat sdfb = new SimpleDateFormat("yyyy-MM-dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_overseas_apply);
		this.imm = ((InputMethodManager) getSystemService("input_method")); 
		this.sockMan = ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));  
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		tv_ApplyName = (TextView) findViewById(R.id.tv_ApplyName);
		tv_ApplyGroup = (TextView) findViewById(R.id.tv_ApplyGroup);
		tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);
		txt_ChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		// Bound to the same view as tv_ApplyDate, so the mode 1 start time is the apply-date text,
		// which starts out as the current time.
		txt_starttime = (TextView) findViewById(R.id.tv_ApplyDate);
		tv_expectEndTime = (TextView) findViewById(R.id.tv_expectEndTime);
		tv_boottomt = (TextView) findViewById(R.id.tv_boottomt);
		tv_ApplyStartDate = (TextView) findViewById(R.id.tv_ApplyStartDate);
		check_op1 = (CheckBox) findViewById(R.id.check_op1);
		check_op2 = (CheckBox) findViewById(R.id.check_op2);
		check_opA1 = (CheckBox) findViewById(R.id.check_opA1);
		check_opA2 = (CheckBox) findViewById(R.id.check_opA2);
		check_opA3 = (CheckBox) findViewById(R.id.check_opA3);
		et_overSeasReasons = (EditText)findViewById(R.id.et_overSeasReasons);
		et_overSeasAddress = (EditText)findViewById(R.id.et_overSeasAddress);
		check_time1 = (CheckBox) findViewById(R.id.check_time1);
		check_time2 = (CheckBox) findViewById(R.id.check_time2);
		rl_modeA = (RelativeLayout) findViewById(R.id.rl_modeA);
		rl_modeB = (RelativeLayout) findViewById(R.id.rl_modeB);
		rl_modeC = (RelativeLayout) findViewById(R.id.rl_modeC);
		check_dx = (CheckBox) findViewById(R.id.check_dx);

		//初始化一个ProgressDialog
		pdg = new ProgressDialog(this);	
		pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdg.setMessage("正在加载详细外出数据，请稍候...");
		pdg.setCancelable(false);
		
		//设置返回按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// This local c shadows the field. The expected end is now plus three hours, so 10:15 gives
		// 13:15. After 21:00 the end falls on the next day, and in mode 1 the same-day check in
		// SubmitAppClick then rejects it.
		Calendar c = Calendar.getInstance();  
        String Date = sdf.format(c.getTime());  
        String DateB = sdfb.format(c.getTime());
        tv_ApplyDate.setText(Date); 
        c.add(Calendar.HOUR_OF_DAY, 3);
        String edate = sdf.format(c.getTime());
        tv_expectEndTime.setText(edate);
        
        tv_ApplyStartDate.setText(DateB); 
		tv_ApplyName.setText(CurrentUser.getUserRealName());
		tv_ApplyGroup.setText(CurrentUser.getUserDepName());
		
		//位置服务客户端
		mLocClient = new LocationClient(this);		
		// The listener is registered before start() so that the first fix already updates lat, lng
		// and mCurrentPosition.
		mLocClient.registerLocationListener(myListener); // 注册监听函数	
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setProdName(getString(R.string.app_name));
		option.setAddrType("all");// 返回的地址信息	
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(false);
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(1000);
		 // 设置发起定位请求的间隔时间为1000ms
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		//DX版本显示“呈贡”选项，否则隐藏
		if(ConfigHelper.getIsDxOA(this)){
			check_dx.setVisibility(View.VISIBLE);
		}else{
			check_dx.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the periodic location requests so no fixes arrive for a destroyed activity.
		mLocClient.stop();
		super.onDestroy();
	}

	/**
	 * 选择时间
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The picker opens at the current hour and minute, not at the time already shown in the
		// target view.
		c = Calendar.getInstance(); 	//取当前时间     
		return new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				String minuteStr;
				minuteStr = Integer.toString(minute);
				// Minutes below 10 get a leading zero but hours are not padded, so 9 and 7 become
				// "9:07".
				if(minute<10){
					minuteStr = "0" + minuteStr;
				}
				switch(id){
				case TIME_START:
					txt_starttime.setText(hourOfDay+":"+minuteStr);
					break;
				case TIME_END:
					txt_endtime.setText(hourOfDay+":"+minuteStr);
					break;
				}
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), false); 
	}
	
	/**
	 * 选择外出开始时间
	 * @param v
	 */
	public void chooseStartTimeClick( View v){
		// The picker starts from the text currently shown and writes the chosen date-time back
		// into the same view.
		DateTimePickDialogUtil dateTimePicker = new DateTimePickDialogUtil(AppOverseasApply.this,txt_starttime.getText().toString());
		dateTimePicker.dateTimePicKDialog(txt_starttime);	
	}
	
	/**
	 * 选择外出预计结束时间
	 * @param v
	 */	
	public void chooseExpectEndTimeClick( View v){
		DateTimePickDialogUtil dateTimePicker = new DateTimePickDialogUtil(AppOverseasApply.this,tv_expectEndTime.getText().toString());
		dateTimePicker.dateTimePicKDialog(tv_expectEndTime);	
	}
	
	/**
	 * 选择外出补助：二环内
	 * @param v
	 */
	public void chooseOP1Click(View v){
		// The three subsidy checkboxes act as one radio group: each handler checks its own box,
		// clears the other two and updates the index and label together.
		check_op2.setChecked(false);
		check_op1.setChecked(true);
		check_dx.setChecked(false);
		OverseasSubsidiesIndex = 0;
		OverseasSubsidies = "二环内";
	}
	
	/**
	 * 选择外出补助：二环外
	 * @param v
	 */
	public void chooseOP2Click(View v){
		check_op1.setChecked(false);
		OverseasSubsidiesIndex = 1;
		check_op2.setChecked(true);
		check_dx.setChecked(false);
		OverseasSubsidies = "二环外";
	}
	
	/**
	 * 选择外出补助：呈贡
	 * @param v
	 */
	public void chooseOP3Click(View v){
		check_op1.setChecked(false);
		check_op2.setChecked(false);
		check_dx.setChecked(true);
		OverseasSubsidiesIndex = 2;
		OverseasSubsidies = "呈贡";
	}
	
	/**
	 * 点击选择审批人
	 * @param v
	 */
	public void chooseApprovalPersonClick( View v ){
		// Request code 1001 is what onActivityResult matches. The current ids are passed so the
		// picker can show the earlier choice.
		Intent intent = new Intent(this, ChoosePersonOrGroup.class);
		intent.putExtra("checkPerson", checkedPersons);
		startActivityForResult(intent, 1001);
	}
		
	/**
	 * 选择人员或者群组后触发的函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		if(requestCode == 1001){
			if(resultCode == RESULT_OK){
				// The picker returns its selection as a Serializable Object[] whose elements are
				// ColleagueListItem instances.
				cobjs = (Object[]) data.getSerializableExtra("chooseList");
				List<ColleagueListItem> chooseList = new ArrayList<ColleagueListItem>();
				for(Object obj : cobjs){
					chooseList.add((ColleagueListItem) obj);
				}
				StringBuilder sb = new StringBuilder();
				StringBuilder ssb = new StringBuilder();
				StringBuilder sudsb = new StringBuilder(); //传给服务器用的userid串
				for(ColleagueListItem item : chooseList){
					sb.append(item.getName()).append("、");//人员名拼接：1、2、3...
					ssb.append(item.getUserId()).append(",");//人员userid拼接：1,2,3,...
					sudsb.append("|").append(item.getUserId()).append("|").append(",");//人员userid拼接：|1|,|2|,|3|,...
				}
				// Each join ends with one extra separator that substring removes: ids 7 and 9 give
				// "7,9," → "7,9", and "|7|,|9|," → "|7|,|9|". The names end with an extra "、" that
				// is removed the same way.
				checkedPersons = ssb.toString().substring(0, ssb.length()-1);
				txt_ChoosedPerson.setText(sb.toString().substring(0, sb.length()-1));//去掉末尾多余字符
				suserid = sudsb.toString().substring(0, sudsb.length()-1);
			}
		}
	}	
	
	/**
	 * 封装包含服务器提交信息的Handler
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) 
				return;
			switch (msg.what) {
				case 0:
					pdg.show();
					break;
				case 1: //提交失败
					pdg.dismiss();
					Toast.makeText(AppOverseasApply.this, msg.getData().getString("overseasInfo"), Toast.LENGTH_LONG).show();
					break;
				case 2: //提交成功
					pdg.show();
					Toast.makeText(AppOverseasApply.this, msg.getData().getString("overseasInfo"), Toast.LENGTH_LONG).show();
					
					// Broadcast to the checkedPersons ids as
					// "ReceiveOverSeasApplicationTask#<application id>#<user id>#<text>", using
					// the id that the worker thread stored in overSeasId.
					String overSeasMsg = CurrentUser.getUserRealName() + " " + "向您提交了外出审批请求。";
					OfflineMsgHelper.sendCmdBroadCast(AppOverseasApply.this, checkedPersons, "ReceiveOverSeasApplicationTask#"+overSeasId+"#"+CurrentUser.getUserId()+"#"+overSeasMsg);  
					Intent i = new Intent();
					// Marks the result as OK for the calling screen; the activity itself is not
					// closed here.
					setResult(RESULT_OK, i);
					pdg.dismiss();
					
					/**
					 * 生成一条外出日程
					 */
					ScheduleAddModel scheduleModel = new ScheduleAddModel();
					scheduleModel.setAttendanceID(overSeasId);
					scheduleModel.setName("外出");
					// In mode 1 the start text is split into its date (characters 0 to 9) and time
					// (from 11 on), and the end keeps its full date-time. In mode 0 the start date
					// is joined with the chosen slot, for example the date plus " 13:00".
					scheduleModel.setDate(sMode==1?txt_starttime.getText().toString().substring(0,10):tv_ApplyStartDate.getText().toString());
					scheduleModel.setTime(sMode==1?txt_starttime.getText().toString().substring(11):opTimeStart);
					scheduleModel.setEndTime(sMode==1?tv_expectEndTime.getText().toString():tv_ApplyStartDate.getText().toString()+" " +opTimeEnd);
					scheduleModel.setAddress(et_overSeasAddress.getText().toString());
					scheduleModel.setSharePerson("");
					scheduleModel.setKind("外出");
					scheduleModel.setInfo(et_overSeasReasons.getText().toString());
					scheduleModel.setIsRemind(0);
					scheduleModel.setModifiable(0);
					// The schedule entry is created asynchronously after the application has
					// already been reported as submitted.
					new ScheduleAddTask(AppOverseasApply.this).execute(scheduleModel);
					break;
				case 3:
					Toast.makeText(AppOverseasApply.this, msg.getData().getString("scheduleInfo"), Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(AppOverseasApply.this, msg.getData().getString("scheduleInfo"), Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 执行外出单提交
	 * @param param
	 */
	public void submitToServer(String param){
		// Called from the pooled worker thread, so the blocking HTTP work stays off the main
		// thread. Every outcome is sent to submitHandler as code 1 or 2 with an "overseasInfo"
		// text.
		Message msg = submitHandler.obtainMessage();
		Bundle b = new Bundle();
		NetworkInfo info = sockMan.getActiveNetworkInfo();  
		if(info == null){   
			msg.what = 1;
			b.putString("overseasInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}
		String type = info.getTypeName();  
		// Only a connected network whose type name is wifi, mobile or cellular (any letter case)
		// counts; anything else gives the same unavailable message as having no network.
		if(!info.isConnected() || (!type.toLowerCase().equals("wifi") && 
				!type.toLowerCase().equals("mobile") && !type.toLowerCase().equals("cellular"))){    
			msg.what = 1;
			b.putString("overseasInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
		}
			
		Boolean result = false;
		try{
			// The endpoint is the configured web root, plus the handler path from resources, plus
			// the client access key as a query parameter.
			String url = ConfigHelper.getServerWebRoot(this)+getResources().getString(R.string.server_overseas_apply_add_handler)+"?key="+ConfigHelper.getAppClientAccessServerKey();
			URL u = new URL(url);
			HttpURLConnection conn = null;
    		if(ConfigHelper.getUseHttps(this)){
    			if(!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
    				ToolHelper.trustAllHosts();
    			HttpsURLConnection https = (HttpsURLConnection) u.openConnection();
    			if(!Boolean.parseBoolean(this.getString(R.string.server_real_https)))
    				https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
    			conn = https;
    		}else
    			conn = (HttpURLConnection) u.openConnection();
			// The timeout resources are in seconds, so a value of 30 becomes 30000 ms.
			conn.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            // A hand-built multipart body with the boundary "+++++": one form field named
            // overSeasParam holding the JSON, followed by the closing delimiter.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");  
            
            String part = "--+++++\r\nContent-Disposition: form-data; name=\"overSeasParam\";\r\n\r\n" + param + "\r\n";
	    	byte[] partBytes = part.getBytes("UTF-8");      
	    	String boundary = "\r\n--+++++--\r\n";
			byte[] boundaryBytes = boundary.getBytes("UTF-8");
			// Streams are closed in finally blocks so that a failed write or read still releases
			// them.
			conn.connect();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(partBytes);
				out.write(boundaryBytes);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}      
            int respCode = conn.getResponseCode();
            Log.d(TAG, "response code: " + respCode);
            Log.d(TAG, "response headers: " + conn.getHeaderFields());
        	String body;
			InputStream instream = null;
			try {  
				instream = conn.getInputStream();            
				// The initial buffer is the larger of 1024 and the announced length;
				// getContentLength returns -1 when the length is unknown, so 1024 is then used.
				ByteArrayOutputStream outstream = new ByteArrayOutputStream(Math.max(
				        1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];  
				int l;  
				// Copies 1 KB chunks until read returns -1 at end of stream, then decodes the
				// whole body as UTF-8.
				while ((l = instream.read(buffer)) > 0) {  
				    outstream.write(buffer, 0, l);  
				} 
				body = outstream.toString("UTF-8");      
			} finally {  
				DownloadHelper.safeClose(instream);
			}
			Log.d(TAG, "got response from server");  
			Log.d(TAG, body.substring(0, Math.min(256, body.length())));  
			JSONObject json = new JSONObject(body);            
            // Success needs both HTTP 200 and a JSON body whose Result is true. Any exception on
            // the way leaves result false, which becomes the retry message.
            result = respCode == HttpURLConnection.HTTP_OK && json.getBoolean("Result");
		}catch(Exception e){
			e.printStackTrace();
		}
		if(!result){
			msg.what = 1;
			b.putString("overseasInfo", "提交失败，请重试");
		}else{
			msg.what = 2;
			b.putString("overseasInfo", "提交成功");
		}
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * 提交按钮的事件响应
	 * @param v
	 */	
	public void SubmitAppClick( View v ){
		// Checks run in a fixed order and stop at the first failure: reason, times for the current
		// mode, address, approvers, self-approval, location fix, and only then the confirmation
		// dialog.
		if(et_overSeasReasons.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入外出原因", Toast.LENGTH_LONG).show();
			et_overSeasReasons.requestFocus();
			et_overSeasReasons.setCursorVisible(true);
			imm.showSoftInput(et_overSeasReasons, 0);
			return;
		}
		/**
		 * 预设外出日期时间
		 */
		if(sMode==1){
			String startTime = txt_starttime.getText().toString().trim();
			String endTime = tv_expectEndTime.getText().toString().trim();
			if(startTime.equals("")){
				Toast.makeText(this, "请选择外出开始时间", Toast.LENGTH_LONG).show();
				this.chooseStartTimeClick(v);
				return;
			}
			if(endTime.equals("")){
				Toast.makeText(this, "请选择外出预计结束时间", Toast.LENGTH_LONG).show();
				this.chooseExpectEndTimeClick(v);
				return;
			}
			// The first ten characters are the date, so a start and end on different days are
			// rejected and the end field is cleared.
			if(!startTime.substring(0,10).equals(endTime.substring(0,10))){
				Toast.makeText(this, "外出时间必须为当天内时间段，不允许跨天。", Toast.LENGTH_LONG).show();
				tv_expectEndTime.setText("");
				return;
			}
				
			// dateCompare needs the end to be at least one minute after the start; on failure the
			// end field is cleared so it has to be picked again.
			if(!dateCompare()){
				Toast.makeText(this, "预计结束时间不能小于或等于开始时间", Toast.LENGTH_SHORT).show();
				tv_expectEndTime.setText("");
				return;
			}
		}else{
			if(tv_ApplyStartDate.getText().toString().trim().equals("")){
				Toast.makeText(this, "请选择外出开始时间", Toast.LENGTH_LONG).show();
				this.chooseStartTimeClick(v);
				return;
			}
		}
				
		if(et_overSeasAddress.getText().toString().trim().equals("")){
			Toast.makeText(this, "请输入外出地点", Toast.LENGTH_LONG).show();
			et_overSeasAddress.requestFocus();
			et_overSeasAddress.setCursorVisible(true);
			imm.showSoftInput(et_overSeasAddress, 0);
			return;
		}
		
		if(checkedPersons.equals("") || suserid.equals("") ){
			Toast.makeText(this, "请选择审批人员", Toast.LENGTH_LONG).show();
			chooseApprovalPersonClick(v);		
			return;
		} else if (checkedPersons.equals(CurrentUser.getUserId())) {
			Toast.makeText(this, "不能选择自己进行审批", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Both values are set only by the location listener, so this blocks submission until a
		// network or GPS fix has arrived.
		if(lat == null || lng == null){
			Toast.makeText(this, "定位失败，请尝试移动至开阔地带后重试", Toast.LENGTH_LONG).show();
			return;
		}
		
		AlertDialog.Builder builder= new AlertDialog.Builder(AppOverseasApply.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定提交外出申请给 " + txt_ChoosedPerson.getText() + " 进行审批？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.cachedThreadPool.execute(new Runnable(){
					@Override
					public void run() {
						// Shows the progress dialog through the handler before the slow JSON and
						// network work starts.
						submitHandler.sendEmptyMessage(0);
						try{
							JSONObject json = new JSONObject();
							// Stored in the field before submitToServer so that handler case 2
							// uses the same id for the broadcast and for the schedule's
							// AttendanceID.
							overSeasId = UUID.randomUUID().toString();
							json.put("ID", overSeasId);
							json.put("userId", CurrentUser.getUserId() );
							// Mode 1 sends the start text unchanged; mode 0 sends the start date
							// plus " " plus the slot start, for example "<date> 09:00". The
							// expected end below follows the same rule.
							json.put("overseasstarttime",sMode==1?txt_starttime.getText().toString():tv_ApplyStartDate.getText().toString()+ " " +opTimeStart);
							json.put("overseasreasons", et_overSeasReasons.getText().toString() );
							json.put("overseasaddress", et_overSeasAddress.getText().toString() );
							json.put("overseassubsidiesindex", OverseasSubsidiesIndex);
							json.put("overseassubsidies", OverseasSubsidies);
							json.put("isAssignOutWork", CurrentUser.getIsAssignOutWork() ? 1 : 0 );
							json.put("overseassubmitinlat", lat ); //纬度
							json.put("overseassubmitinLng", lng ); //经度
							json.put("overseassubmitcoordinate", mCurrentPosition );
							json.put("overSeasExpectEndTime",sMode==1? tv_expectEndTime.getText().toString() : tv_ApplyStartDate.getText().toString()+" "+opTimeEnd);
							json.put("approvalIDGroup", suserid);
							overSeasParam = json.toString();
							submitToServer(json.toString());
						}catch(Exception e){
							e.printStackTrace();
							Message msg = submitHandler.obtainMessage();
							Bundle b = new Bundle();
							msg.what = 1;
							b.putString("overseasInfo", e.getMessage());
							msg.setData(b);
							msg.sendToTarget();
						}
					}
				});
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}
	
	/**
	 * 选择A模式时间
	 * @param v
	 */
	public void chooseTimeAClick( View v){
		// Mode 0 shows only the date-and-slot block; mode B below shows the date-time blocks and
		// the bottom text instead.
		sMode = 0 ;
		check_time2.setChecked(false);
		check_time1.setChecked(true);
		rl_modeA.setVisibility(View.VISIBLE);
		rl_modeB.setVisibility(View.GONE);
		rl_modeC.setVisibility(View.GONE);
		tv_boottomt.setVisibility(View.GONE);
	}
	
	/**
	 * 选择B模式时间
	 * @param v
	 */
	public void chooseTimeBClick( View v){
		sMode =1;
		check_time1.setChecked(false);
		check_time2.setChecked(true);
		rl_modeA.setVisibility(View.GONE);
		rl_modeB.setVisibility(View.VISIBLE);
		rl_modeC.setVisibility(View.VISIBLE);
		tv_boottomt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 选择模式A外出开始日期
	 * @param v
	 */
	public void chooseStartTimeAClick( View v ){
		// The picker opens on the date already shown, or today when the field is empty.
		final Calendar c = Calendar.getInstance();
		if(!tv_ApplyStartDate.getText().toString().equals("")){
			Date d = this.strToDate(tv_ApplyStartDate.getText().toString());
			c.setTime(d);
		}
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month,int dayOfMonth) {
				// DatePicker reports months counting from zero, which is the same numbering
				// Calendar.set expects, so no adjustment is needed.
				c.set(year, month, dayOfMonth);
				String dayBegin = sdfb.format(c.getTime());
				tv_ApplyStartDate.setText(dayBegin);
			}
		};
		new DatePickerDialog(this, listener, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show();
	}
	
	/**
	 * Parses a "yyyy-MM-dd" string. The ParsePosition overload returns null instead of throwing
	 * when the text can't be parsed, and it ignores any text after the date.
	 */
	public Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}
	
	/**
	 * 选择模式A外出开始时间
	 * @param v
	 */
	public void chooseOPA1Click(View v){
		// The box is checked first and then unchecked again if no start date is set, so a click
		// without a date leaves it cleared.
		check_opA1.setChecked(true);
		if(this.tv_ApplyStartDate.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期",Toast.LENGTH_SHORT).show();
			check_opA1.setChecked(false);
			return;
		}
		check_opA2.setChecked(false);
		check_opA3.setChecked(false);
		opTimeStart = "09:00" ;
		opTimeEnd = "12:00";
	}
	
	/**
	 * Same pattern as chooseOPA1Click, for the afternoon slot 13:00–17:30.
	 */
	public void chooseOPA2Click(View v){
		check_opA2.setChecked(true);
		if(this.tv_ApplyStartDate.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期",Toast.LENGTH_SHORT).show();
			check_opA2.setChecked(false);
			return;
		}
		check_opA1.setChecked(false);
		check_opA3.setChecked(false);
		opTimeStart = "13:00" ;
		opTimeEnd = "17:30";
	}
	
	/**
	 * Same pattern again, for the full-day slot 09:00–17:30 that spans both half-day slots.
	 */
	public void chooseOPA3Click(View v){
		check_opA3.setChecked(true);
		if(this.tv_ApplyStartDate.getText().equals("")){
			Toast.makeText(this, "请先选择开始日期",Toast.LENGTH_SHORT).show();
			check_opA3.setChecked(false);
			return;
		}
		check_opA2.setChecked(false);
		check_opA1.setChecked(false);
		opTimeStart = "09:00" ;
		opTimeEnd = "17:30";
	}
	
	/**
	 * 时间大小比较：结束时间须比开始时间至少晚一分钟
	 * @return
	 */
	private boolean dateCompare(){
		// An empty start gives false and an empty end gives true. Otherwise the end must be at
		// least 60000 ms after the start: 10:00 to 10:00 gives 0 and fails, while 10:00 to 10:01
		// gives 60000 and passes.
		String startStr = txt_starttime.getText().toString();
		String endStr = tv_expectEndTime.getText().toString();
		if (startStr == null || startStr.equals("")) {
			return false;
		}
		if (endStr == null || endStr.equals("")) {
			return true;
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date end = null;
		Date start = null;
		try {
			start = formatter.parse(startStr);
			end = formatter.parse(endStr);
		} catch (Exception ex) {
		}
		if (end.getTime() - start.getTime() < 1 * 60 * 1000) {
			return false;
		}		
		return true;
	}
	
	/**
	 * 实现位置监听的类
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Called for every fix from the client, which requests one every 1000 ms in onCreate.
			currentMyLocation = new LatLng(location.getLatitude(), location.getLongitude());
			Boolean isPass = false;
			// A zero latitude or longitude is treated as having no position, and the circle test
			// is skipped; each centre uses the user's sign-in radius.
			if(currentMyLocation.latitude!=0&&currentMyLocation.longitude!=0){
				for (Iterator<LatLng> iterator = mPtArray.iterator(); iterator.hasNext();) {
					LatLng point = iterator.next();
					boolean isContains = SpatialRelationUtil.isCircleContainsPoint(point, CurrentUser.getUserSignInRadius(), currentMyLocation);
					if(isContains){
						isPass = true;
						break;
					}
				}
			}
			// lat, lng and mCurrentPosition change only on network or GPS results; other result
			// types keep the last good values.
			if (location.getLocType() == 161 || location.getLocType() == BDLocation.TypeGpsLocation) {// 161：网络定位结果，61：GPS定位结果
				mCurrentPosition = location.getAddrStr();
				lat = String.valueOf(currentMyLocation.latitude);
				lng = String.valueOf(currentMyLocation.longitude);
			}
		}
		
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

}
