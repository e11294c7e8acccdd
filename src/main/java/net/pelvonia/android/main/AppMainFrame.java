package net.pelvonia.android.main;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.github.nkzawa.emitter.Emitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.pelvonia.android.addressbook.AddressBookUtil;
import net.pelvonia.android.addressbook.bean.NodeBean;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.broadcast.receiver.ReceiveChatMessageReceiver;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ChatListItem;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.menus.Menu1TopRightMenu;
import net.pelvonia.android.menus.Menu2TopRightMenu;
import net.pelvonia.android.services.RemindService;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.QRCodeUtil;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import tellh.com.recyclertreeview_lib.TreeNode;

/**
 * 主框架：消息、通讯录、工作、考勤、我五个页面，各模块的提示数目，版本检查，来电监听
 */
public class AppMainFrame extends BaseFragmentActivity implements View.OnClickListener {
	private static final String TAG = "AppMainFrame";
	public static AppMainFrame instance = null;

	private static final int REQUEST_CHAT_POP_MENU = 1001;
	private static final int REQUEST_VIDEO_TALK = 1002;

	// 底部页签及对应页面，下标即currentTabIndex
	private static final int[] TAB_IDS = { R.id.ll_menu_message, R.id.ll_menu_addressbook, R.id.ll_menu_workplan,
			R.id.ll_menu_workaudit, R.id.ll_menu_config };
	private static final int[] PAGE_IDS = { R.id.menu_message, R.id.menu_addressbook, R.id.menu_workplan,
			R.id.menu_workaudit, R.id.menu_config };
	private static final String[] TAB_TITLES = { "消息", "通讯录", "工作", "考勤", "我" };
	// 工作、考勤模块提示数目的视图，下标为模块编号-1（考勤模块7未用）
	private static final int[] WORK_NUM_IDS = { R.id.tv_num_workplan, R.id.tv_num_announce, R.id.tv_num_workaudit,
			R.id.tv_num_schedule };
	private static final int[] ATTENDANCE_NUM_IDS = { R.id.tv_num_overworkaudit, R.id.tv_num_overseasaudit,
			R.id.tv_num_leaveaudit, R.id.tv_num_overwork, R.id.tv_num_overseas, R.id.tv_num_leave, 0,
			R.id.tv_num_businesstrip, R.id.tv_num_businesstripaudit };
	// 其它按钮
	private static final int[] BUTTON_IDS = { R.id.btnHome, R.id.right_btn, R.id.rl_myaccount, R.id.rl_fontsize,
			R.id.rl_trans, R.id.rl_checknewversion, R.id.rl_face };
	// "我"页的设置行及行内显示其值的开关，点击行切换
	private static final int[] SETTING_ROW_IDS = { R.id.rl_autostartapp, R.id.rl_alarmAttendence, R.id.rl_soundmessage,
			R.id.rl_vibratemessage, R.id.rl_collapseaddress };
	private static final int[] SETTING_SWITCH_IDS = { R.id.sb_autostart, R.id.sb_alarmAttendence, R.id.sb_sound,
			R.id.sb_vibrate, R.id.sb_collapseaddress };
	// 模块入口及其打开的页面（按类名，页面随各模块加入）
	static final int[] ENTRY_IDS = { R.id.rl_WorkPlan, R.id.rl_Announce, R.id.rl_WorkAudit, R.id.rl_MySchedule,
			R.id.rl_NoteBook, R.id.rl_UnitNews, R.id.ll_AttendenceSignIn, R.id.rl_Attendance, R.id.ll_LeaveSignIn,
			R.id.ll_LeaveAudit, R.id.ll_OutWorkSignIn, R.id.ll_OverSeasAudit, R.id.ll_EvectionSignIn,
			R.id.ll_BusinessTripAudit, R.id.ll_OverWorkSignIn, R.id.ll_OverWorkAudit, R.id.ll_AttendanceView,
			R.id.ll_qrcode, R.id.rl_liftlocation, R.id.rl_sms, R.id.ll_Complaint, R.id.btnExitSystem };
	static final String[] ENTRY_ACTIVITIES = { "work.plan.WorkPlanList", "work.announce.AnnounceMainPager",
			"work.audit.WorkAuditList", "work.schedule.ScheduleMainActivity", "note.NoteMainPage",
			"work.article.NewsListActivity", "main.UserSignInNew", "attendance.AppAttendanceList", "leave.AppLeaveList",
			"leave.UserLeaveAuditList", "overseas.AppOverSeasList", "overseas.UserOverSeasAuditList",
			"businesstrip.AppBusinesStripList", "businesstrip.AppBusinessTripAuditList", "main.UserOverWorkSignIn",
			"main.UserOverWorkAuditList", "attendance.overview.AppAttendanceOverView", "main.ViewKembQrCode",
			"main.LiftLocationReportActivity", "main.SMSStatisticsActivity", "main.Complaint", "main.ExitDialog" };

