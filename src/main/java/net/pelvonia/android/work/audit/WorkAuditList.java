/*
 * Shows the work-audit screen: a tab pager of list fragments, plus a title and four tab labels
 * filled with counts fetched from the server. onCreate starts getWorkTypeCount on a pool thread,
 * which POSTs a small multipart form, parses the JSON reply and reports back only through
 * showTitleHandler messages 0 (show spinner), 1 (counts loaded) and 2 (failure). The handler runs
 * on the main thread and stores the four "name#count" strings in mTabName, which setTitleName and
 * setTabUndoCount read. The page listener keeps index up to date, so the title follows the
 * selected tab.
 */
package net.pelvonia.android.work.audit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import net.pelvonia.android.adapters.WorkAuditListFragmentAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class WorkAuditList extends BaseFragmentActivity {
	/**
	 * Position of the selected pager page; setTitleName uses it to pick the entry in mTabName.
	 */
	public int index;
	/**
	 * Filled with four "name#count" entries, in tab order, when message 1 arrives; it stays empty
	 * until then, which onPageSelected checks before reading it.
	 */
	public ArrayList<String> mTabName = new ArrayList<String>();
	private TextView txtTitle, txtTab1, txtTab2, txtTab3, txtTab4;
	private ProgressDialog mainPd;

	/**
	 * Created with the activity on the main thread, so it is bound to the main looper and its
	 * cases may touch views and the dialog even though the messages are sent from the worker
	 * thread.
	 */
	private Handler showTitleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 0:
						mainPd.show();
						break;
					case 1:
						// Counts are stored before any label is drawn, and setTitleName then uses
						// whichever page was selected while loading.
						mTabName.addAll((ArrayList<String>) msg.obj);
						setTitleName();
						setTabUndoCount(0);
						setTabUndoCount(1);
						setTabUndoCount(2);
						setTabUndoCount(3);
						mainPd.dismiss();
		
						OfflineMsgHelper.requestMyCurrentLocation(WorkAuditList.this);
						break;
					case 2:
						mainPd.dismiss();
						Toast.makeText(WorkAuditList.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
						break;
				}
			}
			super.handleMessage(msg);
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workaudit_list);
		mainPd = new ProgressDialog(this);
		mainPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mainPd.setMessage("正在加载数据，请稍候...");
		// Not cancelable, so the spinner stays until message 1 or 2 dismisses it.
		mainPd.setCancelable(false);

		txtTitle = (TextView) findViewById(R.id.tv_title);
		txtTab1 = (TextView) findViewById(R.id.tv_tab1);
		txtTab2 = (TextView) findViewById(R.id.tv_tab2);
		txtTab3 = (TextView) findViewById(R.id.tv_tab3);
		txtTab4 = (TextView) findViewById(R.id.tv_tab4);
		// The network call runs off the main thread, and its result comes back only through
		// showTitleHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				getWorkTypeCount();
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WorkAuditListFragmentAdapter mAdapter = new WorkAuditListFragmentAdapter(getSupportFragmentManager(), getIntent().getIntExtra("notifyUserId", 0));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}
			public void onPageSelected(int index) {
			    WorkAuditList.this.index = index;
			    // Before the counts arrive, get(index) on the empty list would throw; the stored
			    // index is still applied later by message 1.
			    if(mTabName.size() == 0) {
			        //not load data yet
			        return;
			    }
				setTitleName();
			}
		});

		ConfigHelper.initWorkAuditParam(this);
	}
	public void setTitleName() {
		// Example: entry "X#5" splits into ["X","5"], and the title becomes "X（共5条）". An entry
		// without '#' makes data[1] throw.
		String item = mTabName.get(index);
		String[] data = item.split("#");
		txtTitle.setText(String.format("%1$s（共%2$s条）", data[0], data[1]));
	}

	public void setTabUndoCount(int tabIndex) {
		// get runs before the switch, so only indexes 0 to 3 that exist in mTabName get a label;
		// any other index throws here rather than reaching default.
		String item = mTabName.get(tabIndex);
		String[] data = item.split("#");
		switch (tabIndex) {
			case 0:
				txtTab1.setText(String.format("待办(%1$s)", data[1]));
				break;
			case 1:
				txtTab2.setText(String.format("已办(%1$s)", data[1]));
				break;
			case 2:
				txtTab3.setText(String.format("我的(%1$s)", data[1]));
				break;
			case 3:
				txtTab4.setText(String.format("全部(%1$s)", data[1]));
				break;
			default:

		}
	}

	private void getWorkTypeCount() {
		//消息取得中
		showTitleHandler.sendEmptyMessage(0);
		// Stays false unless the full success path below is reached, and it decides between
		// message 1 and message 2.
		Boolean typeCountLoaded = false;
		ArrayList<String> tabs = new ArrayList<String>();
		try {
			// The key and user id travel in the query string, while the body only names the
			// operation.
			URL url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_get_work_audit_type_count_handler) + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" +   CurrentUser.getUserId());
			HttpURLConnection httpConn;
			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				httpConn = https;
				if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
					((HttpsURLConnection) httpConn).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
			} else {
				httpConn = (HttpURLConnection) url.openConnection();
			}

			// The resource values are in seconds: a value of 30 gives 30000 ms.
			int timeout = Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000;
			httpConn.setConnectTimeout(timeout);
			timeout = Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000;
			httpConn.setReadTimeout(timeout);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setUseCaches(false);
			httpConn.setRequestMethod("POST");

			httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "+++++");

			String twoHyphens = "--";
			String boundary = "+++++";
			String lineEnd = "\r\n";
			String dataLabel = "getWorkAuditTypeCount";

			// A single form part named getWorkAuditTypeCount with a fixed value; followed by
			// endBoundaryBytes, the body is "--+++++", the header line, a blank line, the value,
			// then CRLF "--+++++--" CRLF.
			String dataFormDesc = twoHyphens + boundary + lineEnd +
					"Content-Disposition: form-data; name=\"" + dataLabel + "\";" + lineEnd +
					lineEnd +
					"IWantToGetWorkAuditTypeCount";

			byte[] dataFormDescBytes = dataFormDesc.getBytes("UTF-8");
			byte[] endBoundaryBytes = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes("UTF-8");

			OutputStream out = null;
			httpConn.connect();

			try {
				out = httpConn.getOutputStream();
				out.write(dataFormDescBytes);
				out.write(endBoundaryBytes);
				out.flush();
			} finally {
				// Closed in finally, so the stream is released even if a write fails.
				DownloadHelper.safeClose(out);
			}

			int responseCode = httpConn.getResponseCode();
			Log.d("", "response code: " + responseCode);
			Log.d("", "response headers: " + httpConn.getHeaderFields());

			InputStream is = null;
			String response = "";
			/* 用于读取HttpResponse的body */
			try {
				is = httpConn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the initial buffer is
				// never smaller than 1024 bytes. For error status codes getInputStream throws, and
				// the catch below turns that into message 2.
				ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(1024, httpConn.getContentLength()));
				int current = 0;
				byte[] ioBuff = new byte[1024];
				// read returns -1 at end of stream, which ends the loop.
				while ((current = is.read(ioBuff)) > 0) {
					buf.write(ioBuff, 0, current);
				}
				response = new String(buf.toByteArray(), "UTF-8");
			} finally {
				DownloadHelper.safeClose(is);
			}

			Log.d("", "got response from server");
			// Only the first 256 characters are logged, so long replies stay short in the log.
			int len = Math.min(256, response.length());
			Log.d("", response.substring(0, len));
			// Parsing happens before the status check, so a non-JSON body throws and counts as a
			// failure.
			JSONObject result = new JSONObject(response);

			// Only status 200 with Result true yields Tab1 to Tab4. They are added in that order
			// to match setTabUndoCount's indexes 0 to 3.
			if (responseCode == 200) {
				if (result.getBoolean("Result")) {
					tabs.add(result.getString("Tab1"));
					tabs.add(result.getString("Tab2"));
					tabs.add(result.getString("Tab3"));
					tabs.add(result.getString("Tab4"));
					typeCountLoaded = true;
				}
			}

		} catch (Exception e1) {
			// Any failure while building, sending, reading or parsing leaves typeCountLoaded
			// false.
			e1.printStackTrace();
		}

		//标题显示信息已取得
		if (!typeCountLoaded) {
			showTitleHandler.sendEmptyMessage(2);
		} else {
			// obtainMessage takes a pooled Message that already targets showTitleHandler, so
			// sendToTarget delivers it there.
			Message _msg = showTitleHandler.obtainMessage();
			_msg.what = 1;
			_msg.obj = tabs;
			_msg.sendToTarget();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and returns true, so the event is not passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
