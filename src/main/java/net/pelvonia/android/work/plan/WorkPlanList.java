package net.pelvonia.android.work.plan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.WorkPlanListFragmentAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class WorkPlanList extends BaseFragmentActivity {
	public int index;
	public ArrayList<String> mTabName = new ArrayList<String>();
	private ProgressDialog mainPd;

	private TextView txtTitle, txtTab1, txtTab2, txtTab3, txtTab4, txtTab5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_list);
		// 初始化进度条
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置dialog风格
		mainPd.setMessage("正在加载数据，请稍候...");
		mainPd.setCancelable(false);

		txtTitle = (TextView) findViewById(R.id.tv_title);
		txtTab1 = (TextView) findViewById(R.id.tv_tab1);
		txtTab2 = (TextView) findViewById(R.id.tv_tab2);
		txtTab3 = (TextView) findViewById(R.id.tv_tab3);
		txtTab4 = (TextView) findViewById(R.id.tv_tab4);
		txtTab5 = (TextView) findViewById(R.id.tv_tab5);
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {
				getWorkTypeCount();
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		WorkPlanListFragmentAdapter mAdapter = new WorkPlanListFragmentAdapter(
				getSupportFragmentManager(),
				getIntent().getStringExtra("planId"),
				getIntent().getIntExtra("notifyUserId", 0));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						index = position;
						if (mTabName.size() == 0) {
							return;
						}
						setTitleName();
					}
				});

		ConfigHelper.initWorkPlanParam(this);
	}

	// 添加工作计划
	public void addWorkPaln() {
		Intent intent = new Intent(this, WorkPlanAdd.class);
		startActivityForResult(intent, 1002);
	}

	// 新建任务的结果交给当前显示的Tab页（WorkPlanFragment）处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002) {
			for (Fragment f : getSupportFragmentManager().getFragments()) {
				if (f.getUserVisibleHint()) {
					f.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	public void setAllReaded() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("提示");
		builder.setMessage("确定将任务计划全部已读？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.cachedThreadPool.execute(new Runnable() {
					public void run() {
						updateReadState();
					}
				});
			}
		});
		builder.setNeutralButton("取消", null);
		builder.show();
	}

	public void setTitleName() {
		String[] arrTab = mTabName.get(index).split("#");
		txtTitle.setText(String.format("%1$s（共%2$s条，未读%3$s条）", arrTab[0],
				arrTab[1], arrTab[2]));
	}

	public void setTabUnreadCount(int topIndex) {
		String[] arrTab = mTabName.get(topIndex).split("#");
		String title = String.format("%1$s(%2$s)", arrTab[0], arrTab[2]);
		switch (topIndex) {
		case 0:
			txtTab1.setText(title);
			break;
		case 1:
			txtTab2.setText(title);
			break;
		case 2:
			txtTab3.setText(title);
			break;
		case 3:
			txtTab4.setText(title);
			break;
		case 4:
			txtTab5.setText(title);
			break;
		}
	}

	private void getWorkTypeCount() {
		showTitleHandler.sendEmptyMessage(0);
		Boolean result = false;
		ArrayList<String> tabs = new ArrayList<String>();
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(WorkPlanList.this)
							+ getResources().getString(
									R.string.server_get_work_plan_type_count_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				conn = https;
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) url
						.openConnection();
			}
			conn.setConnectTimeout(1000 * Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn
					.setReadTimeout(1000 * Integer
							.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn
					.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + "+++++");

			OutputStream ds = null;
			InputStream input = null;
			String boundary = "+++++";
			String twoHyphens = "--";
			String lineEnd = "\r\n";

			String strOne = new StringBuilder()
					.append(twoHyphens)
					.append(boundary)
					.append(lineEnd)
					.append("Content-Disposition: form-data; name=\"")
					.append("getWorkPlanTypeCount").append("\";")
					.append(lineEnd).append(lineEnd)
					.append("IWantToGetWorkPlanTypeCount").toString();
			byte[] bufOne = strOne.getBytes("UTF-8");
			byte[] bufEnd = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd)
					.getBytes("UTF-8");

			String response = null;
			conn.connect();
			try {
				ds = conn.getOutputStream();
				ds.write(bufOne);
				ds.write(bufEnd);
				ds.flush();
			} finally {
				DownloadHelper.safeClose(ds);
			}
			int responseCode = conn.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: "
					+ conn.getHeaderFields());
			try {
				input = conn.getInputStream();
				ByteArrayOutputStream content = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int readBytes = 0;
				while ((readBytes = input.read(buf)) > 0) {
					content.write(buf, 0, readBytes);
				}
				response = new String(content.toString("UTF-8"));
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d("", "got response from server");
			Log.d("",
					response.substring(0,
							Math.min(256, response.length())));
			JSONObject json;
			json = new JSONObject(response);
			if (responseCode == HttpURLConnection.HTTP_OK
					&& json.getBoolean("Result")) {
				tabs.add(json.getString("Tab1"));
				tabs.add(json.getString("Tab2"));
				tabs.add(json.getString("Tab3"));
				tabs.add(json.getString("Tab4"));
				tabs.add(json.getString("Tab5"));
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!result) {
			showTitleHandler.sendEmptyMessage(2);
			return;
		}
		Message m = showTitleHandler.obtainMessage();
		m.what = 1;
		m.obj = tabs;
		m.sendToTarget();
	}

	private void updateReadState() {
		Boolean result = false;
		try {
			URL url = new URL(
					ConfigHelper.getServerWebRoot(WorkPlanList.this)
							+ getResources().getString(
									R.string.server_update_work_plan_read_state_batch_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey()
							+ "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url
						.openConnection();
				conn = https;
				if (!Boolean
						.parseBoolean(getString(R.string.server_real_https))) {
					https.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				conn = (HttpURLConnection) url
						.openConnection();
			}
			conn.setConnectTimeout(1000 * Integer
					.parseInt(getString(R.string.chat_upload_connection_timeout)));
			conn
					.setReadTimeout(1000 * Integer
							.parseInt(getString(R.string.chat_upload_read_timeout)));
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn
					.setRequestProperty("Content-Type",
							"multipart/form-data; boundary=" + "+++++");

			OutputStream ds = null;
			InputStream input = null;
			String boundary = "+++++";
			String twoHyphens = "--";
			String lineEnd = "\r\n";

			String strOne = new StringBuilder()
					.append(twoHyphens)
					.append(boundary)
					.append(lineEnd)
					.append("Content-Disposition: form-data; name=\"")
					.append("updateWorkRead").append("\";").append(lineEnd)
					.append(lineEnd).append("IWantToUpdateWorkRead").toString();
			byte[] bufOne = strOne.getBytes("UTF-8");
			byte[] bufEnd = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd)
					.getBytes("UTF-8");

			String response = null;
			conn.connect();
			try {
				ds = conn.getOutputStream();
				ds.write(bufOne);
				ds.write(bufEnd);
				ds.flush();
			} finally {
				DownloadHelper.safeClose(ds);
			}
			int responseCode = conn.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: "
					+ conn.getHeaderFields());
			try {
				input = conn.getInputStream();
				ByteArrayOutputStream content = new ByteArrayOutputStream(
						Math.max(1024, conn.getContentLength()));
				byte[] buf = new byte[1024];
				int readBytes = 0;
				while ((readBytes = input.read(buf)) > 0) {
					content.write(buf, 0, readBytes);
				}
				response = new String(content.toString("UTF-8"));
			} finally {
				DownloadHelper.safeClose(input);
			}
			Log.d("", "got response from server");
			Log.d("",
					response.substring(0,
							Math.min(256, response.length())));
			JSONObject json;
			json = new JSONObject(response);
			if (responseCode == HttpURLConnection.HTTP_OK
					&& json.getBoolean("Result")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!result) {
			processHandler.sendEmptyMessage(2);
			return;
		}
		Message m = processHandler.obtainMessage();
		m.what = 1;
		m.sendToTarget();
	}

	private Handler showTitleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				try {
					switch (msg.what) {
					case 0:
						break;
					case 1:
						mTabName.addAll((ArrayList<String>) msg.obj);
						setTitleName();
						setTabUnreadCount(0);
						setTabUnreadCount(1);
						setTabUnreadCount(2);
						setTabUnreadCount(3);
						setTabUnreadCount(4);
						mainPd.dismiss();
						OfflineMsgHelper.requestMyCurrentLocation(WorkPlanList.this);
						break;
					case 2:
						mainPd.dismiss();
						Toast.makeText(WorkPlanList.this,
								"网络连接不可用，请稍后再试",
								Toast.LENGTH_LONG).show();
						break;
					}
				} catch (Exception e) {
				}
			}
			super.handleMessage(msg);
		}
	};

	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					OfflineMsgHelper.updateWorkModuleNum(WorkPlanList.this, 1, 3);
					OfflineMsgHelper.updateHomePageNum(WorkPlanList.this, 2, 3);
					finish();
					break;
				case 2:
					Toast.makeText(WorkPlanList.this,
							"网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
