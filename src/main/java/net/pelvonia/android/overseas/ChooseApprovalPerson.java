/*
 * Shows the approver choices for the current user and returns the one tapped to the caller.
 * onCreate shows a spinner and loads, on a background pool, one list item per approver id from the
 * local colleague database. Worker threads never touch views; they post numbered messages to
 * searchHandler, which on the UI thread shows or dismisses the spinner, builds or refreshes the
 * adapter and updates the count in the title. Typing in the search box filters the full list in
 * place; chooseColleague ends the activity with the picked item as the result.
 */
package net.pelvonia.android.overseas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import net.pelvonia.android.adapters.ListChooseColleagueApprovalPersonDataViewAdapter;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ChooseApprovalPerson extends BaseActivity {
	private static String TAG = "ChooseApprovalPerson";
	private ListView listColleagueInfo;
	/**
	 * mDataArrays is the list handed to the adapter, so it is cleared and refilled in place and
	 * never reassigned; mOrignalArrays keeps every loaded item and is the source for each filter
	 * pass.
	 */
	private ArrayList<ColleagueListItem> mDataArrays;
	private ArrayList<ColleagueListItem> mOrignalArrays;
	private ArrayList<ColleagueListItem> mDataSearchGroupArrays;
	private ArrayList<ColleagueListItem> mChoosedColleague;
	private ListChooseColleagueApprovalPersonDataViewAdapter mAdapter;
	private TextView mTitle;
	private EditText txtSearch;
	protected ProgressDialog pd = null;
	/**
	 * Number of items with display mode 2 in the current view; it is reset and recounted on every
	 * load or filter and shown in the title.
	 */
	private int personTotleNum = 0;
	private String userHeadPicCache;
	private ConnectivityManager sockMan;
	private String checkPerson;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colleague_info_list_approval_person);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		sockMan = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Directory prefix for cached head pictures; an item's local file is this prefix plus its
		// user id plus the head extension string.
		userHeadPicCache = ToolHelper.getAppCacheDirectoryPath(this)
				+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
		mDataArrays = new ArrayList<ColleagueListItem>();
		mOrignalArrays = new ArrayList<ColleagueListItem>();
		mDataSearchGroupArrays = new ArrayList<ColleagueListItem>();
		mChoosedColleague = new ArrayList<ColleagueListItem>();
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("正在加载人员数据，请稍候...");
		pd.setCancelable(false);
		pd.show();
		initView();
		// The per-id database queries run off the UI thread; results reach the views only through
		// searchHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initData(false);
			}
		});
	}

	private void initView() {
		listColleagueInfo = (ListView) findViewById(R.id.listColleagueAppPersonInfo);
		mTitle = (TextView) findViewById(R.id.tv_title);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		checkPerson = intent.getStringExtra("checkPerson");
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
				// An empty box restores the full list, and any other text filters it. Filters go
				// to the single-thread pool, so passes run one at a time in the order typed.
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
							searchData(txtSearch.getText().toString());
						}
					});
				}
			}
		});
		txtSearch.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
	}

	/**
	 * Message 0 shows the spinner first; the closing message 1 carries isSearch, which decides
	 * whether the handler builds a new adapter or only refreshes the current one.
	 */
	private void initData(boolean isSearch) {
		searchHandler.sendEmptyMessage(0);
		ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSearch", isSearch);
		if (!isSearch) {
			addDataForAdapter();
		} else {
			// Restores the view from the full list after the search text is cleared; mAdapter must
			// already exist, since the closing message refills mDataArrays and only notifies the adapter.
			personTotleNum = 0;
			for (ColleagueListItem colleagueListItem : mOrignalArrays) {
				shown.add(colleagueListItem);
				if (colleagueListItem.getDisplayMode() == 2) {
					personTotleNum++;
				}
			}
		}
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.obj = shown; // the shown list is replaced on the UI thread (case 1, search)
		msg.setData(bundle);
		msg.sendToTarget();
	}

	private void addDataForAdapter() {
		try {
			// Example: ids "12,34,56" with current user "34" give two items and a count of 2. The
			// skip compares strings, so the id must match getUserId text exactly.
			String[] approvePersonIds = CurrentUser.getOverWorkApprovePersonIds().split(",");
			for (int i = 0; i < approvePersonIds.length; i++) {
				// 过滤掉当前用户自己
				if(!approvePersonIds[i].equals(CurrentUser.getUserId())){
					ColleagueInfo ci = DBManager.getInstance(this)
							.queryColleagueByUserId(Integer.parseInt(approvePersonIds[i]));
					ColleagueListItem item = new ColleagueListItem();
					item.setDisplayMode(2);
					item.setUserId(String.valueOf(ci.userId));
					item.setPhone(ci.cellPhone);
					item.setUserLoginName(ci.userLoginName);
					item.setLocalHeadFile(userHeadPicCache + item.getUserId()
							+ this.getString(R.string.user_head_extension));
					item.setHeadCacheUrl(userHeadPicCache);
					item.setName(ci.realName);
					item.setPost(ci.post);
					item.setNotifyId(ci.userId);
					mDataArrays.add(item);
					mOrignalArrays.add(item);
					personTotleNum++;
				}
			}
			// This message carries no bundle, so isSearch reads false and the handler builds an
			// adapter; initData then sends a second message 1 that builds it again.
			searchHandler.sendEmptyMessage(1);
		} catch (Exception ex) {
			// A bad id, such as an empty piece from splitting an empty string, throws in parseInt;
			// items added before it stay in both lists and initData still sends message 1.
			ex.printStackTrace();
			searchHandler.sendEmptyMessage(8);
		}
	}

	private void searchData(String searchString) {
		searchHandler.sendEmptyMessage(0);
		ArrayList<ColleagueListItem> shown = new ArrayList<ColleagueListItem>();
		personTotleNum = 0;
		for (ColleagueListItem col2 : mOrignalArrays) {
			// Name and phone must contain the text exactly, while the login name ignores case; for
			// example, "li" matches login "LiMing" but not the name "Li".
			if ((col2.getDisplayMode() == 2)
					&& ((col2.getName().contains(searchString))
					|| (col2.getUserLoginName().toLowerCase().contains(searchString.toLowerCase())) 
					|| (col2.getPhone().contains(searchString)))) {
				shown.add(col2);
				personTotleNum++;
			}
		}
		mDataSearchGroupArrays.clear();
		Message msg = searchHandler.obtainMessage();
		msg.what = 1;
		msg.obj = shown; // the shown list is replaced on the UI thread (case 1, search)
		Bundle bundle = new Bundle();
		bundle.putBoolean("isSearch", true);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	/**
	 * Linear scan; true as soon as any item has the given group id, false for an empty list.
	 */
	private boolean isGroupAdded(ArrayList<ColleagueListItem> list, int groupId) {
		Iterator<ColleagueListItem> iter = list.iterator();
		while (iter.hasNext()) {
			if ((iter.next()).getGroupId() == groupId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Created with the no-argument constructor while the activity is built, so it runs on the UI
	 * thread's looper; this is the only place the views, adapter and spinner change.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					pd.show();
					break;
				case 1:
					if (!msg.getData().getBoolean("isSearch")) {
						mAdapter = new ListChooseColleagueApprovalPersonDataViewAdapter(
								ChooseApprovalPerson.this, mDataArrays, 2);
						listColleagueInfo.setAdapter(mAdapter);
						listColleagueInfo.setCacheColorHint(0);
						// Head pictures are fetched only when the bundle holds this flag as true.
						if (msg.getData().getBoolean("isFirstDownloadFromServer")) {
							downloadUserHeadPic();
						}
					} else {
						mDataArrays.clear();
						mDataArrays.addAll((ArrayList<ColleagueListItem>) msg.obj);
						mAdapter.notifyDataSetChanged();
					}
					mTitle.setText("可选审核人员（" + personTotleNum + "人）");
					pd.dismiss();
					break;
				case 2:
					pd.show();
					break;
				case 3:
					pd.dismiss();
					Toast.makeText(ChooseApprovalPerson.this, "网络连接不可用，请稍后再试",
							Toast.LENGTH_LONG).show();
					// Cases 3 and 4 dismiss the spinner, warn the user and empty the department
					// and colleague tables.
					DBManager.getInstance(ChooseApprovalPerson.this)
							.clearDepartmentTable();
					DBManager.getInstance(ChooseApprovalPerson.this)
							.clearColleagueTable();
					break;
				case 4:
					pd.dismiss();
					Toast.makeText(ChooseApprovalPerson.this, "数据初始化失败",
							Toast.LENGTH_LONG).show();
					DBManager.getInstance(ChooseApprovalPerson.this)
							.clearDepartmentTable();
					DBManager.getInstance(ChooseApprovalPerson.this)
							.clearColleagueTable();
					break;
				case 5:
					pd.setMessage("正在更新人员数据，请稍候...");
					break;
				case 7:
					// Case 7 follows a finished download and redraws that person's head, only if
					// the adapter finds the id and the row view at its stored position exists.
					ColleagueListItem user = mAdapter.getItemByUserId(msg
							.getData().getString("userId"));
					if (user != null) {
						View itemView = listColleagueInfo.getChildAt(user
								.getListViewPosition());
						if (itemView != null) {
							mAdapter.updateItemHead(itemView, user);
						}
					}
					break;
				case 8:
					Toast.makeText(ChooseApprovalPerson.this, "数据加载失败，请重试",
							Toast.LENGTH_LONG).show();
					pd.dismiss();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private void downloadUserHeadPic() {
		// Each person gets a separate task on the fixed pool, so downloads run in parallel and
		// finish in any order.
		for (final ColleagueListItem user : mDataArrays) {
			MainActivity.fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					if (user.getDisplayMode() == 2) {
						downloadUserHeadFromServer(user);
					}
				}
			});
		}
	}

	private void downloadUserHeadFromServer(ColleagueListItem item) {
		InputStream is = null;
		FileOutputStream fos = null;
		Boolean isSuccess = false;
		try {
			// Server path is web root, head folder, user id and extension, mirroring the local
			// file name built in addDataForAdapter.
			URL url = new URL(
					ConfigHelper.getServerWebRoot(this)
							+ this.getString(R.string.user_head_server_root)
							+ item.getUserId()
							+ this.getString(R.string.user_head_extension));
			is = url.openStream();
			File file = new File(item.getLocaHeadFile());
			fos = new FileOutputStream(file);
			byte[] bytes = new byte[1024];
			int c;
			// Copies in 1 KB chunks until read returns -1; an existing local file is overwritten.
			while ((c = is.read(bytes)) != -1) {
				fos.write(bytes, 0, c);
			}
			is.close();
			fos.close();
			isSuccess = true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Covers the paths where an exception skips the explicit closes above.
			DownloadHelper.safeClose(is);
			DownloadHelper.safeClose(fos);
		}
		// Only a complete copy posts message 7; a failure leaves whatever the list already shows.
		if (isSuccess) {
			Message msg = searchHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("userId", item.getUserId());
			msg.setData(bundle);
			msg.what = 7;
			msg.sendToTarget();
		} else if (fos != null) {
			new File(item.getLocaHeadFile()).delete();
		}
	}

	/**
	 * Called for the tapped row; the list is sent as an array extra under chooseList with
	 * RESULT_OK, then the activity closes.
	 */
	public void chooseColleague(ColleagueListItem item) {
		txtSearch.setCursorVisible(false);
		mChoosedColleague.add(item);
		Intent intent = new Intent();
		intent.putExtra("chooseList", mChoosedColleague.toArray());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		// A spinner still showing when the activity is destroyed would leak its window, so it is
		// dismissed first.
		if (pd != null)
			pd.dismiss();
		super.onDestroy();
	}
}