	public int currentTabIndex = 0;

	// 新版本信息，由checkUpdateOnline填写
	public boolean hasNewVer = false;
	public String newVerUrl = "";
	public String newVerName = "";
	private String newVerInfo = "";
	// 新版本对话框可以再次弹出（弹出后为false，选择暂不更新后由NewVersionDialog置回true）
	public boolean needShowNewVersionDialog = true;

	// 来电：对方的呼叫经socket.io事件receiveCall到达
	public boolean receiveCallIsVoiceCall = false;
	public boolean isCallReady = false;
	public Emitter.Listener onReceiveCall = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// 正在通话时不再接新的来电
			if (isCallReady)
				return;
			try {
				JSONObject data = (JSONObject) args[0];
				isCallReady = true;
				receiveCallIsVoiceCall = data.optBoolean("isVoiceCall");
				Intent intent = moduleIntent(AppMainFrame.this, "video.IncomingCallActivity");
				intent.putExtra("CALLER_ID", data.getString("callerId"));
				intent.putExtra("USER_ID", CurrentUser.getUserId());
				intent.putExtra("CALLER_NAME", data.optString("callerName"));
				intent.putExtra("isVoiceCall", receiveCallIsVoiceCall);
				intent.putExtra("isFromComputer", data.optBoolean("isFromComputer"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				isCallReady = false;
				Log.e(TAG, "receiveCall", e);
			}
		}
	};

