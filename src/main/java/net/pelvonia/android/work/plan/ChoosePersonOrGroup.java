/*
 * Lets the user pick colleagues, grouped either by department or by the user's own custom groups,
 * and returns the picks to the calling activity in the "chooseList" result extra. onCreate reads
 * the intent extras and wires the views. A pool thread then fills two flat lists from the local
 * database, first downloading department and colleague data from the server when no company
 * departments are stored. In those lists each group header row (display mode 1) comes just before
 * its member rows (mode 2), and a member's parentId equals its header's userId. Pool threads
 * change mOrignalArrays (everything loaded), mDataArrays (the rows shown, narrowed by search) and
 * mChoosedColleague (the picks), then post numbered messages to searchHandler, which updates the
 * views on the main thread.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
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
import android.widget.CheckBox;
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
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListChooseColleagueViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ChoosePersonOrGroup extends BaseActivity {
	private ListView listColleagueInfo;
	private TextView mTitle;
	private Button btnOk;
	private EditText txtSearch;
	/**
	 * Rows the adapter displays. The adapter is built over this same list, and search or reload
	 * clears and refills it in place.
	 */
	private ArrayList<ColleagueListItem> mDataArrays;
	/**
	 * Scratch list of group headers already emitted during one searchData pass; it is cleared when
	 * each pass ends.
	 */
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	/**
	 * Every loaded row in load order, each header before its members. It is the source that search
	 * and group-wide checks work from.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays;
	/**
	 * Chosen member rows. Its size is shown on the OK button, and the list is returned as an array
	 * when OK is pressed.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague;
	private ListChooseColleagueViewAdapter mAdapter;
	/**
	 * Member count for the title. Department loading counts every member row; custom-group loading
	 * counts a user id only the first time it appears.
	 */
	private int personTotleNum = 0;

	protected ProgressDialog pd;
	private ConnectivityManager sockMan;
	/**
	 * Folder for cached head pictures. Each member's local file is this folder plus userId plus
	 * the user_head_extension resource.
	 */
	private String userHeadPicCache;

	private String promotType = "";
	/**
	 * Comma-separated ids to preselect, from the "checkPerson" extra. The caller must supply the
	 * extra, even as an empty string, because equals is called on it directly.
	 */
	private String checkPerson;
	/**
	 * Split form of checkPerson. It stays null when checkPerson is empty, so every lookup in it is
	 * guarded by a non-empty check on checkPerson.
	 */
	private String[] checkPersons;

	/**
	 * When true, OK may return an empty selection.
	 */
	private boolean canNoChoose = false;
	private int isMust;
	/**
	 * Initial visibility flag given to every row; showAndHideGroup flips it per group.
	 */
	private Boolean showAll;
	/**
	 * Optional id list that restricts every colleague query; onCreate strips its trailing commas.
	 */
	private String allPersons;
	/**
	 * When non-empty, only this custom group is loaded instead of the department tree.
	 */
	private String groupId;
	private Boolean showMyGroup;
	/**
	 * Switches between department and custom-group views. While it is checked, a user may appear
	 * in several groups, so checking one row is mirrored to every row with the same user id.
	 */
	private CheckBox chkMyCustomGroup;
	
	private static String TAG = ChoosePersonOrGroup.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final String appCache = ToolHelper.getAppCacheDirectoryPath(ChoosePersonOrGroup.this);
		userHeadPicCache = appCache + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;

		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();

		pd = new ProgressDialog(ChoosePersonOrGroup.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取数据，请稍候...");
		pd.setCancelable(false);
		
		// Both flags default to true when the caller omits them.
		showAll = getIntent().getBooleanExtra("showAll", true);
		showMyGroup = getIntent().getBooleanExtra("showMyGroup", true);
		allPersons = getIntent().getStringExtra("allPersons");
		groupId = getIntent().getStringExtra("groupId");
		// Strips every trailing comma, so "3,7,," becomes "3,7" before it is passed to the
		// queries.
		while ((allPersons != null) && (!allPersons.isEmpty()) && allPersons.endsWith(",")) {
			allPersons = allPersons.substring(0, allPersons.length() - 1);
		}
		
		// Must run before the load starts, because the loaders read checkPerson, which initView
		// sets, and the handler's messages use the views it finds.
		initView();
		// Database and network work runs off the main thread. Results reach the screen only
		// through searchHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				if ((groupId != null) && (!groupId.isEmpty()))
					showMyCustomData(groupId);
				else
					initData(false);
			}
		});
	}

	/**
	 * Binds the views, reads the selection-related extras and installs the listeners for back, OK,
	 * search and the custom-group checkbox.
	 */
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

		canNoChoose = this.getIntent().getBooleanExtra("canNoChoose", false);
		isMust = this.getIntent().getIntExtra("isMust", 0);
		promotType = this.getIntent().getStringExtra("type");
		checkPerson = this.getIntent().getStringExtra("checkPerson");
		// Splits the preselected ids only when some exist; an empty string leaves checkPersons
		// null.
		if (!checkPerson.equals(""))
			checkPersons = checkPerson.split(",");

		btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				txtSearch.setCursorVisible(false);
				// An empty selection is refused with a toast unless canNoChoose allows it. In that
				// case an empty array is returned.
				if (mChoosedColleague.size() == 0) {
					if (!canNoChoose) {
						Toast.makeText(ChoosePersonOrGroup.this, "请至少选择一个人", Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent();
						// toArray gives an Object[], and arrays are Serializable, so the result
						// travels as one extra.
						intent.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("chooseList", (Serializable) mChoosedColleague.toArray());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}
		});

		txtSearch = (EditText) findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// An empty box restores the full list through initData(true); any other text
				// filters through searchData. Both go to the single-thread pool, so filter passes
				// run one at a time in the order they were typed.
				if (txtSearch.getText().toString().equals(""))
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initData(true);
						}
					});
				else
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							// The text is read again when the task runs, so a queued pass uses the
							// latest text, not the text from when it was queued.
							searchData(txtSearch.getText().toString());
						}
					});

			}
		});
		txtSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);
				// Returning false lets the EditText still handle the touch itself.
				return false;
			}
		});
		
		chkMyCustomGroup = (CheckBox) findViewById(R.id.cb_myCustomGroup);
		// The checkbox appears only when allowed by the extra and when at least one custom group
		// is stored.
		if ((showMyGroup) && (DBManager.getInstance(ChoosePersonOrGroup.this).queryMyCustomGroupCount() > 0)) {
			chkMyCustomGroup.setVisibility(View.VISIBLE);
			chkMyCustomGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					MainActivity.cachedThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							final CheckBox chk = (CheckBox) v;
							chk.setChecked(chk.isChecked());
							// The reload is queued on the single-thread pool, so it is ordered
							// with search passes that touch the same lists.
							MainActivity.singleThreadPool.execute(new Runnable() {
								@Override
								public void run() {
									// Counts and lists are reset before the reload refills them.
									// Message 15 shows the progress dialog meanwhile.
									personTotleNum = 0;
									mDataArrays.clear();
									mOrignalArrays.clear();
									searchHandler.sendEmptyMessage(15);
									// Unchecked returns to the department tree; checked loads all
									// custom groups.
									if (!chk.isChecked())
										initData(false);
									else
										showMyCustomData();
									
									// The reload built new row objects. Each pick is swapped for
									// the row with the same user id from mAdapter, so later check
									// and remove calls act on displayed rows; a pick with no such
									// row is kept as it was.
									if (mChoosedColleague.size() > 0) {
										ArrayList<ColleagueListItem> choosedCache = new ArrayList<ColleagueListItem>();
										choosedCache.addAll(mChoosedColleague);
										mChoosedColleague.clear();
										for (ColleagueListItem i : choosedCache) {
											ColleagueListItem colleague = mAdapter.getItemByUserId(i.getUserId());
											mChoosedColleague.add(colleague != null ? colleague : i);
										}
									}
								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * Builds the rows for every stored custom group and then posts message 1 to create a fresh
	 * adapter. A user in two groups gets a row in each but counts once, e.g. user 5 in groups A
	 * and B is counted while A loads and skipped for B.
	 */
	private void showMyCustomData() {
		ArrayList<CustomGroupInfo> customGroupList = DBManager.getInstance(ChoosePersonOrGroup.this).queryMyCustomGroup();
		for (CustomGroupInfo g : customGroupList) {
			ArrayList<ColleagueInfo> colleagueList;
			if ((allPersons != null) && (!allPersons.isEmpty()))
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByCustomGroupId(g.groupId, allPersons);
			else
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByCustomGroupId(g.groupId);
			ColleagueListItem groupInfo = null;
			// A group with no matching members adds no header, and its member loop does not run.
			if (colleagueList.size() > 0) {
				groupInfo = new ColleagueListItem();
				groupInfo.setDisplayMode(1);
				groupInfo.setGroupId(g.notifyId);
				groupInfo.setIsShow(showAll);
				// Members get String.valueOf(g.groupId) as parentId and the header gets it as
				// userId, which is how header and members are matched elsewhere.
				groupInfo.setParentId(g.groupId);
				groupInfo.setUserId(String.valueOf(g.groupId));
				groupInfo.setGroupName(g.groupName + "（共" + colleagueList.size() + "人）");
				mDataArrays.add(groupInfo);
				mOrignalArrays.add(groupInfo);
			}
			
			// The header ends up checked only if every one of its members came out checked.
			boolean isAllChecked = true;
			for (ColleagueInfo colleague : colleagueList) {
				ColleagueListItem colleagueInfo = new ColleagueListItem();
				colleagueInfo.setDisplayMode(2);
				colleagueInfo.setGroupName(g.groupName);
				colleagueInfo.setGroupId(g.notifyId);
				colleagueInfo.setIsShow(showAll);
				colleagueInfo.setParentId(String.valueOf(g.groupId));
				colleagueInfo.setUserId(String.valueOf(colleague.userId));
				colleagueInfo.setPhone(colleague.cellPhone);
				colleagueInfo.setUserLoginName(colleague.userLoginName);
				colleagueInfo.setLocalHeadFile(userHeadPicCache + colleagueInfo.getUserId() + getString(R.string.user_head_extension));
				colleagueInfo.setHeadCacheUrl(userHeadPicCache);
				colleagueInfo.setName(colleague.realName);
				colleagueInfo.setPost(colleague.post);
				colleagueInfo.setNotifyId(colleague.userId);
				colleagueInfo.setUserNameSpell(colleague.userNameSpell);
				// Sets the row's check state from the current picks or the preselected ids, and
				// may add the row to mChoosedColleague.
				renderSelectedUser(colleagueInfo, colleague);
				if (!colleagueInfo.getIsChecked())
					isAllChecked = false;
					
				// Tested before the row is added, so the row never finds itself.
				if (!isContainSameUser(colleagueInfo.getUserId()))
					personTotleNum++;
				mDataArrays.add(colleagueInfo);
				mOrignalArrays.add(colleagueInfo);
			}
			if (groupInfo != null)
				groupInfo.setIsChecked(isAllChecked);
		}
		
		Message msg = searchHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("isSearch", false);
		msg.what = 1;
		msg.setData(b);
		msg.sendToTarget();
	}
	
	/**
	 * Same building steps as the no-argument version, but for the single custom group whose id the
	 * caller passed.
	 */
	private void showMyCustomData(String myGroupId) {
		CustomGroupInfo g = DBManager.getInstance(ChoosePersonOrGroup.this).queryCustomGroupById(myGroupId);
		ArrayList<ColleagueInfo> colleagueList;
		if ((allPersons != null) && (!allPersons.isEmpty()))
			colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByCustomGroupId(g.groupId, allPersons);
		else
			colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByCustomGroupId(g.groupId);
		ColleagueListItem groupInfo = null;
		if (colleagueList.size() > 0) {
			groupInfo = new ColleagueListItem();
			groupInfo.setDisplayMode(1);
			groupInfo.setGroupId(g.notifyId);
			groupInfo.setIsShow(showAll);
			groupInfo.setParentId(g.groupId);
			groupInfo.setUserId(String.valueOf(g.groupId));
			groupInfo.setGroupName(g.groupName + "（共" + colleagueList.size() + "人）");
			mDataArrays.add(groupInfo);
			mOrignalArrays.add(groupInfo);
		}

		boolean isAllChecked = true;
		for (ColleagueInfo colleague : colleagueList) {
			ColleagueListItem colleagueInfo = new ColleagueListItem();
			colleagueInfo.setDisplayMode(2);
			colleagueInfo.setGroupName(g.groupName);
			colleagueInfo.setGroupId(g.notifyId);
			colleagueInfo.setIsShow(showAll);
			colleagueInfo.setParentId(String.valueOf(g.groupId));
			colleagueInfo.setUserId(String.valueOf(colleague.userId));
			colleagueInfo.setPhone(colleague.cellPhone);
			colleagueInfo.setUserLoginName(colleague.userLoginName);
			colleagueInfo.setLocalHeadFile(userHeadPicCache + colleagueInfo.getUserId() + getString(R.string.user_head_extension));
			colleagueInfo.setHeadCacheUrl(userHeadPicCache);
			colleagueInfo.setName(colleague.realName);
			colleagueInfo.setPost(colleague.post);
			colleagueInfo.setNotifyId(colleague.userId);
			colleagueInfo.setUserNameSpell(colleague.userNameSpell);
			renderSelectedUser(colleagueInfo, colleague);
			if (!colleagueInfo.getIsChecked())
				isAllChecked = false;
				
			if (!isContainSameUser(colleagueInfo.getUserId()))
				personTotleNum++;
			mDataArrays.add(colleagueInfo);
			mOrignalArrays.add(colleagueInfo);
		}
		if (groupInfo != null)
			groupInfo.setIsChecked(isAllChecked);
		
		Message msg = searchHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("isSearch", false);
		msg.what = 1;
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * Created by a field initializer while the activity is constructed on the main thread, so
	 * every message is handled there and may touch views.
	 */
	private Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:
						// A search only changed the contents of mDataArrays, so refreshing the
						// existing adapter is enough; a load builds a new adapter over the list.
						if (msg.getData().getBoolean("isSearch")) {
							mAdapter.notifyDataSetChanged();
						} else {
							mAdapter = new ListChooseColleagueViewAdapter(ChoosePersonOrGroup.this, mDataArrays, 1, isMust, promotType);
							listColleagueInfo.setAdapter(mAdapter);
							listColleagueInfo.setCacheColorHint(0);
							if (mChoosedColleague.size() > 0)
								btnOk.setText("确定(" + mChoosedColleague.size() + ")");
							// Head pictures are fetched only right after the first download from
							// the server.
							if (msg.getData().getBoolean("isFirstDownloadFromServer"))
								downloadUserHeadPic();
						}

						mTitle.setText("可选人员（" + personTotleNum + "人）");
						pd.dismiss();
						break;
					case 2:
						pd.show();
						break;
					// No usable network. Both tables are emptied, so the next open finds no
					// company departments and tries the download again.
					case 3:
						pd.dismiss();
						Toast.makeText(ChoosePersonOrGroup.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
						DBManager.getInstance(ChoosePersonOrGroup.this).clearDepartmentTable();
						DBManager.getInstance(ChoosePersonOrGroup.this).clearColleagueTable();
						break;
					// A download or parse failed. Clearing the tables has the same effect as for
					// code 3: the next open downloads again.
					case 4:
						pd.dismiss();
						Toast.makeText(ChoosePersonOrGroup.this, "数据初始化失败", Toast.LENGTH_LONG).show();
						DBManager.getInstance(ChoosePersonOrGroup.this).clearDepartmentTable();
						DBManager.getInstance(ChoosePersonOrGroup.this).clearColleagueTable();
						break;
					case 5:
						pd.setMessage("正在更新人员数据，请稍候...");
						break;
					// A head picture finished downloading. Only the row currently on screen at
					// that item's list position is redrawn; getChildAt gives null for rows that
					// are off screen.
					case 7:
						Bundle b = msg.getData();
						String userId = b.getString("userId");
						ColleagueListItem entity = mAdapter.getItemByUserId(userId);
						if (entity != null) {
							View View = listColleagueInfo.getChildAt(entity.getListViewPosition());
							if (View != null)
								mAdapter.updateItemHead(View, entity);
						}
						break;
					case 8:
						pd.setMessage("正在获取数据，请稍候...");
						break;
					case 9:
						mAdapter.notifyDataSetChanged();
						break;
					// Sent after a group-wide check change; it refreshes the rows and the count on
					// the OK button.
					case 10:
						mAdapter.notifyDataSetChanged();
						txtSearch.setCursorVisible(false);
						if (mChoosedColleague.size() == 0)
							btnOk.setText("确定");
						else
							btnOk.setText("确定(" + mChoosedColleague.size() + ")");
						break;
					case 15:
						pd.show();
						break;
				}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * With fromSearch true, it rebuilds the visible list from mOrignalArrays and recounts mode-2
	 * rows. Otherwise it loads the department tree, downloading it first when the database has no
	 * company departments. It ends by posting message 1, except on a failed group download.
	 */
	private void initData(boolean fromSearch) {
		searchHandler.sendEmptyMessage(0);
		boolean isFristDownLoadFromServer = false;
		Bundle b = new Bundle();
		b.putBoolean("isSearch", fromSearch);
		if (!fromSearch) {
			ArrayList<DepartmentInfo> companyDepartList = DBManager.getInstance(ChoosePersonOrGroup.this).queryCompanyDepartment();
			// An empty department table is taken to mean no data has been fetched yet.
			if (companyDepartList.size() == 0) {
				searchHandler.sendEmptyMessage(2);
				
				boolean downloadGroupInfoSuccess = getGroupInfoFromServer();
				// The failure message (3 or 4) has already dismissed the dialog, so returning
				// without message 1 leaves the screen without a list.
				if (!downloadGroupInfoSuccess)
					return;
				
				// The colleague table is emptied before the download refills it.
				DBManager.getInstance(ChoosePersonOrGroup.this).clearColleagueTable();
				isFristDownLoadFromServer = downloadColleagueData();
				b.putBoolean("isFirstDownloadFromServer", isFristDownLoadFromServer);
				// When the colleague download fails, no rows are added and message 1 still builds
				// an adapter over the empty list.
				if (isFristDownLoadFromServer)
					addDataForAdapter(DBManager.getInstance(ChoosePersonOrGroup.this).queryCompanyDepartment());
			} else {
				searchHandler.sendEmptyMessage(8);
				addDataForAdapter(companyDepartList);
				b.putBoolean("isFirstDownloadFromServer", isFristDownLoadFromServer);
			}
		} else {
			mDataArrays.clear();
			personTotleNum = 0;
			for (ColleagueListItem i : mOrignalArrays) {
				mDataArrays.add(i);
				if (i.getDisplayMode() == 2)
					personTotleNum++;
			}
		}

		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * For each top department it adds a header with its member count, the member rows and,
	 * depth-first, its subdepartments. Every member row is counted, so a user listed in two
	 * departments counts twice.
	 */
	private void addDataForAdapter(ArrayList<DepartmentInfo> companyDepartList) {
		for (DepartmentInfo department : companyDepartList) {
			ArrayList<ColleagueInfo> colleagueList;
			if ((allPersons != null) && (!allPersons.isEmpty()))
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByGroupId(department.groupId, allPersons);
			else
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByGroupId(department.groupId);
			ColleagueListItem groupInfo = null;
			if (colleagueList.size() > 0) {
				groupInfo = new ColleagueListItem();
				groupInfo.setDisplayMode(1);
				groupInfo.setGroupId(department.groupId);
				groupInfo.setIsShow(showAll);
				groupInfo.setUserId(String.valueOf(department.groupId));
				groupInfo.setGroupName(department.groupFullName + "（共" + colleagueList.size() + "人）");
				mDataArrays.add(groupInfo);
				mOrignalArrays.add(groupInfo);
			}
			
			boolean isAllChecked = true;
			for (ColleagueInfo colleague : colleagueList) {
				ColleagueListItem colleagueInfo = new ColleagueListItem();
				colleagueInfo.setDisplayMode(2);
				colleagueInfo.setGroupName(department.groupFullName);
				colleagueInfo.setGroupId(department.groupId);
				colleagueInfo.setIsShow(showAll);
				colleagueInfo.setParentId(String.valueOf(department.groupId));
				colleagueInfo.setUserId(String.valueOf(colleague.userId));
				colleagueInfo.setPhone(colleague.cellPhone);
				colleagueInfo.setUserLoginName(colleague.userLoginName);
				colleagueInfo.setLocalHeadFile(userHeadPicCache + colleagueInfo.getUserId() + getString(R.string.user_head_extension));
				colleagueInfo.setHeadCacheUrl(userHeadPicCache);
				colleagueInfo.setName(colleague.realName);
				colleagueInfo.setPost(colleague.post);
				colleagueInfo.setNotifyId(colleague.userId);
				colleagueInfo.setUserNameSpell(colleague.userNameSpell);
				renderSelectedUser(colleagueInfo, colleague);
				if (!colleagueInfo.getIsChecked())
					isAllChecked = false;
					
				mDataArrays.add(colleagueInfo);
				mOrignalArrays.add(colleagueInfo);
				personTotleNum++;
			}
			if (groupInfo != null)
				groupInfo.setIsChecked(isAllChecked);

			// Recursion places a child department's rows right after its parent's members.
			if (department.childGroupCount > 0)
				populateSubGroup(department);
		}
	}

	/**
	 * Recursive step of addDataForAdapter. It queries the children of group, emits each child's
	 * header and members, and descends until childGroupCount is zero.
	 */
	private void populateSubGroup(DepartmentInfo group) {
		ArrayList<DepartmentInfo> departList = DBManager.getInstance(ChoosePersonOrGroup.this).queryDepartmentByParentId(group.groupId);
		for (DepartmentInfo g : departList) {
			ArrayList<ColleagueInfo> colleagueList;
			if ((allPersons != null) && (!allPersons.isEmpty()))
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByGroupId(g.groupId, allPersons);
			else
				colleagueList = DBManager.getInstance(ChoosePersonOrGroup.this).queryColleagueByGroupId(g.groupId);
			ColleagueListItem groupInfo = null;
			if (colleagueList.size() > 0) {
				groupInfo = new ColleagueListItem();
				groupInfo.setDisplayMode(1);
				groupInfo.setGroupId(g.groupId);
				groupInfo.setIsShow(showAll);
				groupInfo.setUserId(String.valueOf(g.groupId));
				groupInfo.setGroupName(g.groupFullName + "（共" + colleagueList.size() + "人）");
				mDataArrays.add(groupInfo);
				mOrignalArrays.add(groupInfo);
			}

			boolean isAllChecked = true;
			for (ColleagueInfo colleague : colleagueList) {
				ColleagueListItem colleagueInfo = new ColleagueListItem();
				colleagueInfo.setDisplayMode(2);
				colleagueInfo.setGroupName(colleague.groupFullName);
				colleagueInfo.setGroupId(g.groupId);
				colleagueInfo.setIsShow(showAll);
				colleagueInfo.setParentId(String.valueOf(g.groupId));
				colleagueInfo.setUserId(String.valueOf(colleague.userId));
				colleagueInfo.setPhone(colleague.cellPhone);
				colleagueInfo.setUserLoginName(colleague.userLoginName);
				colleagueInfo.setLocalHeadFile(userHeadPicCache + colleagueInfo.getUserId() + getString(R.string.user_head_extension));
				colleagueInfo.setHeadCacheUrl(userHeadPicCache);
				colleagueInfo.setName(colleague.realName);
				colleagueInfo.setPost(colleague.post);
				colleagueInfo.setNotifyId(colleague.userId);
				colleagueInfo.setUserNameSpell(colleague.userNameSpell);
				renderSelectedUser(colleagueInfo, colleague);
				if (!colleagueInfo.getIsChecked())
					isAllChecked = false;
					
				mDataArrays.add(colleagueInfo);
				mOrignalArrays.add(colleagueInfo);
				personTotleNum++;
			}
			if (groupInfo != null)
				groupInfo.setIsChecked(isAllChecked);

			if (g.childGroupCount > 0)
				populateSubGroup(g);
		}
	}

	/**
	 * If the id is already among the picks, the row is only marked checked. Otherwise, if the id
	 * was preselected, the row is marked checked and added. E.g. with checkPerson "4,9", the first
	 * row for user 9 is added, and a later row for user 9 is found among the picks and not added
	 * again.
	 */
	private void renderSelectedUser(ColleagueListItem colleagueInfo, ColleagueInfo colleague) {
		boolean isFound = false;
		Iterator<ColleagueListItem> i = mChoosedColleague.iterator();
		while (i.hasNext()) {
			ColleagueListItem c = i.next();
			if (c.getUserId().equals(String.valueOf(colleague.userId))) {
				isFound = true;
				colleagueInfo.setIsChecked(true);
				break;
			}
		}
		if (!isFound) {
			if (!checkPerson.equals("")) {
				if (isContainUser(String.valueOf(colleague.userId))) {
					colleagueInfo.setIsChecked(true);
					mChoosedColleague.add(colleagueInfo);
				}
			}
		}
	}

	/**
	 * Linear scan of the preselected ids for an exact match; callers only reach it while
	 * checkPerson is non-empty.
	 */
	private boolean isContainUser(String userId) {
		boolean ret = false;
		
		for (String u : checkPersons) {
			if (u.equals(userId)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Tells whether a user id is already among the picks, which keeps select-all from adding the
	 * same user twice.
	 */
	private boolean isContainChooseUser(String userId) {
		boolean ret = false;
		
		for (ColleagueListItem u : mChoosedColleague) {
			if (u.getUserId().equals(userId)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes one id from checkPerson and gives back a list that ends in a comma unless it is
	 * empty. E.g. "4,9,12" without 9 becomes ",4,9,12," then ",4,12," then "4,12,", while "9"
	 * without 9 becomes "".
	 */
	private String removeCheckPerson(String userId) {
		// Callers pass the list with or without its last comma; the id must match whole.
		return ("," + checkPerson + (checkPerson.endsWith(",") ? "" : ",")).replace("," + userId + ",", ",").substring(1);
	}
	
	/**
	 * Compares against every row loaded so far, headers included.
	 */
	private boolean isContainSameUser(String userId) {
		boolean ret = false;
		
		for (ColleagueListItem u : mOrignalArrays) {
			if (u.getUserId().equals(userId)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Sends message 3 and returns false when there is no active network, when it is not connected,
	 * or when its type name is not wifi, mobile or cellular. Otherwise the download reports its
	 * own outcome.
	 */
	private boolean getGroupInfoFromServer() {
		NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
		Message msg = searchHandler.obtainMessage();
		msg.what = 3;

		if (networkInfo == null) {
			msg.sendToTarget();
			
			return false;
		}
		String networkType = networkInfo.getTypeName();
		if ((networkInfo.isConnected() && (networkType.toLowerCase().equals("wifi") || networkType.toLowerCase().equals("mobile") || networkType.toLowerCase().equals("cellular"))))
			return downloadGroupData();
		else {
			msg.sendToTarget();
			
			return false;
		}
	}

	/**
	 * POSTs a one-field multipart form to the group-info handler and stores the reply in the
	 * department table. It returns true only for HTTP 200 with a reply flagged true that the
	 * database accepts. Any exception counts as failure, which posts message 4; success posts
	 * message 5.
	 */
	private boolean downloadGroupData() {
		Boolean successFlag = false;
		try {
			String address = ConfigHelper.getServerWebRoot(ChoosePersonOrGroup.this) + getResources().getString(R.string.server_download_group_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&orgid=" + ConfigHelper.getCloudOAOrgId(ChoosePersonOrGroup.this);
			URL url = new URL(address);

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(ChoosePersonOrGroup.this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConnection;
			}
			else
				conn = (HttpURLConnection) url.openConnection();

			// set connection
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// Both timeout resources are whole seconds, converted to milliseconds. A non-numeric
			// value throws, and the catch below treats that as a failure.
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			final String BOUNDARY = "+++++";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY); 
			final String PREFIX = "--";
			final String LINE_END = "\r\n";
			final String CHARSET = "UTF-8";
			
			// multipart body
			StringBuilder headStringBuilder = new StringBuilder();

			// Opening boundary, disposition line, blank line and fixed field value; the end bytes
			// add CRLF and the closing "--boundary--" line.
			headStringBuilder.append(PREFIX).append(BOUNDARY).append(LINE_END).append("Content-Disposition: form-data; name=\"").append("downloadGroupInfo")
		     .append("\";").append(LINE_END).append(LINE_END).append("IWantToGroupInfo");
			byte[] head = headStringBuilder.toString().getBytes(CHARSET);
			byte[] end = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);
		
			//connecting to server
			conn.connect();
			
			OutputStream os = null;
			InputStream is = null;
			try {
				os = conn.getOutputStream();
				os.write(head);
				os.write(end);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
				
			//get response
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			
			String responseString;
			try {
				is = conn.getInputStream();
				
				// Starts the buffer at the declared length or 1024, whichever is larger;
				// getContentLength gives -1 when the length is unknown.
				ByteArrayOutputStream answerString = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int n;
			
				// Reading stops when read returns 0 or -1.
				while ((n = is.read(buf)) > 0)
					answerString.write(buf, 0, n);
				
				responseString = answerString.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
			
			// The reply is expected as flag#payload, e.g. "true#[...]". Only a case-insensitive
			// "true" passes; a reply without '#' makes jsonString[1] throw, which is caught; text
			// after a second '#' is not passed on.
			String[] jsonString = responseString.split("#");
			if ((responseCode == HttpURLConnection.HTTP_OK) && (Boolean.parseBoolean(jsonString[0])))
				successFlag = DBManager.getInstance(ChoosePersonOrGroup.this).addDepartmentFromJsonString(jsonString[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Message msg = searchHandler.obtainMessage();
		if (!successFlag) {
			msg.what = 4;
			msg.sendToTarget();
			
			return false;
		}

		msg.what = 5;
		msg.sendToTarget();
		
		return true;
	}

	/**
	 * Same request and reply contract as downloadGroupData, but for the colleague handler and
	 * field. It stores into the colleague table and posts message 6 on success or 4 on failure.
	 */
	private boolean downloadColleagueData() {
		Boolean successFlag = false;
		try {
			String address = ConfigHelper.getServerWebRoot(ChoosePersonOrGroup.this) + getResources().getString(R.string.server_download_colleague_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&orgid=" + ConfigHelper.getCloudOAOrgId(ChoosePersonOrGroup.this);
			URL url = new URL(address);

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(ChoosePersonOrGroup.this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConnection.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = httpsConnection;
			}
			else
				conn = (HttpURLConnection) url.openConnection();

			// set connection
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			final String BOUNDARY = "+++++";
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY); 
			final String PREFIX = "--";
			final String LINE_END = "\r\n";
			final String CHARSET = "UTF-8";
			
			// multipart body
			StringBuilder headStringBuilder = new StringBuilder();

			headStringBuilder.append(PREFIX).append(BOUNDARY).append(LINE_END).append("Content-Disposition: form-data; name=\"").append("downloadColleagueInfo")
		     .append("\";").append(LINE_END).append(LINE_END).append("IWantToColleagueInfo");
			byte[] head = headStringBuilder.toString().getBytes(CHARSET);
			byte[] end = (LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(CHARSET);
		
			//connecting to server
			conn.connect();
			
			OutputStream os = null;
			InputStream is = null;
			try {
				os = conn.getOutputStream();
				os.write(head);
				os.write(end);
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
				
			//get response
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			
			String responseString;
			try {
				is = conn.getInputStream();
				
				ByteArrayOutputStream answerString = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int n;
			
				while ((n = is.read(buf)) > 0)
					answerString.write(buf, 0, n);
				
				responseString = answerString.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseString.substring(0, Math.min(256, responseString.length())));
			
			String[] jsonString = responseString.split("#");
			if ((responseCode == HttpURLConnection.HTTP_OK) && (Boolean.parseBoolean(jsonString[0])))
				successFlag = DBManager.getInstance(ChoosePersonOrGroup.this).addColleaguesFromJsonString(jsonString[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Message msg = searchHandler.obtainMessage();
		if (!successFlag) {
			msg.what = 4;
			msg.sendToTarget();
			
			return false;
		}

		msg.what = 6;
		msg.sendToTarget();
		
		return true;
	}

	/**
	 * Rebuilds mDataArrays with the members whose name or phone contains key, or whose spelling
	 * contains it ignoring case, each group header added once before its first match. E.g. key
	 * "li" against spelling "wangli" keeps that member and its header.
	 */
	private void searchData(String key) {
		mDataArrays.clear();
		personTotleNum = 0;
		ColleagueListItem lastGroupInfo = null;

		for (ColleagueListItem i : mOrignalArrays) {
			// Headers come before their members in mOrignalArrays, so lastGroupInfo is always the
			// current member's group.
			if (i.getDisplayMode() == 1)
				lastGroupInfo = i;

			if (i.getDisplayMode() == 2) {
				if (i.getName().contains(key) || i.getUserNameSpell().toLowerCase().contains(key.toLowerCase()) || i.getPhone().contains(key)) {
					if (!mDataSearchGroupArrays.contains(lastGroupInfo)) {
						mDataSearchGroupArrays.add(lastGroupInfo);

						mDataArrays.add(lastGroupInfo);
					}

					mDataArrays.add(i);
					personTotleNum++;
				}
			}
		}

		mDataSearchGroupArrays.clear();
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putBoolean("isSearch", true);
		msg.setData(b);
		msg.sendToTarget();
	}

	/**
	 * Flips the header's visibility and, on a pool thread, that of its members that still have the
	 * old value, then posts message 9. The scan stops at the first row of another group after a
	 * member was flipped, so it relies on members being contiguous.
	 */
	public void showAndHideGroup(final ColleagueListItem entity) {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				boolean isShow = entity.getIsShow();
				entity.setIsShow(!isShow);
				boolean isFound = false;
				for (ColleagueListItem i : mDataArrays) {
					if (i.getDisplayMode() == 1)
						continue;
					if (isFound && !(i.getParentId().equals(entity.getUserId())))
						break;
					if ((i.getIsShow() == isShow) && (i.getParentId().equals(entity.getUserId()))) {
						i.setIsShow(!isShow);
						if (!isFound)
							isFound = true;
					}
				}

				searchHandler.sendEmptyMessage(9);
			}
		});
	}

	/**
	 * Flips the header's check state and applies the new state to every member with that parent in
	 * the full list, adding or removing picks, then posts message 10. With the custom-group view
	 * on, each affected user's rows in other groups follow, and their headers are re-evaluated.
	 */
	public void chooseAllSubColleague(final ColleagueListItem entity) {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				boolean isChecked = entity.getIsChecked();
				entity.setIsChecked(!isChecked);
				for (ColleagueListItem i : mOrignalArrays) {
					if (i.getDisplayMode() == 1)
						continue;
					if (i.getParentId().equals(entity.getUserId())) {
						i.setIsChecked(!isChecked);
						if (!isChecked) {
							if (!isContainChooseUser(i.getUserId()))
								mChoosedColleague.add(i);
							
							if (chkMyCustomGroup.isChecked()) {
								for (ColleagueListItem s : mOrignalArrays) {
									if (s.getDisplayMode() == 1)
										continue;
									if (s.getUserId().equals(i.getUserId())) {
										if (!s.getIsChecked())
											s.setIsChecked(true);
										addRootChooseState(s.getParentId());
									}
								}
							}
						}
						else {
							mChoosedColleague.remove(i);
							if (!checkPerson.equals("")) {
								checkPerson = removeCheckPerson(i.getUserId());
								if (!checkPerson.equals(""))
									checkPersons = checkPerson.substring(0, checkPerson.length() - 1).split(",");
								else
									checkPersons = new String[0];
							}
							
							if (chkMyCustomGroup.isChecked()) {
								for (ColleagueListItem s : mOrignalArrays) {
									if (s.getDisplayMode() == 1)
										continue;
									if (s.getUserId().equals(i.getUserId())) {
										if (s.getIsChecked()) {
											s.setIsChecked(false);
											mChoosedColleague.remove(s);
										}
										removeRootChooseState(s.getParentId());
									}
								}
							}
						}
					}
				}

				searchHandler.sendEmptyMessage(10);
			}
		});
	}

	/**
	 * Queues one task per row on the fixed pool. Header rows are skipped inside the task, so only
	 * member pictures are fetched.
	 */
	private void downloadUserHeadPic() {
		for (final ColleagueListItem u : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (u.getDisplayMode() == 2)
						downloadUserHeadFromServer(u);
				}
			});
		}
	}

	/**
	 * Streams the user's head picture from server root + head path + userId + extension into the
	 * row's local file. On success it posts message 7 to redraw that row; on failure it deletes
	 * the partly written file.
	 */
	private void downloadUserHeadFromServer(ColleagueListItem u) {
		Boolean successFlag = false;
		InputStream is = null;
		FileOutputStream fos = null;
		
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(ChoosePersonOrGroup.this) + getString(R.string.user_head_server_root) + u.getUserId()
					+ getString(R.string.user_head_extension));
			is = url.openStream();
			File f = new File(u.getLocaHeadFile());
			fos = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int byteread = 0;
			while ((byteread = is.read(buffer)) != -1)
				fos.write(buffer, 0, byteread);

			is.close();
			fos.close();

			successFlag = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DownloadHelper.safeClose(is);
			DownloadHelper.safeClose(fos);
		}

		if (!successFlag) {
			// fos is set only once the local file was opened, so a failure before that leaves an
			// already cached picture in place.
			if (fos != null) {
				new File(u.getLocaHeadFile()).delete();
			}
			return;
		}

		Message msg = searchHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("userId", u.getUserId());
		msg.setData(b);
		msg.what = 7;
		msg.sendToTarget();
	}

	/**
	 * Updates the picks after a member row's box changes. It must run on the main thread, since it
	 * touches the views and the adapter directly. The list is refreshed only when a header or
	 * mirrored row actually changed.
	 */
	public void chooseColleague(ColleagueListItem entity, boolean currentIsChecked) {
		boolean needNotifyDataSetChanged = false;
		txtSearch.setCursorVisible(false);
		
		if (currentIsChecked) {
			// No duplicate check is made here; the row's box state decides.
			mChoosedColleague.add(entity);
			
			// The return value says whether the group header's state changed, which decides the
			// refresh below.
			needNotifyDataSetChanged = addRootChooseState(entity.getParentId());
			if (chkMyCustomGroup.isChecked()) {
				// In the custom-group view the same user can sit in several groups, so each
				// matching row is checked and its own group's header is re-evaluated.
				for (ColleagueListItem s : mDataArrays) {
					if (s.getDisplayMode() == 1)
						continue;
					if (s.getUserId().equals(entity.getUserId())) {
						if (!s.getIsChecked()) {
							s.setIsChecked(true);
							needNotifyDataSetChanged = true;
						}
						addRootChooseState(s.getParentId());
					}
				}
			}
		}
		else {
			// Unchecking any member always unchecks its group header.
			needNotifyDataSetChanged = removeRootChooseState(entity.getParentId());
			mChoosedColleague.remove(entity);
			if (!checkPerson.equals("")) {
				checkPerson = removeCheckPerson(entity.getUserId());
				if (!checkPerson.equals(""))
					checkPersons = checkPerson.substring(0, checkPerson.length() - 1).split(",");
				else
					checkPersons = new String[0];
			}
			
			if (chkMyCustomGroup.isChecked()) {
				for (ColleagueListItem s : mDataArrays) {
					if (s.getDisplayMode() == 1)
						continue;
					if (s.getUserId().equals(entity.getUserId())) {
						if (s.getIsChecked()) {
							s.setIsChecked(false);
							mChoosedColleague.remove(s);
							needNotifyDataSetChanged = true;
						}
						removeRootChooseState(s.getParentId());
					}
				}
			}
		}
		
		if (needNotifyDataSetChanged)
			mAdapter.notifyDataSetChanged();
			
		if (mChoosedColleague.size() == 0)
			btnOk.setText("确定");
		else
			btnOk.setText("确定(" + mChoosedColleague.size() + ")");
	}

	// Checks the group item once its members are checked; returns false as soon as an unchecked member is met
	private boolean addRootChooseState(String parentId) {
		boolean result = false;
		
		ColleagueListItem p = null;
		// The header is found only if it comes before the members, which holds because every
		// loader adds it first. E.g. members [checked, checked, unchecked] set the header true,
		// then false, and the method returns false; a group with no members leaves the header
		// untouched and returns false.
		for (ColleagueListItem c : mOrignalArrays) {
			if (c.getDisplayMode() == 1) {
				if (c.getUserId().equals(parentId))
					p = c;
				continue;
			}
			if (!c.getParentId().equals(parentId)) 
				continue;
			if (c.getIsChecked()) {
				if (p != null) {
					p.setIsChecked(true);
				}
				result = true;
			}
			else {
				if (p != null) p.setIsChecked(false);
				return false;
			}
		}
		
		return result;
	}
	
	/**
	 * Searches only the visible rows for the header whose userId is parentId and unchecks it. It
	 * returns true only if the header was checked, and false when the header is not shown.
	 */
	private boolean removeRootChooseState(String parentId) {
		for (ColleagueListItem s : mDataArrays) {
			if (s.getDisplayMode() == 1) {
				if (s.getUserId().equals(parentId)) {
					if (s.getIsChecked()) {
						s.setIsChecked(false);
						return true;
					}
					else
						return false;
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected void onDestroy() {
		System.gc();
		// Dismissing the dialog here keeps it from outliving the activity's window.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}
}
