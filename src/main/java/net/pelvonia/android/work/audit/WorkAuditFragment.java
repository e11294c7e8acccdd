/*
 * Shows a pull-to-refresh list of work audit items for one view type, loaded page by page from a
 * server and filtered by a search box. Network calls run on pool threads or in an AsyncTask, and
 * their results come back to initialDataHandler, whose message codes drive the UI: 0 shows the
 * dialog, 1 is the first load, 2 is an error, 3 shows the inline spinner, 4 is a search result, 5
 * restarts a search and 7 adjusts tab counts. setWorkAuditParam stores the search text per view
 * type in a saved set, and downloadWorkAuditData sends that whole set as JSON in a multipart POST.
 * Reloads and paging share mDataArrays, currentPageIndex, currentEarliestDate and canPullData,
 * while isSearching and searchPending queue at most one extra search during fast typing.
 */
package net.pelvonia.android.work.audit;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListWorkAuditDataItemViewAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkAuditListItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single root view is built once and handed back on later onCreateView calls, so list contents,
 * paging state and handler survive view re-creation.
 */
public class WorkAuditFragment extends Fragment {

	private static final String TAG = "WorkAuditFragment";

	/**
	 * onActivityResult uses these two codes to tell a returning details screen from a returning
	 * new-item screen.
	 */
	private static final int WORK_REQUEST_CODE_DETAILS = 1001;
	private static final int WORK_REQUEST_CODE_NEW = 1002;

	/**
	 * When nonzero, opening any item's details cancels the notification with this id.
	 */
	private int notifyUserId = 0;

	// views
	private View contextView;
	/**
	 * Backing list shared with mAdapter; it is cleared and refilled by handler cases 1 and 4 and
	 * appended to in onPostExecute, all on the main thread.
	 */
	private ArrayList<WorkAuditListItem> mDataArrays;
	private ListWorkAuditDataItemViewAdapter mAdapter;
	private PullToRefreshListView lstData;
	private ListView mActualListView;

	private InputMethodManager imm;

	private LinearLayout loadingProgress;
	protected ProgressDialog mainPd;

	private EditText txtSearch;

	/**
	 * initData sets this back to true on each reload; cases 1 and 4 clear it for a first page
	 * under 15 items, and onPostExecute clears it for an empty page; while false, a pull downloads
	 * nothing.
	 */
	private boolean canPullData = true;

	// pagging
	private int currentPageIndex; // the page index really displayed.
	/**
	 * Holds hanlderDate of the last item in the most recent nonempty page; getRefreshLabel turns
	 * it into the "earlier than" label.
	 */
	private String currentEarliestDate; // earliest data in the current
										// message list.
	private WorkAuditListItem currentSelectedItem;

	private ConnectivityManager sockMan;

	private String viewType;

	/**
	 * isSearching is true while a search is queued or running; searchPending records text changes
	 * made meanwhile so that case 4 runs one more search with the latest text.
	 */
	private boolean isSearching = false;
	private boolean searchPending = false;

