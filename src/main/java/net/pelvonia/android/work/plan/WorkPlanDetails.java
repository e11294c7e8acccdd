/*
 * Shows one work plan, named by the "planId" intent extra, in a ViewPager of fragments with a tab
 * indicator, and lets the user complete it, edit it or send a reminder for it. Each server call
 * runs on MainActivity.cachedThreadPool, POSTs a fixed one-field multipart form to a handler URL
 * carrying the plan id, and reports back through processHandler with a code: 1 read state updated,
 * 2 failure, 3 completed, 4 reminder sent. The code assumes the adapter's first fragment is a
 * WorkPlanDetailsFragment and the second a WorkPlanAttachFragment, and reads their public fields
 * directly. Back navigation is held up while the attachment fragment reports an upload in
 * progress.
 */
package net.pelvonia.android.work.plan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.viewpagerindicator.TabPageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.WorkPlanDetailsFragmentAdapter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.WorkPlanDetailsItem;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseFragmentActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONObject;

public class WorkPlanDetails extends BaseFragmentActivity {

	/**
	 * Starts hidden in onCreate; a successful completion (message 3) hides it again before the
	 * screen closes.
	 */
	private Button btnOk;

	/**
	 * Read on worker threads to check the active network before a completion or reminder request.
	 */
	private ConnectivityManager sockMan;
	/**
	 * Appended to every request URL as pid and passed to the adapter and the editor; a missing
	 * extra leaves it null, which string concatenation turns into "pid=null".
	 */
	private String planId;

	private Button btnEdit;

