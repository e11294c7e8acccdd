/*
 * Shows the user's schedules in a pull-to-refresh list, loaded page by page from the server and
 * filtered by the search box. Each load runs in an AsyncTask whose background step calls
 * downloadScheduleList, which fills the shared scheduleListTemp buffer under a lock. The task
 * copies that buffer into its own rows list and merges it into scheduleList, the adapter's backing
 * list, on the UI thread. currentPageIndex, canPullData, isSearching and searchPending are shared
 * by the tasks and the text watcher. A fresh load resets the index to 1, a pull raises it, and a
 * search typed during a load is queued and rerun when that load ends.
 */
package net.pelvonia.android.work.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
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
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleListActivity extends BaseActivity {

	/**
	 * Backing list of the adapter; changed in onPostExecute and followed by notifyDataSetChanged.
	 */
	private List<ScheduleModel> scheduleList;
	/**
	 * Buffer cleared and refilled by each downloadScheduleList call; tasks lock on it so two
	 * downloads cannot interleave their clear and add steps.
	 */
	private List<ScheduleModel> scheduleListTemp;
	private PullToRefreshListView lstData;
	private ListView mActualListView;

	private LinearLayout loadingProgress;
	private EditText txtSearch;
	/**
	 * One-based page number sent as pgi; reset to 1 for a fresh load and raised by one for each
	 * pull.
	 */
	private int currentPageIndex;
	private ProgressDialog mainPd;
	private InputMethodManager imm;
	private LinearLayout addView;
	private LinearLayout switchView;
	private ScheduleListViewAdapter adapter;
	private ConnectivityManager sockMan;
	/**
	 * True while a load runs; the text watcher checks it to decide whether to queue a search
	 * instead of starting one.
	 */
	private boolean isSearching = false;
	/**
	 * Set false once a page shorter than pageSize arrives, after which a pull returns 3 without a
	 * request.
	 */
	private boolean canPullData = true;
	/**
	 * Set when the search text changes during a load; restartPendingSearch consumes it.
	 */
	private boolean searchPending = false;

	/**
	 * Rows in a full server page; a shorter page marks the end of the list.
	 */
	private final int pageSize = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.menu3_schedule_listview);
		this.init();
	}

	/**
	 * Wires the views, creates the adapter over scheduleList and starts the first page-1 load; the
	 * lists must exist before DownScheduleTask runs, because its result is merged into them.
	 */
	private void init() {
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleListActivity.this.finish();
			}
		});
		addView = (LinearLayout) findViewById(R.id.ll_add_new);
		switchView = (LinearLayout) findViewById(R.id.ll_switch_view);
		// The switch-view entry closes this screen, the same as the back button.
		switchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScheduleListActivity.this.finish();
			}
		});
		addView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ScheduleListActivity.this,
						ScheduleAddNew.class);
				// Request code 1001 is shared with the detail screen, so onActivityResult reloads
				// after either one returns RESULT_OK.
				startActivityForResult(intent, 1001);
			}
		});
		
		loadingProgress = (LinearLayout) this.findViewById(R.id.ll_progress);
		// Keeps the keyboard hidden when the screen opens; the cursor appears only after the
		// search box is touched.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		sockMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		txtSearch = (EditText) this.findViewById(R.id.et_search);
		txtSearch.setCursorVisible(false);
		txtSearch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				txtSearch.setCursorVisible(true);
				return false;
			}
		});
		txtSearch.addTextChangedListener(watcher);

		lstData = (PullToRefreshListView) this.findViewById(R.id.listview);
		ILoadingLayout proxy = lstData.getLoadingLayoutProxy();
		// Labels shown while pulling, loading and releasing the list.
		proxy.setPullLabel("上拉查看更多记录...");
		proxy.setRefreshingLabel("正在加载，请稍后...");
		proxy.setReleaseLabel("放开加载更多...");
		lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull loads the next page; the refresh indicator is cleared in
				// onPostExecute.
				new GetMoreScheduleTask().execute();
			}
		});
		mActualListView = lstData.getRefreshableView();
		mActualListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Touching the list hides the keyboard, and returning false lets the list still
				// handle the touch.
				imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
				return false;
			}
		});
		mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long l) {
				// List positions are one ahead of scheduleList indexes, so position 1 maps to
				// index 0; rows with ID "-1" open no detail screen.
				ScheduleModel schedule = scheduleList.get(i - 1);
				if (!schedule.getID().equals("-1")) {
					Intent intent = new Intent();
					intent.setClass(ScheduleListActivity.this,
							ScheduleInfoActivity.class);
					intent.putExtra("ScheduleID", schedule.getID());
					startActivityForResult(intent, 1001);
				}
			}
		});
		scheduleList = new ArrayList<ScheduleModel>();
		scheduleListTemp = new ArrayList<ScheduleModel>();
		adapter = new ScheduleListViewAdapter(this,
				R.layout.menu3_schedule_listview_item, scheduleList);
		mActualListView.setAdapter(adapter);
		currentPageIndex = 1;
		new DownScheduleTask().execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When an add or detail screen returns RESULT_OK, the list is reloaded from page 1 with
		// pulls allowed again.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			currentPageIndex = 1;
			canPullData = true;
			new DownScheduleTask().execute();
		}
	}

	/**
	 * Loads the next page for a pull and appends it; result codes follow downloadScheduleList,
	 * plus 3 when canPullData is false and no request is made.
	 */
	private class GetMoreScheduleTask extends
			AsyncTask<Void, Void, Integer> {
		private final List<ScheduleModel> rows = new ArrayList<ScheduleModel>();

		@Override
		protected Integer doInBackground(Void... params) {
			isSearching = true;
			if (canPullData) {
				// The index is raised before the request and put back when the result is -1 or 0,
				// so a failed pull retries the same page: if page 3 fails, the index returns to 2.
				currentPageIndex++;
				synchronized (scheduleListTemp) {
					Integer r = downloadScheduleList();
					// The buffer is copied while the lock is still held, so onPostExecute works on
					// its own list.
					rows.addAll(scheduleListTemp);
					if (r <= 0)
						currentPageIndex--;
					return r;
				}
			} else {
				return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			lstData.onRefreshComplete();
			isSearching = false;
			// A search typed during this load wins: this result is dropped and a page-1 load
			// starts instead.
			if (restartPendingSearch())
				return;
			switch (result) {
			case -1:
				Toast.makeText(ScheduleListActivity.this, "网络连接不可用，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(ScheduleListActivity.this, "服务器连接异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (currentPageIndex == 1) {
					scheduleList.clear();
				}
				scheduleList.addAll(rows);
				adapter.notifyDataSetChanged();
				break;
			// Last page: rows are appended and, with no break, the all-loaded toast of case 3 is
			// also shown.
			case 2:
				if (currentPageIndex == 1) {
					scheduleList.clear();
				}
				scheduleList.addAll(rows);
				adapter.notifyDataSetChanged();
			case 3:
				Toast.makeText(ScheduleListActivity.this, "日程已全部加载！", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	/**
	 * Loads page currentPageIndex, which callers set to 1 first, and shows the progress bar while
	 * it runs; results 1 and 2 replace the list when on page 1 and otherwise append.
	 */
	class DownScheduleTask extends
			AsyncTask<Void, Void, Integer> {
		private final List<ScheduleModel> rows = new ArrayList<ScheduleModel>();

		@Override
		protected void onPreExecute() {
			isSearching = true;
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			synchronized (scheduleListTemp) {
				Integer r = downloadScheduleList();
				rows.addAll(scheduleListTemp);
				return r;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			loadingProgress.setVisibility(View.GONE);
			isSearching = false;
			if (restartPendingSearch())
				return;
			switch (result) {
			case -1:
				Toast.makeText(ScheduleListActivity.this, "网络连接不可用，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(ScheduleListActivity.this, "服务器连接异常！",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
			case 2:
				if (currentPageIndex == 1) {
					scheduleList.clear();
				}
				scheduleList.addAll(rows);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Each text change starts a page-1 load with the new search text; while a load runs, it only
	 * marks a search as pending, so typing never starts a second load alongside it.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if (isSearching) {
				searchPending = true;
				return;
			}
			currentPageIndex = 1;
			canPullData = true;
			new DownScheduleTask().execute();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	/**
	 * Downloads the current page of schedules into scheduleListTemp.
	 * 
	 * @return -1: network unavailable; 0: request failed; 1: page loaded;
	 *         2: last page loaded
	 */
	private Integer downloadScheduleList() {
		// Returns -1 when there is no active network, when it is not connected, or when its type
		// name is not wifi, mobile or cellular.
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
			return -1;
		String netType = info.getTypeName();
		Boolean isConn = info.isConnected();
		if (isConn
				&& (netType.toLowerCase().equals("wifi")
						|| netType.toLowerCase().equals("mobile") || netType
							.toLowerCase().equals("cellular"))) {

			// The buffer is emptied first, so it holds only this page even when the request fails.
			scheduleListTemp.clear();
			HttpURLConnection conn = null;
			int result = 1;
			JSONObject obj;
			try {
				// Key, user id and page number go in the query string; the search condition goes
				// in the request body.
				URL url = new URL(ConfigHelper.getServerWebRoot(ScheduleListActivity.this) 
						+ getString(R.string.server_down_schedule_list_handler)
						+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pgi=" + currentPageIndex);

				// The config picks an HTTPS or a plain HTTP connection.
				if (ConfigHelper.getUseHttps(ScheduleListActivity.this)) {
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						 ToolHelper.trustAllHosts();
					HttpsURLConnection https = (HttpsURLConnection) url
							.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						 https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					conn = https;
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				// Timeout resources are in seconds and are scaled to milliseconds, so 30 becomes
				// 30000.
				conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + "+++++");
				OutputStream output = null;
				String scheduleParam = getScheduleParam();
				// The body is one multipart form field named downScheduleList with boundary +++++,
				// holding the JSON from getScheduleParam, followed by the closing boundary.
				byte[] param = ("--" + "+++++" + "\r\nContent-Disposition: form-data; "
						+ "name=\"" + "downScheduleList" + "\";\r\n\r\n" + scheduleParam)
						.getBytes("UTF-8");
				byte[] paramEnd = ("\r\n--" + "+++++" + "--\r\n")
						.getBytes("UTF-8");
				conn.connect();
				try {
					output = conn.getOutputStream();
					output.write(param);
					output.write(paramEnd);
					output.flush();
				} finally {
					DownloadHelper.safeClose(output);
				}
				int responseCode = conn.getResponseCode();
				InputStream is = null;
				String content;
				try {
					is = conn.getInputStream();
					// The buffer is sized from Content-Length but is at least 1024 bytes, which
					// also covers -1 when the length is unknown.
					ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(1024,
							conn.getContentLength()));
					byte[] buffer = new byte[1024];
					int read = 0;
					// read returns -1 at end of stream, which ends the loop.
					while ((read = is.read(buffer)) > 0) {
						bo.write(buffer, 0, read);
					}
					content = bo.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(is);
				}
				obj = new JSONObject(content);
				// A non-200 status or a false Result flag counts as a failed request (0); any
				// exception while connecting, reading or parsing also returns 0.
				if (responseCode != HttpURLConnection.HTTP_OK
						|| !obj.getBoolean("Result"))
					return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
			try {
				JSONArray array = new JSONArray(obj.getString("ScheduleList"));
				// A page shorter than pageSize is the last one: 15 rows return 1 and allow more
				// pulls, while 7 rows return 2 and stop them.
				if (array.length() == 0 || array.length() < pageSize) {//到底啦
					canPullData = false;
					result = 2;
				}
				for (int i = 0; i < array.length(); i++)
					scheduleListTemp.add(new ScheduleModel(array
							.getJSONObject(i), getString(R.string.server_web_root)));
			} catch (Exception e) {
				// rows parsed before the error are still returned
				e.printStackTrace();
			}
			return result;
		} else
			return -1;
	}
	
	/**
	 * Runs from both tasks' onPostExecute. If a search was queued, it clears the flag, resets
	 * paging, starts a page-1 load and returns true so the caller drops its own result.
	 */
	private boolean restartPendingSearch() {
		if (!searchPending)
			return false;
		searchPending = false;
		currentPageIndex = 1;
		canPullData = true;
		new DownScheduleTask().execute();
		return true;
	}

	/**
	 * Builds the JSON body with a single condition key set to the search text; returns an empty
	 * string if the JSON step throws.
	 */
	private String getScheduleParam(){
		try {
			JSONObject params = new JSONObject();
			params.put("condition", txtSearch.getText());
			return params.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
