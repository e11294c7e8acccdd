/*
 * Activity screen for creating a work plan. onCreate wires the form and starts a background
 * download of the work types. Saving posts the plan to the server as one multipart field holding
 * JSON. Background threads report results only as numbered messages to submitInHandler. Those
 * messages show or dismiss the shared progress dialog, fill the spinner, show toasts, and on
 * success notify the chosen helpers and finish with the new plan ID. Saving needs the type list to
 * have loaded, and needs checkedPersons, which onActivityResult sets from ChoosePersonOrGroup.
 */
package net.pelvonia.android.work.plan;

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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkPlanAdd extends BaseActivity {
	private Spinner mySpinner;
	/**
	 * Parallel lists: index i of this display-text list matches index i of lstWorkRealType, so a
	 * spinner position can index both.
	 */
	private ArrayList<String> lstWorkType = new ArrayList<String>();
	private ArrayList<Integer> lstWorkRealType = new ArrayList<Integer>();
	//任务名称
	private EditText txtWorkName;
	//开始日期、结束日期、选择的协助人
	private TextView txtStartDate,txtEndDate,txtChoosedPerson;
	//检查项
	private CheckBox chk1,chk2,chk3,chk4;
	//内容
	private EditText txtWorkContent;
	//选择的好友
	private Object[] cobjs;
	/**
	 * User IDs joined with a trailing comma, e.g. "5,9,"; an empty string means nobody is chosen,
	 * and the save button refuses to submit.
	 */
	private String checkedPersons="";
	//输入法
	private InputMethodManager imm;
	//主进度框
	private ProgressDialog mainPd;
	//新建计划的ID
	private String planId="0";
	private ConnectivityManager sockMan;
	/**
	 * 0 means no type chosen, so a server type whose ValueID is 0 would also be rejected by the
	 * save check.
	 */
	private int currentSelectedWorkType=0;
	private final String TAG=WorkPlanAdd.class.getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu3_workplan_add);
        
        imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan=(ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		//避免一开始就弹出键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		//创建进度框
		mainPd=new ProgressDialog(WorkPlanAdd.this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的样式
		mainPd.setMessage("正在操作数据，请稍候...");// 设置ProgressDialog 提示信息
		// Not cancelable, so the dialog closes only when the handler gets message 1, 2 or 3; every
		// background path must end by sending one of them.
		mainPd.setCancelable(false);
        
        //四个检查项
        chk1=(CheckBox)findViewById(R.id.cb_1);
        chk2=(CheckBox)findViewById(R.id.cb_2);
        chk3=(CheckBox)findViewById(R.id.cb_3);
        chk4=(CheckBox)findViewById(R.id.cb_4);
        //任务名称
        txtWorkName=(EditText)findViewById(R.id.et_workname);
    	//任务类型
        mySpinner=(Spinner)findViewById(R.id.Spinner_workType);
        //日期
        RelativeLayout rlStartDate=(RelativeLayout)findViewById(R.id.rl_startDate);
        RelativeLayout rlEndDate=(RelativeLayout)findViewById(R.id.rl_endDate);
        txtStartDate=(TextView)findViewById(R.id.tv_startDate);
        txtEndDate=(TextView)findViewById(R.id.tv_endDate);
        //内容
        txtWorkContent=(EditText)findViewById(R.id.et_workcontent);
        //被选择的人
        txtChoosedPerson=(TextView)findViewById(R.id.tv_choosedperson);
        
        
        //下拉选择
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The adapter is built from lstWorkType in download order, so the same position
				// picks the matching ValueID here.
				currentSelectedWorkType=lstWorkRealType.get(position);		
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
    	
        //选择计划协助人
        Button btnChooseP=(Button)findViewById(R.id.btnChoosePerson);
        btnChooseP.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(WorkPlanAdd.this,ChoosePersonOrGroup.class);
				//传递被选择的人给好友选择页，选择页将把选择传递回来子更新
				i.putExtra("checkPerson", checkedPersons);
				// Request code 1001 is the one onActivityResult checks before reading the chosen
				// people.
				startActivityForResult(i,1001);	
			}
		});  
    	
        //保存任务
        Button btnOk=(Button)findViewById(R.id.btn_ok);
        btnOk.setOnTouchListener(ToolHelper.TouchDark);
        btnOk.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Checks run in order (name, type, helpers), and only the first failing one is
				// reported.
				if (txtWorkName.getText().toString().trim().equals("")) {
					Toast.makeText(WorkPlanAdd.this, "请输入任务名称", Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				else if(currentSelectedWorkType==0) {
					Toast.makeText(WorkPlanAdd.this, "请选择任务类型", Toast.LENGTH_SHORT).show();
				}
				else if (checkedPersons.equals("")) {
					Toast.makeText(WorkPlanAdd.this, "请选择计划协助人", Toast.LENGTH_SHORT).show();
					// With no helpers chosen, the chooser is opened directly instead of only
					// warning.
					Intent i=new Intent(WorkPlanAdd.this,ChoosePersonOrGroup.class);
					//传递被选择的人给好友选择页，选择页将把选择传递回来子更新
					i.putExtra("checkPerson", checkedPersons);
					startActivityForResult(i,1001);	
				}
				else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(WorkPlanAdd.this);
		        	builder.setIcon(R.drawable.question);
		        	builder.setTitle("询问");
		        	builder.setMessage("是否确定新建工作计划？");
		        	builder.setPositiveButton("是",
		        	new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			// The upload starts only after the user confirms; the negative button
		        			// does nothing.
		        			save();
		        		}
		        	});
		        	builder.setNegativeButton("否",
			        	new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {
			        		}
			        	});
		        	builder.show();
				}
			}
		});  
    	
        
        
		// One Calendar serves both defaults: it is formatted as today, then moved forward one
		// month; Calendar.add clamps the day, so a day 31 start lands on the last day of a shorter
		// following month.
		final Calendar c=Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		//默认开始日期为今天
		txtStartDate.setText(df.format(c.getTime()));
		//结束日期为一个月后
		c.add(Calendar.MONTH, 1);
		txtEndDate.setText(df.format(c.getTime()));
		
	    rlStartDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				chooseDate(txtStartDate);
			}
		});
		rlEndDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				chooseDate(txtEndDate);
			}
		}); 	
       
		//返回
        ImageButton btnBack=(ImageButton)findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new ImageButton.OnClickListener() {			
			@Override
			public void onClick(View v) {
				WorkPlanAdd.this.setResult(RESULT_CANCELED);
				WorkPlanAdd.this.finish();
			}
		});
        
        // Message 0 is sent before the download so the progress dialog is showing first;
        // downloadWorkType always ends with message 1 or 2, which dismisses it.
        MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				submitInHandler.sendEmptyMessage(0);
				//下载工作类型
				downloadWorkType();
			}
        });
        
    }
    
    //日期选择
    private void chooseDate(final TextView textView){
		final Calendar c=Calendar.getInstance();
		// Both date fields are always filled by the yyyy-MM-dd formatter, so the picker opens on
		// the shown date; an empty field falls back to today.
		if(!textView.getText().toString().equals("")){
    		Date d=strToDate(textView.getText().toString());
    		c.setTime(d);	
    	}
    	DatePickerDialog dateDlg=new DatePickerDialog(WorkPlanAdd.this,new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear is zero-based like Calendar.MONTH, so it is passed through
				// unchanged.
				c.set(year, monthOfYear, dayOfMonth);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
				String str=df.format(c.getTime());
				textView.setText(str);
			}
			
		},c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    	dateDlg.show();
	}
	
	//日期转换 
	private Date strToDate(String strDate) {
	    ParsePosition position = new ParsePosition(0);
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
	    // The ParsePosition overload of parse returns null instead of throwing when the text does
	    // not match the pattern.
	    Date d = formatter.parse(strDate, position);
	    return d;
	}
	
    //保存
	private void save(){
		//提交新加任务到服务器
		MainActivity.cachedThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				submitInHandler.sendEmptyMessage(0);
				//添加
				submitToServer();
			}
	    });	
	}
    
	/**
     * 提交任务到服务器
     */
    private void submitToServer(){
		// One message and one bundle serve every outcome: each path fills them and sends exactly
		// once, either here on a network problem or at the end.
		final Message m = submitInHandler.obtainMessage();
		Bundle b=new Bundle();
		//连接管理
		NetworkInfo info=sockMan.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active.
		if (info == null) {
			m.what = 2;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
			m.setData(b);
			m.sendToTarget();
			return ;
		}
		//网络类型 wifi/mobile
		String strNetworkType=info.getTypeName();
		// Type names come back as e.g. "WIFI" or "MOBILE" and are lowercased before comparing; a
		// disconnected network or any other type is reported as unavailable.
		if(!info.isConnected()||!(strNetworkType.toLowerCase().equals("wifi")||strNetworkType.toLowerCase().equals("mobile")
				||strNetworkType.toLowerCase().equals("cellular"))){
			m.what = 2;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
			m.setData(b);
			m.sendToTarget();
			return ;
		}
		Boolean done=false;
		try
		{
			// The access key and user ID travel in the query string; the plan itself travels in
			// the form body.
			String actionUrl=ConfigHelper.getServerWebRoot(this)+getResources().getString(R.string.server_add_work_plan_handler)
			+"?key="+ConfigHelper.getAppClientAccessServerKey()
			+"&uid="+CurrentUser.getUserId();
			URL uri = new URL(actionUrl);
			HttpURLConnection conn;
			if(ConfigHelper.getUseHttps(WorkPlanAdd.this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection)uri.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn=https;
			}
			else {
				conn = (HttpURLConnection) uri.openConnection();
			}
			// The timeout resources hold seconds, which are multiplied by 1000 because these
			// setters take milliseconds.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000); /* milliseconds */
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000); /* milliseconds */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			String BOUNDARY = "+++++";
			// Part layout: the boundary line, the Content-Disposition line, then a blank line,
			// after which the JSON text is appended and the closing "--+++++--" marker is written
			// separately.
			String strAddParam="--"
			+BOUNDARY
			+"\r\n"
			+"Content-Disposition: form-data; name=\""+"addWorkPlanParam"+"\";"
			+"\r\n"
			+"\r\n";
			JSONObject jsonParam=new JSONObject();
			jsonParam.put("EditPlanId", 0);
			jsonParam.put("WorkName", txtWorkName.getText().toString());
			jsonParam.put("WorkStart",txtStartDate.getText().toString());
			jsonParam.put("WorkEnd",txtEndDate.getText().toString());
			jsonParam.put("WorkType", currentSelectedWorkType);
			// Each check item is sent as 1 when ticked and 0 otherwise.
			jsonParam.put("Chk1",chk1.isChecked()?1:0);
			jsonParam.put("Chk2",chk2.isChecked()?1:0);
			jsonParam.put("Chk3",chk3.isChecked()?1:0);
			jsonParam.put("Chk4",chk4.isChecked()?1:0);
			jsonParam.put("WorkContent", txtWorkContent.getText().toString());
			jsonParam.put("GroupId",CurrentUser.getUserDepId());
			// Drops the trailing comma, e.g. "5,9," becomes "5,9"; the save button's check
			// guarantees the string is not empty here.
			jsonParam.put("SendToUserIds",checkedPersons.substring(0, checkedPersons.length()-1));
			strAddParam+= jsonParam.toString();
			byte[] bytesAddParam = strAddParam.getBytes("UTF-8");
			byte[] requestEndData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			conn.connect();
			// 发送请求数据
			OutputStream out=null;
			try {
				out= conn.getOutputStream();
				out.write(bytesAddParam);
				out.write(requestEndData);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			//get response code.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String response=null;
			InputStream input=null;
			try {
				// HttpURLConnection throws here for 4xx/5xx responses, which lands in the catch
				// below and reports a failed save.
				input=conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] tmp = new byte[1024];
				int l;
				// read returns -1 at end of stream, which ends the loop.
				while ((l = input.read(tmp)) > 0) {
					buffer.write(tmp, 0, l);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, or the whole response if it is shorter.
			Log.d(TAG, response.substring(0,
					Math.min(256, response.length())));
			JSONObject result = new JSONObject(response);
			//请求成功
			if (responseCode == 200
					&& result.getBoolean("Result")) {
				done=true;
				//云OA返回字符串ID，否则返回整数ID
				if(ConfigHelper.getIsCloudOA(WorkPlanAdd.this)){
					planId=result.getString("NewPlanId");
				}
				else{
					planId=String.valueOf(result.getInt("NewPlanId"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Code 2 only toasts and leaves the form open for another try; code 3 notifies helpers and
		// closes the screen.
		if(!done){
			m.what = 2;
			b.putString("signInInfo", "保存失败，请重试");
		}else{
			m.what = 3;
			b.putString("signInInfo", "操作成功");
		}
		m.setData(b);
		m.sendToTarget();
    }
    
    /**
     * Uses the same connection setup as submitToServer, but the form value is a fixed text. On
     * success it appends each type to lstWorkType and lstWorkRealType in the same iteration, which
     * keeps the two lists aligned. It then sends message 1 to fill the spinner, or message 2 on
     * any failure.
     */
    private void downloadWorkType(){
        Boolean done=false;
    	try
		{
			String actionUrl=ConfigHelper.getServerWebRoot(this)+getResources().getString(R.string.server_down_work_add_type_handler)
			+"?key="+ConfigHelper.getAppClientAccessServerKey()
			+"&uid="+CurrentUser.getUserId();
			URL uri = new URL(actionUrl);
			HttpURLConnection conn;
			if(ConfigHelper.getUseHttps(WorkPlanAdd.this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection)uri.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https))){
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn=https;
			}
			else {
				conn = (HttpURLConnection) uri.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000); /* milliseconds */
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000); /* milliseconds */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			String BOUNDARY = "+++++";
			String strAddParam="--"
			+BOUNDARY
			+"\r\n"
			+"Content-Disposition: form-data; name=\""+"downloadWorkPlanAddType"+"\";"
			+"\r\n"
			+"\r\n"
			+"IWantToDownloadWorkPlanAddType";
			byte[] bytesAddParam = strAddParam.getBytes("UTF-8");
			byte[] requestEndData = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			conn.connect();
			// 发送请求数据
			OutputStream out=null;
			try {
				out= conn.getOutputStream();
				out.write(bytesAddParam);
				out.write(requestEndData);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			//get response code.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String response=null;
			InputStream input=null;
			try {
				input=conn.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] tmp = new byte[1024];
				int l;
				while ((l = input.read(tmp)) > 0) {
					buffer.write(tmp, 0, l);
				}
				response = buffer.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, response.substring(0,
					Math.min(256, response.length())));
			JSONObject result = new JSONObject(response);
			//请求成功
			if (responseCode == 200
					&& result.getBoolean("Result")) {
				// lstWorkType arrives as a string that holds a JSON array, so it is parsed a
				// second time.
				JSONArray ja=new JSONArray(result.getString("lstWorkType"));
				for(int i=0;i<ja.length();i++){
					JSONObject jo=ja.getJSONObject(i);
					lstWorkType.add(jo.getString("V_Text"));
					lstWorkRealType.add(jo.getInt("ValueID"));
				}
				done=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	Message m = submitInHandler.obtainMessage();
		// On failure the spinner gets no adapter, so currentSelectedWorkType stays 0 and saving
		// stays blocked.
		if(!done){
			Bundle b=new Bundle();
			b.putString("signInInfo", "工作类型初始化失败");
			m.setData(b);
			m.what = 2;
			m.sendToTarget();
			return;
		}
		m.what = 1;
		m.sendToTarget();
    }
    
    /**
     * Created during activity construction on the main thread, so handleMessage runs there and may
     * touch views. Codes: 0 shows the progress dialog, 1 fills the spinner, 2 shows an error
     * toast, 3 completes a successful save.
     */
    private Handler submitInHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					//显示进度条
					mainPd.show();
					break;
				case 1:
					// The adapter wraps lstWorkType itself, in the same order as lstWorkRealType.
					ArrayAdapter<String> aa = new ArrayAdapter<String>(WorkPlanAdd.this, android.R.layout.simple_spinner_item,lstWorkType);  
			        //为适配器设置下拉列表下拉时的菜单样式。  
			        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        //将适配器添加到下拉列表上  
			        mySpinner.setAdapter(aa);
					//隐藏进度条
					mainPd.dismiss();
					break;
				case 2:
					//提示信息
					Toast.makeText(WorkPlanAdd.this, msg.getData()
							.getString("signInInfo"), Toast.LENGTH_LONG).show();
					//消除进度条
					mainPd.dismiss();
					break;
				case 3:
					//提示信息
					Toast.makeText(WorkPlanAdd.this, msg.getData()
							.getString("signInInfo"), Toast.LENGTH_LONG).show();
					//隐藏进度条
					mainPd.dismiss();
					//通知协助人
					if(!planId.equals("0")){
						String strContent=CurrentUser.getUserRealName()+"新建了任务计划。";
						OfflineMsgHelper.sendCmdBroadCast(
								WorkPlanAdd.this,
								checkedPersons.substring(0, checkedPersons.length()-1),
								"ReceiveAddWorkPlanLogTask#"
								+planId+"#"
								+CurrentUser.getUserId()+"#"
								+strContent);
					}
					// The caller gets the new plan ID under "planId"; the back button instead
					// returns RESULT_CANCELED with no extras.
					Intent j=new Intent();
					//planId=="0"代表啥都没有做
					j.putExtra("planId", planId);
			    	WorkPlanAdd.this.setResult(RESULT_OK,j);
			        WorkPlanAdd.this.finish();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// A cancelled chooser leaves the previous selection and checkedPersons unchanged.
		if (requestCode == 1001 && resultCode==RESULT_OK) {
			//得到选择的人员
			String strSelectPersonName;
			cobjs=(Object[])data.getSerializableExtra("chooseList");
			StringBuilder sbName=new StringBuilder();
			StringBuilder sbID=new StringBuilder();
			// Builds names and IDs in step, e.g. two people with IDs 5 and 9 give IDs "5,9," and
			// names "A、B、".
			for(Object o:cobjs){
				ColleagueListItem cli=(ColleagueListItem)o;
				sbName.append(cli.getName()).append("、");
				sbID.append(cli.getUserId()).append(",");
			}
			//记录选中的人员ID
			checkedPersons=sbID.toString();
			strSelectPersonName=sbName.toString();
			// Strips the trailing "、" before display, e.g. "A、B、" becomes "A、B".
			txtChoosedPerson.setText(strSelectPersonName.substring(0,strSelectPersonName.length()-1));			
		}
	}
}
