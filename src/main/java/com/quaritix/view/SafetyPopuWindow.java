/*
 * Builds a bottom popup for composing and sending a safety message. The user picks one of three
 * saved preset texts or custom text, ticks recipients (family members, teammates, a phone contact,
 * a box ID) and taps send. Family and teammate recipients become a UserMessage that is saved once
 * per recipient through UserMessageDao and handed to BeidouHandler as a CardMessageDto, while
 * phone and box recipients go through QuariTixUtil.sendFreeUserMessage. The custom draft, the
 * three presets, the chosen radio and the location flag persist in separate SharedPreferences
 * files across openings. A background loop refreshes the send button every second until dismiss
 * sets isDismissed, and the caller must call setListView after construction to fill the recipient
 * rows.
 */
package com.quaritix.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritix.MainApp;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.activity.SetfamilyContactActivity;
import com.quaritix.activity.SetteammateContactActivity;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.dto.FamilyDto;
import com.quaritix.dto.FamilyResult;
import com.quaritix.dto.PartnerDto;
import com.quaritix.dto.PartnerResult;
import com.quaritix.dto.ResultStatus;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.quaritix.util.QuariTixUtil;
import com.quaritix.util.BoxMethod;
import com.quaritix.util.CalculateUtil;
import com.quaritix.util.LimitNumberUtil;
import com.quaritix.util.PhoneUtil;
import com.valledex.dto.CardMessageDto;
import com.valledex.util.CommonMethod;
import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * Serves as its own click listener for the three edit icons and the family/team select-all boxes,
 * and as its own checked-change listener for the six per-contact boxes. The location box is also
 * registered with this class at first, but a CompoundButton holds only one checked-change
 * listener, so the dedicated listener attached later in the constructor replaces it.
 */
