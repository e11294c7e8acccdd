/*
 * Edits an existing work plan through a server round trip on background threads. On creation it
 * downloads the list of work types, then the plan's stored values, fills the form, and on
 * confirmation posts the edited form as one JSON multipart field. Worker methods never touch
 * views: each ends by sending a message whose `what` code picks the UI step in processHandler,
 * where 0 locks the form, 2 binds the spinner and starts the value download, 6 fills the form, 3
 * shows an error and unlocks, 4 reports success and finishes, and 7 reports a load failure and
 * finishes. Work types must load before the values, because the plan's type is located by its
 * index in lstWorkRealType.
 */
package net.pelvonia.android.work.plan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkPlanEdit extends BaseActivity {
	
	private static final String TAG = "WorkPlanEdit";
	//multipart分隔符
	private static final String MP_BOUNDARY = "+++++";
	/**
	 * Prefixing the boundary with two dashes gives the delimiter line of each part; the boundary
	 * itself is what the Content-Type header announces.
	 */
	private static final String START_BOUNDARY = "--" + MP_BOUNDARY;
	private static final String LINEND = "\r\n";
	/**
	 * The closing delimiter spells out the boundary literal instead of building it from
	 * MP_BOUNDARY, so both must change together.
	 */
	private static final String END_MP_BOUNDARY_FULL = "\r\n--+++++--\r\n";
	
	private ImageButton btnOk;
	private RelativeLayout btnChooseStartDate;
	private RelativeLayout btnChooseEndDate;
	private TextView txtStartDate;
	private TextView txtEndDate;
	private EditText txtWorkName;
	private EditText txtWorkContent;
	private TextView txtChoosedPerson;
	private Button btnChoosedPerson;
	private ProgressDialog mainPd;//主进度条
	private InputMethodManager imm;
	private CheckBox chk1;
	private CheckBox chk2;
	private CheckBox chk3;
	private CheckBox chk4;
	private Spinner mySpinner;
	/**
	 * Parallel to lstWorkRealType: spinner position i shows the text at i and stands for the id at
	 * i. Both are filled by downloadWorkType on a pool thread and read on the UI thread only after
	 * message 2.
	 */
	private ArrayList<String> lstWorkType = new ArrayList<String>();
	private ArrayList<Integer> lstWorkRealType = new ArrayList<Integer>();
	/**
	 * Holds user ids each followed by a comma, such as "12,34,", so every consumer drops the last
	 * character with substring(0, length-1); an empty string means nobody is chosen.
	 */
	private String checkedPersons = "";//当前任务的下属人员Id
	/**
	 * Stays "0" until a submit succeeds and stores the server's NewPlanId; message 4 notifies
	 * colleagues only when it has changed.
	 */
	private String planId = "0";
	private String generatedWorkPlanId = "0";
	/**
	 * The ValueID behind the current spinner row; 0 blocks submission with a prompt to choose a
	 * type.
	 */
	private int currentSelectedWorkType = 0;
	private ConnectivityManager sockMan;
	/**
	 * The whole response of the value download, set on a worker thread just before message 6 is
	 * sent and read by the handler.
	 */
	private JSONObject editValueObject;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_edit);
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在操作，请稍候...");
		mainPd.setCancelable(false);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		// The keyboard stays hidden on entry, and the window pans instead of resizing when it does
		// appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		Intent receiveIntent = getIntent();
		// The id of the plan being edited; it is sent as the pid query parameter when loading and
		// as EditPlanId when saving.
		generatedWorkPlanId = receiveIntent.getStringExtra("planId");
		
		//*****************//界面初始化
		ImageButton btnBack = (ImageButton)findViewById(R.id.back_btn);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnOk = (ImageButton)findViewById(R.id.btnOk);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnChooseStartDate = (RelativeLayout)findViewById(R.id.rl_startDate);
		btnChooseEndDate = (RelativeLayout)findViewById(R.id.rl_endDate);
		txtStartDate = (TextView) findViewById(R.id.tv_startDate);
		txtEndDate = (TextView) findViewById(R.id.tv_endDate);
		chk1 = (CheckBox)findViewById(R.id.cb_1);
		chk2 = (CheckBox)findViewById(R.id.cb_2);
		chk3 = (CheckBox)findViewById(R.id.cb_3);
		chk4 = (CheckBox)findViewById(R.id.cb_4);
		txtWorkName = (EditText)findViewById(R.id.et_workname);
		mySpinner = (Spinner)findViewById(R.id.Spinner_workType);
		
		txtWorkContent = (EditText)findViewById(R.id.et_workcontent);
		txtChoosedPerson = (TextView) findViewById(R.id.tv_choosedperson);
		btnChoosedPerson = (Button)findViewById(R.id.btnChoosePerson);
		//初始化时间值
		Calendar cd=Calendar.getInstance();
		// Default range is today to one month later; Calendar.add clamps the day to the shorter
		// month, so the 31st becomes the last day of the next month. Message 6 replaces both with
		// the plan's stored dates.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		txtStartDate.setText(sdf.format(cd.getTime()));
		cd.add(Calendar.MONTH, 1);
		txtEndDate.setText(sdf.format(cd.getTime()));
		//选择任务类型
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// arg2 is the row position, mapped to the server id through the parallel list.
				// setSelection in case 6 also reaches this listener, which is how the loaded type
				// becomes current.
				currentSelectedWorkType = lstWorkRealType.get(arg2);
				((TextView)arg1).setTextColor(Color.BLACK);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		//点击选择人员事件
		btnChoosedPerson.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chooser gets the current ids for preselection, and canNoChoose lets it
				// return an empty choice; the answer arrives in onActivityResult under request
				// code 1001.
				Intent intent = new Intent(WorkPlanEdit.this, ChoosePersonOrGroup.class);
				intent.putExtra("checkPerson", checkedPersons);
				intent.putExtra("canNoChoose", true);
				startActivityForResult(intent, 1001);
			}
		});
		//返回
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		//提交
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation order: the name is checked first, then the type, and only after both
				// pass is the confirmation dialog shown.
				if(txtWorkName.getText().toString().trim().equals(""))
				{
					Toast.makeText(WorkPlanEdit.this, "请输入任务名称", Toast.LENGTH_SHORT).show();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				else
				{
					if(currentSelectedWorkType == 0)
					{
						Toast.makeText(WorkPlanEdit.this, "请选择任务类型", Toast.LENGTH_SHORT).show();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(WorkPlanEdit.this);
						builder.setIcon(R.drawable.question);
						builder.setTitle("询问");
						builder.setMessage("是否确定更新工作计划？");
						builder.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Networking runs on the shared pool, off the UI thread;
										// message 0 goes through the handler so the form is locked
										// on the main thread before the request starts.
										MainActivity.cachedThreadPool.execute(new Runnable(){

											@Override
											public void run() {
												processHandler.sendEmptyMessage(0);
												submitToServer();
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
				}
			}
		});
		//选择开始时间
		btnChooseStartDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDate(txtStartDate);
			}
		});
		//选择结束时间
		btnChooseEndDate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				chooseDate(txtEndDate);
			}
		});
		// Startup load: message 0 locks the form while work types download, and a successful
		// download chains to the value download through message 2.
		MainActivity.cachedThreadPool.execute(new Runnable(){

			@Override
			public void run() {
				processHandler.sendEmptyMessage(0);
				downloadWorkType();
			}
			
		});
	}
	
	/**
	 * Built with the no-argument constructor while the activity is being created, so it is bound
	 * to the main looper and all view changes below run on the UI thread.
	 */
	private Handler processHandler = new Handler() {

		@Override
		public void handleMessage(Message oMsg) {
			if(!Thread.currentThread().isInterrupted())
			{
				Bundle data = oMsg.getData();
				switch(oMsg.what){
					// Locking hides the submit and person buttons and disables the name, content
					// and date inputs; the spinner and check boxes are left as they are.
					case 0:
						mainPd.show();
						btnOk.setVisibility(View.GONE);
						btnChooseStartDate.setEnabled(false);
						btnChooseEndDate.setEnabled(false);
						txtWorkName.setEnabled(false);
						txtWorkContent.setEnabled(false);
						btnChoosedPerson.setVisibility(View.GONE);
						break;
					// Shared by a failed submit and a failed work type download; the text under
					// "signInInfo" is shown and the form is unlocked again.
					case 3:
						mainPd.dismiss();
						String str = data.getString("signInInfo");
						Toast.makeText(WorkPlanEdit.this, str, Toast.LENGTH_SHORT).show();
						//设置显示控件
						btnOk.setVisibility(View.VISIBLE);
						btnChooseStartDate.setEnabled(true);
						btnChooseEndDate.setEnabled(true);
						txtWorkName.setEnabled(true);
						txtWorkContent.setEnabled(true);
						btnChoosedPerson.setVisibility(View.VISIBLE);
						break;
					case 2:
				        // The adapter wraps lstWorkType, which is complete at this point. The
				        // progress dialog stays open while the value download runs and is closed
				        // by case 6 or 7.
				        ArrayAdapter<String> adapter = new ArrayAdapter<String>(WorkPlanEdit.this, android.R.layout.simple_spinner_item, lstWorkType);//简单适配器
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mySpinner.setAdapter(adapter);
						MainActivity.cachedThreadPool.execute(new Runnable(){

							@Override
							public void run() {
								downloadWorkPlanEditValue();
							}
							
						});
						break;
					case 4:
						mainPd.dismiss();
						String strInfo = data.getString("signInInfo");
						Toast.makeText(WorkPlanEdit.this, strInfo, Toast.LENGTH_LONG).show();
						// planId differs from "0" only after a successful submit, so the
						// notifications below follow a real save.
						if(!planId.equals("0"))
						{
							if(!checkedPersons.equals("")) //判断是否需要群发消息
							{
								String info = CurrentUser.getUserRealName()+"更新了任务计划。";
								// The trailing comma is dropped, so "12,34," becomes "12,34". The
								// command joins its fields with '#': command name, plan id, the
								// current user's id and the display text.
								OfflineMsgHelper.sendCmdBroadCast(WorkPlanEdit.this, checkedPersons.substring(0, checkedPersons.length()-1),"ReceiveAddWorkPlanLogTask#" + planId + "#"+ CurrentUser.getUserId() +"#" + info);
							}
							OfflineMsgHelper.updateWorkModuleNum(WorkPlanEdit.this, 1, 3);
							OfflineMsgHelper.updateHomePageNum(WorkPlanEdit.this, 2, 3);
						}
						// RESULT_OK tells the caller the plan was saved.
						setResult(RESULT_OK);
						finish();
						break;
					// Every key is read with a throwing getter, so any missing or mistyped field
					// lands in the catch, which reports the failure and closes the activity with
					// RESULT_CANCELED.
					case 6:
						try
						{
							chk1.setChecked(editValueObject.getInt("Chk1") == 1);
							chk2.setChecked(editValueObject.getInt("Chk2") == 1);
							chk3.setChecked(editValueObject.getInt("Chk3") == 1);
							chk4.setChecked(editValueObject.getInt("Chk4") == 1);
							txtWorkName.setText(editValueObject.getString("Title"));
							txtWorkContent.setText(editValueObject.getString("ContentInfo"));
							txtStartDate.setText(editValueObject.getString("StartDate"));
							txtEndDate.setText(editValueObject.getString("EndDate"));
							checkedPersons = editValueObject.getString("SendToUserId");
							
							// Linear search for the stored WorkType; the Integer element is
							// unboxed, so values are compared. With ids [3,5,9] and WorkType 5,
							// the loop stops with counter 1.
							int counter = 0;
							for(Integer item : lstWorkRealType)
							{
								if(item == editValueObject.getInt("WorkType"))
								{
									break;
								}
								else
								{
									counter++;
								}
							}
							mySpinner.setSelection(counter, true);
							if(!checkedPersons.equals(""))
							{
								DBManager db = DBManager.getInstance(WorkPlanEdit.this);
								// Names come from the local database for the id list without its
								// trailing comma, are joined with "、", and the final separator is
								// cut off.
								ArrayList<ColleagueInfo> chooseList = db.queryColleagueByUserIds(checkedPersons.substring(0, checkedPersons.length()-1));
								StringBuilder sbName = new StringBuilder();
								for(ColleagueInfo item : chooseList)
								{
									sbName.append(item.realName);
									sbName.append("、");
								}
								if(sbName.length() > 0)
								{
									txtChoosedPerson.setText(sbName.toString().substring(0,sbName.length()-1));
								}
							}
							// The form is unlocked only after a full fill; on failure the activity
							// finishes instead.
							btnOk.setVisibility(View.VISIBLE);
							btnChooseStartDate.setEnabled(true);
							btnChooseEndDate.setEnabled(true);
							txtWorkName.setEnabled(true);
							txtWorkContent.setEnabled(true);
							btnChoosedPerson.setVisibility(View.VISIBLE);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							Toast.makeText(WorkPlanEdit.this, "工作计划数据加载失败", Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();
						}
						// Runs on both the success and the failure path, so the dialog opened by
						// message 0 always closes.
						mainPd.dismiss();
						break;
					// Without the stored values there is nothing to edit, so the activity ends
					// with RESULT_CANCELED after showing the reason.
					case 7:
						mainPd.dismiss();
						String info = data.getString("signInInfo");
						Toast.makeText(WorkPlanEdit.this, info, Toast.LENGTH_SHORT).show();
						setResult(RESULT_CANCELED);
	            		finish();
						break;
				}
			}
			super.handleMessage(oMsg);
		}
	};
	
	/**
	 * Runs on a pool thread. After a connectivity check it posts the form and sends exactly one
	 * message, either 3 with an error text or 4 on success; each early return sends its own
	 * message 3.
	 */
	private void submitToServer()
	{
		HttpURLConnection conn = null;
        OutputStream out = null;
        String rsp = "";
        String errorMsg = "";
        Boolean hasSuccess = false;
        Message msg = processHandler.obtainMessage();
        Bundle b = new Bundle();
    	// A null active network means no connection at all, which is reported before any URL is
    	// built.
    	NetworkInfo info = sockMan.getActiveNetworkInfo();
    	if(info == null){
    		//网络连接不可用
    		msg.what = 3;
			b.putString("signInInfo", "网络连接不可用，请稍后再试");
			msg.setData(b);
			msg.sendToTarget();
			return;
    	}
    	else
    	{
    		String netType = info.getTypeName();
    		// Only type names equal to wifi, mobile or cellular, ignoring case, count as usable;
    		// any other type, or a network not yet connected, gets the same message 3.
    		if(!info.isConnected()
    			|| (!netType.toLowerCase().equals("wifi") && !netType.toLowerCase().equals("mobile") && !netType.toLowerCase().equals("cellular")))
    			{
    				msg.what = 3;
				    b.putString("signInInfo", "网络连接不可用，请稍后再试");
				    msg.setData(b);
				    msg.sendToTarget();
				    return;
    			}
    	}
    	try
    	{
    		// Server root from config, the handler path from resources, then the access key and
    		// the user id as query parameters.
    		String actionUrl = ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_add_work_plan_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() +"&uid=" + CurrentUser.getUserId();
    		final URL url = new URL(actionUrl);
    		if(ConfigHelper.getUseHttps(this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				
				final HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
    		// The resources hold seconds, multiplied by 1000 for the millisecond API; a
    		// non-numeric value throws NumberFormatException, which the catch below turns into
    		// message 3.
    		final int connectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
    		final int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
    		conn.setConnectTimeout(connectionTimeout);
    		conn.setReadTimeout(readTimeout);
    		conn.setDoInput(true);//允许输入
    		conn.setDoOutput(true);//允许输出
    		conn.setUseCaches(false);
    		conn.setRequestMethod("POST"); 
    		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MP_BOUNDARY);
    		// Body layout: delimiter line, a Content-Disposition header naming the part
    		// addWorkPlanParam, a blank line, the JSON text, then the closing delimiter, which
    		// begins with its own CRLF.
    		StringBuilder sb = new StringBuilder();
    		sb.append(START_BOUNDARY).append(LINEND);
    		sb.append("Content-Disposition: form-data; name=\"").append("addWorkPlanParam").append("\";").append(LINEND);
    		sb.append(LINEND);
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("EditPlanId", generatedWorkPlanId);
    		jsonObject.put("WorkName",txtWorkName.getText().toString());
    		jsonObject.put("WorkStart", txtStartDate.getText().toString());
    		jsonObject.put("WorkEnd",txtEndDate.getText().toString());
	        jsonObject.put("WorkType",currentSelectedWorkType);
	        jsonObject.put("Chk1", chk1.isChecked()?1:0);
	        jsonObject.put("Chk2", chk2.isChecked()?1:0);
	        jsonObject.put("Chk3", chk3.isChecked()?1:0);
	        jsonObject.put("Chk4", chk4.isChecked()?1:0);
	        jsonObject.put("WorkContent", txtWorkContent.getText().toString());
	        jsonObject.put("GroupId",CurrentUser.getUserDepId());
	        // The trailing comma is removed before sending; an empty selection is sent as an empty
	        // string.
	        jsonObject.put("SendToUserIds", checkedPersons.equals("")?"":checkedPersons.substring(0, checkedPersons.length()-1));
    		sb.append(jsonObject.toString());
    		
    		// Both the part and the closing delimiter are encoded as UTF-8, so non-ASCII names and
    		// content keep their bytes.
    		byte[] grpData = sb.toString().getBytes("UTF-8"); 
    		byte[] endData = END_MP_BOUNDARY_FULL.getBytes("UTF-8");//结尾分隔符数据
    		conn.connect(); //-- generates post request
    		try
    		{
    			// The stream is closed in finally, even when a write fails.
    			out = conn.getOutputStream();
    			out.write(grpData);
    			out.write(endData);
    			out.flush();
    		}
    		finally
    		{
    			DownloadHelper.safeClose(out);
    		}
    		// For statuses of 400 and above, HttpURLConnection's getInputStream throws, so such
    		// replies end in the catch with the exception message rather than the server's
    		// ErrorMsg.
    		int status_code = conn.getResponseCode();
    	     //-- get the input
    		Log.d(TAG, "response code: " + status_code);
    	    Log.d(TAG, "response headers: " + conn.getHeaderFields());
    	    InputStream resposneIs = null;
    	    try
			{
				resposneIs = conn.getInputStream();
				// getContentLength is -1 when the length is unknown, so the buffer starts at no
				// less than 1024 bytes.
				final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final byte[] bytesBuffer = new byte[1024];
				int bytesRead;
				// read returns -1 at end of stream, and the loop stops there.
				while ((bytesRead = resposneIs.read(bytesBuffer)) > 0) {
					bytesOut.write(bytesBuffer, 0, bytesRead);
				}
				rsp = bytesOut.toString("UTF-8");
			}
    	    finally
    	    {
    	    	DownloadHelper.safeClose(resposneIs);
    	    }
		    Log.d(TAG, "got response from server");
		    // Only the first 256 characters are logged; the min keeps substring in range for
		    // shorter replies.
		    Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
		    
		    final JSONObject result = new JSONObject(rsp);
		    // Success needs both HTTP 200 and Result true; otherwise ErrorMsg must be present, and
		    // if it is missing the JSONException message becomes the error text instead.
		    if(status_code == 200 && result.getBoolean("Result"))
		    {
		    	hasSuccess = true;
		    	// The new id is read as a string in cloud mode and as an int otherwise; either way
		    	// planId ends up a string.
		    	if(ConfigHelper.getIsCloudOA(this))
		    	{
		    		planId = result.getString("NewPlanId");
		    	}
		    	else
		    	{
		    		String planIds = String.valueOf(result.getInt("NewPlanId"));
		    		planId = planIds;
		    	}
		    }
		    else
		    {
		    	errorMsg = result.getString("ErrorMsg");
		    }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		errorMsg = ex.getMessage();
    	}
    	if(!hasSuccess)
    	{
    		msg.what = 3;
	    	b.putString("signInInfo", errorMsg);
    	}
    	else
    	{
    		msg.what = 4;
	    	b.putString("signInInfo", "操作成功");
    	}
    	msg.setData(b);
    	msg.sendToTarget();
	}
	
	/**
	 * Same request pattern as the submit, but without the connectivity check and with a fixed
	 * marker payload. It appends each type to both parallel lists and sends message 2 on success
	 * or 3 on failure.
	 */
	private void downloadWorkType()
	{
		boolean hasSuccess = false;
		try
		{
			String actionUrl = ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_down_work_add_type_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() +"&uid=" + CurrentUser.getUserId();
			final URL url = new URL(actionUrl);
			HttpURLConnection conn = null;
			if(ConfigHelper.getUseHttps(this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				
				final HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			final int connectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
			final int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setDoInput(true);//允许输入
			conn.setDoOutput(true);//允许输出
			conn.setUseCaches(false);
			conn.setRequestMethod("POST"); 
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MP_BOUNDARY);
			StringBuilder sb = new StringBuilder();
			sb.append(START_BOUNDARY).append(LINEND);
			sb.append("Content-Disposition: form-data; name=\"").append("downloadWorkPlanAddType").append("\";").append(LINEND);
			sb.append(LINEND);
			sb.append("IWantToDownloadWorkPlanAddType");
			byte[] grpData = sb.toString().getBytes("UTF-8"); 
			byte[] endData = END_MP_BOUNDARY_FULL.getBytes("UTF-8");//结尾分隔符数据
			OutputStream out = null;
			String rsp = "";
			conn.connect(); //-- generates post request
			try
			{
				out = conn.getOutputStream();
				out.write(grpData);
	    		out.write(endData);
	    		out.flush();
			}
			finally
			{
				DownloadHelper.safeClose(out);
			}
			final int status_code = conn.getResponseCode();
			//-- get the input
			Log.d(TAG, "response code: " + status_code);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream resposneIs = null;
    	    try
			{
				resposneIs = conn.getInputStream();
				final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final byte[] bytesBuffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = resposneIs.read(bytesBuffer)) > 0) {
					bytesOut.write(bytesBuffer, 0, bytesRead);
				}
				rsp = bytesOut.toString("UTF-8");
			}
    	    finally
    	    {
    	    	DownloadHelper.safeClose(resposneIs);
    	    }
			Log.d(TAG, "got response from server");
			Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
			
			final JSONObject result = new JSONObject(rsp);
			if(status_code == 200 && result.getBoolean("Result"))
			{
				// lstWorkType arrives as a string containing a JSON array, so it is read with
				// getString and parsed again. Each element supplies V_Text for display and ValueID
				// for the server.
				final JSONArray downloadArray = new JSONArray(result.getString("lstWorkType"));
				for(int i=0;i<downloadArray.length();i++)
				{
					final JSONObject item = downloadArray.getJSONObject(i);
					lstWorkType.add(item.getString("V_Text"));
					lstWorkRealType.add(item.getInt("ValueID"));
				}
				hasSuccess = true;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// A failure partway through the loop leaves the earlier entries in both lists but still
		// sends message 3, so the spinner is never bound.
		if(!hasSuccess)
		{
			Message msg = processHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putString("signInInfo", "工作类型初始化失败");
			msg.setData(data);
			msg.what = 3;
			msg.sendToTarget();
		}
		else
		{
			Message msg = processHandler.obtainMessage();
			msg.what = 2;
			msg.sendToTarget();
		}
	}
	
	/**
	 * Fetches one plan by its id in the pid query parameter. On success the full response is kept
	 * in editValueObject and message 6 is sent; otherwise message 7 carries the error text.
	 */
	private void downloadWorkPlanEditValue()
	{
		HttpURLConnection conn = null;
        OutputStream out = null;
        String rsp = "";
        String errorMsg = "";
        Boolean hasSuccess = false;
        Message msg = processHandler.obtainMessage();
        Bundle b = new Bundle();
    	
    	try
    	{
    		String actionUrl = ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_get_work_plan_edit_value_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() +"&uid=" + CurrentUser.getUserId() + "&pid=" + generatedWorkPlanId;
    		final URL url = new URL(actionUrl);
    		if(ConfigHelper.getUseHttps(this))
			{
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				
				final HttpsURLConnection connHttps = (HttpsURLConnection) url.openConnection();
				if(!Boolean.parseBoolean(getString(R.string.server_real_https)))
					connHttps.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = connHttps;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
    		final int connectionTimeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
    		final int readTimeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
    		conn.setConnectTimeout(connectionTimeout);
    		conn.setReadTimeout(readTimeout);
    		conn.setDoInput(true);//允许输入
    		conn.setDoOutput(true);//允许输出
    		conn.setUseCaches(false);
    		conn.setRequestMethod("POST"); 
    		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MP_BOUNDARY);
    		StringBuilder sb = new StringBuilder();
    		sb.append(START_BOUNDARY).append(LINEND);
    		sb.append("Content-Disposition: form-data; name=\"").append("downloadWorkPlanValue").append("\";").append(LINEND);
    		sb.append(LINEND);
    		sb.append("IWantToDownloadWorkPlanValue");
    		
    		byte[] grpData = sb.toString().getBytes("UTF-8"); 
    		byte[] endData = END_MP_BOUNDARY_FULL.getBytes("UTF-8");//结尾分隔符数据
    		conn.connect(); //-- generates post request
    		try
    		{
    			out = conn.getOutputStream();
    			out.write(grpData);
    			out.write(endData);
    			out.flush();
    		}
    		finally
    		{
    			DownloadHelper.safeClose(out);
    		}
    		int status_code = conn.getResponseCode();
    	     //-- get the input
    		Log.d(TAG, "response code: " + status_code);
    	    Log.d(TAG, "response headers: " + conn.getHeaderFields());
    	    InputStream resposneIs = null;
    	    try
			{
				resposneIs = conn.getInputStream();
				final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				final byte[] bytesBuffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = resposneIs.read(bytesBuffer)) > 0) {
					bytesOut.write(bytesBuffer, 0, bytesRead);
				}
				rsp = bytesOut.toString("UTF-8");
			}
    	    finally
    	    {
    	    	DownloadHelper.safeClose(resposneIs);
    	    }
		    Log.d(TAG, "got response from server");
		    Log.d(TAG, rsp.substring(0, Math.min(256, rsp.length())));
		    
		    final JSONObject result = new JSONObject(rsp);
		    if(status_code == 200 && result.getBoolean("Result"))
		    {
		    	// Stored before the message is sent, so the handler always sees the new object
		    	// when case 6 runs.
		    	editValueObject = result;
		    	hasSuccess = true;
		    }
		    else
		    {
		    	errorMsg = result.getString("ErrorMsg");
		    }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    		errorMsg = ex.getMessage();
    	}
    	if(!hasSuccess)
    	{
    		msg.what = 7;
	    	b.putString("signInInfo", errorMsg);
	    	msg.setData(b);
    	}
    	else
    	{
    		// No bundle is attached on success, because case 6 reads only editValueObject.
    		msg.what = 6;
    	}
    	msg.sendToTarget();
	}
	
	/**
	 * The picker starts at the date already shown in the target view, and the chosen date is
	 * written back with the same yyyy-MM-dd pattern, so text and picker round-trip.
	 */
	private void chooseDate(final TextView view)
	{
		final Calendar c=Calendar.getInstance();
		// Launch Date Picker Dialog
		String time = view.getText().toString();
		if(!time.equals("")){
			Date date = strToDate(time);
			c.setTime(date);
		}
		DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
					// Calendar and DatePicker both use zero-based months, so the picker values go
					// straight into set without adjustment.
					c.set(year, monthOfYear, dayOfMonth);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
					String cc = sdf.format(c.getTime());
					view.setText(cc);
				}
			},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		dialog.show();	
	}
	
	/**
	 * The ParsePosition overload of parse does not throw; it returns null when the text does not
	 * match the pattern.
	 */
	private Date strToDate(String dateStr){
		ParsePosition pos=new ParsePosition(0);
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		Date dateTime = sdf.parse(dateStr,pos);
		return dateTime;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent arg2) {
		super.onActivityResult(requestCode, resultCode, arg2);
		if(requestCode == 1001)
		{
			if(resultCode == RESULT_OK)
			{
				// The extra is an Object[] whose items are cast to ColleagueListItem. For users 12
				// "A" and 34 "B", checkedPersons becomes "12,34," and the label "A、B".
				Object[] array = (Object[])arg2.getSerializableExtra("chooseList");
				StringBuilder sbChoosedPersons = new StringBuilder();
				StringBuilder sbUserIds = new StringBuilder();
		    	for(Object item : array)
		    	{
		    		ColleagueListItem user = (ColleagueListItem)item;
		    		sbChoosedPersons.append(user.getName());
		    		sbChoosedPersons.append("、");
		    		sbUserIds.append(user.getUserId());
		    		sbUserIds.append(",");
		    	}
		    	// An empty choice clears both the ids and the label, so the plan is sent with no
		    	// recipients.
		    	if(array.length != 0)
		    	{
		    		checkedPersons = sbUserIds.toString();
		    		txtChoosedPerson.setText(sbChoosedPersons.toString().substring(0, sbChoosedPersons.length()-1));
		    	}
		    	else
		    	{
		    		checkedPersons = "";
		    		txtChoosedPerson.setText("");
		    	}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back, not auto-repeats, cancels the edit in the same way as the
		// back button. Other keys return false without calling super, so this method does not
		// consume them.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return false;
	}
}