	private final int[] workNums = new int[WORK_NUM_IDS.length];
	private final int[] attendanceNums = new int[ATTENDANCE_NUM_IDS.length];
	private ReceiveChatMessageReceiver receiver;
	private final ArrayList<ChatListItem> chatList = new ArrayList<ChatListItem>();
	private ChatListAdapter chatAdapter;
	private List<TreeNode> addressBookNodes;
	private RecyclerView rvAddressBook;
	private EditText etSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_mainframe);
		if (instance != null && instance != this)
			instance.finish();
		instance = this;

		for (int id : TAB_IDS)
			findViewById(id).setOnClickListener(this);
		for (int id : BUTTON_IDS)
			findViewById(id).setOnClickListener(this);
		for (int id : ENTRY_IDS)
			findViewById(id).setOnClickListener(this);
		showSettings();
		// 考勤总览只给考勤管理员
		findViewById(R.id.ll_AttendanceView).setVisibility(CurrentUser.getIsAttendanceManager() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tv_realName)).setText(CurrentUser.getUserRealName());
		((TextView) findViewById(R.id.tv_depName)).setText(CurrentUser.getUserDepFullName());
		((TextView) findViewById(R.id.tv_fontsize)).setText((String) BaseActivity.fontSizeName.get(BaseActivity.getFontScaleType(this)));
		((TextView) findViewById(R.id.tv_Version)).setText("当前版本：" + ToolHelper.getAppVersionName(this));

		ListView lvChat = (ListView) findViewById(R.id.listChatData);
		lvChat.setEmptyView(findViewById(R.id.emptyView));
		chatAdapter = new ChatListAdapter();
		lvChat.setAdapter(chatAdapter);
		lvChat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openChat(chatList.get(position));
			}
		});
		lvChat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = moduleIntent(AppMainFrame.this, "chat.ChatPopMenu");
				intent.putExtra("popMenuEntity", chatList.get(position));
				startActivityForResult(intent, REQUEST_CHAT_POP_MENU);
				return true;
			}
		});

		receiver = new ReceiveChatMessageReceiver();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION,
				ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION, ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION,
				ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION, ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION,
				ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION,
				ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION, ChatMsgEntity.CHECK_UPDATE_ONMAINFRAME_ACTION,
				ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION, ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION,
				ChatMsgEntity.DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION })
			filter.addAction(action);
		registerReceiver(receiver, filter);
		if (ConfigHelper.VIDEO_TALK_ENABLE)
			ToolHelper.getSocketClient(this).on("receiveCall", onReceiveCall);

		loadModuleNums();
		checkUpdateOnline();
		// 日程提醒：下载提醒列表并设置下一个闹钟
		ScheduleRemindService.startRemindService(this);
		// 登录后先显示首页
		if (savedInstanceState == null)
			startActivity(new Intent(this, AppHome.class));
		// 从消息通知经登录页打开时，进入该消息的会话
		ChatMsgEntity offline = (ChatMsgEntity) getIntent().getSerializableExtra("receiveOfflineMessageEntity");
		if (offline != null) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(offline.getNotifyId());
			startActivity(moduleIntent(this, "chat.ChatMainActivity").putExtra("receiveMessageEntity", offline));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTab(currentTabIndex);
		loadChatList();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (ConfigHelper.VIDEO_TALK_ENABLE)
			ToolHelper.getSocketClient(this).off("receiveCall", onReceiveCall);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键询问退到后台
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			openModule(this, "main.ExitPopMenu");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showTab(int index) {
		currentTabIndex = index;
		for (int i = 0; i < PAGE_IDS.length; i++) {
			findViewById(PAGE_IDS[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
			findViewById(TAB_IDS[i]).setSelected(i == index);
		}
		((TextView) findViewById(R.id.tv_title)).setText(TAB_TITLES[index]);
		// 右上角菜单只在消息和通讯录页
		findViewById(R.id.right_btn).setVisibility(index < 2 ? View.VISIBLE : View.GONE);
		if (index == 1 && addressBookNodes == null)
			initAddressBook();
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) {
				showTab(i);
				return;
			}
		}
		for (int i = 0; i < ENTRY_IDS.length; i++) {
			if (v.getId() == ENTRY_IDS[i]) {
				openModule(this, ENTRY_ACTIVITIES[i]);
				return;
			}
		}
		for (int i = 0; i < SETTING_ROW_IDS.length; i++) {
			if (v.getId() == SETTING_ROW_IDS[i]) {
				switchSetting(i);
				return;
			}
		}
		switch (v.getId()) {
		case R.id.btnHome:
			startActivity(new Intent(this, AppHome.class));
			break;
		case R.id.right_btn:
			if (currentTabIndex == 0)
				new Menu1TopRightMenu(this).showAsDropDown(v);
			else
				new Menu2TopRightMenu(this).showAsDropDown(v);
			break;
		case R.id.rl_myaccount:
			startActivity(moduleIntent(this, "main.UserDetails").putExtra("isAccount", true));
			break;
		case R.id.rl_fontsize:
			chooseFontSize();
			break;
		case R.id.rl_trans:
			TransUtils.selectLanguages(this);
			break;
		case R.id.rl_checknewversion:
			needShowNewVersionDialog = true;
			checkUpdateOnline();
			break;
		case R.id.rl_face:
			chooseFaceSetting();
			break;
		}
	}

	/**
	 * 打开模块页面的Intent，activity为net.pelvonia.android下的类名
	 */
	static Intent moduleIntent(Context context, String activity) {
		return new Intent().setClassName(context, "net.pelvonia.android." + activity);
	}

	static void openModule(Context context, String activity) {
		context.startActivity(moduleIntent(context, activity));
	}

	/**
	 * 字体大小：存入FontScale后重建页面，BaseActivity等据此选主题
	 */
	private void chooseFontSize() {
		final String[] keys = BaseActivity.fontSizeKey;
		String[] names = new String[keys.length];
		for (int i = 0; i < keys.length; i++)
			names[i] = (String) BaseActivity.fontSizeName.get(keys[i]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_fontsize_list_item, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Float) BaseActivity.fontSizeValue.get(keys[position]));
				return view;
			}
		};
		new AlertDialog.Builder(this).setTitle("字体大小")
				.setSingleChoiceItems(adapter, BaseActivity.getStringArrayIndex(keys, BaseActivity.getFontScaleType(this)),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								BaseActivity.getSharedPreferencesInstance(AppMainFrame.this).edit()
										.putString("FontScale", keys[which]).apply();
								recreate();
							}
						}).show();
	}

	// ---------------- 设置 ----------------

	private void showSettings() {
		boolean[] values = { ConfigHelper.getAppAutoStart(this), ConfigHelper.getNeedAlarmAttendence(this),
				ConfigHelper.getMessageSoundNotify(this), ConfigHelper.getMessageVibrateNotify(this),
				ConfigHelper.getCollapseAddress(this) };
		for (int i = 0; i < SETTING_ROW_IDS.length; i++) {
			findViewById(SETTING_ROW_IDS[i]).setOnClickListener(this);
			((CompoundButton) findViewById(SETTING_SWITCH_IDS[i])).setChecked(values[i]);
		}
		TransUtils.setSettingText(this, null);
	}

	private void switchSetting(int index) {
		CompoundButton view = (CompoundButton) findViewById(SETTING_SWITCH_IDS[index]);
		view.toggle();
		boolean on = view.isChecked();
		switch (SETTING_ROW_IDS[index]) {
		case R.id.rl_autostartapp:
			ConfigHelper.setAppAutoStart(this, on);
			break;
		case R.id.rl_alarmAttendence:
			ConfigHelper.setNeedAlarmAttendence(this, on);
			// 打开时重新计算提醒，关闭时停止服务并取消提醒闹钟
			if (on)
				RemindService.restartRemindService(this);
			else
				RemindService.stopRemindService(this);
			break;
		case R.id.rl_soundmessage:
			ConfigHelper.setMessageSoundNotify(this, on);
			break;
		case R.id.rl_vibratemessage:
			ConfigHelper.setMessageVibrateNotify(this, on);
			break;
		case R.id.rl_collapseaddress:
			ConfigHelper.setCollapseAddress(this, on);
			break;
		}
	}

	/**
	 * 人脸识别：人脸登录（登录页据此显示刷脸登录）、打卡前人脸验证
	 */
	private void chooseFaceSetting() {
		boolean[] values = { FaceUtils.getFaceLoginEnabled(this), FaceUtils.getFaceAttendanceEnabled(this) };
		new AlertDialog.Builder(this).setTitle("人脸识别")
				.setMultiChoiceItems(new String[] { "人脸登录", "打卡人脸验证" }, values,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								if (which == 0)
									FaceUtils.setFaceLoginEnabled(AppMainFrame.this, isChecked);
								else
									FaceUtils.setFaceAttendanceEnabled(AppMainFrame.this, isChecked);
							}
						}).show();
	}

	// ---------------- 消息页 ----------------

	/**
	 * 由本地聊天记录生成会话列表：置顶的在前，其余按最后一条消息的时间倒序
	 */
	private void loadChatList() {
		DBManager db = DBManager.getInstance(this);
		int publicId = Integer.parseInt(getString(R.string.app_public_message_id));
		Set<String> tops = ConfigHelper.getChatDataTopParam(this);
		ArrayList<ChatListItem> items = new ArrayList<ChatListItem>();
		StringBuilder shownIds = new StringBuilder(CurrentUser.getUserId());
		for (ChatHistoryInfo info : db.queryAllMyChatList()) {
			// 同事的会话以对方Id为准，部门、群组、公共消息以其NotifyId为准
			boolean isPerson = info.sendToUserId < publicId;
			int notifyId = isPerson ? info.userId : info.sendToUserId;
			ChatHistoryInfo latest = db.queryMyLatestChatOnSpecifyUser(info);
			items.add(chatListItem(notifyId, isPerson ? info.userName : info.sendToUserName, latest == null ? info : latest,
					db.queryMyUnReadMsgCountOnSpecifyUser(String.valueOf(info.userId), info.sendToUserId), tops));
			shownIds.append(',').append(notifyId);
		}
		// 只有我发出过消息的会话
		for (ChatHistoryInfo info : db.queryAllMySendChatListExceptUserIds(shownIds.toString()))
			items.add(chatListItem(info.sendToUserId, info.sendToUserName, info, 0, tops));
		Collections.sort(items, new Comparator<ChatListItem>() {
			@Override
			public int compare(ChatListItem a, ChatListItem b) {
				if (a.getIsTop() != b.getIsTop())
					return a.getIsTop() ? -1 : 1;
				return b.getSendTime().compareTo(a.getSendTime());
			}
		});
		chatList.clear();
		chatList.addAll(items);
		chatAdapter.notifyDataSetChanged();
		showMessageNum();
	}

	private ChatListItem chatListItem(int notifyId, String name, ChatHistoryInfo last, int msgNum, Set<String> tops) {
		String[] labels = { "", "[图片]", "[语音]", "[视频]", "", "[位置]", "[图文]", "" };
		String content = last.msgContentType < labels.length && !labels[last.msgContentType].equals("")
				? labels[last.msgContentType] : last.msgContent;
		return new ChatListItem(notifyId, name, content, last.sendDate + " " + last.sendTime, msgNum,
				tops.contains(String.valueOf(notifyId)));
	}

	private void showMessageNum() {
		setNum((TextView) findViewById(R.id.tv_num_message), DBManager.getInstance(this).queryMyAllUnReadMsgCount());
	}

	private void openChat(ChatListItem item) {
		int publicId = Integer.parseInt(getString(R.string.app_public_message_id));
		String id = String.valueOf(item.getNotifyId());
		CurrentChatToUser.setUserId(id);
		CurrentChatToUser.setUserRealName(item.getName());
		CurrentChatToUser.setNotifyId(item.getNotifyId());
		if (item.getNotifyId() < publicId) {
			CurrentChatToUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(this) + getString(R.string.user_head_server_root)
					+ id + getString(R.string.user_head_extension));
			CurrentChatToUser.setLocalHeadFile(ToolHelper.getAppCacheDirectoryPath(this) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME
					+ id + getString(R.string.user_head_extension));
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(item.getNotifyId());
		openModule(this, "chat.ChatMainActivity");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		if (requestCode == REQUEST_VIDEO_TALK) {
			ColleagueListItem user = (ColleagueListItem) data.getSerializableExtra("chooseEntity");
			startActivity(moduleIntent(this, "video.ChooseMode").putExtra("callNumber", user.getUserId()));
		} else if (requestCode == REQUEST_CHAT_POP_MENU) {
			ChatListItem item = (ChatListItem) data.getSerializableExtra("popMenuEntity");
			String id = String.valueOf(item.getNotifyId());
			switch (data.getIntExtra("menuIndex", 0)) {
			case 1:
				startActivity(moduleIntent(this, "main.UserDetails").putExtra("userId", item.getNotifyId()));
				break;
			case 2:
				DBManager.getInstance(this).delChatByUserId(id);
				break;
			case 3:
				DBManager.getInstance(this).updateChatHistoryReadStatusOnSpecifyUser(id);
				break;
			case 4:
				Set<String> tops = new HashSet<String>(ConfigHelper.getChatDataTopParam(this));
				if (!tops.remove(id))
					tops.add(id);
				ConfigHelper.setChatDataTopParam(this, tops);
				break;
			}
			loadChatList();
		}
	}

	public void updateChatListOnReceiveMsg(ChatMsgEntity entity) {
		loadChatList();
	}

	public void updateChatListAllGroup() {
		loadChatList();
	}

	public void setMessageReadNum(String notifyId) {
		loadChatList();
	}

	public void removeChatListOnSpecifyUser(String userId, int notifyId) {
		loadChatList();
	}

	// ---------------- 右上角菜单 ----------------

	public void chooseCustomPerson() {
		openModule(this, "main.ColleagueInfoList");
	}

	public void configWorkDay() {
		openModule(this, "main.WorkDayConfig");
	}

	/**
	 * 选一位同事，再选视频或语音通话
	 */
	public void startVideoTalk() {
		Intent intent = moduleIntent(this, "main.ColleagueInfoList");
		intent.putExtra("isSingleChoose", true);
		intent.putExtra("singleContainCommon", false);
		intent.putExtra("showTitle", "选择通话对象");
		startActivityForResult(intent, REQUEST_VIDEO_TALK);
	}

	public void scanQrCode() {
		QRCodeUtil.startQRCodeActivity(this);
	}

	// ---------------- 通讯录页 ----------------

	private void initAddressBook() {
		rvAddressBook = (RecyclerView) findViewById(R.id.listColleagueInfo);
		rvAddressBook.setLayoutManager(new LinearLayoutManager(this));
		etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showAddressBook(s.length() == 0 ? addressBookNodes
						: AddressBookUtil.searchAddressBook(addressBookNodes, s.toString()));
			}
		});
		if (DBManager.getInstance(this).queryCompanyDepartment().size() > 0) {
			loadAddressBook();
			return;
		}
		// 第一次登录本地没有通讯录：同选择同事页一样先下载部门和同事
		addressBookNodes = new ArrayList<TreeNode>();
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					downloadAddressBook();
				} catch (Exception e) {
					Log.e(TAG, "downloadAddressBook", e);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadAddressBook();
					}
				});
			}
		});
	}

	private void loadAddressBook() {
		addressBookNodes = AddressBookUtil.getAddressBookTreeNodes(this, "");
		showAddressBook(addressBookNodes);
	}

	private void downloadAddressBook() throws Exception {
		DBManager db = DBManager.getInstance(this);
		String orgId = "&orgid=" + ConfigHelper.getCloudOAOrgId(this);
		String[] groups = ToolHelper.postField(this, R.string.server_download_group_info_handler, orgId,
				"downloadGroupInfo", "IWantToGroupInfo").split("#");
		if (!Boolean.parseBoolean(groups[0]) || !db.addDepartmentFromJsonString(groups[1]))
			return;
		db.clearColleagueTable();
		String[] colleagues = ToolHelper.postField(this, R.string.server_download_colleague_info_handler, orgId,
				"downloadColleagueInfo", "IWantToColleagueInfo").split("#");
		if (Boolean.parseBoolean(colleagues[0]))
			db.addColleaguesFromJsonString(colleagues[1]);
	}

	private void showAddressBook(List<TreeNode> nodes) {
		rvAddressBook.setAdapter(AddressBookUtil.getAdressBookTreeAdapter(this, nodes));
	}

	private void refreshAddressBook() {
		if (rvAddressBook != null)
			rvAddressBook.getAdapter().notifyDataSetChanged();
	}

	public void cleanSearchContent() {
		if (etSearch != null)
			etSearch.setText("");
	}

	public void collapseAndOpen(boolean collapse) {
		if (addressBookNodes == null)
			return;
		AddressBookUtil.expandAll(addressBookNodes, !collapse);
		refreshAddressBook();
	}

	/**
	 * 展开或收起该同事所在的分组
	 */
	public void showAndHideGroup(ColleagueListItem entity) {
		if (addressBookNodes == null)
			return;
		for (TreeNode node : addressBookNodes) {
			if (((NodeBean) node.getContent()).getShowTitle().startsWith(entity.getGroupName()))
				node.toggle();
		}
		refreshAddressBook();
	}

	public void addNewCustomGroup(CustomGroupInfo info) {
		if (addressBookNodes != null) {
			AddressBookUtil.addNewCustomGroup(this, addressBookNodes, info);
			refreshAddressBook();
		}
		loadChatList();
	}

	public void updateCustomGroupName(String groupName, String groupNotifyId) {
		DBManager.getInstance(this).updateCustomGroupName(groupName, groupNotifyId);
		if (addressBookNodes != null) {
			AddressBookUtil.updateCustomGroupName(addressBookNodes, groupNotifyId, groupName);
			refreshAddressBook();
		}
		loadChatList();
	}

	public void delCustomGroup(String groupNotifyId, String groupId) {
		DBManager db = DBManager.getInstance(this);
		db.delChatByUserId(groupNotifyId);
		db.delCustomGroupByNotifyId(groupNotifyId);
		db.delCustomGroupPeopleByGroupId(groupId);
		if (addressBookNodes != null) {
			AddressBookUtil.delCustomGroup(addressBookNodes, groupNotifyId);
			refreshAddressBook();
		}
		loadChatList();
	}

	/**
	 * 通讯录只显示在线的同事（onlineUserIds为逗号分隔的用户Id）
	 */
	public void renderOnlineUserResult(String onlineUserIds) {
		if (rvAddressBook == null)
			return;
		addressBookNodes = AddressBookUtil.getAddressBookTreeNodes(this, onlineUserIds.equals("") ? "0" : onlineUserIds);
		showAddressBook(addressBookNodes);
	}

	// ---------------- 模块提示数目 ----------------

	/**
	 * 向服务器取工作、考勤各模块的待办数目
	 */
	private void loadModuleNums() {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONArray work = new JSONObject(ToolHelper.postField(AppMainFrame.this,
							R.string.server_work_not_done_count_handler, "", "getWorkNotDoneCount", "IWantToGetWorkNotDoneCount"))
							.getJSONArray("Nums");
					final JSONArray attendance = new JSONObject(ToolHelper.postField(AppMainFrame.this,
							R.string.server_attandence_not_done_count_handler, "", "getAttandenceNotDoneCount",
							"IWantToGetAttandenceNotDoneCount")).getJSONArray("Nums");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < workNums.length; i++)
								workNums[i] = work.optInt(i);
							for (int i = 0; i < attendanceNums.length; i++)
								attendanceNums[i] = attendance.optInt(i);
							showModuleNums();
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "loadModuleNums", e);
				}
			}
		});
	}

	private void showModuleNums() {
		setNum((TextView) findViewById(R.id.tv_num_work), showNums(workNums, WORK_NUM_IDS));
		setNum((TextView) findViewById(R.id.tv_num_attendance), showNums(attendanceNums, ATTENDANCE_NUM_IDS));
	}

	private int showNums(int[] nums, int[] viewIds) {
		int sum = 0;
		for (int i = 0; i < nums.length; i++) {
			if (viewIds[i] != 0)
				setNum((TextView) findViewById(viewIds[i]), nums[i]);
			sum += nums[i];
		}
		return sum;
	}

	static void setNum(TextView view, int num) {
		view.setText(String.valueOf(num));
		view.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * opType为1时该模块数目减去factor，其它重新向服务器查询
	 */
	private void updateModuleNum(int[] nums, int moduleType, int factor, int opType) {
		if (opType != 1) {
			loadModuleNums();
		} else if (moduleType >= 1 && moduleType <= nums.length) {
			nums[moduleType - 1] = Math.max(0, nums[moduleType - 1] - factor);
			showModuleNums();
		}
	}

	public void updateWorkModuleNum(int moduleType, int factor, int opType) {
		updateModuleNum(workNums, moduleType, factor, opType);
	}

	public void updateAttandenceModuleNum(int moduleType, int factor, int opType) {
		updateModuleNum(attendanceNums, moduleType, factor, opType);
	}

	// ---------------- 新版本 ----------------

	/**
	 * 向服务器查询新版本；有新版本时在"我"页提示，并弹出NewVersionDialog（确定后由
	 * ReceiveChatMessageReceiver下载newVerUrl）
	 */
	public void checkUpdateOnline() {
		final String ver = ToolHelper.getAppVersionName(this);
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject reply = new JSONObject(ToolHelper.postField(AppMainFrame.this,
							R.string.server_check_new_version_handler, "", "currentVersion", ver));
					if (!reply.getBoolean("Result"))
						return;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hasNewVer = reply.optBoolean("HasNewVer");
							newVerName = reply.optString("NewVerName");
							newVerUrl = reply.optString("NewVerUrl");
							newVerInfo = reply.optString("NewVerInfo");
							showNewVersion();
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "checkUpdateOnline", e);
				}
			}
		});
	}

	private void showNewVersion() {
		findViewById(R.id.iv_reddot).setVisibility(hasNewVer ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.tv_newversionname)).setText(hasNewVer ? "发现新版本：" + newVerName : "已是最新版本");
		if (hasNewVer && needShowNewVersionDialog) {
			needShowNewVersionDialog = false;
			Intent intent = new Intent(this, NewVersionDialog.class);
			intent.putExtra("newVerName", newVerName);
			intent.putExtra("newVerInfo", newVerInfo);
			startActivity(intent);
		}
	}

	// ---------------- 位置 ----------------

	/**
	 * 定位一次，把本人当前位置提交给服务器
	 */
	public void requestMyLocation() {
		final LocationClient client = new LocationClient(getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setScanSpan(0);
		client.setLocOption(option);
		client.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(final BDLocation location) {
				client.stop();
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject param = new JSONObject();
							param.put("pname", location.getAddrStr());
							param.put("lat", String.valueOf(location.getLatitude()));
							param.put("lng", String.valueOf(location.getLongitude()));
							ToolHelper.postField(AppMainFrame.this, R.string.server_send_my_current_location_handler, "",
									"myLocationParam", param.toString());
						} catch (Exception e) {
							Log.e(TAG, "requestMyLocation", e);
						}
					}
				});
			}
		});
		client.start();
	}

	private class ChatListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.menu1_message_item, parent, false);
			ChatListItem item = chatList.get(position);
			((TextView) convertView.findViewById(R.id.tv_chatUser)).setText(item.getName());
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(item.getContent());
			((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(ToolHelper.friendly_time(item.getSendTime(), false));
			setNum((TextView) convertView.findViewById(R.id.badge), item.getMsgNum());
			convertView.findViewById(R.id.iv_top).setVisibility(item.getIsTop() ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
