package net.pelvonia.android.work.announce;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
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
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.ListAnnounceDataItemViewAdapter;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.article.ArticleTopRightMenu;
import net.pelvonia.android.work.article.MenuKind;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnounceMain extends BaseActivity
{

    private String TAG = "Annouce";
    private TextView txtTitle;
    private ImageButton btnAddAnnounce;
    private LinearLayout loadingProgress;
    private ProgressDialog mainPd;
    private String title = "通知公告";
    private EditText txtSearch;
    private ConnectivityManager sockMan;
    private InputMethodManager imm;
    private CheckBox chkOnlyShowUnRead;
    private PullToRefreshListView lstData;
    private ListView mActualListView;
    private ArrayList<AnnounceListItem> mDataArrays;
    private ArrayList<AnnounceListItem> mDataArraysTemp;
    private ListAnnounceDataItemViewAdapter mAdapter;
    //當前選中行.
    private AnnounceListItem currentSelectedItem;
    //關鍵字查詢進行中標誌.
    private boolean isSearching = false;
    //是否可以繼續下拉分頁查詢.
    private volatile boolean canPullData = true;
    //當前查詢結果中的最早發表時間.
    private String currentEarliestDate;
    //當前頁號.
    private int currentPageIndex;
    //每次分頁返回的記錄條數.
    private final int pageSize = 15;
    //對應群組notifyId.
    private int groupNotifyId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.menu3_announce_main);

	//Title
	txtTitle = (TextView) findViewById(R.id.tv_title);

	//Go Back
	View btnGoBack = findViewById(R.id.btn_back);
	btnGoBack.setOnTouchListener(ToolHelper.TouchDark);
	btnGoBack.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		AnnounceMain.this.finish();
	    }
	});

	//Top right menu
	final ImageButton btnRight = (ImageButton) findViewById(R.id.right_btn);
	btnRight.setOnTouchListener(ToolHelper.TouchDark);
	btnRight.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		ArticleTopRightMenu menu = new ArticleTopRightMenu(AnnounceMain.this, MenuKind.LIST_GROUP_ANNOUNCE);
		menu.showAsDropDown(btnRight);
	    }
	});

	loadingProgress = (LinearLayout) findViewById(R.id.ll_progress);
	groupNotifyId = getIntent().getIntExtra("NotifyId", 0);
	CustomGroupInfo customGroupInfo = DBManager.getInstance(this).queryCustomGroupByNotifyId(groupNotifyId);
	if (customGroupInfo != null)
	{
	    groupId = customGroupInfo.groupId;
	}
	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	sockMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	//只读未读标志.
	chkOnlyShowUnRead = (CheckBox) findViewById(R.id.cb_onlyUnRead);
	chkOnlyShowUnRead.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    if (!isSearching)
		    {
			isSearching = true;
			MainActivity.singleThreadPool.execute(new Runnable()
			{
			    @Override
			    public void run()
			    {
				initialDataHandler.sendEmptyMessage(3);
				initData(4);
			    }
			});
		    }
		}
	    });
	//关键字查询框.
	txtSearch = (EditText) findViewById(R.id.et_search);
	txtSearch.setCursorVisible(false);
	txtSearch.setOnTouchListener(new View.OnTouchListener()
	{
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
		txtSearch.setCursorVisible(true);
		return false;
	    }
	});
	txtSearch.addTextChangedListener(watcher);

	//初始化加载条件.
	lstData = (PullToRefreshListView) findViewById(R.id.listview);
	ILoadingLayout load = lstData.getLoadingLayoutProxy();
	load.setPullLabel("上拉查看更多记录...");
	load.setRefreshingLabel("正在加载，请稍后...");
	load.setReleaseLabel("放开加载更多...");
	lstData.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
	{
	    @Override
	    public void onRefresh(PullToRefreshBase<ListView> refreshView)
	    {
		new GetMoreAnnounceDataTask().execute();
	    }
	});
	mActualListView = lstData.getRefreshableView();
	mActualListView.setOnTouchListener(new View.OnTouchListener()
	{
	    @Override
	    public boolean onTouch(View v, MotionEvent event)
	    {
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		return false;
	    }
	});
	mDataArrays = new ArrayList<AnnounceListItem>();
	mDataArraysTemp = new ArrayList<AnnounceListItem>();

	mActualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
	    {
		currentSelectedItem = mDataArrays.get(position - 1);
		viewAnnounceDetails();
	    }
	});

	//初始化从服务器数据获取.
	MainActivity.singleThreadPool.execute(new Runnable()
	{
	    @Override
	    public void run()
	    {
		initialDataHandler.sendEmptyMessage(0);
		initData(1);
	    }
	});

	//從服務器獲取標題.
	MainActivity.cachedThreadPool.execute(new Runnable()
	{
	    @Override
	    public void run()
	    {
		getAnnounceCount();
	    }
	});
    }

    public void setAllReaded()
    {
	if (unReadCount > 0)
	{
	    new AnnounceListTask(AnnounceMain.this, "AllReadState", "AllReadStateParam");
	}
	else
	{
	    Toast.makeText(AnnounceMain.this, "无未读通知", Toast.LENGTH_SHORT).show();
	}
    }

    public void addAnnounce()
    {
	Intent i = new Intent(AnnounceMain.this, AnnounceAdd.class);
	i.putExtra("NotifyId", groupNotifyId);
	startActivityForResult(i, 1002);
    }

    private void viewAnnounceDetails()
    {
	Intent intent = new Intent(AnnounceMain.this, AnnounceDetails.class);
	intent.putExtra("announceId", currentSelectedItem.id);
	intent.putExtra("type", 2);
	intent.putExtra("needUpdateRead", currentSelectedItem.color.toUpperCase().equals("RED"));
	startActivityForResult(intent, 1001);
    }

    private class GetMoreAnnounceDataTask extends AsyncTask<Void, Void, List<AnnounceListItem>>
    {
	@Override
	protected List<AnnounceListItem> doInBackground(Void... params)
	{
	    try
	    {
		synchronized (AnnounceMain.this)
		{
		    if (canPullData)
		    {
			currentPageIndex++;
			ArrayList<AnnounceListItem> lst = downloadAnnounceData(currentPageIndex);
			if (lst == null)
			{
			    currentPageIndex--;
			    return null;
			}
			if (lst.size() > 0)
			{
			    currentEarliestDate = lst.get(lst.size() - 1).startTime;
			}
			return lst;
		    }
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }

	    return new ArrayList<AnnounceListItem>();
	}

	@Override
	protected void onPostExecute(List<AnnounceListItem> result)
	{
	    try
	    {
		ILoadingLayout loading = lstData.getLoadingLayoutProxy();
		if (result == null)
		{
		    Toast.makeText(AnnounceMain.this, "加载失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
		else if (result.size() > 0)
		{
		    mDataArrays.addAll(result);
		    mAdapter.notifyDataSetChanged();
		    if (result.size() < pageSize)
		    {
			Toast.makeText(AnnounceMain.this, "通知公告已全部加载", Toast.LENGTH_SHORT).show();
			loading.setLastUpdatedLabel("通知公告已全部加载");
		    }
		    else
		    {
			loading.setLastUpdatedLabel(getRefreshLabel());
		    }
		}
		else
		{
		    canPullData = false;
		    Toast.makeText(AnnounceMain.this, "通知公告已全部加载", Toast.LENGTH_SHORT).show();
		    loading.setLastUpdatedLabel("通知公告已全部加载");
		}
		lstData.onRefreshComplete();
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }

	    super.onPostExecute(result);
	}
    }

    //查詢第一頁數據或關鍵字查詢.
    private void initData(int handlerMsgFlag)
    {
	try
	{
	    Message msg = initialDataHandler.obtainMessage();
	    Bundle b = new Bundle();

	    NetworkInfo networkInfo = sockMan.getActiveNetworkInfo();
	    if (networkInfo == null)
	    {
		msg.what = 2;
		b.putString("errorInfo", "网络连接不可用，请稍后再试");
		msg.setData(b);
		msg.sendToTarget();
		return;
	    }

	    String networkType = networkInfo.getTypeName();
	    if (networkInfo.isConnected() && (networkType.toLowerCase().equals("wifi") || networkType.toLowerCase().equals("mobile") || networkType.toLowerCase().equals("cellular")))
	    {
		synchronized (AnnounceMain.this)
		{
		    canPullData = true;
		    mDataArraysTemp.clear();
		    currentPageIndex = 1;
		    ArrayList<AnnounceListItem> lst = downloadAnnounceData(currentPageIndex);
		    if (lst != null && lst.size() > 0)
		    {
			mDataArraysTemp.addAll(lst);
			currentEarliestDate = lst.get(lst.size() - 1).startTime;
		    }
		}

		msg.what = handlerMsgFlag;
		msg.sendToTarget();
	    }
	    else
	    {
		msg.what = 2;
		b.putString("errorInfo", "网络连接不可用，请稍后再试");
		msg.setData(b);
		msg.sendToTarget();
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    private ArrayList<AnnounceListItem> downloadAnnounceData(int dataPageIndex)
    {
	ArrayList<AnnounceListItem> result = new ArrayList<AnnounceListItem>();
	try
	{
	    URL url = new URL(ConfigHelper.getServerWebRoot(AnnounceMain.this) + getString(R.string.server_get_msg_group_announce_list_handler)
		+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId()
		+ "&pgi=" + String.valueOf(dataPageIndex) + "&readstate=" + (chkOnlyShowUnRead.isChecked()
		    ? 0 : 1) + "&groupid=" + groupId);
	    HttpURLConnection connection;
	    if (ConfigHelper.getUseHttps(AnnounceMain.this))
	    {
		if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
		{
		    ToolHelper.trustAllHosts();
		}

		HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
		if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
		{
		    c.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
		}
		connection = c;
	    }
	    else
	    {
		connection = (HttpURLConnection) url.openConnection();
	    }
	    connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
	    connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    connection.setRequestMethod("POST");
	    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");

	    byte[] startBytes = ("--+++++\r\nContent-Disposition: form-data; name=\"downAnnounceParam\";\r\n\r\n" + getAnnounceParam()).getBytes("UTF-8");
	    byte[] closeBytes = "\r\n--+++++--\r\n".getBytes("UTF-8");
	    connection.connect();
	    OutputStream out = null;
	    try
	    {
		out = connection.getOutputStream();
		out.write(startBytes);
		out.write(closeBytes);
		out.flush();
	    }
	    finally
	    {
		DownloadHelper.safeClose(out);
	    }
	    int statusCode = connection.getResponseCode();
	    Log.d(TAG, "response code: " + statusCode);
	    Log.d(TAG, "response headers: " + connection.getHeaderFields());
	    InputStream in = null;
	    String responseStr;
	    try
	    {
		in = connection.getInputStream();
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0)
		{
		    outBuffer.write(buffer, 0, len);
		}
		responseStr = outBuffer.toString("UTF-8");
	    }
	    finally
	    {
		DownloadHelper.safeClose(in);
	    }
	    Log.d(TAG, "got response from server");
	    Log.d(TAG, responseStr.substring(0, Math.min(256, responseStr.length())));
	    JSONObject returnObj = new JSONObject(responseStr);
	    if (statusCode == HttpURLConnection.HTTP_OK)
	    {
		if (returnObj.getBoolean("Result"))
		{
		    try
		    {
			JSONArray array = new JSONArray(returnObj.getString("AnnounceList"));
			for (int i = 0; i < array.length(); i++)
			{
			    //ID/Title/PublishTime/AddUserRealName/GroupName/Color.
			    JSONObject jsonObject = array.getJSONObject(i);
			    AnnounceListItem item = new AnnounceListItem();
			    item.id = jsonObject.getString("ID");
			    item.title = jsonObject.getString("Title");
			    String publishTimeStr = jsonObject.getString("PublishTime");
			    item.startTime = ToolHelper.dateFormater4.get().format(ToolHelper.dateFormater9.get().parse(publishTimeStr));
			    item.startUser = jsonObject.getString("AddUserRealName");
			    item.catName = "群组通知";
			    item.groupName = jsonObject.getString("GroupName");
			    item.color = jsonObject.getString("Color");
			    result.add(item);
			}
		    }
		    catch (JSONException e)
		    {
			e.printStackTrace();
			return null;
		    }
		}
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    return null;
	}

	return result;
    }

    private TextWatcher watcher = new TextWatcher()
	{
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count)
	    {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after)
	    {
	    }

	    @Override
	    public void afterTextChanged(Editable s)
	    {
		if (!isSearching)
		{
		    isSearching = true;
		    MainActivity.singleThreadPool.execute(new Runnable()
		    {
			@Override
			public void run()
			{
			    initialDataHandler.sendEmptyMessage(3);
			    initData(4);
			}
		    });
		}
	    }
	};

    private Handler initialDataHandler = new Handler()
    {
	@Override
	public void handleMessage(Message msg)
	{
	    if (!Thread.currentThread().isInterrupted())
	    {
		switch (msg.what)
		{
		case 0:
		    loadingProgress.setVisibility(View.VISIBLE);
		    mainPd = new ProgressDialog(AnnounceMain.this);
		    mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    mainPd.setMessage("正在加载数据，请稍候...");
		    mainPd.show();
		    mDataArrays.clear();
		    if (mAdapter != null)
		    {
			mAdapter.notifyDataSetChanged();
		    }
		    break;
		case 1:
		    try
		    {
			mDataArrays.clear();
			mDataArrays.addAll(mDataArraysTemp);
			mainPd.dismiss();

			mAdapter = new ListAnnounceDataItemViewAdapter(AnnounceMain.this, R.layout.menu3_announce_list_data_item, mDataArrays);
			mActualListView.setAdapter(mAdapter);
			mActualListView.setCacheColorHint(0);
			loadingProgress.setVisibility(View.GONE);
			ILoadingLayout loading = lstData.getLoadingLayoutProxy();
			if (mDataArrays.size() == 0 || mDataArrays.size() < pageSize)
			{
			    canPullData = false;
			    loading.setLastUpdatedLabel("通知公告已全部加载");
			}
			else
			{
			    loading.setLastUpdatedLabel(getRefreshLabel());
			}
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
		    }
		    break;
		case 2:
		    isSearching = false;
		    mainPd.dismiss();
		    loadingProgress.setVisibility(View.GONE);
		    Toast.makeText(AnnounceMain.this, msg.getData().getString("errorInfo"), Toast.LENGTH_LONG).show();
		    break;
		case 3:
		    loadingProgress.setVisibility(View.VISIBLE);
		    break;
		case 4:
		    mDataArrays.clear();
		    mDataArrays.addAll(mDataArraysTemp);
		    if (mAdapter == null)
		    {
			mAdapter = new ListAnnounceDataItemViewAdapter(AnnounceMain.this, R.layout.menu3_announce_list_data_item, mDataArrays);
			mActualListView.setAdapter(mAdapter);
			mActualListView.setCacheColorHint(0);
		    }
		    mAdapter.notifyDataSetChanged();
		    ILoadingLayout loading = lstData.getLoadingLayoutProxy();
		    if (mDataArrays.size() == 0 || mDataArrays.size() < pageSize)
		    {
			canPullData = false;
			loading.setLastUpdatedLabel("通知公告已全部加载");
		    }
		    else
		    {
			loading.setLastUpdatedLabel(getRefreshLabel());
		    }
		    isSearching = false;
		    loadingProgress.setVisibility(View.GONE);
		    break;
		default:
		    break;
		}
	    }
	    super.handleMessage(msg);
	}
    };

    private String getAnnounceParam()
    {
	try
	{
	    JSONObject reqJson = new JSONObject();
	    reqJson.put("onlyShowUnRead", chkOnlyShowUnRead.isChecked());
	    reqJson.put("condition", txtSearch.getText());
	    reqJson.put("groupid", groupId);

	    return reqJson.toString();
	}
	catch (JSONException e)
	{
	    e.printStackTrace();
	}

	return "";
    }

    private String getRefreshLabel()
    {
	Date date = null;
	try
	{
	    date = ToolHelper.dateFormater5.get().parse(currentEarliestDate);
	}
	catch (ParseException e)
	{
	    e.printStackTrace();
	}

	return "查看早于：" + DateUtils.formatDateTime(AnnounceMain.this, date == null
	    ? System.currentTimeMillis() : date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL) + "的通知公告";
    }

    private Handler showTitleHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
		if (!Thread.currentThread().isInterrupted())
		{
		    if (msg.what == 1)
		    {
			String[] data = title.split("[\\(/#\\)]");
			String groupName = getIntent().getStringExtra("GroupName");
			if (groupName == null || groupName.isEmpty())
			{
			    groupName = "群组通知";
			}
			else
			{
			    groupName = "群通知-" + groupName;
			}

			if (data.length > 2)
			{
			    unReadCount = Integer.valueOf(data[1]);
			    title = String.format(Locale.CHINA, "%s(%s/%s)", groupName, data[1], data[2]);
			}
			txtTitle.setText(title);
		    }
		}
		super.handleMessage(msg);
	    }
	};

    private String groupId = "";
    private Intent returnIntent = new Intent();
    int unReadCount = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
	super.onActivityResult(requestCode, resultCode, result);
	switch (requestCode)
	{
	case 1001:
	    if (resultCode == RESULT_OK)
	    {
		if (currentSelectedItem.color.toUpperCase().equals("RED"))
		{
		    if (chkOnlyShowUnRead.isChecked())
		    {
			mDataArrays.remove(currentSelectedItem);
			mAdapter.notifyDataSetChanged();
		    }
		    else
		    {
			mAdapter.updateItemRead(currentSelectedItem.id);
			mAdapter.notifyDataSetChanged();
		    }
		    updateTitle();
		}
		returnIntent.putExtra("UpdateReddot", true);
		setResult(RESULT_OK, returnIntent);
	    }
	    break;
	case 1002:
	    if (resultCode == RESULT_OK)
	    {
		if (result.hasExtra("GroupAnnounceJson"))
		{
		    returnIntent.putExtra("GroupAnnounceJson", result.getStringExtra("GroupAnnounceJson"));
		}
		setResult(RESULT_OK, returnIntent);
		finish();
	    }
	    break;
	default:
	    break;
	}
    }

    //修改公告未讀/已读数量.
    private void updateTitle()
    {
	try
	{
	    String[] data = title.split("[\\(/#\\)]");
	    --unReadCount;
	    data[1] = String.valueOf(unReadCount > 0 ? unReadCount : 0);
	    // The group name may itself hold ( / # ): it is all before the last "(", the total is the last part.
	    title = title.substring(0, title.lastIndexOf("(")) + "(" + data[1] + "/" + data[data.length - 1] + ")";
	    txtTitle.setText(title);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    //修改公告未讀/已读数量.
    private void updateTitleAsZero()
    {
	try
	{
	    String[] data = title.split("[\\(/#\\)]");
	    unReadCount = 0;
	    title = title.substring(0, title.lastIndexOf("(")) + "(0" + "/" + data[data.length - 1] + ")";
	    txtTitle.setText(title);
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}
    }

    //從服務器獲取標題.
    private void getAnnounceCount()
    {
	boolean result = false;
	try
	{
	    URL url = new URL(ConfigHelper.getServerWebRoot(AnnounceMain.this) + getResources().getString(R.string.server_get_msg_group_announce_count_handler)
		+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&guid=" + CurrentUser.getMapUserId() + "&groupid=" + groupId);

	    HttpURLConnection connection;
	    if (ConfigHelper.getUseHttps(AnnounceMain.this))
	    {
		if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
		{
		    ToolHelper.trustAllHosts();
		}

		HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
		if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
		{
		    c.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
		}
		connection = c;
	    }
	    else
	    {
		connection = (HttpURLConnection) url.openConnection();
	    }
	    connection.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
	    connection.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    connection.setRequestMethod("POST");

	    String boundary = "+++++";
	    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	    StringBuilder sbStart = new StringBuilder();
	    sbStart.append("--");
	    sbStart.append(boundary);
	    sbStart.append("\r\n");
	    sbStart.append("Content-Disposition: form-data; name=\"").append("getAnnounceCount").append("\";");
	    sbStart.append("\r\n");
	    sbStart.append("\r\n");
	    sbStart.append("IWantToGetAnnounceCount");
	    byte[] startBytes = sbStart.toString().getBytes("UTF-8");
	    String endBoundary = "\r\n--" + boundary + "--\r\n";
	    byte[] closeBytes = endBoundary.getBytes("UTF-8");
	    connection.connect();
	    OutputStream out = null;
	    try
	    {
		out = connection.getOutputStream();
		out.write(startBytes);
		out.write(closeBytes);
		out.flush();
	    }
	    finally
	    {
		DownloadHelper.safeClose(out);
	    }
	    int statusCode = connection.getResponseCode();
	    Log.d("", "response code: " + statusCode);
	    Log.d("", "response headers: " + connection.getHeaderFields());
	    InputStream in = null;
	    String responseStr;
	    try
	    {
		in = connection.getInputStream();
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0)
		{
		    outBuffer.write(buffer, 0, len);
		}
		responseStr = outBuffer.toString("UTF-8");
	    }
	    finally
	    {
		DownloadHelper.safeClose(in);
	    }
	    Log.d("", "got response from server");
	    Log.d("", responseStr.substring(0, Math.min(256, responseStr.length())));
	    JSONObject returnObj = new JSONObject(responseStr);
	    if (statusCode == HttpURLConnection.HTTP_OK)
	    {
		if (returnObj.getBoolean("Result"))
		{
		    title = returnObj.getString("Title");
		    result = true;
		}
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	if (!result)
	{
	    showTitleHandler.sendEmptyMessage(2);
	}
	else
	{
	    Message msg = showTitleHandler.obtainMessage();
	    msg.what = 1;
	    msg.sendToTarget();
	}
    }

    public static String getAnnounceNum(Context context, String groupId)
    {
	try
	{
	    URL url = new URL(ConfigHelper.getServerWebRoot(context) + context.getResources().getString(R.string.server_get_msg_group_announce_count_handler)
		+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&guid=" + CurrentUser.getMapUserId() + "&groupid=" + groupId);

	    HttpURLConnection connection;
	    if (ConfigHelper.getUseHttps(context))
	    {
		if (!Boolean.parseBoolean(context.getString(R.string.server_real_https)))
		{
		    ToolHelper.trustAllHosts();
		}

		HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
		if (!Boolean.parseBoolean(context.getString(R.string.server_real_https)))
		{
		    c.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
		}
		connection = c;
	    }
	    else
	    {
		connection = (HttpURLConnection) url.openConnection();
	    }
	    connection.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
	    connection.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
	    connection.setDoInput(true);
	    connection.setDoOutput(true);
	    connection.setUseCaches(false);
	    connection.setRequestMethod("POST");

	    String boundary = "+++++";
	    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	    StringBuilder sbStart = new StringBuilder();
	    sbStart.append("--");
	    sbStart.append(boundary);
	    sbStart.append("\r\n");
	    sbStart.append("Content-Disposition: form-data; name=\"").append("getAnnounceCount").append("\";");
	    sbStart.append("\r\n");
	    sbStart.append("\r\n");
	    sbStart.append("IWantToGetAnnounceCount");
	    byte[] startBytes = sbStart.toString().getBytes("UTF-8");
	    String endBoundary = "\r\n--" + boundary + "--\r\n";
	    byte[] closeBytes = endBoundary.getBytes("UTF-8");
	    connection.connect();
	    OutputStream out = null;
	    try
	    {
		out = connection.getOutputStream();
		out.write(startBytes);
		out.write(closeBytes);
		out.flush();
	    }
	    finally
	    {
		DownloadHelper.safeClose(out);
	    }
	    int statusCode = connection.getResponseCode();
	    Log.d("", "response code: " + statusCode);
	    Log.d("", "response headers: " + connection.getHeaderFields());
	    InputStream in = null;
	    String responseStr;
	    try
	    {
		in = connection.getInputStream();
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > 0)
		{
		    outBuffer.write(buffer, 0, len);
		}
		responseStr = outBuffer.toString("UTF-8");
	    }
	    finally
	    {
		DownloadHelper.safeClose(in);
	    }
	    Log.d("", "got response from server");
	    Log.d("", responseStr.substring(0, Math.min(256, responseStr.length())));
	    JSONObject returnObj = new JSONObject(responseStr);
	    if (statusCode == HttpURLConnection.HTTP_OK)
	    {
		if (returnObj.getBoolean("Result"))
		{
		    return returnObj.getString("Title");
		}
		else
		{
		    return null;
		}
	    }
	    else
	    {
		return null;
	    }
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	}

	return null;
    }

    class AnnounceListTask extends AnnounceHttpTask
    {
	public AnnounceListTask(Context context, String actionKey, String params)
	{
	    super(context, actionKey, params, 2, "&groupid=" + groupId);
	}

	@Override
	protected void onPostExecute(ResultSet result)
	{
	    try
	    {
		loadingProgress.setVisibility(View.GONE);
		lstData.onRefreshComplete();
		switch (result.resultCode)
		{
		case -1:
		    Toast.makeText(context, "网络连接不可用，请稍后再试！", Toast.LENGTH_SHORT).show();
		    break;
		case 0:
		    Toast.makeText(context, "服务器异常，操作失败！", Toast.LENGTH_SHORT).show();
		    break;
		case 4://全部设为已读成功.
		    for (AnnounceListItem item : mDataArrays)
		    {
			item.color = "BLACK";
		    }
		    mAdapter.notifyDataSetChanged();
		    updateTitleAsZero();
		    Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
		    OfflineMsgHelper.updateHomePageNum(context, 1, 3);
		    OfflineMsgHelper.updateWorkModuleNum(context, 2, 3);
		    DBManager.getInstance(context).updateArticleChatHistoryReadStatusOnSpecifyUser(String.valueOf(groupNotifyId));
		    //更新主页面对应条目红点状态.
		    Intent intent = new Intent(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION);
		    intent.putExtra("NotifyId", String.valueOf(groupNotifyId));
		    context.sendBroadcast(intent);

		    returnIntent.putExtra("SetAllRead", true);
		    setResult(RESULT_OK, returnIntent);
		    break;
		default:
		    break;
		}
	    }
	    catch (Exception e)
	    {
		e.printStackTrace();
	    }
	}
    }

    public static class AnnounceListAllReadTask extends AnnounceHttpTask
    {
	public AnnounceListAllReadTask(Context context, String groupId)
	{
	    super(context, "AllReadState", "AllReadStateParam", 2, "&groupid=" + groupId);
	}

	@Override
	protected void onPostExecute(ResultSet result)
	{
	}
    }

}