	/**
	 * Created without an explicit Looper, so it handles messages on the thread that constructs the
	 * fragment, which lets background runnables update views by posting codes here.
	 */
	private Handler initialDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					mainPd.show();
					break;
				// A first-page result of 15 or more items leaves paging open and shows the
				// earliest-date label; with 9 items, say, canPullData becomes false and the
				// all-loaded label is shown.
				case 1:
					try {
						mDataArrays.clear();
						mDataArrays.addAll((ArrayList<WorkAuditListItem>) msg.obj);
						// The first load always builds a fresh adapter rather than reusing one.
						mAdapter = new ListWorkAuditDataItemViewAdapter(getActivity(), mDataArrays);
						mActualListView.setAdapter(mAdapter);
						mActualListView.setCacheColorHint(0);
						mainPd.dismiss();
						loadingProgress.setVisibility(View.GONE);
						ILoadingLayout endLabels = lstData
								.getLoadingLayoutProxy();
						if (mDataArrays.size() == 0
								|| mDataArrays.size() < 15) {
							canPullData = false;
							endLabels.setLastUpdatedLabel("工作已全部加载");
						} else {
							endLabels.setLastUpdatedLabel(getRefreshLabel());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// Both search flags are cleared so the next keystroke can start a new search; any
				// pending search is dropped.
				case 2:
					isSearching = false;
					searchPending = false;
					mainPd.dismiss();
					loadingProgress.setVisibility(View.GONE);
					// error information
					Toast.makeText(getActivity(),
							msg.getData().getString("errorInfo"),
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					loadingProgress.setVisibility(View.VISIBLE);
					break;
				// Search results reuse the existing adapter through notifyAdapter and apply the
				// same 15-item rule as case 1.
				case 4:
					mDataArrays.clear();
					mDataArrays.addAll((ArrayList<WorkAuditListItem>) msg.obj);
					notifyAdapter();
					ILoadingLayout endLabels = lstData.getLoadingLayoutProxy();
					if (mDataArrays.size() == 0 || mDataArrays.size() < 15) {
						canPullData = false;
						endLabels.setLastUpdatedLabel("工作已全部加载");
					} else {
						endLabels
								.setLastUpdatedLabel(getRefreshLabel());
					}
					isSearching = false;
					loadingProgress.setVisibility(View.GONE);
					// Text typed while this search was running triggers exactly one follow-up
					// search, which reads the current text.
					if (searchPending) {
						searchPending = false;
						initialDataHandler.sendEmptyMessage(5);
					}
					break;
				// Starts a search with no pending check, so callers must not rely on searchPending
				// to queue it.
				case 5:
					isSearching = true;
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initialDataHandler.sendEmptyMessage(3);

							setWorkAuditParam();
							initData(4);
						}
					});
					break;
				// Tab names have the form "name#count"; one is taken from the first tab's count
				// and added to the second, so "A#5" becomes "A#4" and "B#2" becomes "B#3".
				case 7:
					ArrayList<String> data = ((WorkAuditList) getActivity()).mTabName;
					if(data.size()==0) return;
					String[] itemInfo1 = data.get(0).split("#");
					data.remove(0);
					String _undoCount = String.valueOf(Integer
							.parseInt(itemInfo1[1]) - 1);
					data.add(0, itemInfo1[0] + "#" + _undoCount);

					String[] itemInfo2 = data.get(1).split("#");
					data.remove(1);
					String _doneCount = String.valueOf(Integer
							.parseInt(itemInfo2[1]) + 1);
					data.add(1, itemInfo2[0] + "#" + _doneCount);

