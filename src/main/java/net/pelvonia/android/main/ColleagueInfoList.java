/*
 * Shows the company's departments and colleagues as a pickable list, built from the local database
 * after first downloading departments and colleagues from the server when none are stored.
 * Loading, search, uploads and picture downloads run on MainActivity's thread pools. They report
 * to two main-thread handlers by message code: searchHandler builds or refreshes the list, and
 * postGroupHander finishes creating a group. mOrignalArrays keeps every row built at start, and
 * search refills mDataArrays, the adapter's list, from it. Row display mode is 1 for a header, 0
 * for a single target and 2 for a person; a row's parent id links it to its header's user id.
 */
package net.pelvonia.android.main;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListChooseColleagueViewAdapter;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ColleagueInfoList extends BaseActivity {
	/**
	 * Created in searchHandler case 1 over mDataArrays. chooseColleague and handler cases 7, 9 and
	 * 10 use it, so they depend on the first list build having been shown.
	 */
	private ListChooseColleagueViewAdapter mAdapter;
	/**
	 * Rows the adapter displays. The first build fills it alongside mOrignalArrays. After that it
	 * is cleared and refilled on the main thread with each search result, or with the full list
	 * when the search box is emptied.
	 */
	private ArrayList<ColleagueListItem> mDataArrays = null;
	/**
	 * Every row in build order, with each header placed before its members. Search, show/hide and
	 * the header check helpers all rely on that order.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays = null;
	/**
	 * Scratch set used only inside searchData so each header is added once per search.
	 */
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays = null;
	/**
	 * Current selection in the order picked. It drives the OK button count, the returned
	 * chooseList and the member ids posted when a group is created.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague = null;
	private EditText txtSearch;
	protected ProgressDialog pd;
	private ListView listColleagueInfo;
	private TextView mTitle;
	private String userHeadPicCache;
	private final static String TAG = "ColleagueInfoList";
	private ConnectivityManager sockMan;
	/**
	 * Number of person rows (mode 2) in the current list, shown in the title. Each search and each
	 * empty-query reload resets it.
	 */
	private int personTotleNum = 0;
	private boolean isChooseMore = false;
	private String currentChooseMoreGroupId;
	/**
	 * Set from the chooseMoreGourpId notify id. When it is non-null, each department lists its
	 * members through queryColleagueByGroupIdForChooseMore instead of queryColleagueByGroupId.
	 */
	private CustomGroupInfo chooseMoreGroup = null;
	private Button btnOk;
	private boolean isSingleChoose = false;
	/**
	 * Result intent used by every return path except the chooseMore one. It already holds
	 * resendEntity when the flag for the current choice mode is on.
	 */
	private Intent resendRes;
	private boolean singleContainCommon;
	private boolean multiContainCommon;
	private String showTitle = "";
	private String action = "";
	private String groupName;
	/**
	 * newGroupId, newGroupCreateTime and newGroupNotifyId are written by
	 * postNewCustomGroupToServer on a worker thread. createNewCustomGroup and postGroupHander case
	 * 1 read them afterwards.
	 */
	private String newGroupId;
	private String newGroupCreateTime;
	private int newGroupNotifyId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list);
		// The keyboard stays hidden at start. The search box cursor only appears once the box is
		// touched.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();
		// One spinner is shared by all loading steps. The handlers show, relabel and dismiss it.
		// Because it is not cancelable, the user waits until a handler message dismisses it.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取数据，请稍候...");
		pd.setCancelable(false);
		initView();
		// The first build runs off the main thread because it may query the database and call the
		// server. initData(false) posts message 0 first, so the spinner shows while it works.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initData(false);
			}
		});
	}

	private void initView() {
		listColleagueInfo = (ListView) findViewById(R.id.listColleagueInfo);
		mTitle = (TextView) findViewById(R.id.tv_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		// These extras select the mode. chooseMore returns picks to the caller. isSingleChoose
		// hides OK and returns one row through chooseResendColleague. action "Forward" returns the
		// multi-pick list. A missing action or showTitle becomes an empty string, so the later
		// equals calls and title choices work.
		isChooseMore = getIntent().getBooleanExtra("chooseMore", false);
		currentChooseMoreGroupId = getIntent().getStringExtra(
				"chooseMoreGourpId");
		isSingleChoose = getIntent().getBooleanExtra("isSingleChoose", false);
		singleContainCommon = getIntent().getBooleanExtra(
				"singleContainCommon", true);
		multiContainCommon = getIntent().getBooleanExtra("multiContainCommon",
				false);
		showTitle = getIntent().getStringExtra("showTitle");
		action = getIntent().getStringExtra("action");
		if (action == null) {
			action = "";
		}
		if (showTitle == null) {
			showTitle = "";
		} else {
			mTitle.setText(showTitle);
		}

		// Both branches create resendRes. Only the branch whose flag is on copies resendEntity
		// across; singleContainCommon defaults to true and multiContainCommon to false.
		if (isSingleChoose) {
			resendRes = new Intent();
			if (singleContainCommon) {
				ChatMsgEntity resendEntity = (ChatMsgEntity) getIntent()
						.getSerializableExtra("resendEntity");
				Bundle bundle = new Bundle();
				bundle.putSerializable("resendEntity", resendEntity);
				resendRes.putExtras(bundle);
			}
		} else {
			resendRes = new Intent();
			if (multiContainCommon) {
				ChatMsgEntity resendEntity = (ChatMsgEntity) getIntent()
						.getSerializableExtra("resendEntity");
				Bundle bundle = new Bundle();
				bundle.putSerializable("resendEntity", resendEntity);
				resendRes.putExtras(bundle);
			}
		}
		// When chooseMore is true, chooseMoreGourpId must be supplied. An empty string skips the
		// lookup; any other value must parse as an int notify id.
		if (isChooseMore && !currentChooseMoreGroupId.equals("")) {
			chooseMoreGroup = DBManager.getInstance(this)
					.queryCustomGroupByNotifyId(
							Integer.parseInt(currentChooseMoreGroupId));
		}
		btnOk = (Button) findViewById(R.id.btn_ok);
		// Only multi-choose has an OK button. Single choose returns on the first tap instead.
		if (!isSingleChoose) {
			btnOk.setOnTouchListener(ToolHelper.TouchDark);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					txtSearch.setCursorVisible(false);
					// Checks run in this order. An empty selection shows a warning. Outside
					// chooseMore, Forward returns the list, one person opens a chat directly, and
					// several people lead to a group name prompt. Inside chooseMore, the list goes
					// back in a fresh intent without resendEntity.
					if (mChoosedColleague.size() == 0) {
						Toast.makeText(ColleagueInfoList.this, "请至少选择一个人",
								Toast.LENGTH_LONG).show();
					} else {
						if (!isChooseMore) {

							if (action.equals("Forward")) {
								// toArray gives an Object[], which is Serializable, so it is
								// stored as a serializable extra under chooseList.
								resendRes.putExtra("chooseList", mChoosedColleague.toArray()); 
								setResult(Activity.RESULT_OK, resendRes);
								finish();
							} else {
								if (mChoosedColleague.size() == 1) {
									ColleagueListItem user = mChoosedColleague
											.get(0);
									// CurrentChatToUser is filled before ChatMainActivity starts.
									// The head URL is built as server root + user_head_server_root
									// + user id + user_head_extension.
									CurrentChatToUser.setUserId(user.getUserId());
									CurrentChatToUser.setUserRealName(user
											.getName());
									CurrentChatToUser.setUserHeadPicUrl(ConfigHelper
											.getServerWebRoot(ColleagueInfoList.this)
											+ getString(R.string.user_head_server_root)
											+ user.getUserId()
											+ getString(R.string.user_head_extension));
									CurrentChatToUser.setLocalHeadFile(user
											.getLocaHeadFile());
									CurrentChatToUser.setNotifyId(user
											.getNotifyId());
									// 清除状态栏的对应此人的聊天信息
									NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
									nm.cancel(user.getNotifyId());
									Intent intent = new Intent(
											ColleagueInfoList.this,
											ChatMainActivity.class);
									startActivity(intent);
									finish();
								} else {
									Intent inputName = new Intent(ColleagueInfoList.this,
											InputCustomGroupNameDialog.class);
									// Request code 1001 pairs with onActivityResult, which reads
									// groupName from this dialog's result.
									startActivityForResult(inputName, 1001);

								}
							}
						} else {
							// 需要返回选择好的人的内容给选人的窗体
							Intent intent = new Intent();
							intent.putExtra("chooseList",
									mChoosedColleague.toArray());
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}
				}
			});
		} else {
			btnOk.setVisibility(View.GONE);
		}
		txtSearch = (EditText) findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {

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
				// Each edit queues a task on singleThreadPool. An empty box restores the full list
				// through initData(true) instead of searching for an empty key.
				if (txtSearch.getText().toString().equals("")) {
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initData(true);
						}
					});
				} else {
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// The text is read again inside the task, so a queued search uses
							// whatever the box holds when the task runs.
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}
		});
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the EditText still handle the touch as usual.
				txtSearch.setCursorVisible(true);
				return false;
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the group name dialog's result is handled. If the dialog was cancelled, the
		// selection is left unchanged.
		if (requestCode == 1001
				&& resultCode == Activity.RESULT_OK) {
			groupName = data.getStringExtra("groupName");
			boolean go = false;
			// This uses the same rule as getGroupInfoFromServer. The network type name,
			// lowercased, must be wifi, mobile or cellular; for example "WIFI" passes. Anything
			// else, a disconnected network or no active network shows the toast and stops.
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if (info == null) {
				Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG)
						.show();
			} else {
				String name = info.getTypeName();
				if (!info.isConnected()) {
					Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
				} else if (name.toLowerCase().equals("wifi")
						|| name.toLowerCase().equals("mobile")
						|| name.toLowerCase().equals("cellular")) {
					go = true;
				} else {
					Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
				}
			}

			if (!go) {
				return;
			}

			pd.setMessage("正在创建新的群组，请稍候...");
			pd.show();
			// Both steps run on a worker. createNewCustomGroup runs only after the server accepts
			// the group, because it needs the id, create time and notify id from the reply. A
			// rejection has already reached postGroupHander case 0 from
			// postNewCustomGroupToServer.
			MainActivity.cachedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					boolean isSuccess = postNewCustomGroupToServer(groupName);
					if (isSuccess) {
						createNewCustomGroup(groupName);
					}
				}
			});
		}
	}

	private void initData(boolean isSearch) {
		// Message 0 shows the spinner before any work. Message 1 at the end dismisses it. On the
		// early return, case 3 or 4 has already dismissed it.
		searchHandler.sendEmptyMessage(0);
		// msg is obtained up front so both branches fill the same message. The isSearch flag tells
		// case 1 whether to create the adapter or swap the rows.
		Message msg = searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("isSearch", isSearch);
		if (!isSearch) {
			ArrayList<DepartmentInfo> groups = DBManager.getInstance(this)
					.queryCompanyDepartment();
			// An empty department table means nothing is cached. Departments are fetched and
			// stored first, then the colleague table is cleared and refilled. The list is built
			// from the new rows only if the colleague download succeeded; otherwise case 1 still
			// runs on an empty list.
			if (groups.size() == 0) {
				searchHandler.sendEmptyMessage(2);
				if (!getGroupInfoFromServer()) {
					return;
				}
				DBManager.getInstance(ColleagueInfoList.this)
						.clearColleagueTable();
				boolean isFirstDownloadFromServer = downloadColleagueData();
				data.putBoolean("isFirstDownloadFromServer",
						isFirstDownloadFromServer);
				if (isFirstDownloadFromServer) {
					addDataForAdapter(DBManager.getInstance(ColleagueInfoList.this)
							.queryCompanyDepartment());
				}
			} else {
				// On the cached path, message 8 restores the loading text, and no head pictures
				// are downloaded.
				searchHandler.sendEmptyMessage(8);
				addDataForAdapter(groups);
				data.putBoolean("isFirstDownloadFromServer", false);
			}
		} else {
			// The empty query restores every row, headers and mode 0 targets included, and
			// recounts the mode 2 rows into personTotleNum.
			ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
			personTotleNum = 0;
			for (ColleagueListItem item : mOrignalArrays) {
				shown.add(item);
				if (item.getDisplayMode() == 2) {
					personTotleNum++;
				}
			}
			msg.obj = shown; // 列表在主线程中替换（case 1）
		}
		msg.what = 1;
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Appends rows to both mDataArrays and mOrignalArrays on the worker thread, before the adapter
	 * exists. When the current mode's flag is on, a block of common targets comes first. Then each
	 * department follows as a header and its people, recursing into child departments.
	 */
	private void addDataForAdapter(ArrayList<DepartmentInfo> groups) {
		// The single and multi branches build the same block; they differ only in which flag gates
		// it.
		if (isSingleChoose) {
			if (singleContainCommon) {
				// The system header's user id and its target row's parent id are both
				// app_public_message_id, which is how show/hide and select-all find the row. The
				// id string must parse as an int.
				ColleagueListItem systemGroup = new ColleagueListItem();
				systemGroup.setDisplayMode(1);
				systemGroup.setGroupId(Integer
						.parseInt(getString(R.string.app_public_message_id)));
				systemGroup.setUserId(getString(R.string.app_public_message_id));
				systemGroup.setGroupName("系统（选择发送公司公共消息）");
				mDataArrays.add(systemGroup);
				mOrignalArrays.add(systemGroup);
				ColleagueListItem group = new ColleagueListItem();
				group.setDisplayMode(0);
				group.setUserId(getString(R.string.app_public_message_id));
				group.setParentId(getString(R.string.app_public_message_id));
				group.setName(getString(R.string.app_public_message_name));
				group.setNotifyId(Integer
						.parseInt(getString(R.string.app_public_message_id)));
				mDataArrays.add(group);
				mOrignalArrays.add(group);
				// The department target is offered only when the current user's department has
				// more than one colleague. With a count of 1, neither the header nor the row is
				// added.
				if (DBManager.getInstance(this)
						.queryColleagueCountByGroupId(
								CurrentUser.getUserDepId()) > 1) {
					ColleagueListItem deptGroup = new ColleagueListItem();
					deptGroup.setDisplayMode(1);
					deptGroup.setUserId("hamletDepartment");
					deptGroup.setGroupName("部门（选择发送所在部门消息）");
					mDataArrays.add(deptGroup);
					mOrignalArrays.add(deptGroup);
					ColleagueListItem departGroup = new ColleagueListItem();
					departGroup
							.setDisplayMode(0);
					DepartmentInfo department = DBManager.getInstance(this)
							.queryDepartmentByGroupId(
									CurrentUser.getUserDepId());
					departGroup.setUserId(String.valueOf(department.notifyId));
					departGroup.setParentId("hamletDepartment");
					departGroup.setName(department.groupName);
					departGroup.setNotifyId(department.notifyId);
					mDataArrays.add(departGroup);
					mOrignalArrays.add(departGroup);
				}

				ArrayList<CustomGroupInfo> customGroups = DBManager
						.getInstance(this).queryMyCustomGroup();
				// Each custom group becomes a mode 0 row under the hamletCustomGroup header, with
				// its notify id used as both user id and notify id.
				if (customGroups.size() > 0) {
					ColleagueListItem customGroupsRoot = new ColleagueListItem();
					customGroupsRoot
							.setDisplayMode(1);
					customGroupsRoot.setUserId("hamletCustomGroup");
					customGroupsRoot
							.setGroupName("我的群组（选择发送群组消息）");
					mDataArrays.add(customGroupsRoot);
					mOrignalArrays.add(customGroupsRoot);
					for (CustomGroupInfo customInfo : customGroups) {
						ColleagueListItem customColleague = new ColleagueListItem();
						customColleague
								.setDisplayMode(0);
						customColleague.setUserId(String
								.valueOf(customInfo.notifyId));
						customColleague.setParentId("hamletCustomGroup");
						customColleague.setName(customInfo.groupName);
						customColleague
								.setCreateGroupUser(customInfo.managerUserName);
						customColleague.setNotifyId(customInfo.notifyId);
						mDataArrays.add(customColleague);
						mOrignalArrays.add(customColleague);
					}
				}
			}
		}

		else {
			if (multiContainCommon) {
				ColleagueListItem systemGroup = new ColleagueListItem();
				systemGroup.setDisplayMode(1);
				systemGroup.setGroupId(Integer
						.parseInt(getString(R.string.app_public_message_id)));
				systemGroup.setUserId(getString(R.string.app_public_message_id));
				systemGroup.setGroupName("系统（选择发送公司公共消息）");
				mDataArrays.add(systemGroup);
				mOrignalArrays.add(systemGroup);
				ColleagueListItem group = new ColleagueListItem();
				group.setDisplayMode(0);
				group.setUserId(getString(R.string.app_public_message_id));
				group.setParentId(getString(R.string.app_public_message_id));
				group.setName(getString(R.string.app_public_message_name));
				group.setNotifyId(Integer
						.parseInt(getString(R.string.app_public_message_id)));
				mDataArrays.add(group);
				mOrignalArrays.add(group);
				if (DBManager.getInstance(this)
						.queryColleagueCountByGroupId(
								CurrentUser.getUserDepId()) > 1) {
					ColleagueListItem deptGroup = new ColleagueListItem();
					deptGroup.setDisplayMode(1);
					deptGroup.setUserId("hamletDepartment");
					deptGroup.setGroupName("部门（选择发送所在部门消息）");
					mDataArrays.add(deptGroup);
					mOrignalArrays.add(deptGroup);
					ColleagueListItem departGroup = new ColleagueListItem();
					departGroup
							.setDisplayMode(0);
					DepartmentInfo department = DBManager.getInstance(this)
							.queryDepartmentByGroupId(
									CurrentUser.getUserDepId());
					departGroup.setUserId(String.valueOf(department.notifyId));
					departGroup.setParentId("hamletDepartment");
					departGroup.setName(department.groupName);
					departGroup.setNotifyId(department.notifyId);
					mDataArrays.add(departGroup);
					mOrignalArrays.add(departGroup);
				}

				ArrayList<CustomGroupInfo> customGroups = DBManager
						.getInstance(this).queryMyCustomGroup();
				if (customGroups.size() > 0) {
					ColleagueListItem customGroupsRoot = new ColleagueListItem();
					customGroupsRoot
							.setDisplayMode(1);
					customGroupsRoot.setUserId("hamletCustomGroup");
					customGroupsRoot
							.setGroupName("我的群组（选择发送群组消息）");
					mDataArrays.add(customGroupsRoot);
					mOrignalArrays.add(customGroupsRoot);
					for (CustomGroupInfo customInfo : customGroups) {
						ColleagueListItem customColleague = new ColleagueListItem();
						customColleague
								.setDisplayMode(0);
						customColleague.setUserId(String
								.valueOf(customInfo.notifyId));
						customColleague.setParentId("hamletCustomGroup");
						customColleague.setName(customInfo.groupName);
						customColleague
								.setCreateGroupUser(customInfo.managerUserName);
						customColleague.setNotifyId(customInfo.notifyId);
						mDataArrays.add(customColleague);
						mOrignalArrays.add(customColleague);
					}
				}
			}
		}

		// chooseMoreGroup decides which query lists the members. A header is added only for
		// departments that have members; for example, groupFullName "Sales" with 3 people gives
		// "Sales（共3人）". Departments with no members still recurse into their children.
		for (DepartmentInfo group : groups) {
			ArrayList<ColleagueInfo> departmentColleague;
			if (chooseMoreGroup == null) {
				departmentColleague = DBManager.getInstance(
						ColleagueInfoList.this).queryColleagueByGroupId(
						group.groupId);
			} else {
				// 需要找出选择更多人的其中一个好友对应的群组之外的人
				departmentColleague = DBManager.getInstance(
						ColleagueInfoList.this)
						.queryColleagueByGroupIdForChooseMore(group.groupId,
								chooseMoreGroup.groupId);
			}
			if (departmentColleague.size() > 0) {
				ColleagueListItem departmentColleagueRoot = new ColleagueListItem();
				departmentColleagueRoot
						.setDisplayMode(1);
				departmentColleagueRoot.setGroupId(group.groupId);
				departmentColleagueRoot.setIsShow(true);
				departmentColleagueRoot.setUserId(String
						.valueOf(group.groupId));
				departmentColleagueRoot.setGroupName(group.groupFullName
						+ "（共" + departmentColleague.size() + "人）");
				mDataArrays.add(departmentColleagueRoot);
				mOrignalArrays.add(departmentColleagueRoot);
			}
			for (ColleagueInfo colleague : departmentColleague) {
				// The parent id is the department id as text, matching its header's user id. The
				// local head file is the cache folder + user id + head extension, which is also
				// where downloadUserHeadFromServer writes.
				ColleagueListItem user = new ColleagueListItem();
				user.setDisplayMode(2);
				user.setGroupName(group.groupFullName);
				user.setGroupId(group.groupId);
				user.setIsShow(true);
				user.setParentId(String.valueOf(group.groupId));
				user.setUserId(String.valueOf(colleague.userId));
				user.setPhone(colleague.cellPhone);
				user.setUserLoginName(colleague.userLoginName);
				user.setLocalHeadFile(userHeadPicCache + user.getUserId()
						+ getString(R.string.user_head_extension));
				user.setHeadCacheUrl(userHeadPicCache);
				user.setName(colleague.realName);
				user.setPost(colleague.post);
				user.setNotifyId(colleague.userId);
				user.setUserNameSpell(colleague.userNameSpell);
				mDataArrays.add(user);
				mOrignalArrays.add(user);
				personTotleNum += 1;
			}
			// A positive childGroupCount starts a depth-first walk, so each child department's
			// rows follow its parent's members.
			if (group.childGroupCount > 0) {
				populateSubGroup(group);
			}
		}
	}

	/**
	 * Builds rows the same way as the department loop in addDataForAdapter, for the departments
	 * that queryDepartmentByParentId returns for parent, recursing for each child that reports
	 * children of its own. Here a person's group name is taken from the colleague record.
	 */
	private void populateSubGroup(DepartmentInfo parent) {
		ArrayList<DepartmentInfo> groups = DBManager.getInstance(this)
				.queryDepartmentByParentId(parent.groupId);
		for (DepartmentInfo group : groups) {
			ArrayList<ColleagueInfo> departmentColleague;
			if (chooseMoreGroup == null) {
				departmentColleague = DBManager.getInstance(
						ColleagueInfoList.this).queryColleagueByGroupId(
						group.groupId);
			} else {
				departmentColleague = DBManager.getInstance(
						ColleagueInfoList.this)
						.queryColleagueByGroupIdForChooseMore(group.groupId,
								chooseMoreGroup.groupId);
			}
			if (departmentColleague.size() > 0) {
				ColleagueListItem departmentColleagueRoot = new ColleagueListItem();
				departmentColleagueRoot
						.setDisplayMode(1);
				departmentColleagueRoot.setGroupId(group.groupId);
				departmentColleagueRoot.setIsShow(true);
				departmentColleagueRoot.setUserId(String
						.valueOf(group.groupId));
				departmentColleagueRoot.setGroupName(group.groupFullName
						+ "（共" + departmentColleague.size() + "人）");
				mDataArrays.add(departmentColleagueRoot);
				mOrignalArrays.add(departmentColleagueRoot);
			}
			for (ColleagueInfo colleague : departmentColleague) {
				ColleagueListItem user = new ColleagueListItem();
				user.setDisplayMode(2);
				user.setGroupName(colleague.groupFullName);
				user.setGroupId(group.groupId);
				user.setParentId(String.valueOf(group.groupId));
				user.setUserId(String.valueOf(colleague.userId));
				user.setIsShow(true);
				user.setPhone(colleague.cellPhone);
				user.setUserLoginName(colleague.userLoginName);
				user.setLocalHeadFile(userHeadPicCache + user.getUserId()
						+ getString(R.string.user_head_extension));
				user.setHeadCacheUrl(userHeadPicCache);
				user.setName(colleague.realName);
				user.setPost(colleague.post);
				user.setNotifyId(colleague.userId);
				user.setUserNameSpell(colleague.userNameSpell);
				mDataArrays.add(user);
				mOrignalArrays.add(user);
				personTotleNum += 1;
			}
			if (group.childGroupCount > 0) {
				populateSubGroup(group);
			}
		}
	}

	/**
	 * Returns true only when the department download and store succeed. Without a connected wifi,
	 * mobile or cellular network, it posts message 3. That message dismisses the spinner, shows a
	 * warning and clears both tables, so the next start tries again.
	 */
	private boolean getGroupInfoFromServer() {
		NetworkInfo info = sockMan.getActiveNetworkInfo();
		Message msg = searchHandler.obtainMessage();
		msg.what = 3;
		if (info == null) {
			msg.sendToTarget();
			return false;
		}

		String name = info.getTypeName();
		if (!info.isConnected()) {
			msg.sendToTarget();
			return false;
		} else if (name.toLowerCase().equals("wifi")
				|| name.toLowerCase().equals("mobile")
				|| name.toLowerCase().equals("cellular")) {
			return downloadGroupData();
		} else {
			msg.sendToTarget();
			return false;
		}
	}

	/**
	 * Posts a one-field multipart form and stores the reply. The server must answer with status
	 * 200 and text split on '#' into parts, for example "true#<json>"; part 0 must parse as true,
	 * and part 1 goes to addDepartmentFromJsonString. Any exception, other reply or failed store
	 * posts message 4. Success posts message 5, which relabels the spinner for the colleague step.
	 */
	private boolean downloadGroupData() {
		Boolean isSucceed = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_group_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&orgid="
					+ ConfigHelper.getCloudOAOrgId(this));
			HttpURLConnection conn;
			// When server_real_https parses as false, ToolHelper.trustAllHosts is called before
			// openConnection, and ToolHelper.DO_NOT_VERIFY is set as the hostname verifier
			// afterwards.
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// Timeouts are stored as seconds in string resources; for example "30" becomes 30000
			// ms. A non-numeric value throws, which ends in the failure path.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			// The header declares the boundary "+++++". The part starts with "--+++++", and the
			// tail closes the body with "\r\n--+++++--\r\n". BODY_SEPARATOR closes the name quote
			// and leaves the blank line before the field value.
			String boundary = "--" + "+++++";
			String crlf = "\r\n";
			String BODY_SEPARATOR = "\";" + crlf + crlf;
			String fieldName = "downloadGroupInfo";
			String s = boundary
					+ crlf
					+ "Content-Disposition: form-data; name=\""
					+ fieldName
					+ BODY_SEPARATOR
					+ "IWantToGroupInfo";
			// The header and tail are written back to back, so the body carries only this one
			// field.
			byte[] uploadHeader = s.getBytes("UTF-8");
			byte[] uploadTail = (crlf + boundary + "--" + crlf).getBytes("UTF-8");
			conn.connect();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(uploadHeader);
				out.write(uploadTail);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			// For error statuses, getInputStream throws. The outer catch turns that into the
			// failure message, so the 200 check below only ever sees readable bodies.
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream in = null;
			String resposeStr;
			try {
				in = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes or more.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				resposeStr = byteArrayOutputStream.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			// Only the first 256 characters of the reply are logged.
			Log.d(TAG, resposeStr.substring(0, Math.min(256, resposeStr.length())));
			String[] results = resposeStr.split("#");
			if (responseCode == 200 && Boolean.parseBoolean(results[0])) {
				DBManager dbManager = DBManager.getInstance(this);
				isSucceed = dbManager.addDepartmentFromJsonString(results[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = searchHandler.obtainMessage();
		if (!isSucceed) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		}
		msg.what = 5;
		msg.sendToTarget();
		return true;
	}

	/**
	 * Uses the same request and reply handling as downloadGroupData, with its own handler path and
	 * field, and passes the JSON to addColleaguesFromJsonString. Failure posts message 4 and
	 * success posts message 6. The result becomes isFirstDownloadFromServer, which also gates the
	 * head picture downloads.
	 */
	private boolean downloadColleagueData() {
		Boolean isSucceed = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_colleague_info_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&orgid="
					+ ConfigHelper.getCloudOAOrgId(this));
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			String boundary = "--" + "+++++";
			String crlf = "\r\n";
			String BODY_SEPARATOR = "\";" + crlf + crlf;
			String fieldName = "downloadColleagueInfo";
			String s = boundary
					+ crlf
					+ "Content-Disposition: form-data; name=\""
					+ fieldName
					+ BODY_SEPARATOR
					+ "IWantToColleagueInfo";
			byte[] uploadHeader = s.getBytes("UTF-8");
			byte[] uploadTail = (crlf + boundary + "--" + crlf).getBytes("UTF-8");
			conn.connect();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(uploadHeader);
				out.write(uploadTail);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream in = null;
			String resposeStr;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				resposeStr = byteArrayOutputStream.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, resposeStr.substring(0, Math.min(256, resposeStr.length())));
			String[] results = resposeStr.split("#");
			if (responseCode == 200 && Boolean.parseBoolean(results[0])) {
				DBManager dbManager = DBManager.getInstance(this);
				isSucceed = dbManager.addColleaguesFromJsonString(results[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = searchHandler.obtainMessage();
		if (!isSucceed) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		}
		msg.what = 6;
		msg.sendToTarget();
		return true;
	}

	/**
	 * Sends the group name and chosen members. On a reply of "true#<id>#<createTime>#<notifyId>",
	 * it stores parts 1 to 3 in the newGroup fields; for example, a last part of "42" sets
	 * newGroupNotifyId to 42. Any other reply passes part 1 as errorInfo, and an exception passes
	 * a generic message, both to postGroupHander case 0. Success posts nothing here, because
	 * createNewCustomGroup sends the follow-up.
	 */
	private boolean postNewCustomGroupToServer(String newCustomGroupName) {
		Boolean isSucceed = false;
		Bundle returnData = new Bundle();
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_upload_new_custom_group_handler)
					+ "?key="
					+ ConfigHelper.getAppClientAccessServerKey()
					+ "&uid="
					+ CurrentUser.getUserId());
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			String boundary = "--" + "+++++";
			String crlf = "\r\n";
			String BODY_SEPARATOR = "\";" + crlf + crlf;
			String fieldName = "newCustomGroupParam";
			// The parameter text is <name>#<realName>#<ids>; chosen ids 12 and 15 give "12,15"
			// once the trailing comma is cut. The selection must not be empty: with no ids,
			// substring(0, -1) throws and the generic error is shown.
			StringBuilder paramId = new StringBuilder();
			StringBuilder paramStr = new StringBuilder();
			paramStr.append(newCustomGroupName);
			paramStr.append("#");
			paramStr.append(CurrentUser.getUserRealName());
			paramStr.append("#");
			for (ColleagueListItem item : mChoosedColleague) {
				paramId.append(item.getUserId());
				paramId.append(",");
			}
			paramStr.append(paramId.toString().substring(0,
					paramId.length() - 1));
			String s = boundary + crlf
					+ "Content-Disposition: form-data; name=\"" + fieldName
					+ BODY_SEPARATOR + paramStr.toString();
			byte[] uploadHeader = s.getBytes("UTF-8");
			byte[] uploadTail = (crlf + boundary + "--" + crlf).getBytes("UTF-8");
			conn.connect();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(uploadHeader);
				out.write(uploadTail);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			InputStream in = null;
			String resposeStr;
			try {
				in = conn.getInputStream();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				resposeStr = byteArrayOutputStream.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(in);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, resposeStr.substring(0, Math.min(256, resposeStr.length())));
			String[] results = resposeStr.split("#");
			if (responseCode == 200 && Boolean.parseBoolean(results[0])) {
				isSucceed = true;
				newGroupId = results[1];
				newGroupCreateTime = results[2];
				newGroupNotifyId = Integer.parseInt(results[3]);
			} else {
				returnData.putString("errorInfo", results[1]);
			}
		} catch (Exception e) {
			returnData.putString("errorInfo", "创建群组失败，请稍后再试");
			e.printStackTrace();
		}
		Message msg = postGroupHander.obtainMessage();
		if (!isSucceed) {
			msg.what = 0;
			msg.setData(returnData);
			msg.sendToTarget();
			return false;
		}
		return true;
	}

	/**
	 * Saves the accepted group locally: one CustomGroupInfo managed by the current user, then a
	 * people row for each chosen colleague plus one for the current user, all under newGroupId
	 * with a join time from dateFormater3. All user ids must parse as ints. Message 1 to
	 * postGroupHander then opens the chat and announces the group.
	 */
	private void createNewCustomGroup(String newCustomGroupName) {
		ArrayList<CustomGroupInfo> groups = new ArrayList<CustomGroupInfo>();
		CustomGroupInfo group = new CustomGroupInfo();
		group.groupId = newGroupId;
		group.groupName = newCustomGroupName;
		group.managerUserId = Integer.parseInt(CurrentUser.getUserId());
		group.managerUserName = CurrentUser.getUserRealName();
		group.createTime = newGroupCreateTime;
		group.notifyId = newGroupNotifyId;
		groups.add(group);
		DBManager.getInstance(this).addCustomGroup(groups);
		ArrayList<CustomGroupPeopleInfo> groupPeoples = new ArrayList<CustomGroupPeopleInfo>();
		for (ColleagueListItem user : mChoosedColleague) {
			CustomGroupPeopleInfo groupPeople = new CustomGroupPeopleInfo();
			groupPeople.userId = Integer.parseInt(user.getUserId());
			groupPeople.groupId = newGroupId;
			groupPeople.joinTime = ToolHelper.dateFormater3.get().format(
					Calendar.getInstance().getTime());
			groupPeoples.add(groupPeople);
		}
		CustomGroupPeopleInfo groupPeople = new CustomGroupPeopleInfo();
		groupPeople.userId = Integer.parseInt(CurrentUser.getUserId());
		groupPeople.groupId = newGroupId;
		groupPeople.joinTime = ToolHelper.dateFormater3.get().format(
				Calendar.getInstance().getTime());
		groupPeoples.add(groupPeople);
		DBManager.getInstance(this).addCustomGroupPeople(groupPeoples);
		postGroupHander.sendEmptyMessage(1);
	}

	/**
	 * Filters mOrignalArrays by the key and hands the result to case 1. root tracks the latest
	 * header seen, so each match is preceded by its own header, added once through
	 * mDataSearchGroupArrays. A person matches if the name contains the key exactly, the spelling
	 * contains it ignoring case, or the phone contains it; "li" matches spelling "LiMing". Mode 0
	 * rows never appear in results.
	 */
	private void searchData(String searchKey) {
		ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
		personTotleNum = 0;
		ColleagueListItem root = null;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getDisplayMode() == 1) {
				root = item;
			}
			if (item.getDisplayMode() == 2) {
				if (item.getName().contains(searchKey)
						|| item.getUserNameSpell().toLowerCase()
								.contains(searchKey.toLowerCase())
						|| item.getPhone().contains(searchKey)) {
					if (!mDataSearchGroupArrays.contains(root)) {
						mDataSearchGroupArrays.add(root);
						shown.add(root);
					}
					shown.add(item);
					personTotleNum++;
				}
			}
		}
		// Cleared so the next search starts with no headers marked as added.
		mDataSearchGroupArrays.clear();
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.obj = shown; // 列表在主线程中替换（case 1）
		Bundle data = new Bundle();
		data.putBoolean("isSearch", true);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * Posted to the handler so mDataArrays is edited on the main thread. It flips the header's
	 * isShow, then flips each member whose parent is the header and whose isShow still has the old
	 * value. Members must sit together: after the first flip, the first non-header row with
	 * another parent ends the walk. Message 9 redraws the list.
	 */
	public void showAndHideGroup(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean isShow = entity.getIsShow();
				entity.setIsShow(!isShow);
				boolean isChage = false;
				for (ColleagueListItem item : mDataArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}
					if (isChage && !item.getParentId().equals(entity.getUserId())) {
						break;
					}
					if (item.getIsShow() == isShow
							&& item.getParentId().equals(entity.getUserId())) {
						item.setIsShow(!isShow);
						if (!isChage) {
							isChage = true;
						}
						continue;
					}
				}
				searchHandler.sendEmptyMessage(9);
			}
		});
	}

	/**
	 * Toggles the header's check and applies the new state to every member in mOrignalArrays, so
	 * members hidden by a search change too. Checking adds members to mChoosedColleague without
	 * duplicates; unchecking removes them. Message 10 redraws the list and updates the OK count.
	 */
	public void chooseAllSubColleague(final ColleagueListItem entity) {
		searchHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean isChecked = entity.getIsChecked();
				entity.setIsChecked(!isChecked);
				for (ColleagueListItem item : mOrignalArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}
					if (item.getParentId().equals(entity.getUserId())) {
						item.setIsChecked(!isChecked);
						if (!isChecked) {
							if (!mChoosedColleague.contains(item)) {
								mChoosedColleague.add(item);
							}
						} else {
							mChoosedColleague.remove(item);
						}
					}
				}
				searchHandler.sendEmptyMessage(10);
			}
		});
	}

	/**
	 * Queues one task per row of mDataArrays on fixedThreadPool, and only person rows download
	 * anything. It is called only after a first download from the server.
	 */
	private void downloadUserHeadPic() {
		for (final ColleagueListItem u : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (u.getDisplayMode() == 2) {
						downloadUserHeadFromServer(u);
					}
				}
			});
		}
	}

	/**
	 * Streams the picture from server root + head path + user id + extension into the row's local
	 * head file. If any step fails, no message is sent. On success, message 7 redraws that user's
	 * head if the row is on screen.
	 */
	private void downloadUserHeadFromServer(final ColleagueListItem user) {
		InputStream in = null;
		OutputStream out = null;
		Boolean success = false;
		try {
			in = new URL(ConfigHelper.getServerWebRoot(this)
					+ getString(R.string.user_head_server_root)
					+ user.getUserId()
					+ getString(R.string.user_head_extension)).openStream();
			File picPath = new File(user.getLocaHeadFile());
			out = new FileOutputStream(picPath);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			success = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadHelper.safeClose(in);
			DownloadHelper.safeClose(out);
		}
		if (!success) {
			// out is non-null only after FileOutputStream has created the file. A failure before
			// that point leaves nothing to delete, and a failure after it removes the partial
			// file.
			if (out != null) {
				new File(user.getLocaHeadFile()).delete();
			}
			return;
		}
		Message msg = searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("userId", user.getUserId());
		msg.setData(data);
		msg.what = 7;
		msg.sendToTarget();
	}

	/**
	 * Handles a person row being ticked or unticked. The row's isChecked must already hold the new
	 * state, because addRootChooseState reads it to decide whether the whole department is now
	 * checked. The list is redrawn only when the header's check changes. The OK label shows the
	 * count, for example "确定(3)".
	 */
	public void chooseColleague(ColleagueListItem colleague, boolean isChoose) {
		txtSearch.setCursorVisible(false);
		boolean isNeedChange = false;
		if (isChoose) {
			mChoosedColleague.add(colleague);
			isNeedChange = addRootChooseState(colleague.getParentId());
		} else {
			isNeedChange = removeRootChooseState(colleague.getParentId());
			mChoosedColleague.remove(colleague);
		}
		if (isNeedChange) {
			mAdapter.notifyDataSetChanged();
		}
		if (mChoosedColleague.size() == 0) {
			btnOk.setText("确定");
		} else {
			btnOk.setText("确定(" + mChoosedColleague.size() + ")");
		}
	}

	/**
	 * Checks the header whose user id is rootId only when every member with that parent is
	 * checked. The first unchecked member unchecks the header and returns false at once. For
	 * example, with 3 members, ticking the third after the other two gives true and a checked
	 * header. The header must come before its members in mOrignalArrays.
	 */
	private boolean addRootChooseState(String rootId) {
		boolean isNeedChange = false;
		ColleagueListItem rootListItem = null;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getDisplayMode() == 1) {
				if (item.getUserId().equals(rootId)) {
					rootListItem = item;
				}
				continue;
			}
			if (item.getParentId().equals(rootId)) {
				if (!item.getIsChecked()) {
					if (rootListItem != null) {
						rootListItem.setIsChecked(false);
					}
					return false;
				} else {
					if (rootListItem != null) {
						rootListItem.setIsChecked(true);
					}
					isNeedChange = true;
				}
			}
		}
		return isNeedChange;
	}

	/**
	 * Unticking any member unchecks its header in mDataArrays. It returns true only when the
	 * header was checked, so the list is redrawn only then. A header that is not in the current
	 * list gives false.
	 */
	private boolean removeRootChooseState(String rootId) {
		for (ColleagueListItem item : mDataArrays) {
			if (item.getDisplayMode() == 1) {
				if (item.getUserId().equals(rootId)) {
					if (item.getIsChecked()) {
						item.setIsChecked(false);
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 将单选的值选中并直接返回给消息窗体来进行下一下沟通
	 * 
	 * @param colleague
	 */
	public void chooseResendColleague(ColleagueListItem colleague) {
		// Adds the picked row under chooseEntity to resendRes, which may already carry
		// resendEntity, then returns RESULT_OK.
		Bundle bundle = new Bundle();
		bundle.putSerializable("chooseEntity", colleague);
		resendRes.putExtras(bundle);
		setResult(Activity.RESULT_OK, resendRes);
		finish();
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages run
	 * there. Code 0 dismisses the spinner and shows errorInfo; code 1 follows a saved group.
	 */
	private Handler postGroupHander = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.dismiss();
					Bundle b = msg.getData();
					String errorInfo = b.getString("errorInfo");
					Toast.makeText(ColleagueInfoList.this, errorInfo,
							Toast.LENGTH_LONG).show();
					break;
				case 1:
					pd.dismiss();
					// Makes the new group the chat target through its notify id, clears any
					// notification with that id, opens the chat and broadcasts the group as
					// customGroupEntity.
					CurrentChatToUser.setUserId(String
							.valueOf(newGroupNotifyId));
					CurrentChatToUser.setUserRealName(groupName);
					CurrentChatToUser
							.setNotifyId(newGroupNotifyId);
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(newGroupNotifyId);
					Intent intent = new Intent(ColleagueInfoList.this,
							ChatMainActivity.class);
					startActivity(intent);

					Intent mi = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
					Bundle bundle = new Bundle();
					CustomGroupInfo customG = new CustomGroupInfo( );
					customG.notifyId=newGroupNotifyId;
					customG.groupName = groupName;
					customG.managerUserName = CurrentUser.getUserRealName();
					bundle.putSerializable("customGroupEntity", customG);
					mi.putExtras(bundle);
					sendBroadcast(mi);
					
					// When app_use_signalr parses as false, members are told through
					// OfflineMsgHelper with "AddNewCustomGroup#<notifyId>". The target list skips
					// the current user and cuts the trailing comma, so "12,15," becomes "12,15".
					if (!Boolean
							.parseBoolean(getString(R.string.app_use_signalr))) {
						ArrayList<CustomGroupPeopleInfo> customGroupPeoples = DBManager
								.getInstance(ColleagueInfoList.this)
								.queryCustomGroupPeopleByGroupId(newGroupId);
						if (customGroupPeoples.size() > 0) {
							StringBuilder targetStr = new StringBuilder();
							for (CustomGroupPeopleInfo user : customGroupPeoples) {
								if (String.valueOf(user.userId).equals(
										CurrentUser.getUserId())) {
									continue;
								}
								targetStr.append(user.userId);
								targetStr.append(",");
							}
							OfflineMsgHelper.sendCmdBroadCast(
									ColleagueInfoList.this,
									targetStr.toString().substring(
											0,
											targetStr.toString().length() - 1),
									"AddNewCustomGroup#" + newGroupNotifyId);
						}
					}
					finish();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				// Codes 0 and 2 show the spinner, 1 shows a list, 3 and 4 report failures, 5 and 8
				// relabel the spinner, 7 redraws one head, and 9 and 10 redraw the list.
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					// The first build creates the adapter over mDataArrays, in mode 3 for single
					// choose and 0 otherwise. Later results replace the rows in place, so the
					// adapter keeps the same list object.
					if (!msg.getData().getBoolean("isSearch")) {
						mAdapter = new ListChooseColleagueViewAdapter(
								ColleagueInfoList.this, mDataArrays,
								isSingleChoose ? 3 : 0, 0, "");
						listColleagueInfo.setAdapter(mAdapter);
						listColleagueInfo.setCacheColorHint(0);
						if (msg.getData().getBoolean("isFirstDownloadFromServer")) {
							downloadUserHeadPic();
						}
					} else {
						mDataArrays.clear();
						mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
						mAdapter.notifyDataSetChanged();
					}
					// For the title, multi-choose shows the person count unless forwarding. Single
					// choose shows the forward title when common targets are offered, and the
					// caller's showTitle otherwise.
					if (!isSingleChoose) {
						if (!action.equals("Forward")) {
							mTitle.setText("通讯录（" + personTotleNum + "人）");
						}else{
							mTitle.setText("选择转发人员或群组");
						}
					} else {
						if (singleContainCommon) {
							mTitle.setText("选择转发人员或群组");
						} else {
							mTitle.setText(showTitle);
						}

					}
					pd.dismiss();
					break;
				case 2:
					pd.show();
					break;
				case 3:
					pd.dismiss();
					Toast.makeText(ColleagueInfoList.this, "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
					// Both tables are cleared so the next start finds no departments and downloads
					// again.
					DBManager.getInstance(ColleagueInfoList.this)
							.clearDepartmentTable();
					DBManager.getInstance(ColleagueInfoList.this)
							.clearColleagueTable();
					break;
				case 4:
					pd.dismiss();
					Toast.makeText(ColleagueInfoList.this, "数据初始化失败",
							Toast.LENGTH_LONG).show();
					DBManager.getInstance(ColleagueInfoList.this)
							.clearDepartmentTable();
					DBManager.getInstance(ColleagueInfoList.this)
							.clearColleagueTable();
					break;
				case 5:
					pd.setMessage("正在更新人员数据，请稍候...");
					break;
				case 7:
					// The stored list position is passed to getChildAt. A null child means the row
					// is not on screen, so nothing is redrawn.
					ColleagueListItem userHead = mAdapter
							.getItemByUserId(msg.getData().getString("userId"));
					if (userHead != null) {
						View convertView = listColleagueInfo
								.getChildAt(userHead.getListViewPosition());
						if (convertView != null) {
							mAdapter.updateItemHead(convertView, userHead);
						}
					}
					break;
				case 10:
					mAdapter.notifyDataSetChanged();
					txtSearch.setCursorVisible(false);
					if (mChoosedColleague.size() == 0) {
						btnOk.setText("确定");
					} else {
						btnOk.setText("确定(" + mChoosedColleague.size() + ")");
					}
					break;
				case 9:
					mAdapter.notifyDataSetChanged();
					break;
				case 8:
					pd.setMessage("正在获取数据，请稍候...");
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		System.gc();
		// Dismissing here keeps the spinner's window from outliving the activity.
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}
}
