/*
 * Shows a selectable list of leave types fetched from the server and returns the chosen one to the
 * calling activity. onCreate shows a blocking spinner and hands initLeaveTypeList to a background
 * pool. That method posts a one-field multipart form, parses the JSON reply into row maps, stores
 * them in the listleavetype field and then signals searchAttendanceListHandler. The handler,
 * running on the main thread, binds the rows to the ListView and dismisses the spinner, or shows a
 * failure toast. Tapping a row puts the leave type, plus the annual-leave figures when the row
 * carries them, into the result intent and finishes the activity.
 */
package net.pelvonia.android.leave;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.adapters.LeaveTypeListAdpter;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveTypeList extends BaseActivity {

    private static final String TAG = "LeaveTypeList";
    private ListView lsStatistical;
    /**
     * Non-cancelable spinner shown for the whole load; only the handler dismisses it, on message 1
     * or 2, which is why initLeaveTypeList sends one of them whether or not loading succeeds.
     */
    private ProgressDialog pdg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_leavetype_list);
        lsStatistical = (ListView) findViewById(R.id.app_leavetype_list_item);

        pdg = new ProgressDialog(this);
        pdg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdg.setMessage("正在加载数据，请稍候...");
        pdg.setCancelable(false);
        pdg.show();
        
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LeaveTypeList.this.finish();
            }
        });	
        
        // The network call must stay off the main thread; its results come back only through the
        // handler, so no view is touched from the pool thread.
        MainActivity.cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				initLeaveTypeList();
			}
		});
        
    }

    /**
     * Rows produced by initLeaveTypeList, written on the pool thread before message 1 is sent and
     * read by the handler when it binds the adapter. Each map has tv_leavetype and, for the
     * annual-leave row outside cloud mode, also AnnualLeave and sumSpzssz.
     */
    private List<Map<String, Object>> listleavetype;

    private void initLeaveTypeList() {
		// Set only after a 200 reply whose Result is true has been fully parsed; any exception,
		// other status or false Result leaves it false and leads to message 2.
		Boolean loadResultFlag = false;
		try {
			URL url = null;
			// The key and user id travel as query parameters, while the body carries only a fixed
			// form field.
			url = new URL(ConfigHelper.getServerWebRoot(this) + getResources().getString(R.string.server_leavetype_list_handler) + "?key="
					+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			HttpURLConnection conn = null;
			if (ConfigHelper.getUseHttps(LeaveTypeList.this)) {
				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					ToolHelper.trustAllHosts();

				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				conn = httpsConn;

				if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}

			// Allow Inputs & Outputs
			conn.setConnectTimeout(Integer.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
			// Both timeouts come from string resources in seconds and are scaled to the
			// milliseconds HttpURLConnection expects; a non-numeric resource throws and ends in
			// the failure path.
			conn.setReadTimeout(Integer.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			// Enable POST method
			conn.setRequestMethod("POST");

			String boundary = "+++++";
			// With boundary +++++ the body written below is --+++++, the Content-Disposition line
			// naming getLeavelist, a blank line, the value IWantToGetLeaveList, then CRLF
			// --+++++-- CRLF.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			// fieldBytes holds the single form field, endBytes closes the multipart body.
			byte[] fieldBytes = new StringBuilder().append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append("getLeavelist").append("\";").append("\r\n")
					.append("\r\n").append("IWantToGetLeaveList").toString().getBytes("UTF-8");
			byte[] endBytes = ("\r\n" + "--" + boundary + "--" + "\r\n").getBytes("UTF-8");

			conn.connect();

			OutputStream conStream = null;
			try {
				conStream = conn.getOutputStream();
				conStream.write(fieldBytes);
				conStream.write(endBytes);
				conStream.flush();
			} finally {
				DownloadHelper.safeClose(conStream);
			}

			// getResponseCode completes the request; for 4xx and 5xx statuses getInputStream below
			// throws, so such replies reach the catch rather than the 200 check.
			int respCode = conn.getResponseCode();
			Log.d(TAG, "response code: " + respCode);
			Log.d(TAG, "response headers: " + conn.getHeaderFields());

			String respContent = "";
			InputStream inputStream = null;
			try {
				inputStream = conn.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer starts at
				// no less than 1024 bytes; a 5000-byte reply presizes it to 5000.
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.max(1024, conn.getContentLength()));

				byte[] buffer = new byte[1024];
				int length = 0;
				// Copies the body in 1 KB chunks until read reports the end of the stream.
				while ((length = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, length);
				}

				respContent = new String(outputStream.toByteArray(), "UTF-8");
			} finally {
				DownloadHelper.safeClose(inputStream);
			}

			Log.d(TAG, "got response from server");
			// Only the first 256 characters are logged so a long reply does not flood the log; a
			// shorter one is logged whole.
			Log.d(TAG, respContent.substring(0, Math.min(256, respContent.length())));

			// Parsed before the status check, so a non-JSON body throws here and takes the failure
			// path even on a 200.
			JSONObject rslt = new JSONObject(respContent);
			// Filled as a local list and assigned to the field only after the loop completes, so a
			// parse error midway leaves the field untouched.
			List<Map<String, Object>> listleavetype = new ArrayList<Map<String, Object>>();

			if (respCode == 200) {
				if (rslt.getBoolean("Result") == true) {
					String annualleave = rslt.getString("AnnualLeave");
					JSONArray jsonArray = new JSONArray(rslt.getString("LeaveTypeList"));
					int rowCount = jsonArray.length();

					for (int i = 0; i < rowCount; i++) {
						String order = String.valueOf(i + 1);
						JSONObject obj = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						String LeaveType=obj.getString("LEAVETYPE");
						
						// Only outside cloud mode does the annual-leave row carry balance figures;
						// otherwise every row is just its type name.
						if (!ConfigHelper.getIsCloudOA(this)){
							//年假显示剩余、待审及可用天数
							if (LeaveType.equals("年假")){
								// Worked example: AnnualLeave "10" with sumSpzssz "2.5" gives the
								// long label with remaining 10, pending 2.5 and available 7.5;
								// with sumSpzssz 0 only the short label with 10 is used. The
								// values are doubles, so "2" prints as 2.0 and the available
								// figure as 8.0, and a non-numeric value throws into the failure
								// path.
								Double sumSpzssz = Double.valueOf(rslt.getString("sumSpzssz"));
								String name = LeaveType + "（剩" + annualleave + "天）";
								Double annualleaveDays = Double.valueOf(annualleave);
								if (sumSpzssz>0) {
									name = LeaveType + "(剩" + annualleave + "天,待审" + sumSpzssz + "天,可用"+(annualleaveDays-sumSpzssz)+"天)";
								}
	                            map.put("tv_leavetype", name);
	                            // Kept as raw values so the click handler can pass them on; the
	                            // label itself is only for display.
	                            map.put("AnnualLeave", annualleave);
	                            map.put("sumSpzssz", sumSpzssz);
	                        } else {
								map.put("tv_leavetype", LeaveType);
							}								
						} else {
	                         map.put("tv_leavetype", LeaveType);
						}
						
						listleavetype.add(map);
					}
							
					loadResultFlag = true;
					this.listleavetype = listleavetype;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (loadResultFlag == false) {
			// Message 2 dismisses the spinner and shows a toast, leaving the list empty.
			searchAttendanceListHandler.sendEmptyMessage(2);
			return;
		}

		Message msg = searchAttendanceListHandler.obtainMessage();
		msg.what = 1;
		msg.sendToTarget();
	}

    /**
     * Created with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper and its cases may touch views. Message 1 binds the rows; message 2
     * reports failure.
     */
    private Handler searchAttendanceListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Thread.currentThread().isInterrupted()) {
                return; // 当线程被打断后，放弃执行
            }
            switch (msg.what) {
                case 0:
                    pdg.show();
                    // falls through
                case 1:
                    // listleavetype is read here, after initLeaveTypeList assigned it and only
                    // then sent message 1.
                    lsStatistical.setAdapter(new LeaveTypeListAdpter(LeaveTypeList.this, listleavetype));
                    lsStatistical.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The cast assumes the adapter returns the HashMap rows built in
                            // initLeaveTypeList.
                            HashMap<String,Object> map = (HashMap<String,Object>) adapterView.getItemAtPosition(i);
                            // tv_leavetype is the display label, so for the annual-leave row the
                            // LeaveType extra includes the balance text.
                            String tv_leavetype = String.valueOf(map.get("tv_leavetype").toString());
                            Intent intent = new Intent();

                            // AnnualLeave and sumSpzssz are put together in initLeaveTypeList, so
                            // checking one is enough before reading both.
                            if (map.get("AnnualLeave")!=null) {
                                intent.putExtra("AnnualLeave", map.get("AnnualLeave").toString());
                                intent.putExtra("sumSpzssz", map.get("sumSpzssz").toString());
                            }
                            intent.putExtra("LeaveType",tv_leavetype);
                            // Hands RESULT_OK and the choice back to the activity that started
                            // this one, then closes.
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                    pdg.dismiss();
                    break;

                case 2:

                    pdg.dismiss();
                    Toast.makeText(LeaveTypeList.this, "加载数据失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;

            }
            super.handleMessage(msg);
        }
    };

}
