package net.pelvonia.android.work.announce;

import android.app.Activity;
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
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListAnnounceDataItemViewAdapter;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知公告列表界面
 */
public class AnnounceListFragment extends Fragment {

	private PullToRefreshListView lstData;
	private ListAnnounceDataItemViewAdapter mAdapter;

	private ArrayList<AnnounceListItem> mDataArrays;
	private ArrayList<AnnounceListItem> mDataArraysTemp;
	private ConnectivityManager sockMan;
	private CheckBox chkOnlyShowUnRead;
	private EditText txtSearch;
	private boolean isSearching = false;
	private AnnounceListItem currentSelectedItem;
	private View contextView;
	private ListView mActualListView;
	private LinearLayout loadingProgress;
	private boolean canPullData = true;
	private int currentPageIndex;
	private final int pageSize = 15;
	private String currentEarliestDate;
	private InputMethodManager imm;
	private int type;
	private String title = "通知公告";
	private int unReadCount;
	public boolean showAllArticles = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (contextView != null) {
			ViewGroup parent = (ViewGroup) contextView.getParent();
			if (parent != null)
				parent.removeView(contextView);
			return contextView;
		}
		contextView = inflater.inflate(R.layout.app_article_pager_list_data,
				container, false);
		try {

			Bundle bd = getArguments();
			type = bd
					.getInt("page", 0);
			loadingProgress = (LinearLayout) contextView
					.findViewById(R.id.ll_progress);
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			imm = (InputMethodManager) getActivity().getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			sockMan = (ConnectivityManager) getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// 是否只显示未读
			chkOnlyShowUnRead = (CheckBox) contextView
					.findViewById(R.id.cb_onlyUnRead);
			chkOnlyShowUnRead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (isSearching)
						return;
					isSearching = true;
					MainActivity.singleThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							initialDataHandler.sendEmptyMessage(3);
							initData(4);
						}
					});
				}
			});
			txtSearch = (EditText) contextView.findViewById(R.id.et_search);
			txtSearch.setCursorVisible(false);
			txtSearch.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					txtSearch.setCursorVisible(true);
					return false;
				}
			});
			txtSearch.addTextChangedListener(watcher);
			lstData = (PullToRefreshListView) contextView
					.findViewById(R.id.listview);
			ILoadingLayout loadingProxy = lstData.getLoadingLayoutProxy();
			loadingProxy.setPullLabel("上拉查看更多记录...");
			loadingProxy.setRefreshingLabel("正在加载，请稍后...");
			loadingProxy.setReleaseLabel("放开加载更多...");

			// 将加载更多事件放到PullToRefresh里
			lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					new GetMoreAnnounceDataTask().execute();
				}
			});
			mActualListView = lstData.getRefreshableView();
			mActualListView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {

					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					return false;
				}
			});
			mDataArrays = new ArrayList<AnnounceListItem>();
			mDataArraysTemp = new ArrayList<AnnounceListItem>();
			mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					currentSelectedItem = mDataArrays.get(position - 1);
					viewAnnounceDetails();
				}
			});
			MainActivity.singleThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(0);
					initData(1);
				}
			});
			MainActivity.cachedThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					getAnnounceCount();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contextView;
	}

	private void initData(int message) {

		try {
			Message msg = initialDataHandler.obtainMessage();
			Bundle bundle = new Bundle();
			NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
			if (networkInfo == null) {
				msg.what = 2;
				bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
				msg.setData(bundle);
				msg.sendToTarget();
				return;
			}

			String typeName = networkInfo.getTypeName();
			if (!networkInfo.isConnected()
					|| (!typeName.toLowerCase().equals("wifi")
							&& !typeName.toLowerCase().equals("mobile") && !typeName
							.toLowerCase().equals("cellular"))) {
				msg.what = 2;
				bundle.putString("errorInfo", "网络连接不可用，请稍后再试");
				msg.setData(bundle);
				msg.sendToTarget();
				return;
			}

			canPullData = true;
			mDataArraysTemp.clear();
			currentPageIndex = 1;
			ArrayList<AnnounceListItem> list = downloadAnnounceData(1);

			if (list != null && list.size() > 0) {
				mDataArraysTemp.addAll(list);
				currentEarliestDate = list.get(list.size() - 1).startTime;
			}

			msg.what = message;
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler initialDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				try {
					if (msg.what == 1) {
						mDataArrays.clear();
						mDataArrays.addAll(mDataArraysTemp);
						mAdapter = new ListAnnounceDataItemViewAdapter(
								getActivity(),
								R.layout.menu3_announce_list_data_item,
								mDataArrays);
						mActualListView.setAdapter(mAdapter);
						mActualListView.setCacheColorHint(0);
						loadingProgress.setVisibility(View.GONE);
						ILoadingLayout loadingProxy = lstData
								.getLoadingLayoutProxy();

						if (mDataArrays.size() != 0
								&& mDataArrays.size() >= pageSize) {
							loadingProxy.setLastUpdatedLabel(getRefreshLabel());
						} else {
							canPullData = false;
							loadingProxy.setLastUpdatedLabel("通知公告已全部加载");
						}

						OfflineMsgHelper.requestMyCurrentLocation(getActivity());
					} else if (msg.what == 2) {
						isSearching = false;
						loadingProgress.setVisibility(View.GONE);
						Toast.makeText(getActivity(),
								msg.getData().getString("errorInfo"),
								Toast.LENGTH_SHORT).show();
					} else if (msg.what == 0) {
						loadingProgress.setVisibility(View.VISIBLE);
						mDataArrays.clear();
						if (mAdapter != null)
							mAdapter.notifyDataSetChanged();
					} else if (msg.what == 3) {
						loadingProgress.setVisibility(View.VISIBLE);
					} else if (msg.what == 4) {
						mDataArrays.clear();
						mDataArrays.addAll(mDataArraysTemp);
						if (mAdapter == null) {
							mAdapter = new ListAnnounceDataItemViewAdapter(
									getActivity(),
									R.layout.menu3_announce_list_data_item,
									mDataArrays);
							mActualListView.setAdapter(mAdapter);
							mActualListView.setCacheColorHint(0);
						}
						mAdapter.notifyDataSetChanged();
						ILoadingLayout loadingProxy = lstData
								.getLoadingLayoutProxy();

						if (mDataArrays.size() != 0
								&& mDataArrays.size() >= pageSize) {
							loadingProxy.setLastUpdatedLabel(getRefreshLabel());
						} else {
							canPullData = false;
							loadingProxy.setLastUpdatedLabel("通知公告已全部加载");
						}
						isSearching = false;
						loadingProgress.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	private ArrayList<AnnounceListItem> downloadAnnounceData(int pageIndex) {

		ArrayList<AnnounceListItem> arrayList = new ArrayList<AnnounceListItem>();
		try {
			java.net.URL url;
			if (type != 2)
				url = new java.net.URL(ConfigHelper.getServerWebRoot(getActivity())
						+ getString(R.string.server_download_announce_data_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey()
						+ "&uid="
						+ CurrentUser.getUserId()
						+ "&pgi=" + pageIndex);
			else {
				url = new java.net.URL(ConfigHelper.getServerWebRoot(getActivity())
						+ getString(R.string.server_get_msg_group_announce_list_handler)
						+ "?key="
						+ ConfigHelper.getAppClientAccessServerKey()
						+ "&uid="
						+ CurrentUser.getUserId()
						+ "&pgi=" + pageIndex
						+ "&readstate=" + (chkOnlyShowUnRead.isChecked()?0:1));
			}
			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(getActivity())) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = https;
			} else
				conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			String paramName = "downAnnounceParam";

			String param = "--"
					+ "+++++"
					+ "\r\n"
					+ "Content-Disposition: form-data; name=\""
					+ paramName
					+ "\";"
					+ "\r\n"
					+ "\r\n" + getAnnounceParam();
			byte[] res = param.getBytes("UTF-8");

			byte[] end_data = ("\r\n" + "--" + "+++++" + "--" + "\r\n")
					.getBytes("UTF-8");

			// 以下开始连接作准备
			conn.connect();
			OutputStream outs = null;
			try {
				outs = conn.getOutputStream();

				outs.write(res);
				outs.write(end_data);
				outs.flush();
			} finally {
				DownloadHelper.safeClose(outs);
			}

			int resCode = conn.getResponseCode();

			// 以下获取JSON结果
			String response = null;
			InputStream ins = null;
			try {
				ins = conn.getInputStream();
				ByteArrayOutputStream boutStream = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int read;
				while ((read = ins.read(buffer)) > 0)
					boutStream.write(buffer, 0, read);
				response = boutStream.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(ins);
			}

			JSONObject responseJSON = new JSONObject(response);
			if (resCode == HttpURLConnection.HTTP_OK && responseJSON.getBoolean("Result")) {

				try {
					JSONArray jsonArray = new JSONArray(responseJSON.getString("AnnounceList"));
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						AnnounceListItem listItem = new AnnounceListItem();
						// 云OA的ID为字符串，其他版本为整数
						if (ConfigHelper.getIsCloudOA(getActivity())) {
							listItem.id = item.getString("ID");
						} else {
							listItem.id = String.valueOf(item.getInt("ID"));
						}
						listItem.title = item.getString("Title");
						listItem.color = item.getString("Color");
						if(type != 2) {
							String startTime = item.getString("StartTime");
							startTime = ToolHelper.dateFormater4.get().format(
									ToolHelper.dateFormater5.get().parse(startTime));
							listItem.startUser = item.getString("StartUser");
							listItem.startTime = startTime;
							listItem.catName = item.getString("CatName");
						} else {
							String publishTime = item.getString("PublishTime");
							listItem.startTime = ToolHelper.dateFormater4.get().format(
									ToolHelper.dateFormater9.get().parse(publishTime));
							listItem.startUser = item.getString("AddUserRealName");
							listItem.catName = "群组通知";
							listItem.groupName = item.getString("GroupName");
						}

						if (item.has("IsAdd2Favorites"))
							listItem.isAddToFavorites = item
									.getBoolean("IsAdd2Favorites");
						arrayList.add(listItem);
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					return null;
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		return arrayList;
	}

	private TextWatcher watcher = new TextWatcher() {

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
			if (isSearching)
				return;
			isSearching = true;
			MainActivity.singleThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					initialDataHandler.sendEmptyMessage(3);
					initData(4);
				}
			});
		}
	};

	private class GetMoreAnnounceDataTask extends
			AsyncTask<Void, Void, List<AnnounceListItem>> {

		@Override
		protected List<AnnounceListItem> doInBackground(Void... params) {

			try {
				if (canPullData) {
					ArrayList<AnnounceListItem> list = null;
					++currentPageIndex;
					list = downloadAnnounceData(currentPageIndex);
					if (list == null) {
						currentPageIndex--;
						return null;
					}
					if (list.size() > 0) {
						currentEarliestDate = list.get(list.size() - 1).startTime;
					}
					return list;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return new ArrayList<AnnounceListItem>();
		}

		@Override
		protected void onPostExecute(List<AnnounceListItem> result) {

			try {
				ILoadingLayout loadingProxy = lstData.getLoadingLayoutProxy();

				if (result == null) {
					Toast.makeText(getActivity(), "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				} else if (result.size() > 0) {

					mDataArrays.addAll(result);

					mAdapter.notifyDataSetChanged();

					if (result.size() < pageSize) {
						Toast.makeText(getActivity(), "通知公告已全部加载",
								Toast.LENGTH_SHORT).show();
						loadingProxy.setLastUpdatedLabel("通知公告已全部加载");
					} else {
						loadingProxy.setLastUpdatedLabel(getRefreshLabel());
					}
				} else {
					canPullData = false;
					Toast.makeText(getActivity(), "通知公告已全部加载",
							Toast.LENGTH_SHORT).show();
					loadingProxy.setLastUpdatedLabel("通知公告已全部加载");
				}
				lstData.onRefreshComplete();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public void setAllReaded() {
		if (unReadCount > 0) {
			new AnnounceListTask(getActivity(), "AllReadState", "AllReadStateParam");
		} else {
			Toast.makeText(getActivity(), "无未读通知", Toast.LENGTH_SHORT).show();
		}
	}

	public void addAnnounce() {
		startActivityForResult(new Intent(getActivity(), AnnounceAdd.class),
				1002);
	}

	public void showMyFavorites() {
		currentPageIndex = 1;
		canPullData = true;
		if (chkOnlyShowUnRead.isChecked())
			chkOnlyShowUnRead.setChecked(false);
		new AnnounceListTask(getActivity(), "MyFavoritesList",
				getAnnounceParam());
	}

	public void showAllNews() {

		showAllArticles = true;
		chkOnlyShowUnRead.setVisibility(View.VISIBLE);
		MainActivity.singleThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initialDataHandler.sendEmptyMessage(0);
				initData(1);
			}
		});
	}

	private String getAnnounceParam() {
		try {
			JSONObject params = new JSONObject();
			params.put("onlyShowUnRead", chkOnlyShowUnRead.isChecked());
			params.put("condition", txtSearch.getText());
			params.put("favoritesList", !showAllArticles);
			return params.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String getRefreshLabel() {
		Date date = null;
		try {
			date = ToolHelper.dateFormater4.get().parse(currentEarliestDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long dateToSHow = System.currentTimeMillis();
		if (date != null)
			dateToSHow = date.getTime();
		return "查看早于："
				+ DateUtils.formatDateTime(getActivity(), dateToSHow,
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL) + "的通知公告";
	}

	private void viewAnnounceDetails() {
		Intent intent = new Intent(getActivity(), AnnounceDetails.class);
		
		intent.putExtra("announceId", currentSelectedItem.id);
		intent.putExtra("type", type);
		intent.putExtra("needUpdateRead", currentSelectedItem.color.toUpperCase().equals("RED"));
		startActivityForResult(intent, 1001);
	}

	/**
	 * 用于从其他页面返回此activity的操作调用
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				if (currentSelectedItem.color.toUpperCase().equals("RED")) {
					if (chkOnlyShowUnRead.isChecked()) {
						mDataArrays.remove(currentSelectedItem);
						mAdapter.notifyDataSetChanged();
					} else {
						mAdapter.updateItemRead(currentSelectedItem.id);
						mAdapter.notifyDataSetChanged();
					}
					subTitle();
				}
				// 如果原来是从收藏夹列表返回的话，以下就是取消收藏的通知
				if (data != null && data.hasExtra("Favorite")) {

					Boolean currentState;

					String currentArticleID = data
							.getStringExtra("ArticleID");
					currentState = data.getBooleanExtra("Favorite", false);

					for (AnnounceListItem listItem : mDataArrays) {
						if (listItem.id.equals(currentArticleID)) {
							if (listItem.isAddToFavorites != currentState) {
								if (showAllArticles) {
									listItem.isAddToFavorites = currentState;
								} else {
									mDataArrays.remove(listItem);
								}
								mAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}

		} else if (requestCode == 1002) {
			if (resultCode == Activity.RESULT_OK) {
				// 更新列表
				MainActivity.singleThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						initialDataHandler.sendEmptyMessage(0);
						initData(1);
					}
				});

				// 更新通知公告数量
				MainActivity.cachedThreadPool.execute(new Runnable() {

					@Override
					public void run() {
						getAnnounceCount();
					}
				});
			}
		}
	}

	public void updateFragment() {
		// 更新列表
		MainActivity.singleThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				initialDataHandler.sendEmptyMessage(0);
				initData(1);
			}
		});

		// 更新通知公告数量
		MainActivity.cachedThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				getAnnounceCount();
			}
		});
	}

	private void updateTitle() {
		try {
			String[] tmp = title.split("[\\(/#\\)]");
			unReadCount = Integer.valueOf(tmp[1]);
			((AnnounceMainPager) getActivity()).setTitleTab(
					AnnounceListFragmentPagerAdapter.TABNAME_BAK[type] + "\n("
							+ tmp[1] + "/" + tmp[2] + ")", type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateTitleAsZero() {
		try {
			String[] tmp = title.split("[\\(/#\\)]");
			// 未读数清零，总数不变
			((AnnounceMainPager) getActivity()).setTitleTab(
					AnnounceListFragmentPagerAdapter.TABNAME_BAK[type] + "\n("
							+ 0 + "/" + tmp[2] + ")", type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateTitleAsFav() {
		try {
			((AnnounceMainPager) getActivity()).setTitleTab(
					AnnounceListFragmentPagerAdapter.TABNAME_BAK[type]
							+ "\n(收藏夹)", type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void subTitle() {
		try {
			String[] tmp = title.split("[\\(/#\\)]");
			tmp[1] = String.valueOf(--unReadCount > 0 ? unReadCount : 0);
			((AnnounceMainPager) getActivity()).setTitleTab(
					AnnounceListFragmentPagerAdapter.TABNAME_BAK[type] + "\n("
							+ tmp[1] + "/" + tmp[2] + ")", type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler showTitleHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				if (msg.what == 1) {

					updateTitle();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void getAnnounceCount() {

		Boolean hasFinishedWell = false;
		try {

			java.net.URL req;
			if (type != 2) {
				req = new java.net.URL(
						ConfigHelper.getServerWebRoot(getActivity())
								+ getResources()
										.getString(
												R.string.server_get_announce_count_handler)
								+ "?key="
								+ ConfigHelper.getAppClientAccessServerKey()
								+ "&uid=" + CurrentUser.getUserId());
			} else {
				req = new java.net.URL(
						ConfigHelper.getServerWebRoot(getActivity())
								+ getResources()
										.getString(
												R.string.server_get_msg_group_announce_count_handler)
								+ "?key="
								+ ConfigHelper.getAppClientAccessServerKey()
								+ "&guid=" + CurrentUser.getMapUserId());
			}

			HttpURLConnection conn;
			if (ConfigHelper.getUseHttps(getActivity())) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();
				HttpsURLConnection https = (HttpsURLConnection) req
						.openConnection();
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				conn = https;
			} else
				conn = (HttpURLConnection) req.openConnection();
			conn.setConnectTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn.setReadTimeout(1000 * Integer.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + "+++++");

			String paramName = "getAnnounceCount";

			String param = "--"
					+ "+++++"
					+ "\r\n"
					+ "Content-Disposition: form-data; name=\""
					+ paramName
					+ "\";"
					+ "\r\n"
					+ "\r\n"
					+ "IWantToGetAnnounceCount";
			byte[] res = param.getBytes("UTF-8");

			byte[] end_data = ("\r\n" + "--" + "+++++" + "--" + "\r\n")
					.getBytes("UTF-8");

			// 以下开始连接作准备
			conn.connect();
			OutputStream outs = null;
			try {
				outs = conn.getOutputStream();

				outs.write(res);
				outs.write(end_data);
				outs.flush();
			} finally {
				DownloadHelper.safeClose(outs);
			}

			int resCode = conn.getResponseCode();

			Log.d("", "response code: " + resCode);
			Log.d("", "response headers: " + conn.getHeaderFields());
			// 以下获取JSON结果
			String response = null;
			InputStream ins = null;
			try {
				ins = conn.getInputStream();
				ByteArrayOutputStream boutStream = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buffer = new byte[1024];
				int read;
				while ((read = ins.read(buffer)) > 0)
					boutStream.write(buffer, 0, read);
				response = boutStream.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(ins);
			}

			Log.d("", "got response from server");
			Log.d("", response.substring(0, Math.min(256, response.length())));
			JSONObject responseJSON = new JSONObject(response);
			if (resCode == HttpURLConnection.HTTP_OK && responseJSON.getBoolean("Result")) {
				title = responseJSON.getString("Title");
				hasFinishedWell = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!hasFinishedWell) {
			// 未能正常获取通知公告数量
			showTitleHandler.sendEmptyMessage(2);
		} else {
			Message msg = showTitleHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	class AnnounceListTask extends AnnounceHttpTask {
		public AnnounceListTask(Context context, String actionKey, String params) {
			super(context, actionKey, params, AnnounceListFragment.this.type);
		}

		@Override
		protected void onPostExecute(ResultSet result) {
			try {
				loadingProgress.setVisibility(View.GONE);
				lstData.onRefreshComplete();
				switch (result.resultCode) {
				case 4:
					Iterator<?> it = mDataArrays.iterator();
					while (it.hasNext()) {
						AnnounceListItem listItem = (AnnounceListItem) it
								.next();
						listItem.color = "BLACK";
					}
					mAdapter.notifyDataSetChanged();
					unReadCount = 0;
					updateTitleAsZero();

					Toast.makeText(getActivity(), "设置成功", Toast.LENGTH_SHORT).show();
					OfflineMsgHelper.updateHomePageNum(getActivity(), 1, 3);
					OfflineMsgHelper.updateWorkModuleNum(getActivity(), 2, 3);

					if(AnnounceListFragment.this.type == 2) {
						DBManager.getInstance(getActivity()).updateChatHistoryReadStatusAllGroupAnnounce();
						
						Intent intent = new Intent(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
						intent.putExtra("UpdateAllGroup", true);
						getActivity().sendBroadcast(intent);
					}
					break;
				case 0:
					Toast.makeText(getActivity(), "服务器异常，操作失败！",
							Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(getActivity(), "网络连接不可用，请稍后再试！",
							Toast.LENGTH_SHORT).show();
					break;
				case 10:
					if (currentPageIndex == 1) {
						mDataArrays.clear();
					}
					mDataArrays.addAll(result.lstData);
					mAdapter.notifyDataSetChanged();

					ILoadingLayout loadingProxy = lstData
							.getLoadingLayoutProxy(false, true);

					if (result.lstData.size() != 0
							&& result.lstData.size() >= pageSize) {
						if (result.lstData.size() > 0) {
							loadingProxy.setLastUpdatedLabel(getRefreshLabel());
						}
					} else {
						loadingProxy.setLastUpdatedLabel("已全部加载");
						if (!canPullData
								|| (canPullData && currentPageIndex > 1)) {
							Toast.makeText(getActivity(), "已全部加载",
									Toast.LENGTH_SHORT).show();
						}
						canPullData = false;
					}
					// 判断是否是我的收藏列表，做特殊处理
					if (result.resultCode == 10) {
						updateTitleAsFav();
						if (showAllArticles) {
							showAllArticles = false;
							chkOnlyShowUnRead.setVisibility(View.GONE);
						}
					}
					break;

				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