public class SafetyPopuWindow extends PopupWindow implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	// 一区限制字数
	private static int LIMIT_COUNT;
	public Button saveSafetyMsgButton, sendSafetyMsgButton;
	private ViewGroup sendView, inputView, saveView;
	/**
	 * The input counter follows the custom-message field and the save counter follows the preset
	 * editor; each is bound to its own label and field through updateParams.
	 */
	private CalculateUtil calculateUtilInput, calculateUtilSave;
	private ImageView safetymsg1ImageView, safetymsg2ImageView, safetymsg3ImageView;
	private MyRadioGroup myRadioGoup;
	private RadioButton safetymsg1RadioButton, safetymsg2RadioButton, safetymsg3RadioButton, diymsgRadioButton;
	private EditText inputEditText, saveEditText;
	private CheckBox sendSafeFamilyCheckBox1, sendSafeFamilyCheckBox2, sendSafeFamilyCheckBox3,
			sendSafePartnerCheckBox1, sendSafePartnerCheckBox2, sendSafePartnerCheckBox3;
	private Context context;
	private View addview2;
	private int i = 0;
	private int j = 0;
	private CheckBox posaysafe_checkbox_phone, posaysafe_checkbox_box, posaysafe_checkbox_family,
			posaysafe_checkbox_team;
	/**
	 * Both lists are read by position, so entry 0, 1 and 2 line up with contact box 1, 2 and 3;
	 * the send handler looks up recipient numbers by the same index.
	 */
	private List<FamilyDto> familyDtos;
	private List<PartnerDto> partnerDto;
	/**
	 * Used only to read the current family and teammate lists through getFamilyDto and
	 * getPartnerDto.
	 */
	private SetfamilyContactActivity s1;
	private SetteammateContactActivity s2;
	/**
	 * Both stay null until getConstactsPhone or getConstactsBoxId runs; refreshStatus also loads
	 * the box ID on its own while quariTixId is null.
	 */
	String phoneNum;
	String quariTixId;
	private ScrollView sv_saysafe;
	private View mMenuView;
	/**
	 * Scratch state for getFamily and getPartnerDto: the loop stores one entry's fields in these
	 * strings, and saveFamilyLocationData or saveTeammateLocationData then writes them under that
	 * entry's index.
	 */
	private SharedPreferences myFamilyName, myFamilyPhone, myFamilyMail;
	private SharedPreferences myTeammateName, myTeammateBoxID;
	private String myTeammate_name, myTeammate_boxId;
	private String myFamily_name, myFamily_phone, myFamily_mail;
	private SharedPreferences preferenceLocation;
	private CheckBox popuview_saysafe_checkbox_location;
	private boolean isLocationCheck;
	public TextView popuview_saysafe_textview_no_family, popuview_saysafe_textview_no_teamment;
	public TextView limitcountinputTextView, limitcountsaveTextView;
	public TextView promptTextView;
	/**
	 * Each name is a separate SharedPreferences file: family and teammate fields keyed by index,
	 * the location flag, the three preset texts, the custom draft and the last radio choice.
	 */
	private static final String SHAREDPREFERENCES_MYFAMILY_NAME = "myfamily_name";
	private static final String SHAREDPREFERENCES_MYFAMILY_PHONE = "myfamily_phone";
	private static final String SHAREDPREFERENCES_MYFAMILY_MAIL = "myfamily_mail";
	private static final String SHAREDPREFERENCES_MYTEAMMATE_NAME = "myteammate_name";
	private static final String SHAREDPREFERENCES_MYTEAMMATE_BOXID = "myteammate_boxId";
	private static final String SHAREDPREFERENCES_LOCATION = "safeis_location";
	private static final String SHAREDPREFERENCES_SAFETYMSG = "safety_msg";
	private static final String SHAREDPREFERENCES_SAFEINPUT = "safe_input";
	private static final String SHAREDPREFERENCES_SAFEISCHECKED = "safeis_checked";
	/**
	 * Holds which preset (1 to 3) the editor is changing; an edit icon sets it and the save button
	 * reads it. With the starting value 0, saving changes no radio text and writes no preset key.
	 */
	private int editTag;
	/**
	 * Restored radio choice: 0 means custom input, and 1 to 3 mean that preset.
	 */
	int isChecked;
	String safetyMsg;
	/**
	 * Bit values for setListView, each a distinct power of two so they can be summed; for example
	 * 5 = FLAG_1 + FLAG_3 shows the family and phone rows.
	 */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_3 = 4;
	public static final int FLAG_4 = 8;

	/**
	 * Last radio choice mapped to 0 to 3 by the group listener and then persisted.
	 */
	private int withChecked;
	String savedContent;
	/**
	 * Compared with the restored custom draft; on a match the value is put in the hint instead of
	 * the field.
	 */
	private static String strHint = "";
	/**
	 * Written on the UI thread by dismiss and read by the refresh loop on a pool thread; volatile
	 * makes the write visible there so the loop ends.
	 */
	private volatile boolean isDismissed;

	/**
	 * The order of setup matters: the text watcher is attached before the draft is restored,
	 * restored states are applied before their listeners are attached, and the popup window
	 * settings come last.
	 */
	public SafetyPopuWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		this.context = context;
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_send_safety_panel,
				null);

		s1 = new SetfamilyContactActivity();
		s2 = new SetteammateContactActivity();

		limitcountinputTextView = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_inputlimitstr);

		// Final so the watcher and the custom-radio listener can share it; the single key
		// "SafeContent" holds the custom draft.
		final SharedPreferences preferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEINPUT,
						MainApp.MODE_PRIVATE); // 判断是否编辑过EditText的值，记住上一次修改的状态

		inputEditText = (EditText) mMenuView
				.findViewById(R.id.popuview_saysafe_edittext_input);
		inputEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				SharedPreferences.Editor preferencesEdit = preferences.edit();
				// The watcher is attached before the radio buttons are assigned, so the setText
				// that restores the draft fires this callback early; this check makes that call
				// return without writing.
				if (safetymsg1RadioButton == null
						|| safetymsg2RadioButton == null
						|| safetymsg3RadioButton == null)
					return;

				// Saves only while no preset is selected, so preset text copied into the field
				// never replaces the stored custom draft.
				if (!safetymsg1RadioButton.isChecked()
						&& !safetymsg2RadioButton.isChecked()
						&& !safetymsg3RadioButton.isChecked()) {
					String saveContent = inputEditText.getText().toString()
							.trim();

					preferencesEdit.putString("SafeContent", saveContent)
							.commit();
				}
			}
		});

		// When nothing was stored, the default is the field's current text, so the field keeps its
		// layout text.
		savedContent = preferences.getString("SafeContent", inputEditText
				.getText().toString().trim());

		if (savedContent.equals(strHint)) {
			inputEditText.setHint(savedContent);
		} else {
			inputEditText.setText(savedContent);
		}

		// 设置各种view
		sendView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_sendmsgview);
		inputView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_inputview);
		saveView = (ViewGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_layout_saveview);
		addview2 = mMenuView.findViewById(R.id.popuview_saysafe_addview2);

		// 显示可发送的联系人
		posaysafe_checkbox_phone = (CheckBox) mMenuView
				.findViewById(R.id.posaysafe_checkbox_phone);
		posaysafe_checkbox_box = (CheckBox) mMenuView
				.findViewById(R.id.posaysafe_checkbox_box);
		posaysafe_checkbox_family = (CheckBox) mMenuView
				.findViewById(R.id.posaysafe_checkbox_family);
		posaysafe_checkbox_team = (CheckBox) mMenuView
				.findViewById(R.id.posaysafe_checkbox_team);
		sendSafeFamilyCheckBox1 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_family1);
		sendSafeFamilyCheckBox2 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_family2);
		sendSafeFamilyCheckBox3 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_family3);
		sendSafePartnerCheckBox1 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_teamment1);
		sendSafePartnerCheckBox2 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_teamment2);
		sendSafePartnerCheckBox3 = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_teamment3);
		// 提示信息
		popuview_saysafe_textview_no_family = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_no_family);
		popuview_saysafe_textview_no_teamment = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_no_teamment);

		// 一区自定义checkbox
		popuview_saysafe_checkbox_location = (CheckBox) mMenuView
				.findViewById(R.id.popuview_saysafe_checkbox_location);

		// 绑定监听
		posaysafe_checkbox_family.setOnClickListener(this);
		// The per-contact boxes use checked-change listeners so that both user taps and the
		// setChecked calls from select-all update the group box.
		sendSafeFamilyCheckBox1.setOnCheckedChangeListener(this);
		sendSafeFamilyCheckBox2.setOnCheckedChangeListener(this);
		sendSafeFamilyCheckBox3.setOnCheckedChangeListener(this);
		posaysafe_checkbox_team.setOnClickListener(this);
		sendSafePartnerCheckBox1.setOnCheckedChangeListener(this);
		sendSafePartnerCheckBox2.setOnCheckedChangeListener(this);
		sendSafePartnerCheckBox3.setOnCheckedChangeListener(this);
		popuview_saysafe_checkbox_location.setOnCheckedChangeListener(this);

		// 一区保存自定义勾选
		preferenceLocation = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_LOCATION, MainApp.MODE_PRIVATE);
		// Applied while the box still reports to this class, so no preference is written again;
		// the dedicated listener that saves the flag is attached later.
		isLocationCheck = preferenceLocation.getBoolean("isLocationCheck",
				false);
		if (isLocationCheck) {
			popuview_saysafe_checkbox_location.setChecked(true);
			// Location on gives a limit of 38 with a 19-character hint; location off gives 50 with
			// a 25-character hint.
			LIMIT_COUNT = 38;// 19
			inputEditText.setHint("自定义输入（不能多于19个字）");

		} else {
			popuview_saysafe_checkbox_location.setChecked(false);
			LIMIT_COUNT = 50;
			inputEditText.setHint("自定义输入（不能多于25个字）");
		}

		// If else 保证状态正确
		calculateUtilInput = new CalculateUtil();
		calculateUtilInput.updateParams(limitcountinputTextView, LIMIT_COUNT,
				inputEditText);
		// Persists the new flag and rebinds only the input counter. The save counter takes the new
		// limit when an edit icon is next clicked.
		popuview_saysafe_checkbox_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							LIMIT_COUNT = 38;
							preferenceLocation
									.edit()
									.putBoolean(
											"isLocationCheck",
											popuview_saysafe_checkbox_location
													.isChecked()).commit();

							inputEditText.setHint("自定义输入（不能多于19个字）");
						} else {
							LIMIT_COUNT = 50;
							preferenceLocation
									.edit()
									.putBoolean(
											"isLocationCheck",
											popuview_saysafe_checkbox_location
													.isChecked()).commit();

							inputEditText.setHint("自定义输入（不能多于25个字）");
						}
						calculateUtilInput.updateParams(
								limitcountinputTextView, LIMIT_COUNT,
								inputEditText);
					}
				});
		// 编辑保存popupwindow输入框
		limitcountsaveTextView = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_savelimitstr);
		saveEditText = (EditText) mMenuView
				.findViewById(R.id.popuview_saysafe_edittext_save);

		// Starts with the same location-based limit as the input counter.
		calculateUtilSave = new CalculateUtil();
		if (popuview_saysafe_checkbox_location.isChecked()) {
			LIMIT_COUNT = 38;
			calculateUtilSave.updateParams(limitcountsaveTextView, LIMIT_COUNT,
					saveEditText);
		} else {
			LIMIT_COUNT = 50;
			calculateUtilSave.updateParams(limitcountsaveTextView, LIMIT_COUNT,
					saveEditText);
		}

		// 获取radiobutton
		diymsgRadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_diymsg);
		myRadioGoup = (MyRadioGroup) mMenuView
				.findViewById(R.id.popuview_saysafe_myradiogroup);
		// A null value means that preset was never saved, so the radio keeps its layout text.
		SharedPreferences myPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFETYMSG,
						MainApp.MODE_PRIVATE); // 初始化三条私信态
		safetymsg1RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg1);
		safetyMsg = myPreferences.getString("safetymsg1", null);
		if (safetyMsg != null)
			safetymsg1RadioButton.setText(safetyMsg);

		safetymsg2RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg2);
		safetyMsg = myPreferences.getString("safetymsg2", null);
		if (safetyMsg != null)
			safetymsg2RadioButton.setText(safetyMsg);

		safetymsg3RadioButton = (RadioButton) mMenuView
				.findViewById(R.id.popuview_saysafe_radiobutton_msg3);
		safetyMsg = myPreferences.getString("safetymsg3", null);
		if (safetyMsg != null)
			safetymsg3RadioButton.setText(safetyMsg);

		// 定位上一次radiogroup的状态
		SharedPreferences preferencesIsChecked = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEISCHECKED,
						MainApp.MODE_PRIVATE);
		// Values 0 to 3 pick a radio. Any other value checks none and leaves inputView at its
		// layout visibility.
		isChecked = preferencesIsChecked.getInt("safetyischecked", 0);
		// 0表示一直显示没有选择，1，2，3表示选择那条，记录下该状态
		if (isChecked == 0) {
			inputView.setVisibility(View.VISIBLE);
			diymsgRadioButton.setChecked(true);
		} else if (isChecked == 1) {
			inputView.setVisibility(View.GONE);
			safetymsg1RadioButton.setChecked(true);
		} else if (isChecked == 2) {
			inputView.setVisibility(View.GONE);
			safetymsg2RadioButton.setChecked(true);
		} else if (isChecked == 3) {
			inputView.setVisibility(View.GONE);
			safetymsg3RadioButton.setChecked(true);
		}
		// Attached after the restore, so restoring the selection does not write it back. Ids other
		// than the three presets, including the custom radio, map to 0.
		myRadioGoup
				.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(MyRadioGroup group, int Id) {
						if (safetymsg1RadioButton.getId() == Id) {
							withChecked = 1;

						} else if (safetymsg2RadioButton.getId() == Id) {
							withChecked = 2;

						} else if (safetymsg3RadioButton.getId() == Id) {
							withChecked = 3;

						} else {
							withChecked = 0;

						}
						saveRadioButtonisChecked(withChecked);
					}
				});

		// 保存编辑私信态内容
		saveSafetyMsgButton = (Button) mMenuView
				.findViewById(R.id.popuview_saysafe_button_save);
		// An empty or blank editor saves nothing and returns to the plain recipient view;
		// otherwise the text goes into the radio numbered by editTag and into preferences.
		saveSafetyMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 保存成功后，将该内容显示在radiogroup里面，共保存3条
				if (TextUtils.isEmpty(saveEditText.getText().toString().trim())) {
					Toast.makeText(context, "保存的内容不能为空，保存失败!", Toast.LENGTH_SHORT)
							.show();
					hideKeyboard();
					showNottingView();
				} else {
					if (editTag == 1) {
						safetymsg1RadioButton.setText(saveEditText.getText()
								.toString());
					} else if (editTag == 2) {
						safetymsg2RadioButton.setText(saveEditText.getText()
								.toString());
					} else if (editTag == 3) {
						safetymsg3RadioButton.setText(saveEditText.getText()
								.toString());
					}

					// The stored value is the untrimmed editor text, while the emptiness check
					// above used trimmed text.
					saveSafeMsgContent(editTag);
					Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
					hideKeyboard();
					showNottingView();
				}
			}
		});

		// The three edit icons go to this class's onClick, which loads the matching preset into
		// the editor.
		safetymsg1ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit1);
		safetymsg1ImageView.setOnClickListener(this);
		safetymsg2ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit2);
		safetymsg2ImageView.setOnClickListener(this);
		safetymsg3ImageView = (ImageView) mMenuView
				.findViewById(R.id.popuview_saysafe_image_edit3);
		safetymsg3ImageView.setOnClickListener(this);

		sendSafetyMsgButton = (Button) mMenuView
				.findViewById(R.id.popuviw_saysafe_button_send);
		// Holds three independent blocks: family/teammate sending, phone/box sending and a
		// no-recipient toast. Both sending blocks can run on the same tap when recipients of both
		// kinds are ticked.
		sendSafetyMsgButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no box connection, the tap opens MainTabActivity and sends nothing;
				// refreshStatus shows the connect label in this state.
				if (!MainApp.getInstance().isBeidouConnectNormal) {

					Intent startMainIntent = new Intent(context,
							MainTabActivity.class);
					context.startActivity(startMainIntent);
					return;
				}
				if (sendSafeFamilyCheckBox1.isChecked()
						|| sendSafeFamilyCheckBox2.isChecked()
						|| sendSafeFamilyCheckBox3.isChecked()
						|| sendSafePartnerCheckBox1.isChecked()
						|| sendSafePartnerCheckBox2.isChecked()
						|| sendSafePartnerCheckBox3.isChecked()) {
					if (!sendSafeFamilyCheckBox1.isChecked()
							&& !sendSafeFamilyCheckBox2.isChecked()
							&& !sendSafeFamilyCheckBox3.isChecked()
							&& !sendSafePartnerCheckBox1.isChecked()
							&& !sendSafePartnerCheckBox2.isChecked()
							&& !sendSafePartnerCheckBox3.isChecked()) {
						Toast.makeText(context, "家人信息为空，请先设置家人信息",
								Toast.LENGTH_SHORT).show();
					} else {
						// 字数限制
						try {
							if (popuview_saysafe_checkbox_location.isChecked()) {
								if (!LimitNumberUtil.minLimitNumber(inputEditText
										.getText().toString().trim())) {
									return;
								}
							} else {
								if (!LimitNumberUtil.maxLimitNumber(inputEditText
										.getText().toString().trim())) {
									return;
								}
							}
						} catch (Exception e) {
							CrashReport.postCatchedException(e);
							return;
						}

						// Untrimmed text is tested here, so a field holding only spaces counts as
						// non-empty.
						if (inputEditText.getText().toString().equals("")) {
							Toast.makeText(context, "发送内容不能为空！",
									Toast.LENGTH_SHORT).show();
						} else {
							// A selected preset overwrites the field, so the preset text is what
							// gets sent and saved.
							if (safetymsg1RadioButton.isChecked()) {
								inputEditText.setText(safetymsg1RadioButton
										.getText().toString());
							} else if (safetymsg2RadioButton.isChecked()) {
								inputEditText.setText(safetymsg2RadioButton
										.getText().toString());
							} else if (safetymsg3RadioButton.isChecked()) {
								inputEditText.setText(safetymsg3RadioButton
										.getText().toString());
							}
							// 发短信操作
							UserMessage userMessage = new UserMessage();

							List<CheckBox> recipientCheckBoxList = new ArrayList<>();
							recipientCheckBoxList
									.add(sendSafeFamilyCheckBox1);
							recipientCheckBoxList
									.add(sendSafeFamilyCheckBox2);
							recipientCheckBoxList
									.add(sendSafeFamilyCheckBox3);
							recipientCheckBoxList
									.add(sendSafePartnerCheckBox1);
							recipientCheckBoxList
									.add(sendSafePartnerCheckBox2);
							recipientCheckBoxList
									.add(sendSafePartnerCheckBox3);
							// Each ticked box overwrites the previous value, so the last ticked
							// box in list order wins; for example, with family 1 and teammate 2
							// ticked, toWho is teammate 2's label.
							for (CheckBox checkBox : recipientCheckBoxList) {
								if (checkBox.isChecked()) {
									userMessage
											.setToWho(checkBox.getText()
													.toString());
								}
							}
							userMessage.setContent(inputEditText.getText()
									.toString());

							userMessage.setCreatedTime(CommonMethod
									.CalendarToString(Calendar.getInstance(),
											null));
							userMessage.setMsgType(MsgType.MSG_SAFE);
							userMessage.setDataStatusType(DataStatusType.SENT);

							// Group and per-contact flags are stored as 1 or 0 and read back below
							// to choose the recipients.
							userMessage
									.setIsFamily(posaysafe_checkbox_family
											.isChecked() ? 1 : 0);
							userMessage
									.setIsF1(sendSafeFamilyCheckBox1
											.isChecked() ? 1 : 0);
							userMessage
									.setIsF2(sendSafeFamilyCheckBox2
											.isChecked() ? 1 : 0);
							userMessage
									.setIsF3(sendSafeFamilyCheckBox3
											.isChecked() ? 1 : 0);

							userMessage
									.setIsPartner(posaysafe_checkbox_team
											.isChecked() ? 1 : 0);
							userMessage
									.setIsP1(sendSafePartnerCheckBox1
											.isChecked() ? 1 : 0);
							userMessage
									.setIsP2(sendSafePartnerCheckBox2
											.isChecked() ? 1 : 0);
							userMessage
									.setIsP3(sendSafePartnerCheckBox3
											.isChecked() ? 1 : 0);

							userMessage.setIoType(IOType.OUT);
							// The message is outgoing, so it is marked read and the new-message
							// flag in MainApp is cleared.
							MainApp.getInstance().setHasNewMessage(false);
							userMessage.setIsRead(true);
							// 位置处理，通过判断checkbox选择进行
							if (popuview_saysafe_checkbox_location.isChecked()) {
								userMessage.setLatitude(MainApp.getInstance().gpsLatitude);
								userMessage.setLongitude(MainApp.getInstance().gpsLongitude);
								userMessage.setAltitude(MainApp.getInstance().gpsAltitude);
								userMessage.setDirection(MainApp.getInstance().gpsDirection);
								userMessage.setSpeed(MainApp.getInstance().gpsSpeed);
							}

							// One ID is taken for this send, shared by every saved copy and by the
							// wait timer.
							userMessage.setMsgId(MainApp.getInstance()
									.getAutoIncreaseMsgID());

							// A family recipient is addressed by phone, or by mail when the phone
							// is null; the index matches the checkbox number.
							if (userMessage.getIsF1() == 1) {
								// 给第一个发信
								userMessage
										.setSendNumber(familyDtos.get(0)
												.getPhone() == null ? familyDtos
												.get(0).getMail() : familyDtos
												.get(0).getPhone());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);
							}
							if (userMessage.getIsF2() == 1) {
								userMessage
										.setSendNumber(familyDtos.get(1)
												.getPhone() == null ? familyDtos
												.get(1).getMail() : familyDtos
												.get(1).getPhone());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);

							}
							if (userMessage.getIsF3() == 1) {
								userMessage
										.setSendNumber(familyDtos.get(2)
												.getPhone() == null ? familyDtos
												.get(2).getMail() : familyDtos
												.get(2).getPhone());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);

							}
							// Teammates are addressed by box serial number, looked up by the same
							// positional index.
							if (userMessage.getIsP1() == 1) {
								userMessage.setSendNumber(partnerDto.get(0)
										.getBoxSerialNumber());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);

							}
							if (userMessage.getIsP2() == 1) {
								userMessage.setSendNumber(partnerDto.get(1)
										.getBoxSerialNumber());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);

							}
							if (userMessage.getIsP3() == 1) {
								userMessage.setSendNumber(partnerDto.get(2)
										.getBoxSerialNumber());
								UserMessageDao.getInstance().saveUserMessage(
										userMessage);
							}

							// Built once, after the last save, so the card carries the sendNumber
							// of the last ticked recipient; for example, with family 1 and family
							// 3 ticked, it holds family 3's number.
							CardMessageDto cardMessageDto = BoxMethod
									.getInstance().castUserMessageToCardMessageDto(
											userMessage);
							// 通过BeidouHandler发送卡片消息指令
							BeidouHandler.getInstance().sendCardMessage(
									cardMessageDto);
							// 启动发送等待计时
							MainApp.getInstance().startSentStatusWaitSecTimer(
									userMessage.getMsgId());
							MainApp.getInstance().startNewSentWaitSecTimer();
							Toast.makeText(context, "正在发送", Toast.LENGTH_SHORT)
									.show();
							// Goes through the overridden dismiss, which saves the draft, hides
							// the keyboard and stops the refresh loop.
							SafetyPopuWindow.this.dismiss();

						}
					}

				}

				// The phone is checked before the box ID; the first invalid one shows its toast
				// and nothing is sent.
				if (posaysafe_checkbox_phone.isChecked()
						|| posaysafe_checkbox_box.isChecked()) {
					if (posaysafe_checkbox_phone.isChecked()
							&& !PhoneUtil.isPhoneLegal(phoneNum)) {
						Toast.makeText(context, "手机号码不合法！", Toast.LENGTH_SHORT)
								.show();
					} else if (posaysafe_checkbox_box.isChecked()
							&& !QuariTixUtil.isBoxIdLegal(quariTixId)) {
						Toast.makeText(context, "北斗盒子ID不合法！", Toast.LENGTH_SHORT)
								.show();
					} else {
						// When both are ticked, the phone number comes first and the box ID
						// second.
						ArrayList<String> phoneOrIdList = new ArrayList<>();
						if (posaysafe_checkbox_phone.isChecked()) {
							phoneOrIdList.add(phoneNum);
						}
						if (posaysafe_checkbox_box.isChecked()) {
							phoneOrIdList.add(quariTixId);
						}
						try {
							if (popuview_saysafe_checkbox_location.isChecked()) {
								if (!LimitNumberUtil.minLimitNumber(inputEditText
										.getText().toString().trim())) {
									return;
								}
							} else {
								if (!LimitNumberUtil.maxLimitNumber(inputEditText
										.getText().toString().trim())) {
									return;
								}
							}
						} catch (Exception e) {
							CrashReport.postCatchedException(e);
							return;
						}

						// In this block the preset is copied before the emptiness check, so a
						// chosen preset with text passes even when the custom field was blank.
						if (safetymsg1RadioButton.isChecked()) {
							inputEditText.setText(safetymsg1RadioButton
									.getText().toString());
						} else if (safetymsg2RadioButton.isChecked()) {
							inputEditText.setText(safetymsg2RadioButton
									.getText().toString());
						} else if (safetymsg3RadioButton.isChecked()) {
							inputEditText.setText(safetymsg3RadioButton
									.getText().toString());
						}
						if (inputEditText.getText().toString().equals("")) {
							Toast.makeText(context, "发送内容不能为空！",
									Toast.LENGTH_SHORT).show();
						} else {
							// The location flag is passed through, leaving position handling to
							// QuariTixUtil.
							QuariTixUtil
									.sendFreeUserMessage(context, inputEditText
											.getText().toString(),
											popuview_saysafe_checkbox_location
													.isChecked(), phoneOrIdList);
							Toast.makeText(context, "正在发送", Toast.LENGTH_SHORT)
									.show();
							SafetyPopuWindow.this.dismiss();
						}
					}
				}

				// Only the eight individual boxes are tested. The family and team group boxes only
				// matter through the contact boxes they set.
				if (!posaysafe_checkbox_phone.isChecked()
						&& !posaysafe_checkbox_box.isChecked()
						&& !sendSafeFamilyCheckBox1.isChecked()
						&& !sendSafeFamilyCheckBox2.isChecked()
						&& !sendSafeFamilyCheckBox3.isChecked()
						&& !sendSafePartnerCheckBox1.isChecked()
						&& !sendSafePartnerCheckBox2.isChecked()
						&& !sendSafePartnerCheckBox3.isChecked()) {
					Toast.makeText(context, "请选择发送至相关联系人",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// 按下私信态下的选择框
		safetymsg1RadioButton.setOnClickListener(new View.OnClickListener() {

			// Returns to the recipient view, shows the preset text in the field and makes the
			// input area unfocusable, since presets are edited only through the edit icons.
			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg1RadioButton.getText());
				settingInputEditText(false);
			}
		});

		safetymsg2RadioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg2RadioButton.getText());
				settingInputEditText(false);
			}
		});

		safetymsg3RadioButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNottingView();
				inputEditText.setText(safetymsg3RadioButton.getText());
				settingInputEditText(false);
			}
		});

		diymsgRadioButton.setOnClickListener(new View.OnClickListener() {

			// Reloads the saved custom draft because the field may still hold preset text, resets
			// the hint to the current limit, makes the area focusable and raises the keyboard.
			@Override
			public void onClick(View v) {
				showInputView(); // 选择置于自定义消息显示
				// 读取输入框架保存数据
				savedContent = preferences.getString("SafeContent", inputEditText
						.getText().toString().trim());
				inputEditText.setText(savedContent);
				if (popuview_saysafe_checkbox_location.isChecked()) {
					inputEditText.setHint("自定义输入（不能多于19个字）");
				} else {
					inputEditText.setHint("自定义输入（不能多于25个字）");
				}

				settingInputEditText(true);
				showKeyboard();
			}
		});

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAniamtion1);
		// Lets the soft keyboard appear while this focusable popup is shown; with adjust-pan the
		// window is shifted instead of resized.
		this.setInputMethodMode(INPUT_METHOD_NEEDED);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 当点击主体布局外面，也进行隐藏：
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Only the area above the panel's top edge dismisses. For example, with a panel
				// top of 400 px, a release at y = 120 dismisses and a release at y = 600 does not.
				int height = mMenuView.findViewById(
						R.id.popuview_saysafe_layout_id).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Any press hides the keyboard, including presses inside the panel.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideKeyboard();
				}

				return true;// 处理了事件
			}
		});

		// Opens MainTabActivity without closing the popup.
		mMenuView.findViewById(R.id.rl_quaritix).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent startMainIntent = new Intent(context,
								MainTabActivity.class);
						context.startActivity(startMainIntent);
					}
				});

		// 增加一个线程，根据盒子信号和剩余等待时间进行状态刷新
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				while (!isDismissed) {
					try {
						// Here context is the Activity constructor parameter, which shadows the
						// Context field, so runOnUiThread is available; refreshStatus touches
						// views and must run on the UI thread.
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshStatus();
							}
						});
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						CrashReport.postCatchedException(e);
						e.printStackTrace();
					}
				}
				return null;
			}

			protected void onPostExecute(String result) {

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Builds no views: mMenuView and every view field stay null, so only PopupWindow's own methods
	 * work on such an instance.
	 */
	public SafetyPopuWindow(Context context) {
		super(context);
	}

	// 获取家人信息
	public void getFamily() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return MainApp.getInstance().getFamily();
			}

			@Override
			protected void onPostExecute(String json) {
				if (json == null) {
					return;
				}

				try {
					FamilyResult familyResult = new Gson().fromJson(json,
							FamilyResult.class);
					if (familyResult.getStatus() == ResultStatus.OK) {
						List<FamilyDto> familyDtospop = familyResult
								.getResult();
						int k = 0;

						myFamilyName = MainApp.getInstance()
								.getSharedPreferences(
										SHAREDPREFERENCES_MYFAMILY_NAME,
										MainApp.MODE_PRIVATE);
						myFamilyPhone = MainApp.getInstance()
								.getSharedPreferences(
										SHAREDPREFERENCES_MYFAMILY_PHONE,
										MainApp.MODE_PRIVATE);
						myFamilyMail = MainApp.getInstance()
								.getSharedPreferences(
										SHAREDPREFERENCES_MYFAMILY_MAIL,
										MainApp.MODE_PRIVATE);
						// The three files are cleared before writing, so entries from a longer
						// earlier list do not survive; two entries leave only index 0 and 1.
						myFamilyName.edit().clear().commit();
						myFamilyPhone.edit().clear().commit();
						myFamilyMail.edit().clear().commit();
						for (FamilyDto familyDto : familyDtospop) {
							// Right after the clear, getString always returns its default, so each
							// value is simply the DTO's field.
							myFamily_name = myFamilyName.getString(
									"myFamily_name" + k, familyDto.getName());
							myFamily_phone = myFamilyPhone.getString(
									"myFamily_phone" + k, familyDto.getPhone());
							myFamily_mail = myFamilyMail.getString(
									"myFamily_mail" + k, familyDto.getMail());
							saveFamilyLocationData(k);
							k++;
						}

					} else {

						Toast.makeText(MainApp.getInstance(),
								familyResult.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					CrashReport.postCatchedException(e);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Writes the scratch name, phone and mail under the suffix i, for example "myFamily_name0";
	 * each file gets its own commit.
	 */
	private void saveFamilyLocationData(int i) {
		myFamilyName = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_NAME, MainApp.MODE_PRIVATE);
		SharedPreferences.Editor myfamilyName = myFamilyName.edit();
		myfamilyName.putString("myFamily_name" + i, myFamily_name);
		myfamilyName.commit();

		myFamilyPhone = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_PHONE, MainApp.MODE_PRIVATE);
		SharedPreferences.Editor myfamilyPhone = myFamilyPhone.edit();
		myfamilyPhone.putString("myFamily_phone" + i, myFamily_phone);
		myfamilyPhone.commit();

		myFamilyMail = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYFAMILY_MAIL, MainApp.MODE_PRIVATE);
		SharedPreferences.Editor myfamilyMail = myFamilyMail.edit();
		myfamilyMail.putString("myFamily_mail" + i, myFamily_mail);
		myfamilyMail.commit();
	}

	// 获取队友信息
	public void getPartnerDto() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return MainApp.getInstance().getPartner();
			}

			@Override
			protected void onPostExecute(String json) {
				if (json == null) {
					return;
				}

				try {
					PartnerResult partnerResult = new Gson().fromJson(json,
							PartnerResult.class);
					if (partnerResult.getStatus() == ResultStatus.OK) {
						List<PartnerDto> partnerDtospop = partnerResult
								.getResult();
						int k = 0;

						myTeammateName = MainApp.getInstance()
								.getSharedPreferences(
										SHAREDPREFERENCES_MYTEAMMATE_NAME,
										MainApp.MODE_PRIVATE);// 用于存储队友信息
						myTeammateBoxID = MainApp.getInstance()
								.getSharedPreferences(
										SHAREDPREFERENCES_MYTEAMMATE_BOXID,
										MainApp.MODE_PRIVATE);

						myTeammateName.edit().clear().commit();
						myTeammateBoxID.edit().clear().commit();
						for (PartnerDto partnerDto : partnerDtospop) {
							// The files were just cleared, so these lookups return the DTO values.
							myTeammate_name = myTeammateName.getString(
									"myTeammate_name" + k, partnerDto.getName());
							myTeammate_boxId = myTeammateBoxID
									.getString("myTeammate_boxId" + k,
											partnerDto.getBoxSerialNumber());
							saveTeammateLocationData(k);
							k++;
						}
					} else {

						Toast.makeText(MainApp.getInstance(),
								partnerResult.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				} catch (Exception e) {
					CrashReport.postCatchedException(e);
				}
			}
		}.execute((Void) null);
	}

	/**
	 * Writes the scratch teammate name and box ID under suffix i, one commit per file.
	 */
	private void saveTeammateLocationData(int i) {
		myTeammateName = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYTEAMMATE_NAME, MainApp.MODE_PRIVATE);
		SharedPreferences.Editor myTeammatename = myTeammateName.edit();
		myTeammatename.putString("myTeammate_name" + i, myTeammate_name);
		myTeammatename.commit();

		myTeammateBoxID = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_MYTEAMMATE_BOXID, MainApp.MODE_PRIVATE);
		SharedPreferences.Editor myTeammateboxId = myTeammateBoxID.edit();
		myTeammateboxId.putString("myTeammate_boxId" + i, myTeammate_boxId);
		myTeammateboxId.commit();
	}

	/**
	 * 控制popupwindow的布局类型。flag 含义： 1 显示家人输入框架； 2 显示队友的输入框架； 4 显示手机通信录输入框架 8 显示box Id 输入框架 例如：15 =
	 * 1+2+4+8 即，4个输入框都展示出来 9 = 1+8 ， 9 即 两个输入框展示出来
	 */
	public void setListView(int flag) {

		// A cleared bit hides its row and divider, and a set bit loads that row's data; for
		// example, flag 6 shows the teammate and phone rows and hides the family and box rows.
		if ((flag & FLAG_1) == 0) {
			mMenuView.findViewById(
					R.id.popuview_saysafe_layout_sendmsgview_select1)
					.setVisibility(View.GONE);
			mMenuView.findViewById(R.id.divider1).setVisibility(View.GONE);
		} else {
			getFamilyDtoData();
		}
		if ((flag & FLAG_2) == 0) {
			mMenuView.findViewById(
					R.id.popuview_saysafe_layout_sendmsgview_select2)
					.setVisibility(View.GONE);
			mMenuView.findViewById(R.id.divider2).setVisibility(View.GONE);
		} else {
			getPartnerDtoData();
		}
		if ((flag & FLAG_3) == 0) {
			mMenuView.findViewById(
					R.id.popuview_saysafe_layout_sendmsgview_select3)
					.setVisibility(View.GONE);
			mMenuView.findViewById(R.id.divider3).setVisibility(View.GONE);
		} else {
			getConstactsPhone();
		}
		if ((flag & FLAG_4) == 0) {
			mMenuView.findViewById(
					R.id.popuview_saysafe_layout_sendmsgview_select4)
					.setVisibility(View.GONE);
			mMenuView.findViewById(R.id.divider4).setVisibility(View.GONE);
		} else {
			getConstactsBoxId();
		}
	}

	/**
	 * Shows as many family boxes as there are entries, one to three, labelled with the names. An
	 * empty list hides all three and shows the notice. A count above three matches no branch, so
	 * the boxes keep their state while the notice is hidden.
	 */
	public void getFamilyDtoData() {
		familyDtos = s1.getFamilyDto();

		int count = familyDtos.size();
		if (familyDtos != null && count > 0) {
			if (count == 1) {
				sendSafeFamilyCheckBox1.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox1.setText(familyDtos.get(0).getName());

				sendSafeFamilyCheckBox2.setVisibility(View.GONE);

				sendSafeFamilyCheckBox3.setVisibility(View.GONE);

			} else if (count == 2) {
				sendSafeFamilyCheckBox1.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox1.setText(familyDtos.get(0).getName());
				sendSafeFamilyCheckBox2.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox2.setText(familyDtos.get(1).getName());
				sendSafeFamilyCheckBox3.setVisibility(View.GONE);
			} else if (count == 3) {
				sendSafeFamilyCheckBox1.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox1.setText(familyDtos.get(0).getName());
				sendSafeFamilyCheckBox2.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox2.setText(familyDtos.get(1).getName());
				sendSafeFamilyCheckBox3.setVisibility(View.VISIBLE);
				sendSafeFamilyCheckBox3.setText(familyDtos.get(2).getName());

			}
			popuview_saysafe_textview_no_family.setVisibility(View.GONE);

		} else {
			sendSafeFamilyCheckBox1.setVisibility(View.GONE);
			sendSafeFamilyCheckBox2.setVisibility(View.GONE);
			sendSafeFamilyCheckBox3.setVisibility(View.GONE);
			popuview_saysafe_textview_no_family.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same layout rules as getFamilyDtoData for the teammate boxes and their notice.
	 */
	public void getPartnerDtoData() {
		partnerDto = s2.getPartnerDto();

		int count = partnerDto.size();
		if (partnerDto != null && count > 0) {
			if (count == 1) {
				sendSafePartnerCheckBox1.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox1.setText(partnerDto.get(0).getName());

				sendSafePartnerCheckBox2.setVisibility(View.GONE);

				sendSafePartnerCheckBox3.setVisibility(View.GONE);

			} else if (count == 2) {
				sendSafePartnerCheckBox1.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox1.setText(partnerDto.get(0).getName());
				sendSafePartnerCheckBox2.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox2.setText(partnerDto.get(1).getName());
				sendSafePartnerCheckBox3.setVisibility(View.GONE);
			} else if (count == 3) {
				sendSafePartnerCheckBox1.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox1.setText(partnerDto.get(0).getName());
				sendSafePartnerCheckBox2.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox2.setText(partnerDto.get(1).getName());
				sendSafePartnerCheckBox3.setVisibility(View.VISIBLE);
				sendSafePartnerCheckBox3.setText(partnerDto.get(2).getName());

			}
			popuview_saysafe_textview_no_teamment.setVisibility(View.GONE);
		} else {
			sendSafePartnerCheckBox1.setVisibility(View.GONE);
			sendSafePartnerCheckBox2.setVisibility(View.GONE);
			sendSafePartnerCheckBox3.setVisibility(View.GONE);
			popuview_saysafe_textview_no_teamment.setVisibility(View.VISIBLE);
		}
	}

	// 获取手机通讯里的联系人
	void getConstactsPhone() {
		phoneNum = QuariTixUtil.getConstactsPhone(context);
		if (phoneNum != null && phoneNum.length() > 0) {
			TextView tv = (TextView) mMenuView
					.findViewById(R.id.popuview_saysafe_textview_no_phone);
			tv.setText(phoneNum);
		} else {
			mMenuView.findViewById(R.id.posaysafe_checkbox_phone).setEnabled(
					false);
		}
	}

	// 获取盒子ID
	void getConstactsBoxId() {
		// Called from setListView and, while quariTixId is null, on every refreshStatus tick.
		quariTixId = QuariTixUtil.getConstactsBoxId();
		TextView tv = (TextView) mMenuView
				.findViewById(R.id.popuview_saysafe_textview_no_box);
		// The box checkbox is enabled only when an ID exists. The label shows the name QuariTixUtil
		// derives from the ID, not the raw ID.
		if (quariTixId != null && quariTixId.length() > 0) {
			mMenuView.findViewById(R.id.posaysafe_checkbox_box).setEnabled(
					true);
			tv.setText(QuariTixUtil.getBoxName(quariTixId));
		} else {
			mMenuView.findViewById(R.id.posaysafe_checkbox_box).setEnabled(
					false);
			tv.setText("无盒子ID信息");
		}
	}

	@Override
	public void onClick(View v) {
		// Runs for every id handled here, select-all boxes included, and makes the editor
		// focusable before any branch.
		settingsaveEditText(true);
		switch (v.getId()) {
		// 处理三个编辑图标，图标的状态应该与前面radiogorup保持一致
		case R.id.popuview_saysafe_image_edit1:
			// The save counter takes the current location limit, 38 or 50, before the preset text
			// is loaded into the editor.
			if (popuview_saysafe_checkbox_location.isChecked()) {
				LIMIT_COUNT = 38;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			} else {
				LIMIT_COUNT = 50;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			}
			editTag = 1;// 保存编号，方便保存操作
			saveEditText.setText(safetymsg1RadioButton.getText());
			// Checking the radio fires the group listener, which also saves choice 1; the explicit
			// save below repeats it.
			safetymsg1RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag); // 跟段上面的radioButton保持同一性，即保证选择状态一致
			showSaveView(); // 切换到编辑显示上来，保存该状态
			showKeyboard();
			break;

		case R.id.popuview_saysafe_image_edit2:
			if (popuview_saysafe_checkbox_location.isChecked()) {
				LIMIT_COUNT = 38;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			} else {
				LIMIT_COUNT = 50;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			}
			editTag = 2;
			saveEditText.setText(safetymsg2RadioButton.getText());
			safetymsg2RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag);
			showSaveView();
			showKeyboard();// 强制键盘弹出
			break;

		case R.id.popuview_saysafe_image_edit3:
			if (popuview_saysafe_checkbox_location.isChecked()) {
				LIMIT_COUNT = 38;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			} else {
				LIMIT_COUNT = 50;
				calculateUtilSave.updateParams(limitcountsaveTextView,
						LIMIT_COUNT, saveEditText);
			}
			editTag = 3;
			saveEditText.setText(safetymsg3RadioButton.getText());
			safetymsg3RadioButton.setChecked(true);
			saveRadioButtonisChecked(editTag);
			showSaveView();
			showKeyboard();
			break;
		case R.id.posaysafe_checkbox_family:
			// The click has already toggled the box, so this is the new state. With no family set
			// up, the box is forced off and a toast points to settings.
			boolean isChecked = posaysafe_checkbox_family.isChecked();
			int count = s1.getFamilyDto().size();
			if (count == 0) {
				posaysafe_checkbox_family.setChecked(false);
				Toast.makeText(context, "你还没添加家人，请前往设置添加联系人的信息",
						Toast.LENGTH_SHORT).show();
			}

			// Sets exactly as many contact boxes as there are entries; each setChecked fires
			// onCheckedChanged, which re-syncs this group box.
			if (count == 1) {
				sendSafeFamilyCheckBox1.setChecked(isChecked);
			}

			if (count == 2) {
				sendSafeFamilyCheckBox1.setChecked(isChecked);
				sendSafeFamilyCheckBox2.setChecked(isChecked);
			}

			if (count == 3) {
				sendSafeFamilyCheckBox1.setChecked(isChecked);
				sendSafeFamilyCheckBox2.setChecked(isChecked);
				sendSafeFamilyCheckBox3.setChecked(isChecked);
			}
			break;
		case R.id.posaysafe_checkbox_team:
			// Same as the family case for teammates, reading a fresh list from s2.
			boolean isChecked1 = posaysafe_checkbox_team.isChecked();
			int count1 = s2.getPartnerDto().size();
			if (count1 == 0) {
				posaysafe_checkbox_team.setChecked(false);
				Toast.makeText(context, "你还没添加队友，请前往设置添加队友的信息",
						Toast.LENGTH_SHORT).show();
			}

			if (count1 == 1) {
				sendSafePartnerCheckBox1.setChecked(isChecked1);
			}

			if (count1 == 2) {
				sendSafePartnerCheckBox1.setChecked(isChecked1);
				sendSafePartnerCheckBox2.setChecked(isChecked1);
			}

			if (count1 == 3) {
				sendSafePartnerCheckBox1.setChecked(isChecked1);
				sendSafePartnerCheckBox2.setChecked(isChecked1);
				sendSafePartnerCheckBox3.setChecked(isChecked1);
			}
			break;
		}
	}

	// 设置
	private void settingInputEditText(boolean f) {
		// Focus is requested before focusability changes; with false, the area can no longer take
		// focus from touch.
		inputView.requestFocus();
		inputView.setFocusable(f);
		inputView.setFocusableInTouchMode(f);

	}

	private void settingsaveEditText(boolean f) {
		saveEditText.requestFocus();
		saveEditText.setFocusable(f);
		saveEditText.setFocusableInTouchMode(f);

	}

	// 显示编辑view，光标置于末尾
	private void showSaveView() {
		sendView.setVisibility(View.GONE);
		inputView.setVisibility(View.GONE);
		addview2.setVisibility(View.VISIBLE);
		saveView.setVisibility(View.VISIBLE);
		CharSequence text = saveEditText.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}

	}

	// 显示输入view
	private void showInputView() {
		sendView.setVisibility(View.VISIBLE);
		inputView.setVisibility(View.VISIBLE);
		addview2.setVisibility(View.GONE);
		saveView.setVisibility(View.GONE);

	}

	/**
	 * Recipient view only; used after a preset is chosen and after save.
	 */
	private void showNottingView() {
		sendView.setVisibility(View.VISIBLE);
		inputView.setVisibility(View.GONE);
		addview2.setVisibility(View.GONE);
		saveView.setVisibility(View.GONE);
	}

	/**
	 * Uses the input field's window token, which belongs to the same popup window as the editor,
	 * so this hides the keyboard for either field.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) inputEditText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputEditText.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Asks for both fields because the caller may have focused either one.
	 */
	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) inputEditText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 显示软键盘，只有EditText有焦点时才有效
		imm.showSoftInput(inputEditText, 0);
		imm.showSoftInput(saveEditText, 0);
	}

	// 保存编辑或者修改的值
	private void saveSafeMsgContent(int index) {
		SharedPreferences myPreferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFETYMSG,
						MainApp.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEdit = myPreferences.edit();
		if (index == 1) {
			sharedPreferencesEdit.putString("safetymsg1",
					saveEditText.getText().toString());
		} else if (index == 2) {
			sharedPreferencesEdit.putString("safetymsg2",
					saveEditText.getText().toString());
		} else if (index == 3) {
			sharedPreferencesEdit.putString("safetymsg3",
					saveEditText.getText().toString());
		}
		sharedPreferencesEdit.commit();
	}

	// 自定义模式下保存输入框的内容
	private void setSafeInputContent() {
		SharedPreferences preferences = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEINPUT,
						MainApp.MODE_PRIVATE); // 判断是否编辑过EditText的值，记住上一次修改的状态
		SharedPreferences.Editor preferencesEdit = preferences.edit();
		if (!safetymsg1RadioButton.isChecked()
				&& !safetymsg2RadioButton.isChecked()
				&& !safetymsg3RadioButton.isChecked()) {
			String saveContent = inputEditText.getText().toString();
			preferencesEdit.putString("SafeContent", saveContent).commit();
		}
	}

	// 保存点击状态，便于默认在下次打开默认选中。
	private void saveRadioButtonisChecked(int i) {
		SharedPreferences preferencesIsChecked = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_SAFEISCHECKED,
						MainApp.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEdit = preferencesIsChecked.edit();
		if (i == 0) {
			preferencesEdit.putInt("safetyischecked", i);
		} else if (i == 1) {
			preferencesEdit.putInt("safetyischecked", i);
		} else if (i == 2) {
			preferencesEdit.putInt("safetyischecked", i);
		} else if (i == 3) {
			preferencesEdit.putInt("safetyischecked", i);
		}
		preferencesEdit.commit();
	}

	// 刷新发送按钮状态
	private void refreshStatus() {
		if (!MainApp.getInstance().isBeidouConnectNormal) {
			sendSafetyMsgButton.setEnabled(true);
			sendSafetyMsgButton.setText("连接盒子");
			sendSafetyMsgButton
					.setBackgroundResource(R.drawable.shape_round_angle_for_safety_send_btn);
			return;
		}

		if (null != quariTixId)
			;
		else
			getConstactsBoxId();
		// The three signal values are summed. Above QuariTixUtil.minSignal, the button shows a
		// countdown while sentWaitSec is above zero and the send label once it reaches zero.
		int totalSignal = MainApp.getInstance().beidouSignalCmp1
				+ MainApp.getInstance().beidouSignalCmp2
				+ MainApp.getInstance().beidouSignalCmp3;

		if (totalSignal > QuariTixUtil.minSignal) {

			if (MainApp.getInstance().sentWaitSec > 0) {
				sendSafetyMsgButton.setEnabled(false);
				sendSafetyMsgButton.setText(MainApp.getInstance().sentWaitSec
						+ "s");

			} else {
				sendSafetyMsgButton.setEnabled(true);
				sendSafetyMsgButton.setText("发射");

				sendSafetyMsgButton
						.setBackgroundResource(R.drawable.shape_round_angle_for_safety_send_btn);
			}
		} else if (totalSignal > 0 && totalSignal <= 7
				&& MainApp.getInstance().isBeidouConnectNormal
				&& MainApp.getInstance().isRepeatConnecting) {
			sendSafetyMsgButton.setEnabled(false);
			sendSafetyMsgButton
					.setBackgroundResource(R.drawable.shape_btn_send_small);
			sendSafetyMsgButton.setText("信号弱");
		} else {
			sendSafetyMsgButton.setEnabled(false);
			sendSafetyMsgButton.setText("无信号");
			sendSafetyMsgButton
					.setBackgroundResource(R.drawable.shape_round_angle_for_safety_send_btn);
		}
	}

	/**
	 * The draft is saved before the window closes, while the radio state can still be read.
	 * Setting isDismissed ends the refresh loop after its current sleep.
	 */
	@Override
	public void dismiss() {
		// 保存输入框的内容
		setSafeInputContent();
		// 隐藏键盘
		hideKeyboard();
		isDismissed = true;

		super.dismiss();

	}

	// 根据各联系人的勾选状态同步家人/队友全选框
	@Override
	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
		boolean isChecked1 = sendSafeFamilyCheckBox1.isChecked();
		boolean isChecked2 = sendSafeFamilyCheckBox2.isChecked();
		boolean isChecked3 = sendSafeFamilyCheckBox3.isChecked();
		boolean isChecked4 = sendSafePartnerCheckBox1.isChecked();
		boolean isChecked5 = sendSafePartnerCheckBox2.isChecked();
		boolean isChecked6 = sendSafePartnerCheckBox3.isChecked();
		// Also refreshes the lists that the send handler indexes, so ticking a contact updates
		// familyDtos and partnerDto.
		familyDtos = s1.getFamilyDto();
		partnerDto = s2.getPartnerDto();
		int count1 = familyDtos.size();
		int count2 = partnerDto.size();
		if (count1 > 0) {
			if (count1 == 1) {
				posaysafe_checkbox_family.setChecked(isChecked1);
			}

			if (count1 == 2) {
				if (isChecked1 && isChecked2) {
					posaysafe_checkbox_family.setChecked(true);
				} else {
					posaysafe_checkbox_family.setChecked(false);
				}
			}

			if (count1 == 3) {
				if (isChecked1 && isChecked2 && isChecked3) {
					posaysafe_checkbox_family.setChecked(true);
				} else {
					posaysafe_checkbox_family.setChecked(false);
				}
			}
		}

		// Teammates follow the same rule with boxes 4 to 6; setChecked on a group box does not
		// fire its click listener, so this cannot loop.
		if (count2 > 0) {
			if (count2 == 1) {
				posaysafe_checkbox_team.setChecked(isChecked4);
			}

			if (count2 == 2) {
				if (isChecked4 && isChecked5) {
					posaysafe_checkbox_team.setChecked(true);
				} else {
					posaysafe_checkbox_team.setChecked(false);
				}
			}

			if (count2 == 3) {
				if (isChecked4 && isChecked5 && isChecked6) {
					posaysafe_checkbox_team.setChecked(true);
				} else {
					posaysafe_checkbox_team.setChecked(false);
				}
			}
		}
	}

}
