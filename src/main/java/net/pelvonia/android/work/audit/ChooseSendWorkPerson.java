/*
 * Lets the user pick one or more colleagues as recipients, grouped either by department or by the
 * user's custom groups, and returns the picks to the calling screen. onCreate builds the views and
 * runs initData on a background pool. initData reads departments from the local DBManager, first
 * downloading department and colleague data from the server when the department table is empty. It
 * fills mOrignalArrays (the full list) and mDataArrays (what the list shows) with group header
 * rows (display mode 1), each followed by its person rows (mode 2). Background work reaches the UI
 * only through searchHandler messages, which show or dismiss the progress dialog, bind or refresh
 * the adapter and update the title and OK button. Selections live in mChoosedColleague, seeded
 * from the comma-separated "checkPerson" extra, and pressing OK returns them as "chooseList".
 */
package net.pelvonia.android.work.audit;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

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

/**
 * 选择发送人员
 * 
 */
public class ChooseSendWorkPerson extends BaseActivity {
	private ListView listColleagueInfo;
	/**
	 * Rows bound to the adapter. After a search it holds only the matches plus their group
	 * headers; otherwise it holds the same rows as mOrignalArrays.
	 */
	private ArrayList<ColleagueListItem> mDataArrays;
	/**
	 * Every header and person row built from the database. Searching, restoring and group-wide
	 * selection read from here, so filtering never loses rows.
	 */
	private ArrayList<ColleagueListItem> mOrignalArrays;
	/**
	 * Scratch list used within one searchData pass so that each matching group header is added
	 * only once; it is cleared at the end of the pass.
	 */
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	/**
	 * Person rows currently selected. Its size drives the OK button label, and its contents are
	 * returned on OK.
	 */
	private ArrayList<ColleagueListItem> mChoosedColleague;
	private TextView mTitle;
	private Button btnOk;
	private ListChooseColleagueViewAdapter mAdapter;
	private EditText txtSearch;
	protected ProgressDialog pd;
	private ConnectivityManager sockMan;
	private CheckBox chkMyCustomGroup;
	private String userHeadPicCache;
	/**
	 * Person count shown in the title as "可选人员（n人）"; each build or search resets and recounts it.
	 */
	private int personTotleNum = 0;
	/**
	 * An empty limitGroupId means no department restriction, so the whole company's departments
	 * are queried.
	 */
	private String limitGroupId;
	private String limitPerson;
	/**
	 * Comma-separated user ids that start out selected, with an empty string meaning none;
	 * checkPersons is its split form.
	 */
	private String checkPerson;
	private String[] checkPersons;
	private static String TAG = ChooseSendWorkPerson.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list);

		// Keeps the keyboard hidden until the user touches the search box.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE); // 获取网络当前状态的类
		// Head pictures are stored in this folder as userId plus the head extension.
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();
		
		// The dialog is created here but only shown or dismissed from searchHandler, so background
		// threads never touch it directly.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在获取数据，请稍候...");
		pd.setCancelable(false);
		
		// Must run before initData, because it reads the limitGroupId, limitPerson and checkPerson
		// extras that the database queries and renderSelectedUser use.
		initView();// 初始化界面
		
		// Loads off the UI thread. false means rows are built from the database instead of being
		// copied back from mOrignalArrays.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				initData(false);
			}
		});
	}

	
	/**
	 * Binds the views, reads the restriction and preselection extras, and installs listeners for
	 * back, OK, the search text and the custom-group checkbox.
	 */
	private void initView() {
		listColleagueInfo = (ListView) findViewById(R.id.listColleagueInfo);
		mTitle = (TextView) findViewById(R.id.tv_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);

		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		//得到的限制的部门ID及力度
		limitGroupId = getIntent().getStringExtra("limitGroupId");
		limitPerson = getIntent().getStringExtra("limitPerson");
		checkPerson = getIntent().getStringExtra("checkPerson");
		// checkPersons is only assigned when something is preselected; isContainUser is reached
		// only behind the same non-empty check. Example: "12,34" becomes ["12","34"].
		if (!checkPerson.equals("")){
			checkPersons = checkPerson.split(",");
		}
		btnOk = (Button)findViewById(R.id.btn_ok);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				txtSearch.setCursorVisible(false);
				// With nothing selected, OK only shows a toast and the screen stays open.
				if (mChoosedColleague.size() == 0){
					Toast.makeText(ChooseSendWorkPerson.this, "请至少选择一个人", Toast.LENGTH_LONG).show();
				}else{
					Intent data = new Intent();  
		            // The selection is returned as an Object array, and the "stepType" extra is
		            // passed back unchanged.
		            data.putExtra("chooseList", mChoosedColleague.toArray());  
		            data.putExtra("stepType",getIntent().getStringExtra("stepType"));
		            setResult(RESULT_OK, data);
		            finish();
				}
			}
		});
		
		txtSearch = (EditText) findViewById(R.id.et_search);	
		txtSearch.setCursorVisible(false);
		txtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            // Each edit queues work on the single-thread pool, so rebuilds and searches run one at
            // a time in typing order. An empty box restores the full list through initData(true)
            // without querying the database; any other text filters the list.
            public void afterTextChanged(Editable s) {								
				if (txtSearch.getText().toString().equals("")){
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							initData(true);
						}
					});						
				}else{
					MainActivity.singleThreadPool.execute(new Runnable() {
						public void run() {
							searchData(txtSearch.getText().toString());
						}
					});						
				}
            }
        });
		
		// Returning false lets the EditText still handle the touch normally; this listener only
		// makes the cursor visible.
		txtSearch.setOnTouchListener(new OnTouchListener() {					
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);				
				return false;
			}
		});
		chkMyCustomGroup = (CheckBox) findViewById(R.id.cb_myCustomGroup);		
		// The custom-group checkbox is shown and wired only when at least one custom group is
		// stored locally.
		if (DBManager.getInstance(this).queryMyCustomGroupCount() > 0) {
			chkMyCustomGroup.setVisibility(View.VISIBLE);
			chkMyCustomGroup.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					MainActivity.cachedThreadPool.execute(new Runnable() {
						
						public void run() {
							final CheckBox chk = (CheckBox) v;
							chk.setChecked(chk.isChecked());
							// Switching the source rebuilds both lists from scratch. The count and
							// arrays are cleared and message 15 shows the dialog. Then department
							// rows are loaded when the box is unchecked, or custom-group rows when
							// it is checked.
							MainActivity.singleThreadPool.execute(new Runnable() {
								public void run() {
									personTotleNum = 0;
									mDataArrays.clear();
									mOrignalArrays.clear();
									searchHandler.sendEmptyMessage(15);
									if (!chk.isChecked()) {
										initData(false);
									} else {
										showMyCustomData();
									}
									// The rows were recreated, so the old selection entries are
									// replaced by whatever mAdapter.getItemByUserId returns for
									// the same id; an entry is kept as it was when that lookup
									// gives null.
									if (mChoosedColleague.size() > 0){
										ArrayList<ColleagueListItem> choosedCache = new ArrayList<ColleagueListItem>();
										choosedCache.addAll(mChoosedColleague);
										mChoosedColleague.clear();	
										for (ColleagueListItem item : choosedCache){
											ColleagueListItem temp = mAdapter.getItemByUserId(item.getUserId());
											mChoosedColleague.add(temp != null ? temp : item);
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
	 * Builds rows from the user's custom groups instead of departments. For each group that has at
	 * least one member passing the limitGroupId and limitPerson query, it adds a header row
	 * followed by one person row per member, then sends message 1 as a non-search load.
	 */
	private void showMyCustomData(){
		for (CustomGroupInfo customGroup : DBManager.getInstance(this).queryMyCustomGroup()) {
			ArrayList<ColleagueInfo> groupItems = DBManager.getInstance(this).queryColleagueByCustomGroupIdForSendWork(customGroup.groupId,limitGroupId,limitPerson);
			
			ColleagueListItem itemGroup = null;
			if (groupItems.size() > 0){
				itemGroup = new ColleagueListItem();
				itemGroup.setDisplayMode(1);//部门名字显示
				itemGroup.setGroupId(customGroup.notifyId);
				itemGroup.setIsShow(true);
				itemGroup.setParentId(customGroup.groupId);
				// The header's userId is the custom group id, which is what each member row stores
				// as parentId; the selection and show/hide code pairs rows through this link.
				itemGroup.setUserId(String.valueOf(customGroup.groupId));				
				// Example: a group named "Team" with 3 members is labelled "Team（共3人）".
				itemGroup.setGroupName(customGroup.groupName + "（共" + groupItems.size() + "人）");
				mDataArrays.add(itemGroup);
				mOrignalArrays.add(itemGroup);
			}			
			
			// The header starts as checked and is unchecked by any member not already selected, so
			// a group whose members are all preselected shows as fully selected.
			boolean selectAll = true;
			for (ColleagueInfo colleagueInfo : groupItems) {
				ColleagueListItem temp = new ColleagueListItem();
				temp.setDisplayMode(2);//人员信息
				temp.setGroupName(customGroup.groupName);
				temp.setGroupId(customGroup.notifyId);
				temp.setIsShow(true);
				temp.setParentId(String.valueOf(customGroup.groupId));
				temp.setUserId(String.valueOf(colleagueInfo.userId));
                temp.setPhone(colleagueInfo.cellPhone);
				temp.setUserLoginName(colleagueInfo.userLoginName);
				// Same path that downloadUserHeadFromServer writes to: cache folder + user id +
				// extension.
				temp.setLocalHeadFile(userHeadPicCache + temp.getUserId() + getString(R.string.user_head_extension));	
				temp.setHeadCacheUrl(userHeadPicCache);
				temp.setName(colleagueInfo.realName);
				temp.setPost(colleagueInfo.post);
                temp.setNotifyId(colleagueInfo.userId);
				temp.setUserNameSpell(colleagueInfo.userNameSpell);
				// Must run before getIsChecked is read, because it marks the row checked when the
				// user is already chosen or preselected.
				renderSelectedUser(temp, colleagueInfo);		
				if (!temp.getIsChecked()){
					selectAll = false;
				}
				// A person may be in several custom groups but is counted once; isContainSameUser
				// checks the rows added so far, and this row is not in the list yet. Example: user
				// 7 in two groups adds 1 to personTotleNum.
				if (!isContainSameUser(temp.getUserId())){
					personTotleNum++;
				}						
				mDataArrays.add(temp);
				mOrignalArrays.add(temp);
			}			
			if (itemGroup != null){
				itemGroup.setIsChecked(selectAll);
			}			
		}		
		// isSearch=false makes the handler create a new adapter over mDataArrays.
		Message msg = searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("isSearch", false);
		msg.what = 1;
		msg.setData(data);
		msg.sendToTarget();
	}
	
	/**
	 * With isSearch false, builds rows from the database, downloading first when the department
	 * table is empty. With isSearch true, copies mOrignalArrays back into mDataArrays after a
	 * search is cleared. On every path except a failed group download, it ends by sending message
	 * 1 with the flag.
	 */
	private void initData(boolean isSearch) {
		// Message 0 shows the dialog; message 1, 3 or 4 later dismisses it.
		searchHandler.sendEmptyMessage(0);
		Bundle data = new Bundle();
		data.putBoolean("isSearch", isSearch);
		if (!isSearch) {
				ArrayList<DepartmentInfo> groupItems;
			
				if (limitGroupId.equals("")){
					groupItems = DBManager.getInstance(this).queryCompanyDepartment();				
				}else{
					groupItems = DBManager.getInstance(this).queryConditionDepartment(limitGroupId);
				}			
			// An empty department table is treated as having no local data. Group info is
			// downloaded first, then the colleague table is cleared and refilled, and the
			// department query is repeated.
			if (groupItems.size() == 0) {				
				searchHandler.sendEmptyMessage(2);
				// On failure getGroupInfoFromServer has already sent message 3 or 4, which dismiss
				// the dialog and clear both tables, so returning here sends no message 1.
				if (!getGroupInfoFromServer()){
					return;
				}								
				DBManager.getInstance(this).clearColleagueTable();				
				// The flag is passed to the handler so head pictures are downloaded only after
				// fresh data came from the server.
				boolean isFirstDownloadFromServer = downloadColleagueData();
				data.putBoolean("isFirstDownloadFromServer", isFirstDownloadFromServer);
				// Rows are added only when the colleague download succeeded; message 1 is still
				// sent afterwards either way.
				if (isFirstDownloadFromServer) {
					if (limitGroupId.equals("")){
						groupItems = DBManager.getInstance(this).queryCompanyDepartment();
					}else{
						groupItems = DBManager.getInstance(this).queryConditionDepartment(limitGroupId);
					}			
					
					addDataForAdapter(groupItems);
				}
			} else {
				addDataForAdapter(groupItems);
				data.putBoolean("isFirstDownloadFromServer", false);
			}
		} else {
			// Restores every row from mOrignalArrays in order, counting only person rows (mode 2)
			// in personTotleNum.
			mDataArrays.clear();
			personTotleNum = 0;
			for (ColleagueListItem ori : mOrignalArrays) {
				mDataArrays.add(ori);
				if (ori.getDisplayMode() == 2) {
					personTotleNum++;
				}
			}
		}
		
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * For each top-level department, adds a header (only when some person passes the limitPerson
	 * query), then its person rows, then recurses into child departments. The result is
	 * depth-first: a department, its people, then its subdepartments.
	 */
	private void addDataForAdapter(ArrayList<DepartmentInfo> groupItems) {
		for (DepartmentInfo info : groupItems) {
			ArrayList<ColleagueInfo> infoList = DBManager.getInstance(this).queryColleagueByGroupIdForSendWork(info.groupId,limitPerson);
			ColleagueListItem itemGroup = null;
			if (infoList.size() > 0) {
				itemGroup = new ColleagueListItem();
				itemGroup.setDisplayMode(1);
				itemGroup.setGroupId(info.groupId);
				itemGroup.setIsShow(true);
				
				itemGroup.setUserId(String.valueOf(info.groupId));
				itemGroup.setGroupName(info.groupFullName + "（共" + infoList.size() + "人）");
				mDataArrays.add(itemGroup);
				mOrignalArrays.add(itemGroup);
			}
			boolean selectAll = true;
			for (ColleagueInfo colleagueInfo : infoList) {
				ColleagueListItem temp = new ColleagueListItem();
				temp.setDisplayMode(2);
				temp.setGroupName(info.groupFullName);
				temp.setGroupId(info.groupId);
				temp.setIsShow(true);
				temp.setParentId(String.valueOf(info.groupId));
				temp.setUserId(String.valueOf(colleagueInfo.userId));
				temp.setPhone(colleagueInfo.cellPhone);
				temp.setUserLoginName(colleagueInfo.userLoginName);
				temp.setLocalHeadFile(userHeadPicCache + temp.getUserId() + getString(R.string.user_head_extension));	
				temp.setHeadCacheUrl(userHeadPicCache);
				temp.setName(colleagueInfo.realName);
				temp.setPost(colleagueInfo.post);
				temp.setNotifyId(colleagueInfo.userId);
				temp.setUserNameSpell(colleagueInfo.userNameSpell);
				renderSelectedUser(temp, colleagueInfo);		
				if (!temp.getIsChecked()){
					selectAll = false;
				}
				mDataArrays.add(temp);
				mOrignalArrays.add(temp);
				// Unlike the custom-group path, every person row is counted, with no check for
				// duplicates.
				personTotleNum++;
			}
			if (itemGroup != null){
				itemGroup.setIsChecked(selectAll);
			}
			
			// Child departments are processed even when this department had no matching people and
			// so got no header.
			if (info.childGroupCount > 0) {
				populateSubGroup(info);
			}
		}
	}

	/**
	 * Builds rows for the children of parentInfo exactly as addDataForAdapter does, restricted by
	 * limitGroupId when it is set, and recurses while a department reports child groups.
	 */
	private void populateSubGroup(DepartmentInfo parentInfo) {
		ArrayList<DepartmentInfo> groupItems;
		
		if (limitGroupId.equals("")){
			groupItems = DBManager.getInstance(this).queryDepartmentByParentId(parentInfo.groupId);
		}else{
			groupItems = DBManager.getInstance(this).queryConditionDepartmentByParentId(parentInfo.groupId,limitGroupId);
		}			
		
		for (DepartmentInfo info : groupItems) {
			ArrayList<ColleagueInfo> infoList = DBManager.getInstance(this).queryColleagueByGroupIdForSendWork(info.groupId,limitPerson);
			ColleagueListItem itemGroup = null;
			if (infoList.size() > 0) {
				itemGroup = new ColleagueListItem();
				itemGroup.setDisplayMode(1);
				itemGroup.setGroupId(info.groupId);
				itemGroup.setIsShow(true);
				itemGroup.setUserId(String.valueOf(info.groupId));
				itemGroup.setGroupName(info.groupFullName + "（共"
						+ infoList.size() + "人）");
				mDataArrays.add(itemGroup);
				mOrignalArrays.add(itemGroup);
			}
			boolean selectAll = true;
			for (ColleagueInfo colleagueInfo : infoList) {
				ColleagueListItem temp = new ColleagueListItem();
				temp.setDisplayMode(2);
				// Here the row's group name comes from the colleague record rather than from the
				// department.
				temp.setGroupName(colleagueInfo.groupFullName);
				temp.setGroupId(info.groupId);
				temp.setIsShow(true);
				temp.setParentId(String.valueOf(info.groupId));
				temp.setUserId(String.valueOf(colleagueInfo.userId));
				temp.setPhone(colleagueInfo.cellPhone);
				temp.setUserLoginName(colleagueInfo.userLoginName);
				temp.setLocalHeadFile(userHeadPicCache + temp.getUserId() + getString(R.string.user_head_extension));	
				temp.setHeadCacheUrl(userHeadPicCache);
				temp.setName(colleagueInfo.realName);
				temp.setPost(colleagueInfo.post);
				temp.setNotifyId(colleagueInfo.userId);
				temp.setUserNameSpell(colleagueInfo.userNameSpell);
				renderSelectedUser(temp, colleagueInfo);		
				if (!temp.getIsChecked()){
					selectAll = false;
				}
				mDataArrays.add(temp);
				mOrignalArrays.add(temp);
				personTotleNum++;
			}
			if (itemGroup != null){
				itemGroup.setIsChecked(selectAll);
			}
			
			if (info.childGroupCount > 0) {
				populateSubGroup(info);
			}
		}
	}
	
	/**
	 * If the user is already in mChoosedColleague, only the row is checked. Otherwise, when a
	 * preselection exists and contains the user, the row is checked and added to
	 * mChoosedColleague. So a preselected user appearing under several groups is added once, by
	 * the first row built for them.
	 */
	private void renderSelectedUser(ColleagueListItem temp, ColleagueInfo colleagueInfo){
		boolean isContain = false;
		for (ColleagueListItem item : mChoosedColleague){
			if (item.getUserId().equals(String.valueOf(colleagueInfo.userId))){
				temp.setIsChecked(true);
				isContain = true;
				break;
			}
		}		
		if (isContain == false){
			//如果是编辑则判断该页面中已经选择的人员
			if (!checkPerson.equals("")){
				if (isContainUser(String.valueOf(colleagueInfo.userId))){
					temp.setIsChecked(true);
					mChoosedColleague.add(temp);					
				}
			}
		}
	}
	
	/**
	 * Exact string match against the preselected ids, so "12" does not match "123".
	 */
	private boolean isContainUser(String userId){
		boolean isContain = false;
		for (String user : checkPersons){
			if (user.equals(userId)){
				isContain = true;
				break;
			}
		}
		return isContain;
	}
	
	private boolean isContainChooseUser(String userId) {
		boolean isIn = false;
		for (ColleagueListItem item : mChoosedColleague) {
			if (item.getUserId().equals(userId)) {
				isIn = true;
				break;
			}
		}
		return isIn;
	}

	/**
	 * Callers first append a comma, so every id ends with one; adding a leading comma makes every
	 * id comma-delimited on both sides, and substring(1) drops that leading comma again. Example:
	 * "12,34," with id 12 becomes ",12,34,", then ",34,", then "34,". The trailing comma remains,
	 * so callers strip it before splitting.
	 */
	private String removeCheckPerson(String userId) {
		return ("," + checkPerson).replace("," + userId + ",", ",").substring(1);
	}

	/**
	 * True when any row already in mOrignalArrays, header or person, has this userId.
	 */
	private boolean isContainSameUser(String userId) {
		boolean isIn = false;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getUserId().equals(userId)) {
				isIn = true;
				break;
			}
		}
		return isIn;
	}

	/**
	 * Downloads group data only when there is an active, connected network whose type name is
	 * wifi, mobile or cellular, ignoring case. Otherwise it sends message 3, which dismisses the
	 * dialog, shows a toast and clears both local tables.
	 */
	private boolean getGroupInfoFromServer() {		
		NetworkInfo mNetworkInfo = sockMan.getActiveNetworkInfo();
		Message msg = searchHandler.obtainMessage();
		msg.what = 3;
		if (mNetworkInfo == null) {
			msg.sendToTarget();
			return false;
		} else {
			String name = mNetworkInfo.getTypeName();// 网络名称
			if (mNetworkInfo.isConnected()) {
				if (name.toLowerCase().equals("wifi")
						|| name.toLowerCase().equals("mobile")
						|| name.toLowerCase().equals("cellular")) {					
					return downloadGroupData();
				}
			}				
			msg.sendToTarget();
			return false;
		}
	}

	/**
	 * POSTs a one-field multipart form to the group-info handler, with the access key and org id
	 * in the query string, and reads the whole body as UTF-8. A body whose part before the first
	 * '#' parses as true, with status 200, has its second part stored through
	 * addDepartmentFromJsonString. Any exception leaves isSuccess false. It sends message 5 on
	 * success and 4 on failure.
	 */
	private boolean downloadGroupData() {
		Boolean isSuccess = false;
		HttpURLConnection conn = null;
		OutputStream outStream = null;
		InputStream is = null;
		ByteArrayOutputStream bo = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_group_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&orgid=" + ConfigHelper.getCloudOAOrgId(this));
			if (ConfigHelper.getUseHttps(this)){
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection newConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					newConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = newConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// 设置连接超时时间
			conn.setConnectTimeout(
					Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// 设置读取超时时间
			conn.setReadTimeout(
					Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST");
			// The body opens with "--" plus this boundary and ends with "\r\n--" plus the boundary
			// plus "--", the multipart closing delimiter.
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");

			StringBuilder postContent = new StringBuilder().append("--")
					.append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; ")
					.append("name=\"").append("downloadGroupInfo").append("\";")
					.append("\r\n").append("\r\n").append("IWantToGroupInfo");
			byte[] postData = postContent.toString().getBytes("UTF-8");
			byte[] endPostData = "\r\n--".concat("+++++").concat("--")
					.concat("\r\n").getBytes("UTF-8");
			conn.connect();
			try {
				outStream = conn.getOutputStream();
				outStream.write(postData);
				outStream.write(endPostData);
				outStream.flush();
			} finally {
				DownloadHelper.safeClose(outStream);
			}
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String responseString;
			try {
				is = conn.getInputStream();
				// Presizes the buffer to Content-Length; getContentLength gives -1 when unknown,
				// so max keeps at least 1024 bytes.
				bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bytes = new byte[1024];
				int count;
				// read returns -1 at end of stream, so the loop stops on any count that is not
				// positive.
				while ((count = is.read(bytes)) > 0) {
					bo.write(bytes, 0, count);
				}
				responseString = bo.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseString.substring(0,
					Math.min(256, responseString.length())));

			// If the body has no '#' but starts with true, responseTxt[1] throws, and the catch
			// below turns that into failure.
			String[] responseTxt = responseString.split("#");
			if (responseCode == 200
					&& Boolean.parseBoolean(responseTxt[0])) {
				isSuccess = DBManager.getInstance(this).addDepartmentFromJsonString(responseTxt[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = searchHandler.obtainMessage();
		if (!isSuccess) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		} else {
			msg.what = 5;
			msg.sendToTarget();
			return true;
		}
	}

	/**
	 * Same request and response handling as downloadGroupData, against the colleague-info handler
	 * with its own form field, storing the data through addColleaguesFromJsonString. It sends
	 * message 6 on success and 4 on failure.
	 */
	private boolean downloadColleagueData() {
		Boolean isSuccess = false;
		HttpURLConnection conn = null;
		OutputStream outStream = null;
		InputStream is = null;
		ByteArrayOutputStream bo = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getResources().getString(
							R.string.server_download_colleague_info_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&orgid=" + ConfigHelper.getCloudOAOrgId(this));
			if (ConfigHelper.getUseHttps(this)){
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection newConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))){
					newConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				conn = newConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			// 设置连接超时时间
			conn.setConnectTimeout(
					Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// 设置读取超时时间
			conn.setReadTimeout(
					Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);

			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=+++++");

			StringBuilder postContent = new StringBuilder().append("--")
					.append("+++++").append("\r\n")
					.append("Content-Disposition: form-data; ")
					.append("name=\"").append("downloadColleagueInfo").append("\";")
					.append("\r\n").append("\r\n").append("IWantToColleagueInfo");
			byte[] postData = postContent.toString().getBytes("UTF-8");
			byte[] endPostData = "\r\n--".concat("+++++").concat("--")
					.concat("\r\n").getBytes("UTF-8");
			conn.connect();
			try {
				outStream = conn.getOutputStream();
				outStream.write(postData);
				outStream.write(endPostData);
				outStream.flush();
			} finally {
				DownloadHelper.safeClose(outStream);
			}
			int responseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String responseString;
			try {
				is = conn.getInputStream();
				bo = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));
				byte[] bytes = new byte[1024];
				int count;
				while ((count = is.read(bytes)) > 0) {
					bo.write(bytes, 0, count);
				}
				responseString = bo.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}
			Log.d(TAG, "got response from server");
			Log.d(TAG, responseString.substring(0,
					Math.min(256, responseString.length())));

			String[] responseTxt = responseString.split("#");
			if (responseCode == 200
					&& Boolean.parseBoolean(responseTxt[0])) {
				isSuccess = DBManager.getInstance(this).addColleaguesFromJsonString(responseTxt[1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Message msg = searchHandler.obtainMessage();
		if (!isSuccess) {
			msg.what = 4;
			msg.sendToTarget();
			return false;
		} else {
			msg.what = 6;
			msg.sendToTarget();
			return true;
		}

	}
	
	/**
	 * Rebuilds mDataArrays from mOrignalArrays, keeping person rows whose name contains the key
	 * (case-sensitive), whose spelling contains it ignoring case, or whose phone contains it. Each
	 * kept row is preceded once by the last header seen, which relies on people following their
	 * header. Example: key "li" matches spelling "LiMing", and two matches in one department give
	 * one header and two rows.
	 */
	private void searchData(String key) {
		mDataArrays.clear();	
		personTotleNum = 0;	
		ColleagueListItem itemGroup = null;
		for (ColleagueListItem temp : mOrignalArrays) {
			if (temp.getDisplayMode() == 1) {
				itemGroup = temp;
			}
			if (temp.getDisplayMode() == 2) {
				if (temp.getName().contains(key) || temp.getUserNameSpell().toLowerCase().contains(key.toLowerCase()) || temp.getPhone().contains(key)) {
					// Headers keep their stored "共n人" counts, while personTotleNum counts only the
					// matches.
					if (!mDataSearchGroupArrays.contains(itemGroup)) {
						mDataSearchGroupArrays.add(itemGroup);
						mDataArrays.add(itemGroup);
					}
					mDataArrays.add(temp);
					personTotleNum++;
				}
			}
		}
		mDataSearchGroupArrays.clear();						
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;	
		Bundle data = new Bundle();
		data.putBoolean("isSearch", true);
		msg.setData(data);
		msg.sendToTarget();										
	}

	/**
	 * Flips the header's isShow, then flips every person row whose parentId is the header's userId
	 * and whose isShow still has the old value. After the first match, the loop stops at the first
	 * person row of another parent, which relies on a group's people sitting together in
	 * mDataArrays. Message 8 refreshes the list.
	 */
	public void showAndHideGroup(final ColleagueListItem entity) {
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				boolean isShow = entity.getIsShow();
				entity.setIsShow(!isShow);
				boolean isWhile = false;
				for (ColleagueListItem item : mDataArrays) {
					if (item.getDisplayMode() == 1) {
						continue;
					}
					if (isWhile && !item.getParentId().equals(entity.getUserId())) {
						break;
					}
					if (item.getIsShow() == isShow
							&& item.getParentId().equals(entity.getUserId())) {
						item.setIsShow(!isShow);
						if (!isWhile) {
							isWhile = true;
						}
					}
				}
				searchHandler.sendEmptyMessage(8);
			}
		});
	}
	
	/**
	 * Flips the header's checked state and applies it to every person row under it in
	 * mOrignalArrays, including rows hidden by a search. Checking adds rows not already selected;
	 * unchecking removes them and drops them from the preselection. In custom-group mode, the same
	 * user's rows under other groups are synced too, and those headers are recomputed. Message 9
	 * refreshes the list and the OK label.
	 */
	public void chooseAllSubColleague(final ColleagueListItem entity) {
		MainActivity.cachedThreadPool.execute(new Runnable() {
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
							if (!isContainChooseUser(item.getUserId()))
								mChoosedColleague.add(item);
							if (chkMyCustomGroup.isChecked()) {
								for (ColleagueListItem temp : mOrignalArrays) {
									if (temp.getDisplayMode() == 1) {
										continue;
									}
									if (temp.getUserId().equals(
											item.getUserId())) {
										if (!temp
												.getIsChecked()) {
											temp.setIsChecked(true);
										}
										addRootChooseState(temp.getParentId());
									}
								}
							}
						} else {
							mChoosedColleague.remove(item);
							//如果是编辑则判断该页面中已经选择的人员还原
							if (!checkPerson.equals("")){
								// Appends a comma so removeCheckPerson sees comma-terminated ids,
								// then strips the trailing comma before splitting. Example:
								// "12,34" minus 34 becomes "12," and then ["12"]. An empty result
								// gives an empty array, so isContainUser matches nothing and later
								// rebuilds do not re-check the user.
								checkPerson = checkPerson + ",";
								checkPerson = removeCheckPerson(item.getUserId());
								if (!checkPerson.equals("")){
									checkPersons = checkPerson.substring(0,checkPerson.length()-1).split(",");
								}else{
									checkPersons = new String[0];
								}												
							}
							if (chkMyCustomGroup.isChecked()) {
								for (ColleagueListItem temp : mOrignalArrays) {
									if (temp.getDisplayMode() == 1) {
										continue;
									}
									if (temp.getUserId().equals(
											item.getUserId())) {
										if (temp.getIsChecked()) {
											temp.setIsChecked(false);
											mChoosedColleague.remove(temp);
										}
										removeRootChooseState(temp.getParentId());
									}
								}
							}
						}
					}
				}
				searchHandler.sendEmptyMessage(9);				
			}
		});	
	}
	
	// 下载用户头像
	private void downloadUserHeadPic() {
		// Queues one task per row on the fixed pool; only person rows download a picture.
		for (final ColleagueListItem item : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				public void run() {					
					if (item.getDisplayMode() == 2) {
						downloadUserHeadFromServer(item);
					}
				}
			});
		}
	}
	
	/**
	 * Streams the picture from the server root + head path + user id + extension into the row's
	 * local file. On failure the file is deleted when it had been opened; on success message 7
	 * asks the handler to redraw that row's head.
	 */
	private void downloadUserHeadFromServer(ColleagueListItem item) {
		InputStream is = null;
		FileOutputStream fos = null;
		boolean isGet = false;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(this)
					+ getString(R.string.user_head_server_root)
					+ item.getUserId() + getString(R.string.user_head_extension));
			is = url.openStream(); // 得到输入流
			File file = new File(item.getLocaHeadFile());
			// 把数据存入路径+文件名
			fos = new FileOutputStream(file);
			byte[] bs = new byte[1024]; // 1K的数据缓冲
			int len; // 读取到的数据长度
			while ((len = is.read(bs)) != -1) {
				fos.write(bs, 0, len);
			}
			is.close();
			fos.close();
			isGet = true;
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
		// fos being non-null means the file was created, so a partial file is removed and no
		// message is sent.
		if (!isGet) {
			if (fos != null) {
				new File(item.getLocaHeadFile()).delete();
			}
			return;
		}
		
		Message msg = searchHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("userId", item.getUserId());
		msg.setData(data);
		msg.what = 7;
		msg.sendToTarget();
		
		
	}
	
	/**
	 * Handles one person row's checkbox by updating mChoosedColleague, the group header and, in
	 * custom-group mode, the same user's rows in other groups. Because it calls
	 * notifyDataSetChanged and setText directly, it must be called on the UI thread. The adapter
	 * is refreshed only when some other row changed (canNotify); the OK label is always updated.
	 */
	public void chooseColleague(ColleagueListItem entity, boolean isChecked) {
		txtSearch.setCursorVisible(false);
		boolean canNotify = false;
		if (isChecked) {
			mChoosedColleague.add(entity);
			// addRootChooseState returns true only when every person under that header is checked,
			// meaning the header has just become fully selected.
			if (addRootChooseState(entity.getParentId())) {
				canNotify = true;
			}
			if (chkMyCustomGroup.isChecked()) {
				for (ColleagueListItem itemMain : mDataArrays) {
					if (itemMain.getDisplayMode() == 1) {
						continue;
					}					
					if (itemMain.getUserId().equals(entity.getUserId())) {
						// Rows for the same user in other custom groups are checked, but only
						// entity itself is added to mChoosedColleague here.
						if (!itemMain.getIsChecked()) {
							itemMain.setIsChecked(true);
							canNotify = true;
						}
						addRootChooseState(itemMain.getParentId());
					}
				}
			}
		} else {
			if (removeRootChooseState(entity.getParentId())) {
				canNotify = true;
			}
			mChoosedColleague.remove(entity);
			//如果是编辑则判断该页面中已经选择的人员
			if (!checkPerson.equals("")){
				checkPerson = checkPerson + ",";
				checkPerson = removeCheckPerson(entity.getUserId());
				
				if (!checkPerson.equals("")){
					checkPersons = checkPerson.substring(0,checkPerson.length()-1).split(",");
				}else{
					checkPersons = new String[0];
				}				
			}
			if (chkMyCustomGroup.isChecked()) {
				for (ColleagueListItem tempMain : mDataArrays) {
					if (tempMain.getDisplayMode() == 1) {
						continue;
					}
					if (tempMain.getUserId().equals(entity.getUserId())) {
						if (tempMain.getIsChecked()) {
							tempMain.setIsChecked(false);
							mChoosedColleague.remove(tempMain);
							canNotify = true;
						}
						removeRootChooseState(tempMain.getParentId());
					}
				}
			}
		}
		if (canNotify) {
			mAdapter.notifyDataSetChanged();
		}
		// Example: 3 selected gives "确定(3)"; none gives plain "确定".
		if (mChoosedColleague.size() == 0) {
			btnOk.setText("确定");
		} else {
			btnOk.setText("确定(" + mChoosedColleague.size() + ")");
		}
	}

	/**
	 * Scans mOrignalArrays for the header whose userId equals parentId and the person rows under
	 * it. At the first unchecked child it unchecks the header and returns false; if all children
	 * are checked the header is checked and true is returned. A child seen before its header
	 * cannot update it. Example: children checked, checked, unchecked leave the header unchecked
	 * and return false.
	 */
	private boolean addRootChooseState(String parentId) {		
		ColleagueListItem itemGroup = null;
		boolean selectAll = false;
		for (ColleagueListItem item : mOrignalArrays) {
			if (item.getDisplayMode() == 1) {
				if (item.getUserId().equals(parentId)) {
					itemGroup = item;
				}
				continue;
			}
			if (item.getParentId().equals(parentId)) {
				if (item.getIsChecked()) {
					if (itemGroup != null){
						itemGroup.setIsChecked(true);
					}
					selectAll = true;
				} else {
					// 取消父级item的选中状态
					if (itemGroup != null) {
						itemGroup.setIsChecked(false);
						return false;
					}
					return false;
				}
			}
		}
		return selectAll;
	}

	/**
	 * Unchecks the header in mDataArrays whose userId equals parentId. It returns true only when
	 * the header was checked, telling the caller a redraw is needed, and false when the header was
	 * already unchecked or is not in the list.
	 */
	private boolean removeRootChooseState(String parentId) {
		for (ColleagueListItem item : mDataArrays) {
			if (item.getDisplayMode() == 1
					&& item.getUserId().equals(parentId)) {
				if (item.getIsChecked()) { // 取消父级item的选中状态
					item.setIsChecked(false);
					return true;
				}
				return false;
			}
		}
		return false;
	}	

	/**
	 * Dismisses the dialog so it does not outlive the activity's window.
	 */
	@Override
	protected void onDestroy() {
		System.gc();
		if (pd != null) {
			pd.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. Codes
	 * 0, 2 and 15 show the dialog. Code 1 binds or refreshes the list and title. Codes 3 and 4
	 * report failure and clear both local tables. Code 5 changes the dialog text, 7 redraws one
	 * head picture, 8 refreshes the list, and 9 refreshes it along with the OK label.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {			
			if (!Thread.currentThread().isInterrupted()) {
				Bundle bundle;
				switch (msg.what) {
					case 0:
						pd.show();
						break;
					case 1:						
						// Non-search loads create a new adapter over mDataArrays, replacing any
						// earlier one. Searches reuse the current adapter, because mDataArrays is
						// the same list changed in place.
						if (!msg.getData().getBoolean("isSearch")) {
							mAdapter = new ListChooseColleagueViewAdapter(ChooseSendWorkPerson.this, mDataArrays, 2, 0, "");
							listColleagueInfo.setAdapter(mAdapter);
							listColleagueInfo.setCacheColorHint(0);
							if (mChoosedColleague.size() > 0){
								btnOk.setText("确定(" + mChoosedColleague.size()	+ ")");
							}	
							// Head pictures are fetched only after fresh server data.
							if (msg.getData().getBoolean("isFirstDownloadFromServer")) {
								downloadUserHeadPic();
							}				
						} else {
							mAdapter.notifyDataSetChanged();
						}
						mTitle.setText("可选人员（" + personTotleNum + "人）");
						pd.dismiss();						
						break;
					case 2:
						pd.show();
						break;
					case 3:
						pd.dismiss();
						Toast.makeText(ChooseSendWorkPerson.this,
								"网络连接不可以，请稍后再试", Toast.LENGTH_LONG).show();
						// With both tables cleared, the next initData finds no departments and
						// tries the download again.
						DBManager.getInstance(ChooseSendWorkPerson.this).clearDepartmentTable();						
						DBManager.getInstance(ChooseSendWorkPerson.this).clearColleagueTable();
						break;
					case 4:
						pd.dismiss();
						Toast.makeText(ChooseSendWorkPerson.this,
								"数据初始化失败", Toast.LENGTH_LONG).show();
						DBManager.getInstance(ChooseSendWorkPerson.this).clearDepartmentTable();						
						DBManager.getInstance(ChooseSendWorkPerson.this).clearColleagueTable();
						break;
					case 5:
						pd.setMessage("正在更新人员数据，请稍候...");
						break;
					case 7:					
						bundle = msg.getData();
						String userId = bundle.getString("userId");
						
						ColleagueListItem item = mAdapter.getItemByUserId(userId);
						if (item != null){
							// Only an item whose view getChildAt returns is redrawn; a null child
							// means nothing is updated here.
							View child = listColleagueInfo.getChildAt(item.getListViewPosition());						
				            if (child != null) {				            	
				            	mAdapter.updateItemHead(child, item);
				            }
						}						
						break;
					case 8:
						mAdapter.notifyDataSetChanged();
						break;
					case 9:
						mAdapter.notifyDataSetChanged();
						txtSearch.setCursorVisible(false);
						if (mChoosedColleague.size() == 0) {
							btnOk.setText("确定");
						} else {
							btnOk.setText("确定(" + mChoosedColleague.size() + ")");
						}						
						break;
					case 15:
						pd.show();
						break;
				}
			}
			super.handleMessage(msg);
		}
	};
}