	// 当前选中tab
	private int currentSelectTabindex;
	/**
	 * Copied from the first fragment just before a completion or reminder; when that copy is null,
	 * no request is sent and a "record lost" toast is shown instead.
	 */
	private WorkPlanDetailsItem currentWorkPlanEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_workplan_data_details);

		sockMan = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		planId = this.getIntent().getStringExtra("planId");

		// Defaults to false; each onCreate that sees the flag set sends the read-state request
		// again.
		boolean needUpdateRead = this.getIntent().getBooleanExtra("needUpdateRead", false);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the attachment fragment being at index 1 of the manager's list;
				// another type there fails the cast and a shorter list throws.
				List<Fragment> fragmentList = WorkPlanDetails.this.getSupportFragmentManager().getFragments();
				final WorkPlanAttachFragment attachFragment = (WorkPlanAttachFragment) fragmentList.get(1);
				if (attachFragment.isUploading) {
					confirmCancelUploadFile(attachFragment);
				} else {
					// Same exit path as the hardware back key in onKeyDown, so both must be
					// changed together.
					WorkPlanDetails.this.setResult(RESULT_CANCELED);
					WorkPlanDetails.this.finish();
				}
			}
		});

		btnOk = (Button) this.findViewById(R.id.btn_ok);
		btnOk.setVisibility(View.GONE);
		btnOk.setOnTouchListener(ToolHelper.TouchDark);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks the user to confirm completing the plan; only the positive button starts
				// the request.
				AlertDialog.Builder builder = new AlertDialog.Builder(WorkPlanDetails.this);
				builder.setIcon(R.drawable.question);
				builder.setTitle("问题");
				builder.setMessage("是否确定办结此工作计划？");
				builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entity is read when the user confirms, so it reflects whatever the
						// details fragment has loaded by then.
						List<Fragment> fragmentList = WorkPlanDetails.this.getSupportFragmentManager().getFragments();
						WorkPlanDetailsFragment fragment = (WorkPlanDetailsFragment) fragmentList.get(0);
						currentWorkPlanEntity = fragment.currentWorkPlanEntity;
						if (currentWorkPlanEntity != null) {
							completeWorkPlan();
						} else {
							Toast.makeText(WorkPlanDetails.this, "记录丢失", Toast.LENGTH_LONG).show();
						}
					}
				});
				builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});

		btnEdit = (Button) this.findViewById(R.id.btn_edit);
		btnEdit.setVisibility(View.GONE);
		btnEdit.setOnTouchListener(ToolHelper.TouchDark);
		btnEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WorkPlanDetails.this, WorkPlanEdit.class);
				intent.putExtra("planId", planId);
				// Request code 1001 is the one onActivityResult checks to close this screen after
				// a saved edit.
				WorkPlanDetails.this.startActivityForResult(intent, 1001);
			}
		});

		final WorkPlanDetailsFragmentAdapter adapter = new WorkPlanDetailsFragmentAdapter(getSupportFragmentManager(), planId);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);

		indicator.setViewPager(pager);

		// Read-state reporting goes straight to the pool without the network-type check used for
		// completion and reminders; a failure still ends as message 2.
		if (needUpdateRead) {
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {
					updateReadState();
				}
			});
		}

		// Registered on the indicator, which was bound to the pager above; only the selected
		// position is kept.
		indicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentSelectTabindex = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit closes this screen, passing RESULT_OK on to its own caller; a
		// canceled edit leaves it open.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	// 办结工作计划
	private void completeWorkPlan() {
		// Network I/O must stay off the main thread, so the check and the request both run on the
		// pool and report back through processHandler.
		MainActivity.cachedThreadPool.execute(new Runnable() {
			public void run() {

				NetworkInfo aNet = sockMan.getActiveNetworkInfo();
				if (aNet == null) {
					processHandler.sendEmptyMessage(2);
					return;
				}

				// The type name is lowercased before comparing, so "WIFI" matches "wifi"; any
				// other type, such as "ETHERNET", ends as message 2 without a request.
				String netType = aNet.getTypeName();

				if (aNet != null && aNet.isConnected()
						&& (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {

					completeWorkPlanToServer();

				} else {
					processHandler.sendEmptyMessage(2);
				}
			}
		});
	}

	// 向服务器提交办结工作计划
	private void completeWorkPlanToServer() {
		// Pieces of a single-part multipart body; the boundary here must match the one sent in the
		// Content-Type header.
		final String end = "\r\n";
		final String twoHyphens = "--";
		final String boundary = "+++++";

		Boolean isSuccess = false;
		URL url = null;
		HttpURLConnection connection = null;

		try {
			// The action is chosen by the handler path from resources; the plan is named only in
			// the query string, while the form field carries a fixed marker.
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_complete_work_plan_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pid=" + planId);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				connection = httpsConn;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			// Resource values are seconds, so a value of "30" gives a 30000 ms timeout; a
			// non-numeric value throws and ends as message 2.
			connection.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000); // in
			connection.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000); // milliseconds
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			StringBuilder beforeBody = new StringBuilder();

			// The full body is "--+++++\r\nContent-Disposition: form-data;
			// name=\"completeWorkPlan\";\r\n\r\nIWantToCompleteWorkPlan" followed by the closing
			// "\r\n--+++++--\r\n".
			beforeBody.append(twoHyphens).append(boundary).append(end);
			beforeBody.append(String.format("Content-Disposition: form-data; name=\"%s\";", "completeWorkPlan")).append(end);
			beforeBody.append(end);
			beforeBody.append("IWantToCompleteWorkPlan");

			byte[] beforeContent = beforeBody.toString().getBytes("UTF-8");
			byte[] afterContent = (end + twoHyphens + boundary + twoHyphens + end).getBytes("UTF-8");

			connection.connect();

			OutputStream outputStream = null;
			InputStream inputStream = null;

			// The request stream is written and closed before getResponseCode, which waits for the
			// server's reply.
			try {
				outputStream = connection.getOutputStream();

				outputStream.write(beforeContent);
				outputStream.write(afterContent);
				outputStream.flush();
			} finally {
				DownloadHelper.safeClose(outputStream);
			}

			String responseString = null;

			int code = connection.getResponseCode();

			Log.d("", "response code: " + code);
			Log.d("", "response headers: " + connection.getHeaderFields());

			// If the server answers with an error status, getInputStream throws, the catch below
			// runs and the result stays false.
			try {
				inputStream = connection.getInputStream();

				// getContentLength is -1 when the length is unknown, so the buffer starts at 1024
				// bytes; a declared length of 5000 starts it at 5000.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
				byte[] buf = new byte[1024];
				int read;
				// read returns -1 at end of stream, which ends the loop; the 1024-byte buffer
				// means it never returns 0 here.
				while ((read = inputStream.read(buf)) > 0)
					baos.write(buf, 0, read);
				responseString = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d("", "got response from server");
			Log.d("", responseString.substring(0, Math.min(256, responseString.length())));

			JSONObject resultJson = new JSONObject(responseString);
			// Both must hold: a 200 whose JSON has Result false, or a 500 with Result true, counts
			// as failure; a missing Result key or non-JSON body throws and also fails.
			isSuccess = code == 200 && resultJson.getBoolean("Result");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Every failure, whether network, HTTP or parse, is reported as message 2, and success as
		// message 3, which closes the screen.
		if (!isSuccess) {
			processHandler.sendEmptyMessage(2);
		} else {
			Message msg = processHandler.obtainMessage();
			msg.what = 3;
			msg.sendToTarget();
		}
	}

	// 更新已读参数
	private void updateReadState() {
		final String end = "\r\n";
		final String twoHyphens = "--";
		final String boundary = "+++++";

		Boolean isSuccess = false;
		URL url = null;
		HttpURLConnection connection = null;

		try {
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_update_work_plan_read_state_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pid=" + planId);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				connection = httpsConn;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			connection.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000); // in
			connection.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000); // milliseconds
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			StringBuilder beforeBody = new StringBuilder();

			beforeBody.append(twoHyphens).append(boundary).append(end);
			beforeBody.append(String.format("Content-Disposition: form-data; name=\"%s\";", "updateWorkRead")).append(end);
			beforeBody.append(end);
			beforeBody.append("IWantToUpdateWorkRead");

			byte[] beforeContent = beforeBody.toString().getBytes("UTF-8");
			byte[] afterContent = (end + twoHyphens + boundary + twoHyphens + end).getBytes("UTF-8");

			connection.connect();

			OutputStream outputStream = null;
			InputStream inputStream = null;

			try {
				outputStream = connection.getOutputStream();

				outputStream.write(beforeContent);
				outputStream.write(afterContent);
				outputStream.flush();
			} finally {
				DownloadHelper.safeClose(outputStream);
			}

			String responseString = null;

			int code = connection.getResponseCode();

			Log.d("", "response code: " + code);
			Log.d("", "response headers: " + connection.getHeaderFields());

			try {
				inputStream = connection.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
				byte[] buf = new byte[1024];
				int read;
				while ((read = inputStream.read(buf)) > 0)
					baos.write(buf, 0, read);
				responseString = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d("", "got response from server");
			Log.d("", responseString.substring(0, Math.min(256, responseString.length())));

			JSONObject resultJson = new JSONObject(responseString);
			isSuccess = code == 200 && resultJson.getBoolean("Result");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!isSuccess) {
			processHandler.sendEmptyMessage(2);
		} else {
			Message msg = processHandler.obtainMessage();
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * Reads the first fragment on the calling thread and shows its toast there, so it must be
	 * called on the main thread; the network check and request then run on the pool as in
	 * completeWorkPlan.
	 */
	protected void changeRemindState() {
		List<Fragment> fragmentList = WorkPlanDetails.this.getSupportFragmentManager().getFragments();
		WorkPlanDetailsFragment fragment = (WorkPlanDetailsFragment) fragmentList.get(0);
		currentWorkPlanEntity = fragment.currentWorkPlanEntity;
		if (currentWorkPlanEntity != null) {
			MainActivity.cachedThreadPool.execute(new Runnable() {
				public void run() {

					NetworkInfo aNet = sockMan.getActiveNetworkInfo();
					if (aNet == null) {
						processHandler.sendEmptyMessage(2);
						return;
					}

					String netType = aNet.getTypeName();

					if (aNet != null && aNet.isConnected()
							&& (netType.toLowerCase().equals("wifi") || netType.toLowerCase().equals("mobile") || netType.toLowerCase().equals("cellular"))) {

						changeRemindStateToServer();

					} else {
						processHandler.sendEmptyMessage(2);
					}
				}
			});
		} else {
			Toast.makeText(WorkPlanDetails.this, "记录丢失", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same request shape as completeWorkPlanToServer, with the remind handler path and the
	 * remindWorkPlan field; success is message 4, which only shows a toast and keeps the screen
	 * open.
	 */
	private void changeRemindStateToServer() {
		final String end = "\r\n";
		final String twoHyphens = "--";
		final String boundary = "+++++";

		Boolean isSuccess = false;
		URL url = null;
		HttpURLConnection connection = null;

		try {
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_remind_work_plan_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId() + "&pid=" + planId);

			if (ConfigHelper.getUseHttps(this)) {
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(this.getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				connection = httpsConn;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}

			connection.setConnectTimeout(Integer.parseInt(this.getString(R.string.chat_upload_connection_timeout)) * 1000); // in
			connection.setReadTimeout(Integer.parseInt(this.getString(R.string.chat_upload_read_timeout)) * 1000); // milliseconds
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			StringBuilder beforeBody = new StringBuilder();

			beforeBody.append(twoHyphens).append(boundary).append(end);
			beforeBody.append(String.format("Content-Disposition: form-data; name=\"%s\";", "remindWorkPlan")).append(end);
			beforeBody.append(end);
			beforeBody.append("IWantToRemindWorkPlan");

			byte[] beforeContent = beforeBody.toString().getBytes("UTF-8");
			byte[] afterContent = (end + twoHyphens + boundary + twoHyphens + end).getBytes("UTF-8");

			connection.connect();

			OutputStream outputStream = null;
			InputStream inputStream = null;

			try {
				outputStream = connection.getOutputStream();

				outputStream.write(beforeContent);
				outputStream.write(afterContent);
				outputStream.flush();
			} finally {
				DownloadHelper.safeClose(outputStream);
			}

			String responseString = null;

			int code = connection.getResponseCode();

			Log.d("", "response code: " + code);
			Log.d("", "response headers: " + connection.getHeaderFields());

			try {
				inputStream = connection.getInputStream();

				ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));
				byte[] buf = new byte[1024];
				int read;
				while ((read = inputStream.read(buf)) > 0)
					baos.write(buf, 0, read);
				responseString = baos.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d("", "got response from server");
			Log.d("", responseString.substring(0, Math.min(256, responseString.length())));

			JSONObject resultJson = new JSONObject(responseString);
			isSuccess = code == 200 && resultJson.getBoolean("Result");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!isSuccess) {
			processHandler.sendEmptyMessage(2);
		} else {
			Message msg = processHandler.obtainMessage();
			msg.what = 4;
			msg.sendToTarget();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key in both branches so the default handling never finishes the
		// activity on its own.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			List<Fragment> fragmentList = WorkPlanDetails.this.getSupportFragmentManager().getFragments();
			final WorkPlanAttachFragment attachFragment = (WorkPlanAttachFragment) fragmentList.get(1);
			if (attachFragment.isUploading) {
				confirmCancelUploadFile(attachFragment);
				return true;
			} else {
				this.setResult(RESULT_CANCELED);
				this.finish();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirming does not close the screen: it only flags the attachment fragment to stop, and a
	 * later back press finishes once isUploading is false.
	 */
	private void confirmCancelUploadFile(final WorkPlanAttachFragment attachFragment) {
		AlertDialog.Builder builder = new AlertDialog.Builder(WorkPlanDetails.this);
		builder.setIcon(R.drawable.question);
		builder.setTitle("询问");
		builder.setMessage("是否确定放弃上传所选附件？");
		builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// isUploading is cleared here, not by the fragment, so the next back press skips
				// this dialog even if the upload has not yet stopped.
				attachFragment.isUploading = false;
				attachFragment.cancleUpload = true;
			}
		});
		builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Created as a field with the no-argument constructor while the activity is built on the main
	 * thread, so messages from pool threads are handled there and may touch views.
	 */
	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message is skipped only if the main thread is flagged as interrupted; otherwise
			// each code is handled once.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					// Runs only after the server accepted the read-state update; the screen stays
					// open.
					OfflineMsgHelper.updateWorkModuleNum(WorkPlanDetails.this, 1, 1);
					OfflineMsgHelper.updateHomePageNum(WorkPlanDetails.this, 2, 1);
					break;
				case 2:
					// Shown for every failure, including server rejections and unreadable replies,
					// not only when there is no network.
					Toast.makeText(WorkPlanDetails.this, "网络连接不可用，请稍后再试", Toast.LENGTH_LONG).show();
					break;
				case 3:
					// Completion succeeded: the button is hidden, RESULT_OK goes to the caller and
					// the screen closes.
					btnOk.setVisibility(View.GONE);
					Toast.makeText(WorkPlanDetails.this, "操作成功", Toast.LENGTH_LONG).show();
					WorkPlanDetails.this.setResult(RESULT_OK);
					WorkPlanDetails.this.finish();
					break;
				case 4:
					// Reminder succeeded; unlike completion, no result is set and the screen stays
					// open.
					Toast.makeText(WorkPlanDetails.this, "操作成功", Toast.LENGTH_LONG).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
}
