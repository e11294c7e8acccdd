/*
 * Builds and publishes an announcement from an Android screen, and can then text its recipients
 * from the device. On create, an AnnounceTask fetches the announcement kinds that fill the
 * spinner. The two recipient pickers report back through onActivityResult under request codes 1001
 * (share list) and 1002 (SMS list), filling comma-terminated id strings and phone lists held in
 * fields. Submit checks the title and body, then either runs SmsTask to resolve SMS recipients
 * before the confirm dialog or opens the dialog directly. Confirming posts getParam's JSON through
 * a second AnnounceTask, whose success branch broadcasts, sends the texts and finishes with a
 * result.
 */
package net.pelvonia.android.work.announce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;
import net.pelvonia.switchbutton.SwitchButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增通知公告
 */
public class AnnounceAdd extends BaseActivity implements AdapterView.OnItemSelectedListener {

	private EditText etTitle;
	private EditText etInfo;
	private EditText etShare;
	private ImageView ivShare;
	private SwitchButton sbSms;
	private EditText etShareSMS;
	private ImageView ivShareSMS;
	private CheckBox messageCheck;
	private LinearLayout allLayout;
	private LinearLayout allPersonsLayout;
	private LinearLayout noLayout;
	private TextView yesTipsText;
	private TextView yesPersonsText;
	private TextView noTipsText;
	private TextView noPersonsText;
	private TextView tipsText;
	private TextView personsText;

	/**
	 * Comma-terminated user ids chosen in the share picker, e.g. "12,15,"; empty means no explicit
	 * choice, which later switches the SMS and broadcast code to their fallbacks.
	 */
	private String checkedPersons = "";

	/**
	 * Every id picked in the SMS picker, with or without a usable phone; when empty, SmsTask
	 * derives the recipients itself.
	 */
	private String checkedPersonsSMS = "";

	/**
	 * Ids whose phone is exactly 11 characters; getParam strips the trailing comma before sending
	 * it as smsPersons.
	 */
	private String checkedPersonsSMSHasNum = "";

	/**
	 * Same phone-bearing subset but taken from the share picker; SmsTask copies it in when no
	 * SMS-specific choice exists.
	 */
	private String checkedPersonsSMSHasNumAll = "";

	/**
	 * Numbers that sendSmsToUser texts; its size also sets the "sms" flag in getParam and the
	 * count shown in the confirm dialog.
	 */
	ArrayList<String> sendToPhone = new ArrayList<String>();

	/**
	 * Numbers gathered by the share picker, copied into sendToPhone by SmsTask when the SMS picker
	 * was not used.
	 */
	ArrayList<String> sendToPhoneAll = new ArrayList<String>();

	private Spinner typeSpinner;
	/**
	 * Server codes parallel by index to the spinner labels; getParam sends the selected position
	 * rather than a value from this list.
	 */
	private List<Integer> typeIntList;
	/**
	 * Written on the background thread by doAnnounceTask from the server reply and read afterwards
	 * in onPostExecute.
	 */
	private String announceId;

	private boolean isGroupAnnounce = false;//是否为群组公告
	private String groupId;//群组id
	private int notifyId;//通知id

	private boolean sendMessage = false;

	/**
	 * Selects picker and SMS behaviour: 0 is the general case, 1 the department case, 2 the group
	 * case; getParam forces it to 0 or 2 before publishing.
	 */
	int type = 0;
	/**
	 * Last spinner position seen; starts at 0 so the first selection callback at position 0 does
	 * not reset the share choice.
	 */
	int kind = 0;

