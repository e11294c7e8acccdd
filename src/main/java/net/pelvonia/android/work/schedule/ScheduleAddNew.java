/*
 * Lets the user create a new schedule or edit an existing one, then posts it to the server. init
 * wires up the form and seeds both time fields from the day selected in ScheduleMainActivity. When
 * the launching Intent carries a schedule, as a "jsonStr" JSON string or a serialized "schedule"
 * string, init copies it into the fields and keeps its ID in scheduleID. DownScheduleKindListTask
 * fetches the kind names in the background, then fills and preselects the kind spinner. On submit
 * the form is validated, packed into a ScheduleAddModel and sent by AddScheduleTask through
 * uploadSchedule, while the isAdding flag holds off a second submit until that task finishes.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DateTimePickDialogUtil;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so that the day, hour and kind spinners share one
 * onItemSelected handler.
 */
public class ScheduleAddNew extends BaseActivity implements AdapterView.OnItemSelectedListener  {
	private static final int DATE_DIALOG = 0;
	private static final int TIME_DIALOG = 1;
	Spinner daySpinner,hourSpinner,kindSpinner;
	Button submitButton;
	/**
	 * Set to true once a submit passes validation and reset in AddScheduleTask.onPostExecute, so a
	 * tap in between returns early instead of starting a second upload.
	 */
	boolean isAdding=false;
	private List<String> kindList;
	/**
	 * Comma-separated user IDs of the people the schedule is shared with. It is filled by
	 * onActivityResult (with a trailing comma) or from a loaded schedule, sent as sharePerson, and
	 * passed back to the chooser so the current choice shows there.
	 */
	private String checkedPersons="";
	/**
	 * "0" marks a new schedule. A loaded schedule replaces it with its own ID, and onPostExecute
	 * uses the value to pick the "added" or "modified" success message.
	 */
	String scheduleID="0";
	CheckBox checkBox;
	TextView startTimeText,endTimeText,nameText,addressText,shareText,infoText,otherText;
	ImageView shareImage;
	/**
	 * Start value for the date-time picker, in the "year-MM-dd HH:mm" shape that the submit
	 * handler later slices by character position.
	 */
	private String initDate;
	/**
	 * Created in AddScheduleTask.onPreExecute and dismissed in its onPostExecute; only one upload
	 * can hold it at a time because of isAdding.
	 */
	private ProgressDialog mainPd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_schedule_add);
		init();

	}
	/**
	 * Runs once from onCreate: it binds the views, attaches every listener, starts the kind
	 * download, and then fills the form when the Intent carries a schedule to edit.
	 */
	void init(){
		// 始终隐藏软键盘，并随软键盘调整布局
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		startTimeText = (TextView) findViewById(R.id.tv_starttime);
		endTimeText = (TextView) findViewById(R.id.tv_endtime);
		submitButton=(Button) findViewById(R.id.button_submit);
		nameText = (TextView) findViewById(R.id.tv_name);
		addressText = (TextView) findViewById(R.id.tv_address);
		shareText = (TextView) findViewById(R.id.tv_share);
		infoText = (TextView) findViewById(R.id.tv_info);
		otherText = (TextView) findViewById(R.id.tv_other);
		daySpinner = (Spinner) findViewById(R.id.spinner_day);
		hourSpinner = (Spinner) findViewById(R.id.spinner_hour);
		kindSpinner=(Spinner) findViewById(R.id.spinner_kind);
		shareImage=(ImageView) findViewById(R.id.iv_share);
		checkBox=(CheckBox) findViewById(R.id.checkBox);
		// The fields are read from ScheduleMainActivity at this point; for example, a month of 3
		// and a selected day of 9 give "...-03-09 10:00".
		initDate =String.format(Locale.CHINA, "%d-%02d-%02d 10:00", ScheduleMainActivity.year, ScheduleMainActivity.month, ScheduleMainActivity.lastSelected);
		startTimeText.setText(initDate);
		startTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens at whatever the field already shows, so reopening it keeps the
				// earlier choice; an empty field falls back to 10:00 on the selected day.
				if (!startTimeText.getText().toString().isEmpty()) {
					initDate =startTimeText.getText().toString();
				} else {
					initDate =String.format(Locale.CHINA, "%d-%02d-%02d 10:00", ScheduleMainActivity.year, ScheduleMainActivity.month, ScheduleMainActivity.lastSelected);
				}
				DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(ScheduleAddNew.this, initDate);
				dateTimePicKDialog.dateTimePicKDialog(startTimeText);
			}
		});
		// The end time starts equal to the start time, so an untouched form passes the
		// end-before-start check.
		endTimeText.setText(initDate);
		endTimeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!endTimeText.getText().toString().isEmpty()) {
					initDate =endTimeText.getText().toString();
				} else {
					initDate =String.format(Locale.CHINA, "%d-%02d-%02d 10:00", ScheduleMainActivity.year, ScheduleMainActivity.month, ScheduleMainActivity.lastSelected);
				}
				DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(ScheduleAddNew.this, initDate);
				dateTimePicKDialog.dateTimePicKDialog(endTimeText);
			}
		});

		// 设置spinner
		List<Integer> days = new ArrayList<Integer>();
		// Positions 0 to 31 hold the values 0 to 31. Because a position equals its value, init can
		// call setSelection with a parsed day count, and submit can read the position as the
		// count.
		for (int k = 0; k < 32; k++) {
			days.add(k);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(
				this, android.R.layout.simple_spinner_item, days);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		daySpinner.setAdapter(adapter);
		daySpinner.setSelection(0);
		daySpinner.setOnItemSelectedListener(this);

		List<Integer> hours = new ArrayList<Integer>();
		// Same position-equals-value layout for hours 0 to 23, which the reminder offset and
		// remind-time restore both rely on.
		for (int m = 0; m < 24; m++) {
			hours.add(m);
		}
		ArrayAdapter<Integer> adapter2 = new ArrayAdapter<Integer>(
				this, android.R.layout.simple_spinner_item, hours);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		hourSpinner.setAdapter(adapter2);
		hourSpinner.setSelection(0);
		hourSpinner.setOnItemSelectedListener(this);
		shareImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Request code 1001 is the one onActivityResult handles; "canNoChoose" is passed
				// as true to the chooser.
				Intent intent=new Intent(ScheduleAddNew.this,ChoosePersonOrGroup.class);
				intent.putExtra("checkPerson",checkedPersons);
				intent.putExtra("canNoChoose",true);
				startActivityForResult(intent, 1001);
			}

		});
		shareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(ScheduleAddNew.this,ChoosePersonOrGroup.class);
				intent.putExtra("checkPerson",checkedPersons);
				intent.putExtra("canNoChoose",true);
				startActivityForResult(intent, 1001);
			}
		});
		ImageButton backbtn = (ImageButton) findViewById(R.id.btn_back);
		backbtn.setOnTouchListener(ToolHelper.TouchDark);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleAddNew.this.finish();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Name, start, end and address must be non-empty, checked in that order, and only
				// the first missing field is reported.
				if(nameText.getText().toString().equals("")){
					Toast.makeText(ScheduleAddNew.this, "请填写日程名称！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(startTimeText.getText().toString().equals("")){
					Toast.makeText(ScheduleAddNew.this, "请填写日程开始时间！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(endTimeText.getText().toString().equals("")){
					Toast.makeText(ScheduleAddNew.this, "请填写日程结束时间！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(addressText.getText().toString().equals("")){
					Toast.makeText(ScheduleAddNew.this, "请填写日程地点！", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					Calendar startTime = Calendar.getInstance();
					Calendar nowTime = Calendar.getInstance();
					// Both times are parsed with ToolHelper.dateFormater7. On a ParseException the
					// trace is printed and the time checks are skipped, so submission continues
					// past this block.
					startTime.setTime(ToolHelper.dateFormater7.get().parse(startTimeText.getText().toString()));
					if (!endTimeText.getText().toString().isEmpty()) {
						Calendar endTime = Calendar.getInstance();
						endTime.setTime(ToolHelper.dateFormater7.get().parse(endTimeText.getText().toString()));
						// An end time before the start is rejected first; otherwise an end time
						// already in the past is rejected as an expired schedule.
						if (endTime.before(startTime)) {
							Toast.makeText(ScheduleAddNew.this, "结束时间不能早于开始时间！", Toast.LENGTH_SHORT).show();
							return;
						} else if (endTime.before(nowTime)) {
							Toast.makeText(ScheduleAddNew.this, "不能新建过期日程！", Toast.LENGTH_SHORT).show();
							return;
						}
					} else {
						if (startTime.before(nowTime)) {
							Toast.makeText(ScheduleAddNew.this, "不能新建过期日程！", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// The guard sits after validation, so a rejected form never sets isAdding and the
				// user can correct it and press again.
				if(isAdding){
					return;
				}else{
					isAdding=true;
				}
				ScheduleAddModel re=new ScheduleAddModel();
				re.ID=scheduleID;
				re.name=nameText.getText().toString();
				// For "year-MM-dd HH:mm" text with a four-digit year, substring(0, 10) is the date
				// part and substring(11) is "HH:mm", skipping the space at index 10.
				re.date=startTimeText.getText().toString().substring(0, 10);
				re.time=startTimeText.getText().toString().substring(11);
				re.address=addressText.getText().toString();
				re.sharePerson=checkedPersons;
				re.info=infoText.getText().toString();
				re.other=otherText.getText().toString();
				re.kind=(String) kindSpinner.getSelectedItem();
				// The reminder lead time is in hours, e.g. day position 2 and hour position 5 give
				// 2*24+5 = 53.
				re.aheadTime=daySpinner.getSelectedItemPosition()*24+hourSpinner.getSelectedItemPosition();
				// A checked box sends 0 and an unchecked one sends 1, which mirrors init, where
				// isRemind 0 ticks the box.
				re.isRemind=checkBox.isChecked()?0:1;
				re.endTime=endTimeText.getText().toString();
				// These listeners are attached when submit is pressed. They move focus from name
				// to address to info on Next or Enter.
				nameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
							addressText.requestFocus();
							return true;
						}
						return false;
					}
				});
				addressText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_NEXT || (event!=null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER)) {
							infoText.requestFocus();
							return true;
						}
						return false;
					}
				});
				infoText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done on the info field closes the soft keyboard instead of moving focus.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							//关闭软键盘
							InputMethodManager imm = (InputMethodManager)
									getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							return true;
						}
						return false;
					}
				});
				Intent intent=getIntent();
				String jsonStr =intent.getStringExtra("jsonStr");
				String scheduleString=intent.getStringExtra("schedule");
				// When editing, the schedule is parsed again only to copy its modifiable flag into
				// the model; a parse failure prints the trace and leaves the model's default.
				if((jsonStr != null && !jsonStr.isEmpty()) || (scheduleString != null && !scheduleString.isEmpty())){
					ScheduleDetail sd;
					try {
						if (jsonStr != null && !jsonStr.isEmpty()) {
							JSONObject jsonObject = new JSONObject(jsonStr);
							sd = new ScheduleDetail(jsonObject,getString(R.string.server_web_root));

						} else {
							sd = (ScheduleDetail) ScheduleDetail.readObject(scheduleString);
						}
						re.modifiable = sd.getModifiable();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The upload runs off the UI thread; results come back through
				// AddScheduleTask.onPostExecute.
				new AddScheduleTask().execute(re);
			}
		});
		// The kind download starts before the fields are filled. Its onPostExecute parses the
		// Intent again to preselect the schedule's kind once the list exists.
		new DownScheduleKindListTask().execute();
		Intent intent=getIntent();
		String jsonStr =intent.getStringExtra("jsonStr");
		String scheduleString=intent.getStringExtra("schedule");
		// A non-empty "jsonStr" takes precedence over "schedule", the same rule used on submit and
		// in the kind task.
		if((jsonStr != null && !jsonStr.isEmpty()) || (scheduleString != null && !scheduleString.isEmpty())){
			try {
				ScheduleDetail sd;
				if (jsonStr != null && !jsonStr.isEmpty()) {
					JSONObject jsonObject = new JSONObject(jsonStr);
					sd = new ScheduleDetail(jsonObject,getString(R.string.server_web_root));

				} else {
					sd= (ScheduleDetail) ScheduleDetail.readObject(scheduleString);
				}
				scheduleID=sd.getID();
				nameText.setText(sd.getTitle());
				if (sd.getDate() != null) {
					// The start field is rebuilt from the first ten characters of the stored date
					// plus the separate schedule time, giving the shape that submit slices.
					startTimeText.setText(sd.getDate().substring(0, 10) + " " + sd.getScheduleTime());
				}
				// The literal string "null" is treated like a missing end time, so the default end
				// value stays.
				if (sd.getEndTime() != null && !sd.getEndTime().isEmpty() && !sd.getEndTime().equals("null")) {
					endTimeText.setText(sd.getEndTime());
				}
					// A non-zero isRemind means a reminder is set, so its days and hours are
					// restored; zero ticks the box instead.
					if(sd.getIsRemind()!=0){
						String time=sd.getRemindTime();
						String day="0";
						String hour="0";
						// The first run of digits in the remind text is taken as days and the
						// second as hours, e.g. digit runs "1" then "6" select day 1 and hour 6.
						// Missing runs keep "0".
						Pattern p=Pattern.compile("([\\d]+)");
						Matcher m = p.matcher(time);
						try {
							if (m.find()) {
								day = m.group(1);
							}
							if (m.find()) {
								hour = m.group(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						hourSpinner.setSelection(Integer.parseInt(hour));
						daySpinner.setSelection(Integer.parseInt(day));
					}else{
						checkBox.setChecked(true);
					}

				addressText.setText(sd.getAddress());
				shareText.setText(sd.getSharedPersons());
				String info =sd.getInfo();
				// An info value of the string "null" is shown as an empty field.
				infoText.setText(info.equals("null")?"":info);
				// Restoring the IDs lets the chooser reopen with the current share list and lets
				// an unchanged form resend it.
				checkedPersons = sd.getSharedPersonIDs();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1001:
				if (resultCode == RESULT_OK) {
					// The chooser returns its selection as an array of ColleagueListItem under
					// "chooseList".
					Object[] chooseArray=(Object[]) data.getSerializableExtra("chooseList");
					if(chooseArray.length>0){
						StringBuilder stringBuilder=new StringBuilder();
						StringBuilder stringBuilder1=new StringBuilder();
						for(Object object:chooseArray){
							ColleagueListItem colleagueListItem =(ColleagueListItem)object;
							stringBuilder.append(colleagueListItem.getName());
							stringBuilder.append("、");
							stringBuilder1.append(colleagueListItem.getUserId());
							stringBuilder1.append(",");
						}
						checkedPersons = stringBuilder1.toString();
						// Names are joined with "、" and the last separator is cut before swapping
						// to commas, e.g. A and B with IDs 3 and 7 show "A,B" while checkedPersons
						// becomes "3,7," with its trailing comma kept.
						shareText.setText(stringBuilder.toString().substring(0, stringBuilder.length() - 1).replaceAll("、", ","));
					}else{
						// An empty selection clears both the shown names and the IDs sent on
						// submit.
						checkedPersons="";
						shareText.setText("");
					}

				}
				break;
			default:
				break;
		}

	}



	/**
	 * Returns -1 when there is no usable network, 0 on a server failure or any exception, and 1
	 * when the server reports Result true.
	 */
	class AddScheduleTask extends AsyncTask<ScheduleAddModel,Void,Integer>{
		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits on this screen until onPostExecute
			// dismisses it.
			mainPd = new ProgressDialog(ScheduleAddNew.this);
			mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mainPd.setMessage("正在加载数据，请稍候...");
			mainPd.setCancelable(false);// 设置是否可以通过点击Back键取消
			mainPd.show();
		}
		@Override
		protected Integer doInBackground(ScheduleAddModel... re) {
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取网络状态
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info==null){
				return -1;
			}
			String strType = info.getTypeName();
			// Only a connected network whose type name is wifi, mobile or cellular (any case)
			// counts as usable; anything else returns -1 without a request.
			if (!info.isConnected()||!(strType.toLowerCase().equals("wifi")||strType.toLowerCase().equals("mobile")||strType.toLowerCase().equals("cellular"))) {// 网络未连接
				return -1;
			}else{
				try {
					return uploadSchedule(re[0]);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in the request or in parsing the reply is reported as a server
					// failure.
					return 0;
				}
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// isAdding is reset before the result is shown, so after either failure message the
			// user can press submit again.
			isAdding=false;
			mainPd.dismiss();
			switch (result) {
				case -1:
					Toast.makeText(ScheduleAddNew.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
					break;
				case 0:
					Toast.makeText(ScheduleAddNew.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// scheduleID still being "0" means this was a new schedule rather than an
					// edit.
					if(scheduleID.equals("0")){
						Toast.makeText(ScheduleAddNew.this, "添加成功！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ScheduleAddNew.this, "修改成功！", Toast.LENGTH_SHORT).show();
					}
					// On success the reminder service is restarted so it sees the changed
					// schedule, the result is set to RESULT_OK for the caller, and the screen
					// closes.
					ScheduleRemindService.restartRemindService(getApplication());
					OfflineMsgHelper.updateWorkModuleNum(ScheduleAddNew.this, 4, 3);
					OfflineMsgHelper.updateHomePageNum(ScheduleAddNew.this, 4, 3);
					setResult(Activity.RESULT_OK);
					ScheduleRemindService.restartRemindService(ScheduleAddNew.this);
					finish();
					break;
				default:
			}
		};
	}
	/**
	 * Returns null when no usable network exists, and an empty list on an exception or an
	 * unsuccessful reply; onPostExecute shows a different message for each.
	 */
	class DownScheduleKindListTask extends AsyncTask<Void,Void,List<String>>{
		@Override
		protected List<String> doInBackground(Void... params) {
			ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// 获取网络状态
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if(info==null){
				return null;
			}
			String strType = info.getTypeName();
			if (!info.isConnected()||!(strType.toLowerCase().equals("wifi")||strType.toLowerCase().equals("mobile")||strType.toLowerCase().equals("cellular"))) {// 网络未连接
				return null;
			}else{
				try {
					return downScheduleKindList();
				} catch (Exception e) {
					e.printStackTrace();
					return new ArrayList<String>();
				}
			}
		}
		@Override
		protected void onPostExecute(List<String> result) {
			if (result==null) {
				Toast.makeText(ScheduleAddNew.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
			}else{
				if(result.isEmpty()){
					Toast.makeText(ScheduleAddNew.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
				}else{
					// The list is kept in kindList so the preselection loop below can search it by
					// position.
					kindList=result;
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							ScheduleAddNew.this, android.R.layout.simple_spinner_item, result);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					kindSpinner.setAdapter(adapter);
					kindSpinner.setOnItemSelectedListener(ScheduleAddNew.this);
					Intent intent = getIntent();
					String jsonStr =intent.getStringExtra("jsonStr");
					String scheduleString=intent.getStringExtra("schedule");
					if((jsonStr != null && !jsonStr.isEmpty()) || (scheduleString != null && !scheduleString.isEmpty())){
						ScheduleDetail sd;
						try {
							if (jsonStr != null && !jsonStr.isEmpty()) {
								JSONObject jsonObject = new JSONObject(jsonStr);
								sd = new ScheduleDetail(jsonObject,getString(R.string.server_web_root));

							} else {
								sd = (ScheduleDetail) ScheduleDetail.readObject(scheduleString);
							}
							// The kind is matched by comparing the downloaded text with the
							// schedule's getDicID(). With no match, the spinner stays on the
							// adapter's default first item.
							for (int i = 0; i < kindList.size(); i++) {
								if (kindList.get(i).equals(sd.getDicID())) {
									kindSpinner.setSelection(i);
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						// A new schedule starts on the first kind in the list.
						kindSpinner.setSelection(0);
					}
				}
			}
		};
	}
	// 上传日程数据
	private int uploadSchedule(ScheduleAddModel scheduleModel) throws Exception {
		// The URL carries the client access key and the current user ID as query parameters; the
		// schedule itself goes in the POST body.
		String requestUrl = ConfigHelper.getServerWebRoot(this) + getString(R.string.server_add_schedule_handler) + "?key="
				+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId();
		URL url = new URL(requestUrl);
		HttpURLConnection conn;
		if (ConfigHelper.getUseHttps(this)){

			if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
				ToolHelper.trustAllHosts();
			}
			HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
			if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
				httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			}
			conn = httpsConn;
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}

		// The timeout resources are read as whole seconds and multiplied by 1000 because
		// HttpURLConnection takes milliseconds.
		conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
		conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
		conn.setDoInput(true);// 允许输入流
		conn.setDoOutput(true);// 允许输出流
		conn.setUseCaches(false);// 不允许使用缓存

		conn.setRequestMethod("POST");// 请求方式
		// The body is one multipart part named "AddScheduleParam" whose content is the model's
		// JSON, closed by end_data with the same boundary plus "--".
		String BOUNDARY = "+++++";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		StringBuilder sb = new StringBuilder();
		sb.append("--").append(BOUNDARY).append("\r\n").append("Content-Disposition: form-data; name=\"")
				.append("AddScheduleParam").append("\";").append("\r\n").append("\r\n").append(scheduleModel.toJson());
		// Both the body and the closing boundary are encoded as UTF-8 so that non-ASCII text in
		// the JSON arrives intact.
		byte[] reqData = sb.toString().getBytes("UTF-8");

		byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 结尾

		// The request must be fully written and its stream closed before getResponseCode, which
		// waits for the server's reply.
		conn.connect();
		OutputStream os = null;
		try {
			os = conn.getOutputStream();
			os.write(reqData);
			os.write(end_data);
			os.flush();
		} finally {
			DownloadHelper.safeClose(os);
		}
		// For an HTTP error status, HttpURLConnection.getInputStream throws an IOException, which
		// AddScheduleTask turns into result 0.
		int responseCode = conn.getResponseCode();
		String result;
		InputStream is = null;
		try {
			is = conn.getInputStream();
			// getContentLength returns -1 when the length is unknown, so the buffer starts at 1024
			// bytes and grows as the data is written.
			ByteArrayOutputStream infos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			byte[] data = new byte[1024];
			int len = 0;
			while ((len = is.read(data)) > 0) {
				infos.write(data, 0, len);
			}
			result = new String(infos.toByteArray(), "UTF-8");
		} finally {
			DownloadHelper.safeClose(is);
		}
		JSONObject jsonObject = new JSONObject(result);
		int state = 0;
		// The state is 1 only if the status is HTTP 200 and the JSON field "Result" is true; every
		// other case leaves 0.
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String strResult = jsonObject.getBoolean("Result") ? "true" : "false";
			if (strResult.equals("true")) {
				state = 1;
			} else {
				state = 0;
			}
		}
		return state;
	}

	// 下载日程类型
	private List<String> downScheduleKindList() throws Exception {
		// Returns the kind names in server order. The list is empty when the status is not 200 or
		// "Result" is false, which the task reports as a server failure.
		List<String> kindList=new ArrayList<String>();
		String requestUrl = ConfigHelper.getServerWebRoot(this) + getString(R.string.server_down_schedule_kind_list_handler) + "?key="
				+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId();
		URL url = new URL(requestUrl);
		HttpURLConnection conn;
		if (ConfigHelper.getUseHttps(this)){

			if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
				ToolHelper.trustAllHosts();
			}
			HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
			if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
				httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			}
			conn = httpsConn;
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
		conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
		conn.setDoInput(true);// 允许输入流
		conn.setDoOutput(true);// 允许输出流
		conn.setUseCaches(false);// 不允许使用缓存

		conn.setRequestMethod("POST");// 请求方式
		String BOUNDARY = "+++++";
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

		StringBuilder sb = new StringBuilder();
		// The single part is named "downScheduleKindList" and carries that same text as its value;
		// no user data is sent apart from the key and uid in the URL.
		sb.append("--").append(BOUNDARY).append("\r\n").append("Content-Disposition: form-data; name=\"")
				.append("downScheduleKindList").append("\";").append("\r\n").append("\r\n").append("downScheduleKindList");

		byte[] reqData = sb.toString().getBytes("UTF-8");

		byte[] end_data = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");// 结尾

		conn.connect();
		OutputStream os = null;
		try {
			os = conn.getOutputStream();
			os.write(reqData);
			os.write(end_data);
			os.flush();
		} finally {
			DownloadHelper.safeClose(os);
		}
		int responseCode = conn.getResponseCode();
		String result;
		InputStream is = null;
		try {
			is = conn.getInputStream();
			// Same buffering as in uploadSchedule: at least 1024 bytes, or the declared content
			// length when it is larger.
			ByteArrayOutputStream infos = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
			byte[] data = new byte[1024];
			int len = 0;
			while ((len = is.read(data)) > 0) {
				infos.write(data, 0, len);
			}
			result = new String(infos.toByteArray(), "UTF-8");
		} finally {
			DownloadHelper.safeClose(is);
		}
		JSONObject jsonObject = new JSONObject(result);
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String strResult = jsonObject.getBoolean("Result") ? "true" : "false";
			if (strResult.equals("true")) {
				// Each entry's "V_Text" string becomes one spinner item; these texts are also what
				// the kind preselection compares with getDicID().
				JSONArray jsonArray = jsonObject.getJSONArray("ScheduleKindList");
				for (int i = 0; i < jsonArray.length(); i++) {
					String kind = jsonArray.getJSONObject(i).getString("V_Text");
					kindList.add(kind);
				}
			}
		}
		return kindList;
	}
	/**
	 * Called for all three spinners; it paints the shown item black each time a selection is made.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {
		((TextView) view).setTextColor(Color.BLACK);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