					((WorkAuditList) getActivity()).setTitleName();
					((WorkAuditList) getActivity()).setTabUndoCount(0);
					((WorkAuditList) getActivity()).setTabUndoCount(1);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// A change made during a running search only sets searchPending; otherwise a search is
		// queued, saving the text before the first page is fetched with code 4.
		@Override
		public void afterTextChanged(Editable s) {
			if (isSearching) {
				searchPending = true;
				return;
			}
			isSearching = true;
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(3);

					setWorkAuditParam();
					initData(4);
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view can have only one parent, so the cached view is detached first; the watcher is
		// removed here because onResume adds it again.
		if (contextView != null) {
			ViewGroup parent = (ViewGroup) contextView.getParent();
			if (parent != null) {
				parent.removeView(contextView);
			}
			// un-register TextWatcher
			txtSearch.removeTextChangedListener(watcher);
			return contextView;
		}
		contextView = inflater.inflate(R.layout.menu3_workaudit_list_data,
				container, false);
		try {
			imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			sockMan = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
									| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			// viewType is sent as a query parameter and also serves as the key for this fragment's
			// entry in the saved search parameters.
			Bundle args = getArguments();
			viewType = args.getString("arg");
			notifyUserId = args.getInt("notifyUserId", 0);

			mainPd = new ProgressDialog(getActivity());
			mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mainPd.setMessage("正在加载数据，请稍候...");
			mainPd.setCancelable(false);
			loadingProgress = (LinearLayout) contextView
					.findViewById(R.id.ll_progress);

			// set top right button
			ImageButton btnNew = (ImageButton) getActivity().findViewById(
					R.id.right_btn);
			btnNew.setOnTouchListener(ToolHelper.TouchDark);
			btnNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent newWorkAudit = new Intent(getActivity(),
							WorkAuditNew.class);
					startActivityForResult(newWorkAudit,
							WORK_REQUEST_CODE_NEW);
				}
			});

			txtSearch = (EditText) contextView.findViewById(R.id.et_search);
			txtSearch.setCursorVisible(false);
			// The cursor stays hidden until the user first touches the search box.
			txtSearch.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, MotionEvent event) {
					txtSearch.setCursorVisible(true);
					return false;
				}
			});

			lstData = (PullToRefreshListView) contextView
					.findViewById(R.id.listview);

			// Set a listener to be invoked when the list should be refreshed.
			ILoadingLayout loadLabels = lstData.getLoadingLayoutProxy();
			loadLabels.setPullLabel("上拉查看更多记录...");
			loadLabels.setRefreshingLabel("正在加载，请稍后...");
			loadLabels.setReleaseLabel("放开加载更多...");
			// Pulling the list fetches the next page in the background through
			// GetMoreWorkPlanDataTask.
			lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					new GetMoreWorkPlanDataTask().execute();
				}
			});

			mActualListView = lstData.getRefreshableView();
			// Any touch on the list hides the soft keyboard; returning false lets the list still
			// handle scrolling and clicks.
			mActualListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					imm.hideSoftInputFromWindow(arg0.getWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
					return false;
				}
			});

			// The list must exist before the first load is queued, because handler case 1 fills
			// it.
			mDataArrays = new ArrayList<WorkAuditListItem>();
			mActualListView.setOnItemClickListener(new WorkAuditItemClickListener());
			// The first load uses whatever search parameters are already stored, since
			// setWorkAuditParam is not called on this path.
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(3);

					initData(1);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextView;
	}

	private class WorkAuditItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position,
				long id) {
			// List positions are shifted by one against mDataArrays, treating row 0 as the
			// pull-to-refresh header.
			currentSelectedItem = mDataArrays.get(position - 1);
			viewWorkAuditDetails();
		}
	}

	/**
	 * The watcher is attached only while the fragment is resumed, so text restored by the system
	 * does not start a search.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// register TextWatcher
		txtSearch.addTextChangedListener(watcher);
	}

	@Override
	public void onPause() {
		txtSearch.removeTextChangedListener(watcher);
		super.onPause();
	}

	/**
	 * The first call installs an adapter; later calls only notify it of changes to mDataArrays.
	 */
	private void notifyAdapter() {
		if (mAdapter == null) {
			mAdapter = new ListWorkAuditDataItemViewAdapter(getActivity(), mDataArrays);
			mActualListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Replaces the saved entry for this viewType with {"viewType", "condition"} holding the
	 * current search text, keeping entries of other view types; only the first match is removed,
	 * and the loop reads a copied array so the set is not changed during iteration.
	 */
	private void setWorkAuditParam() {
		try {
			Set<String> pendingData = ConfigHelper
					.getUserWorkAuditParam(getActivity());
			String deleteData = "";
			String[] datas = pendingData.toArray(new String[pendingData.size()]);
			for (String s : datas) {
				// parse json
				JSONObject jd = new JSONObject(s);

				String viewTypeTemp = jd.getString("viewType");
				if (viewTypeTemp.equals(viewType)) {
					deleteData = s;
					break;
				}
			}
			pendingData.remove(deleteData);

			JSONObject jd1 = new JSONObject();
			jd1.put("viewType", viewType);
			jd1.put("condition", txtSearch.getText());
			pendingData.add(jd1.toString());

			ConfigHelper.setUserWorkAuditParam(getActivity(), pendingData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins every saved entry into one JSON array string, such as
	 * [{"viewType":"a","condition":"x"}]; if any entry fails to parse, an empty string is
	 * returned.
	 */
	private String getWorkAuditParam() {
		String workAuditParam = "";

		try {
			Set<String> itemsTemp = ConfigHelper
					.getUserWorkAuditParam(getActivity());
			String[] items = itemsTemp.toArray(new String[itemsTemp.size()]);

			JSONArray ja = new JSONArray();
			for (String s : items) {
				JSONObject jd = new JSONObject(s);
				ja.put(jd);
			}
			workAuditParam = ja.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return workAuditParam;
	}

	/**
	 * Cancels the notification that led to this screen, if any, and then opens the selected item's
	 * details.
	 */
	private void viewWorkAuditDetails() {
		if (notifyUserId != 0) {
			NotificationManager mNotificationManager = (NotificationManager) this
					.getActivity().getSystemService(
							Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(notifyUserId);
		}
		Intent detailWorkAudit = new Intent(getActivity(),
				WorkAuditDetails.class);
		detailWorkAudit.putExtra("workId", currentSelectedItem.id);
		startActivityForResult(detailWorkAudit, WORK_REQUEST_CODE_DETAILS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == WORK_REQUEST_CODE_DETAILS) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// Codes 5 and 7 are posted from the same thread, so the main thread starts the
				// refresh and then adjusts the tab counts, in that order.
				MainActivity.cachedThreadPool.execute(new Runnable() {
					@Override
					public void run() {
						initialDataHandler.sendEmptyMessage(5);
						Message msg = initialDataHandler.obtainMessage();
						msg.what = 7;
						msg.sendToTarget();
					}
				});
			}
		} else if (requestCode == WORK_REQUEST_CODE_NEW) {
			if (resultCode == android.app.Activity.RESULT_OK) {
				// A newly created item adds one to the counts at tab indexes 0, 2 and 3, so "C#2"
				// becomes "C#3".
				ArrayList<String> data1 = ((WorkAuditList) getActivity()).mTabName;
				String[] itemInfo1 = data1.get(0).split("#");
				data1.remove(0);
				String _undoCount = String
						.valueOf(Integer.parseInt(itemInfo1[1]) + 1);
				data1.add(0, itemInfo1[0] + "#" + _undoCount);

				String[] itemInfo2 = data1.get(2).split("#");
				data1.remove(2);
				String _doneCount = String.valueOf(Integer
						.parseInt(itemInfo2[1]) + 1);
				data1.add(2, itemInfo2[0] + "#" + _doneCount);

				String[] itemInfo3 = data1.get(3).split("#");
				data1.remove(3);
				String _allCount = String.valueOf(Integer
						.parseInt(itemInfo3[1]) + 1);
				data1.add(3, itemInfo3[0] + "#" + _allCount);

				((WorkAuditList) getActivity()).setTitleName();
				((WorkAuditList) getActivity()).setTabUndoCount(0);
				((WorkAuditList) getActivity()).setTabUndoCount(2);
				((WorkAuditList) getActivity()).setTabUndoCount(3);

				// Only when the new-item screen returns a workId does the fragment open that item,
				// update the counters through OfflineMsgHelper and refresh the list.
				String workId = data.getStringExtra("workId");
				if (!workId.equals("")) {
					Intent detailWorkAudit = new Intent(getActivity(),
							WorkAuditDetails.class);
					detailWorkAudit.putExtra("workId", workId);
					startActivityForResult(detailWorkAudit,
							WORK_REQUEST_CODE_DETAILS);

					OfflineMsgHelper.updateWorkModuleNum(getActivity(), 3, 3);
					OfflineMsgHelper.updateHomePageNum(getActivity(), 3, 3);

					isSearching = true;
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initialDataHandler.sendEmptyMessage(3);

							setWorkAuditParam();
							initData(4);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * If currentEarliestDate fails to parse with a ParseException, the label falls back to the
	 * current time.
	 */
	private String getRefreshLabel() {
		Date date = null;
		try {
			date = ToolHelper.dateFormater3.get().parse(currentEarliestDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long time = System.currentTimeMillis();
		if (date != null) {
			time = date.getTime();
		}
		return "查看早于：" + DateUtils.formatDateTime(getActivity(), time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_ABBREV_ALL) + "的工作";
	}

	/**
	 * Runs on a pool thread; after the network checks it resets paging to page 1, downloads it,
	 * and posts the list under the given code (1 or 4), or code 2 with an error text.
	 */
	private void initData(int what) {
		try {
			Message initialDataMsg = initialDataHandler.obtainMessage();
			Bundle initialDataBun = new Bundle();

			// first validate the network
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if (info == null) {
				initialDataMsg.what = 2;
				initialDataBun.putString("errorInfo", "网络连接不可用，请稍后再试");
				initialDataMsg.setData(initialDataBun);
				initialDataMsg.sendToTarget();
				return;
			}
			// The type name is compared without case and must be wifi, mobile or cellular; a
			// connected network of any other type is reported as unavailable.
			String netWorkType = info.getTypeName();
			if (!info.isConnected()
					|| !(netWorkType.toLowerCase().equals("wifi")
							|| netWorkType.toLowerCase().equals("mobile") || netWorkType
								.toLowerCase().equals("cellular"))) {
				initialDataMsg.what = 2;
				initialDataBun.putString("errorInfo", "网络连接不可用，请稍后再试");
				initialDataMsg.setData(initialDataBun);
				initialDataMsg.sendToTarget();
				return;
			}

			canPullData = true;
			currentPageIndex = 1;
			ArrayList<WorkAuditListItem> workAuditItemsTemp = downloadWorkAuditData(currentPageIndex);
			if (workAuditItemsTemp == null) {
				initialDataMsg.what = 2;
				initialDataBun.putString("errorInfo", "数据加载失败，请稍后再试");
				initialDataMsg.setData(initialDataBun);
				initialDataMsg.sendToTarget();
				return;
			}
			// An empty first page leaves currentEarliestDate as it was.
			if (workAuditItemsTemp.size() > 0) {
				currentEarliestDate = workAuditItemsTemp.get(
						workAuditItemsTemp.size() - 1).hanlderDate;
			}
			// the shown list is replaced on the main thread (cases 1 and 4)
			initialDataMsg.obj = workAuditItemsTemp;
			initialDataMsg.what = what;
			initialDataMsg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the next page for a pull-to-refresh and appends it to the shown list on completion.
	 */
	private class GetMoreWorkPlanDataTask extends
			AsyncTask<Void, Void, List<WorkAuditListItem>> {

		@Override
		protected List<WorkAuditListItem> doInBackground(Void... params) {
			try {
				final List<WorkAuditListItem> completeList = new ArrayList<WorkAuditListItem>();
				// With canPullData false, no request is made and an empty list comes back, which
				// onPostExecute reports as all loaded.
				if (canPullData) {
					currentPageIndex++;
					ArrayList<WorkAuditListItem> workAuditItemsTemp = downloadWorkAuditData(currentPageIndex);
					if (workAuditItemsTemp == null) {
						currentPageIndex--;
						return null;
					}
					if (workAuditItemsTemp.size() > 0) {
						currentEarliestDate = workAuditItemsTemp.get(
								workAuditItemsTemp.size() - 1).hanlderDate;
						return workAuditItemsTemp;
					}
				}
				return completeList;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An unexpected exception yields an empty list, so onPostExecute treats it as the end
			// of the data rather than a failure.
			return new ArrayList<WorkAuditListItem>();
		}

		@Override
		protected void onPostExecute(final List<WorkAuditListItem> result) {
			try {
				// A null result means the download failed; the page index was already rolled back,
				// so the next pull retries the same page.
				if (result == null) {
					Toast.makeText(getActivity(), "数据加载失败，请稍后再试",
							Toast.LENGTH_SHORT).show();
					lstData.onRefreshComplete();
					return;
				}
				ILoadingLayout endLabels = lstData.getLoadingLayoutProxy();
				if (result.size() > 0) {
					// return data
					mDataArrays.addAll(result);
					notifyAdapter();
					mActualListView.setSelection(lstData.getBottom());
					// A short nonempty page shows the all-loaded message but leaves canPullData
					// true, so only a later empty page stops further requests.
					if (result.size() < 15) {
						Toast.makeText(getActivity(), "工作已全部加载",
								Toast.LENGTH_SHORT).show();
						endLabels.setLastUpdatedLabel("工作已全部加载");
					} else {
						endLabels
								.setLastUpdatedLabel(getRefreshLabel());
					}
				} else {
					canPullData = false;
					Toast.makeText(getActivity(), "工作已全部加载",
							Toast.LENGTH_SHORT).show();
					endLabels.setLastUpdatedLabel("工作已全部加载");
				}
				lstData.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	// download work audit data
	private ArrayList<WorkAuditListItem> downloadWorkAuditData(int pgIndex) {

		ArrayList<WorkAuditListItem> workAuditDataItemsTemp = new ArrayList<WorkAuditListItem>();
		try {
			// The query carries the access key, the user id, viewType and the 1-based page number
			// as pgi.
			String urlPath = ConfigHelper.getServerWebRoot(getActivity())
					+ getString(R.string.server_download_work_audit_data_handler)
					+ "?" + "key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + "&viewType="
					+ viewType + "&pgi=" + pgIndex;
			URL url = new URL(urlPath);

			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(getActivity())) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				conn = (HttpsURLConnection) url.openConnection();

				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					((HttpsURLConnection) conn)
							.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Both timeouts are read from string resources in seconds and converted to
			// milliseconds.
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			// The body is one form-data part named downWorkAuditDataParam holding the saved search
			// JSON, framed by the "+++++" boundary and closed with the final "--+++++--" line.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
			byte[] PreData = ("--+++++\r\nContent-Disposition: form-data; name=\"downWorkAuditDataParam\";\r\n\r\n"
					+ getWorkAuditParam()).getBytes("UTF-8");
			byte[] PostData = "\r\n--+++++--\r\n".getBytes("UTF-8");

			conn.connect();

			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				out.write(PreData);
				out.write(PostData);
				out.flush();
			} finally {
				DownloadHelper.safeClose(out);
			}
			InputStream input = null;
			int ResponseCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + ResponseCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());
			String returnData = "";
			try {
				input = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// 1024 bytes at least.
				ByteArrayOutputStream bytestr = new ByteArrayOutputStream(Math
						.max(1024, conn.getContentLength()));
				final int bufLength = 1024;
				byte[] buf = new byte[bufLength];
				int count = 0;
				while (true) {
					count = input.read(buf);
					// read returns -1 at end of stream; stopping on 0 as well ends the loop on an
					// empty read.
					if (count <= 0) {
						break;
					}
					bytestr.write(buf, 0, count);
				}
				// decode the response as UTF-8
				returnData = bytestr.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(input);
			}

			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged, to keep large responses out of the log.
			Log.d(TAG, returnData.substring(0, Math.min(256, returnData.length())));
			JSONObject returnObj = new JSONObject(returnData);
			if (ResponseCode == HttpURLConnection.HTTP_OK
					&& returnObj.getBoolean("Result")) {
				try {
					JSONArray downloadWorkAuditDatas = new JSONArray(
							returnObj.getString("MyWorkAuditList"));
					for (int i = 0; i < downloadWorkAuditDatas.length(); i++) {
						JSONObject obj = downloadWorkAuditDatas.getJSONObject(i);
						WorkAuditListItem WorkAuditListItem = new WorkAuditListItem();
						// Slashes in AddTime become dashes before parsing with dateFormater3, and
						// startDate is the same instant reformatted with dateFormater4; a
						// ParseException here skips the inner catch and makes the method return
						// null.
						String hanlderDate = obj.getString("AddTime").replace("/", "-");
						String startDate = ToolHelper.dateFormater4.get().format(
								ToolHelper.dateFormater3.get().parse(hanlderDate));
						WorkAuditListItem.id = obj.getString("ID");
						WorkAuditListItem.workName = obj.getString("WorkName");
						WorkAuditListItem.stepName = obj.getString("StepName");
						WorkAuditListItem.workState = obj.getString("WorkStateName");
						WorkAuditListItem.addUserName = obj.getString("AddUserName");
						WorkAuditListItem.hanlderDate = hanlderDate;
						WorkAuditListItem.startDate = startDate;
						workAuditDataItemsTemp.add(WorkAuditListItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return workAuditDataItemsTemp;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