	/**
	 * Shared by both task classes; each onPostExecute dismisses whichever dialog was assigned
	 * last.
	 */
	ProgressDialog mainPd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_announce_add);
		// Pans the window for the keyboard and keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ImageButton btnback = (ImageButton) findViewById(R.id.btn_back);
		btnback.setOnTouchListener(ToolHelper.TouchDark);
		btnback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		typeSpinner = (Spinner) findViewById(R.id.spinner);
		// The task's constructor calls execute, so creating it starts the request; kind "TypeList"
		// also means no progress dialog is shown.
		new AnnounceTask("TypeListParam", "TypeList");

		findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});

		etTitle = (EditText)findViewById(R.id.et_announce_title);
		etInfo = (EditText)findViewById(R.id.et_announce_info);
		etShare = (EditText)findViewById(R.id.tv_share);
		// Shared by the share field, its icon and the selected-persons row; only type 0 opens the
		// picker, seeded with the current choice, while types 1 and 2 show a toast.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(type == 0) {
					Intent intent = new Intent(AnnounceAdd.this, ChoosePersonOrGroup.class);
					intent.putExtra("checkPerson",checkedPersons);
					intent.putExtra("canNoChoose",true);
					startActivityForResult(intent, 1001);
				}else if(type == 1 || type == 2){
					Toast.makeText(AnnounceAdd.this, "不可更改！", Toast.LENGTH_SHORT).show();
				}
			}
		};

		etShare.setOnClickListener(listener);
		ivShare = (ImageView)findViewById(R.id.iv_share);
		ivShare.setOnClickListener(listener);

		sbSms = (SwitchButton)findViewById(R.id.sb_sms);
		sbSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					initSms();
				}else{
					hideSms();
				}
			}
		});
		etShareSMS = (EditText)findViewById(R.id.tv_sms_share);
		ivShareSMS = (ImageView)findViewById(R.id.iv_sms_share);
		// Builds the SMS picker request from the current type; each case decides which people the
		// picker offers before request code 1002 is launched.
		View.OnClickListener smsListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					Intent intent = new Intent(AnnounceAdd.this, ChoosePersonOrGroup.class);
					switch (type) {
						case 0:
							intent.putExtra("allPersons", checkedPersons);
							// split drops trailing empty strings, so "12,15," gives 2 entries;
							// showAll is set only for 1 to 10 chosen ids.
							if (checkedPersons != null && !checkedPersons.isEmpty() && checkedPersons.split(",").length < 11) {
								intent.putExtra("showAll", true);
							}
							break;
						case 1:
							//部门
							if (!(checkedPersons == null || checkedPersons.isEmpty())){
								intent.putExtra("allPersons", checkedPersons);
							} else {
								// With no explicit share choice, the department case offers every
								// colleague of the current user's department as a comma-terminated
								// id list.
								List<ColleagueInfo> infos = DBManager.getInstance(AnnounceAdd.this).queryColleagueByGroupId(CurrentUser.getUserDepId());
								String persons = "";
								for (ColleagueInfo info:infos){
									persons += info.userId+",";
								}
								intent.putExtra("allPersons", persons);
							}
							intent.putExtra("showAll", true);
							intent.putExtra("showMyGroup", false);
							break;
						case 2:
							//群组
							if (!isGroupAnnounce || groupId == null
									|| groupId.isEmpty()) {
								return;
							}
							intent.putExtra("groupId", groupId);
							intent.putExtra("showAll", true);
							intent.putExtra("showMyGroup", false);
							break;
						default:
							return;
					}
					// The existing SMS choice is passed so the picker can start from it; code 1002
					// routes the answer to the SMS branch of onActivityResult.
					intent.putExtra("checkPerson",checkedPersonsSMS);
					intent.putExtra("canNoChoose",true);
					startActivityForResult(intent, 1002);
				}catch (Exception e){

				}

			}
		};
		etShareSMS.setOnClickListener(smsListener);
		ivShareSMS.setOnClickListener(smsListener);
		allLayout = (LinearLayout)findViewById(R.id.ll_all);
		allPersonsLayout = (LinearLayout)findViewById(R.id.ll_all_persons);
		noLayout = (LinearLayout)findViewById(R.id.ll_no);
		yesTipsText = (TextView)findViewById(R.id.tv_yes_tips);
		yesPersonsText = (TextView)findViewById(R.id.tv_yes_persons);
		noTipsText = (TextView)findViewById(R.id.tv_no_tips);
		noPersonsText = (TextView)findViewById(R.id.tv_no_persons);
		tipsText = (TextView)findViewById(R.id.tv_tips);
		personsText = (TextView)findViewById(R.id.tv_persons);
		// Tapping the SMS summary reopens the SMS picker, and tapping the share summary reopens
		// the share picker.
		allLayout.setOnClickListener(smsListener);
		allPersonsLayout.setOnClickListener(listener);

		messageCheck = (CheckBox)findViewById(R.id.cb_massage);

		//intent处理
		if(getIntent().hasExtra("NotifyId")){
			notifyId = getIntent().getIntExtra("NotifyId",0);
			if (notifyId != 0) {
				TextView tvType = (TextView) findViewById(R.id.tv_type);
				tvType.setVisibility(View.VISIBLE);
				typeSpinner.setVisibility(View.GONE);
				CustomGroupInfo groupInfo = DBManager.getInstance(this).queryCustomGroupByNotifyId(notifyId);
				if (groupInfo != null) {
					etShare.setText(groupInfo.groupName);
					groupId = groupInfo.groupId;
					if (groupId != null && !groupId.isEmpty()) {
						isGroupAnnounce = true;
						type = 2;
					}
				}
				ivShare.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Runs when the switch turns on and when the SMS picker returns nothing, leaving the SMS
	 * inputs visible but empty.
	 */
	private void initSms(){
		showSms();
		clearSms();
	}

	/**
	 * Runs when the share picker returns nothing and when the spinner kind changes, returning the
	 * share area to its unselected look.
	 */
	private void initSelected(){
		etShare.setText("");
		etShare.setVisibility(View.VISIBLE);
		ivShare.setVisibility(View.VISIBLE);
		allPersonsLayout.setVisibility(View.GONE);
		checkedPersons = "";
		if (sbSms.isChecked()) {
			sbSms.toggle(true);
		}
	}

	private void showSms() {
		etShareSMS.setVisibility(View.VISIBLE);
		ivShareSMS.setVisibility(View.VISIBLE);
	}
	private void hideSms() {
		etShareSMS.setVisibility(View.GONE);
		ivShareSMS.setVisibility(View.GONE);
		clearSms();
	}

	/**
	 * Clears only the SMS picker's state; sendToPhoneAll and checkedPersonsSMSHasNumAll belong to
	 * the share picker and survive.
	 */
	private void clearSms(){
		allLayout.setVisibility(View.GONE);
		checkedPersonsSMS = "";
		checkedPersonsSMSHasNum = "";
		sendToPhone.clear();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Share picker result: items are cast to ColleagueListItem and a phone counts only at
		// exactly 11 characters, e.g. Ann with a phone and Bo without give checkedPersons "a,b,"
		// and checkedPersonsSMSHasNumAll "a,".
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				// A result other than RESULT_OK leaves all state as it was; on RESULT_OK the
				// chooseList extra is read without a null check.
				Object[] chooseList = (Object[]) data.getSerializableExtra("chooseList");
				sendToPhoneAll.clear();
				if (chooseList.length > 0) {
					StringBuilder person = new StringBuilder();
					StringBuilder personID = new StringBuilder();
					StringBuilder personIDHasPhone = new StringBuilder();
					for(Object chosen:chooseList){
						ColleagueListItem item = (ColleagueListItem) chosen;
						person.append(item.getName()).append("、");
						personID.append(item.getUserId()).append(",");
						if(item.getPhone() != null && item.getPhone().length() == 11){
							sendToPhoneAll.add(item.getPhone());
							personIDHasPhone.append(item.getUserId()).append(",");
						}
					}
					checkedPersonsSMSHasNumAll = personIDHasPhone.toString();
					checkedPersons = personID.toString();
					etShare.setVisibility(View.INVISIBLE);
					ivShare.setVisibility(View.INVISIBLE);
					tipsText.setText(String.format(Locale.getDefault(),"已选择%d人：",chooseList.length));
					// Removes the final "、" separator; the list is non-empty here, so there is at
					// least one to remove.
					person.delete(person.length()-1,person.length());
					personsText.setText(person.toString());
					allPersonsLayout.setVisibility(View.VISIBLE);
					// A new share list turns the SMS switch off when it is on.
					if (sbSms.isChecked()) {
						sbSms.toggle(true);
					}
				} else {
					initSelected();
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				Object[] chooseList = (Object[]) data.getSerializableExtra("chooseList");
				// SMS picker result, split by usable phone: with 3 picked and 2 having
				// 11-character phones, the tips read 2 to remind and noLayout lists the third.
				sendToPhone.clear();
				if (chooseList.length > 0) {
					StringBuilder yesPerson = new StringBuilder();
					StringBuilder noPerson = new StringBuilder();
					StringBuilder personID = new StringBuilder();
					StringBuilder personIDHasPhone = new StringBuilder();
					for (Object chosen : chooseList) {
						ColleagueListItem item = (ColleagueListItem) chosen;
						personID.append(item.getUserId()).append(",");
						if (item.getPhone() != null && item.getPhone().length() == 11) {
							sendToPhone.add(item.getPhone());
							yesPerson.append(item.getName()).append("，");
							personIDHasPhone.append(item.getUserId()).append(",");
						} else {
							noPerson.append(item.getName()).append("，");
						}
					}
					checkedPersonsSMS = personID.toString();
					checkedPersonsSMSHasNum = personIDHasPhone.toString();
					etShareSMS.setVisibility(View.INVISIBLE);
					ivShareSMS.setVisibility(View.INVISIBLE);
					// With nobody reachable, yesPersonsText is hidden so no separator deletion
					// runs on an empty builder.
					if (sendToPhone.size() > 0) {
						yesTipsText.setText(String.format(Locale.getDefault(),"即将提醒（共%d人）：", sendToPhone.size()));
						yesPerson.delete(yesPerson.length() - 1, yesPerson.length());
						yesPersonsText.setText(yesPerson.toString());
						yesPersonsText.setVisibility(View.VISIBLE);
					} else {
						yesTipsText.setText("即将提醒（共0人）。");
						yesPersonsText.setVisibility(View.GONE);
					}
					// Shown only when some picked people lack a usable phone; the count is the
					// list length minus reachable numbers.
					if (sendToPhone.size() < chooseList.length) {
						noTipsText.setText(String.format(Locale.getDefault(),"无手机号（共%d人）：", chooseList.length - sendToPhone.size()));
						noPerson.delete(noPerson.length() - 1, noPerson.length());
						noPersonsText.setText(noPerson.toString());
						noLayout.setVisibility(View.VISIBLE);
					} else {
						noLayout.setVisibility(View.GONE);
					}
					allLayout.setVisibility(View.VISIBLE);
				} else {
					// An empty SMS choice resets the SMS area while the switch stays on.
					initSms();
				}
			}
		}
	}

	/**
	 * Title and body must be non-empty; with SMS on, SmsTask resolves recipients first and opens
	 * the confirm dialog itself when it finishes.
	 */
	private void submit(){
		if(etTitle.getText().toString().equals("")){
			Toast.makeText(this, "通知公告标题不能为空！", Toast.LENGTH_SHORT).show();
		}else if(etInfo.getText().toString().equals("")){
			Toast.makeText(this, "通知公告内容不能为空！", Toast.LENGTH_SHORT).show();
		}else if(sbSms.isChecked()){
			new SmsTask();
		}else{
			showDialog(AnnounceAdd.this);
		}
	}

	/**
	 * The message adds the number of texts when SMS is on; the neutral button only closes the
	 * dialog, and parameters are built when the positive button is pressed.
	 */
	private void showDialog(Context context){
		String msg;
		if(sbSms.isChecked()){
			msg = "发布后无法撤销，请谨慎操作。"
					+"\n\n（提示：将发送短信["+sendToPhone.size()+"]条！）";
		}else {
			msg = "发布后无法撤销，请谨慎操作。";
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setIcon(R.drawable.icon);
		alertDialog.setTitle("确定发布通知公告？");
		alertDialog.setMessage(msg);
		alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new AnnounceTask(getParam(), "AddAnnounce");
			}
		});
		alertDialog.setNeutralButton("取消", null);
		alertDialog.show();
	}
	/**
	 * Besides building the request JSON, sets type to 0 or 2 from isGroupAnnounce, which
	 * onPostExecute later uses for the broadcast and SMS wording; newlines become "<br>", and on a
	 * JSON error the object built so far is returned.
	 */
	public String getParam()
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("Title", etTitle.getText().toString());
			jsonObject.put("Info", etInfo.getText().toString().replaceAll("\n","<br>"));
			if (!isGroupAnnounce) {
				type = 0;
				jsonObject.put("Type", typeSpinner.getSelectedItemPosition());
				jsonObject.put("ShareMan", checkedPersons);
			} else {
				jsonObject.put("groupid", groupId);
				type = 2;
			}
			// The "sms" flag depends only on having numbers, while smsPersons is added only when
			// the SIM is also ready.
			jsonObject.put("sms",sendToPhone.size()>0);
			if(sendToPhone.size() > 0 && SIMCardReady()){
				if (checkedPersonsSMSHasNum.endsWith(",")) {
					// Strips the trailing comma, e.g. "12,15," becomes "12,15"; the field itself
					// is changed, so a later confirm sees the stripped form.
					checkedPersonsSMSHasNum = checkedPersonsSMSHasNum.substring(0, checkedPersonsSMSHasNum.length() - 1);
				}
				jsonObject.put("smsPersons",checkedPersonsSMSHasNum);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	private boolean SIMCardReady() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Refills sendToPhone and checkedPersonsSMSHasNum from the local database by code range: below
	 * the public id means one user, equal means everyone but the sender, below the team start id
	 * means a department by notify id, otherwise a custom group. Branches are tested in order, so
	 * each later range excludes the earlier ones; no match leaves both empty.
	 */
	private void setSmsUser(int code){
		int publicCode = Integer.parseInt(getString(R.string.app_public_message_id));
		sendToPhone.clear();
		checkedPersonsSMSHasNum = "";
		if(code < publicCode && code >=0){
			ColleagueInfo info = DBManager.getInstance(this).queryColleagueByUserId(code);
			if(info == null){
				return;
			}
			// cellPhone is dereferenced directly; empty or non-11-character numbers leave this
			// user without a text.
			if(info.cellPhone.equals("") || info.cellPhone.length() != 11){
				return;
			}
			sendToPhone.add(info.cellPhone);
			checkedPersonsSMSHasNum += info.userId+",";
		}else if(code == publicCode){
			List<ColleagueInfo> infos = DBManager.getInstance(this).queryAllColleague();
			for (ColleagueInfo info:infos){
				// The sender is skipped by comparing ids as strings.
				if(String.valueOf(info.userId).equals(CurrentUser.getUserId()) || info.cellPhone.equals("") || info.cellPhone.length() != 11){
					continue;
				}
				sendToPhone.add(info.cellPhone);
				checkedPersonsSMSHasNum += info.userId+",";
			}
		}else if(code < Integer.parseInt(getString(R.string.app_team_message_start_id))){
			DepartmentInfo info = DBManager.getInstance(this).queryDepartmentByNotifyId(code);
			if(info != null) {
				List<ColleagueInfo> infos = DBManager.getInstance(this).queryColleagueByGroupId(info.groupId);
				for (ColleagueInfo colleagueInfo : infos) {
					if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) {
						continue;
					}
					sendToPhone.add(colleagueInfo.cellPhone);
					checkedPersonsSMSHasNum += colleagueInfo.userId+",";
				}
			}
		}else if(code > 0){
			CustomGroupInfo info = DBManager.getInstance(this).queryCustomGroupByNotifyId(code);
			if(info != null) {
				List<ColleagueInfo> infos = DBManager.getInstance(this).queryColleagueByCustomGroupId(info.groupId);
				for (ColleagueInfo colleagueInfo : infos) {
					if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) {
						continue;
					}
					sendToPhone.add(colleagueInfo.cellPhone);
					checkedPersonsSMSHasNum += colleagueInfo.userId+",";
				}
			}
		}
	}

	/**
	 * Does nothing unless the switch is on and numbers exist; texts over 70 characters, the
	 * single-message limit for UCS-2 SMS, are split with divideMessage and each part is sent to
	 * each number with no sent or delivery intents.
	 */
	private void sendSmsToUser(String msg){

		if (sbSms.isChecked()) {
			if (sendToPhone.size() == 0) {
				return;
			}
			SmsManager smsM = SmsManager.getDefault();
			if (msg.length() > 70) {
				List<String> texts = smsM.divideMessage(msg);
				for (String phoneStr : sendToPhone) {
					for (String text : texts) {
						smsM.sendTextMessage(phoneStr, null, text, null, null);
					}
				}
			} else {
				for (String phoneStr : sendToPhone) {
					smsM.sendTextMessage(phoneStr, null, msg, null, null);
				}
			}
		}
	}

	/**
	 * Registered only after the type list arrives; the cast relies on simple_spinner_item being a
	 * TextView, and a change of position clears the share choice.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		((TextView) view).setTextColor(Color.BLACK);
		if (kind != position) {
			kind = position;
			initSelected();
		}
	}

	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	/**
	 * Only type 2 maps to the group label; every other value, including 1, gets the general
	 * announcement label.
	 */
	private String getAnnounceTypeName(int noticeType) {
		switch (noticeType) {
			case 0:
				return "通知公告";
			case 2:
				return "群组公告";
			default:
				return "通知公告";
		}
	}
	/**
	 * resultCode stays -1 when no usable network was found, becomes 0 once a request is attempted,
	 * 1 when the kind list loaded and 2 when an announcement id came back; the lists are filled
	 * only for 1.
	 */
	class ResultSet{
		int resultCode = -1;
		List<String> typeList;
		List<Integer> typeIntList;
	}
	/**
	 * kind is "TypeList" or "AddAnnounce"; the constructor runs execute, and only "AddAnnounce"
	 * shows the progress dialog.
	 */
	class AnnounceTask extends AsyncTask<Void, Void, ResultSet> {

		String announceParam, kind;

		protected AnnounceTask(String param, String k) {
			announceParam = param;
			kind = k;
			execute();
		}

		@Override
		protected void onPreExecute() {
			if(kind.equals("AddAnnounce")) {
				mainPd = new ProgressDialog(AnnounceAdd.this);
				mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mainPd.setMessage("正在提交数据，请稍候...");
				mainPd.show();
			}
		}

		@Override
		protected ResultSet doInBackground(Void... params) {
			return doAnnounceTask(kind);
		}

		@Override
		protected void onPostExecute(ResultSet result) {
			if(mainPd != null) mainPd.dismiss();

			switch(result.resultCode) {
				case 0:
					Toast.makeText(AnnounceAdd.this, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(AnnounceAdd.this,	android.R.layout.simple_spinner_item, result.typeList);
					typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					typeSpinner.setAdapter(typeAdapter);
					typeSpinner.setOnItemSelectedListener(AnnounceAdd.this);
					typeIntList = result.typeIntList;
					break;
				case 2:
					Toast.makeText(AnnounceAdd.this, "发布成功！", Toast.LENGTH_SHORT).show();
					OfflineMsgHelper.updateWorkModuleNum(AnnounceAdd.this, 2, 3);
					OfflineMsgHelper.updateHomePageNum(AnnounceAdd.this,1, 3);
					// Group announcements skip the broadcast; otherwise an empty share list
					// without a group falls back to queryAllColleagueIdExceptSelf, and the command
					// reads like "ReceiveAnnounceTask#57#0".
					if(type != 2) {
						String share = checkedPersons;
						if((share == null || share.equals("")) && type != 2 && (groupId == null || groupId.isEmpty())){
							share = DBManager.getInstance(AnnounceAdd.this).queryAllColleagueIdExceptSelf();
						}
						if(share != null && share.endsWith(",")){
							share = share.substring(0,share.length() - 1);
						}
						if(share == null)share = "";
						OfflineMsgHelper.sendCmdBroadCast(AnnounceAdd.this,
								share,
								"ReceiveAnnounceTask#" + (announceId != null ? announceId : "") + "#" + type);
					}
					// Texts go out only after the server accepted the announcement; a send failure
					// shows a toast but the screen still finishes.
					try {
						String msg = String.format("系统转发：您收到了一条新的%s:【%s】，请登录OA查看！",
								getAnnounceTypeName(type),
								etTitle.getText().toString()
						);
						sendSmsToUser(msg);
					}catch (Exception e){
						Toast.makeText(AnnounceAdd.this, "短信发送失败！", Toast.LENGTH_SHORT).show();
					}
					Intent intent = new Intent();
					intent.putExtra("type", type);
					// Group announcements also hand back a JSON summary, with the body cut to 100
					// characters plus "..." before newlines become "<br>".
					if (isGroupAnnounce) {
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("ArticleType", "GroupAnnounce");
							jsonObject.put("AnnounceId", announceId);
							jsonObject.put("ArticleTitle", etTitle.getText()
									.toString());
							String info = etInfo.getText().toString();
							if (info.length() > 100)
								info = info.substring(0, 100) + "...";
							jsonObject.put("ArticleContent", info.replaceAll("\n","<br>"));
							intent.putExtra("GroupAnnounceJson",
									jsonObject.toString());
						} catch (JSONException e) {
						}
					}
					setResult(RESULT_OK, intent);
					AnnounceAdd.this.finish();
					break;
				default:
					Toast.makeText(AnnounceAdd.this, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
					break;
			}
		}

		/**
		 * Runs on the background thread; an active network that is connected and named wifi,
		 * mobile or cellular is required, otherwise -1 is returned. Inside the try resultCode is 0
		 * first, so any exception yields 0.
		 */
		private ResultSet doAnnounceTask(String kind) {

			ResultSet resultSet = new ResultSet();

			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if(info != null){
				String rspMsg = "";
				String networkName = info.getTypeName();
				if(info.isConnected() && (	networkName.toLowerCase().equals("wifi") ||
						networkName.toLowerCase().equals("mobile") ||
						networkName.toLowerCase().equals("cellular") )) //支持wifi和移动网络，并且网络已连接
				{
					try
					{
						resultSet.resultCode = 0;
						// The body is a single multipart field, AnnounceParam, followed by the
						// closing boundary line.
						final String BOUNDARY = "+++++";

						URL url = new URL(ConfigHelper.getServerWebRoot(AnnounceAdd.this) + getString(R.string.server_download_announce_other_handler) + "?key="
								+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&kind=" + kind);
						HttpURLConnection conn;
						if(ConfigHelper.getUseHttps(AnnounceAdd.this))
						{
							if(!Boolean.parseBoolean(getString(R.string.server_real_https))) ToolHelper.trustAllHosts();
							conn = (HttpsURLConnection)url.openConnection();
							if(!Boolean.parseBoolean(getString(R.string.server_real_https))) ((HttpsURLConnection)conn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY); // 不进行主机名确认
						} else conn = (HttpURLConnection)url.openConnection();
						// Resource values are in seconds and multiplied by 1000 for milliseconds;
						// a non-numeric value throws and ends as result 0.
						conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout))*1000);
						conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout))*1000);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);

						String front = "--"+BOUNDARY+"\r\nContent-Disposition: form-data; name=\"AnnounceParam\";\r\n\r\n" + announceParam;
						byte[] frontBytes = null, endBytes = null;

						frontBytes = front.getBytes("UTF-8");
						endBytes = ("\r\n--"+BOUNDARY+"--\r\n").getBytes("UTF-8");

						conn.connect();

						OutputStream os = null;
						InputStream is = null;
						ByteArrayOutputStream bos = null;
						try
						{
							// The whole body is written and the stream closed before the response
							// is requested.
							os = conn.getOutputStream();
							os.write(frontBytes);
							os.write(endBytes);
							os.flush();
						}
						finally
						{
							DownloadHelper.safeClose(os);
						}

						int ch;
						final int HALF_K = 1024, responseCode;
						// getInputStream throws on an error status, which the outer catch turns
						// into result 0.
						responseCode = conn.getResponseCode();
						try
						{
							is = conn.getInputStream();
							// getContentLength is -1 when unknown, so the buffer starts at no less
							// than 1024 bytes.
							bos = new ByteArrayOutputStream(Math.max(HALF_K, conn.getContentLength()));
							final byte[] btmp = new byte[HALF_K];
							while((ch = is.read(btmp)) > 0) bos.write(btmp, 0, ch);
							rspMsg = bos.toString("UTF-8");
						}
						finally
						{
							DownloadHelper.safeClose(is);
						}

						JSONObject Json = new JSONObject(rspMsg);
						// Both HTTP 200 and a true "Result" are required; otherwise resultCode
						// stays 0.
						if(responseCode == HttpURLConnection.HTTP_OK && Json.getBoolean("Result")) {
							if (kind.equals("TypeList")) {
								resultSet.typeList = new ArrayList<>();
								resultSet.typeIntList = new ArrayList<>();
								JSONArray jsonArray = Json.getJSONArray("AnnounceKindList");
								for (int i = 0; i < jsonArray.length(); i++) {
									resultSet.typeList.add(jsonArray.getJSONObject(i).getString("V_Text"));
									resultSet.typeIntList.add(jsonArray.getJSONObject(i).getInt("V_Code"));
								}
								resultSet.resultCode = 1;
							} else if(kind.equals("AddAnnounce")){
								announceId = Json.getString("AnnounceId");
								// An empty or "0" id keeps resultCode at 0, so the screen reports
								// a server failure.
								if(announceId != null && !announceId.equals("") && !announceId.equals("0")) {
									resultSet.resultCode = 2;
								}
							}
						}
					}
					catch(Exception ex)
					{
					}
				}
			}
			return resultSet;
		}

	}

	/**
	 * Resolves SMS recipients off the UI thread when no SMS-specific choice exists, then opens the
	 * confirm dialog; its progress dialog cannot be cancelled.
	 */
	class SmsTask extends AsyncTask<Void, Void, Boolean> {

		protected SmsTask() {
			execute();
		}

		@Override
		protected void onPreExecute() {
			mainPd = new ProgressDialog(AnnounceAdd.this);
			mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mainPd.setMessage("正在统计短信人员，请稍候...");
			mainPd.setCancelable(false);
			mainPd.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// An explicit SMS choice wins, since onActivityResult already filled sendToPhone from
			// it.
			if(checkedPersonsSMS == null || checkedPersonsSMS.isEmpty()){
				switch (type){
					case 1:
						if(checkedPersons == null || checkedPersons.isEmpty()){
							setSmsUser(CurrentUser.getUserDepId());
						}else {
							sendToPhone.clear();
							sendToPhone.addAll(sendToPhoneAll);
							checkedPersonsSMSHasNum = checkedPersonsSMSHasNumAll;
						}
						break;
					// With no share choice, the public id makes setSmsUser take every colleague
					// except the sender; otherwise the share picker's numbers are copied.
					case 0:
						if(checkedPersons == null || checkedPersons.isEmpty()){
							setSmsUser(Integer.parseInt(getString(R.string.app_public_message_id)));
						}else {
							sendToPhone.clear();
							sendToPhone.addAll(sendToPhoneAll);
							checkedPersonsSMSHasNum = checkedPersonsSMSHasNumAll;
						}
						break;
					// The group case looks up members through the notify id from the launching
					// intent.
					case 2:
						setSmsUser(notifyId);
						break;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(mainPd != null) mainPd.dismiss();
			showDialog(AnnounceAdd.this);
		}
	}

}
