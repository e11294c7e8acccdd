/*
 * Shows the details of one schedule entry and lets the user accept it, edit it, delete it, or see
 * who it is shared with. On creation it downloads the entry in the background by the ID passed in
 * the launching Intent, and `showData` fills the views from the result. Accept, delete and
 * shared-status queries all go through `DoScheduleTask`, which posts a JSON parameter to the
 * server as a multipart form field. The task then turns an integer status into a toast, a state
 * change or the share-detail dialog. The `schedule` and `checkEntityList` fields carry state
 * between the download, the background requests and the click handlers.
 */
package net.pelvonia.android.work.schedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.businesstrip.BusinessTripInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.leave.UserLeaveInfo;
import net.pelvonia.android.overseas.UserOverSeasInfo;
import net.pelvonia.android.services.ScheduleRemindService;
import net.pelvonia.android.utilities.BaseActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every action handler here returns early while `schedule` is still null, so buttons do nothing
 * until the first download has finished.
 */
public class ScheduleInfoActivity extends BaseActivity {
	/**
	 * Holds the ID read from the launching Intent; reloads and shared-status queries use it rather
	 * than `schedule.getID()`.
	 */
	private String scheduleID;
	TextView nameText;
	TextView dateText;
	TextView timeText;
	TextView addressText;
	TextView remindText;
	TextView kindText;
	TextView shareText;
	TextView infoText;
	TextView xqText;// 查看详情
	TextView otherText;
	TextView comeText;// 共享来源
	RelativeLayout comeLayout;

	Button acceptButton;// 接受
	Button editButton;// 修改
	/**
	 * Built anew each time a shared-status query returns 2, and shown when the details text is
	 * tapped.
	 */
	Dialog chooseSkinDialog;
	View skinColorView;
	/**
	 * Set only by `showData`, so it stays null if the download failed or has not finished yet.
	 */
	private ScheduleDetail schedule;
	/**
	 * Replaced or cleared by each successful shared-status query in the background, then extended
	 * on the UI thread by `updateCheckList` before the adapter receives it.
	 */
	List<CheckEntity> checkEntityList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu3_schedule_info);

		init();
	}

	/**
	 * Binds the views and installs the click handlers, then starts the download last so the
	 * handlers already exist when `showData` runs.
	 */
	void init() {
		nameText = (TextView) findViewById(R.id.tv_name);
		dateText = (TextView) findViewById(R.id.tv_date);
		timeText = (TextView) findViewById(R.id.tv_endtime);
		remindText = (TextView) findViewById(R.id.tv_remind);
		kindText = (TextView) findViewById(R.id.tv_kind);
		addressText = (TextView) findViewById(R.id.tv_address);
		shareText = (TextView) findViewById(R.id.tv_share);
		infoText = (TextView) findViewById(R.id.tv_info);
		xqText = (TextView) findViewById(R.id.tv_xq);
		otherText = (TextView) findViewById(R.id.tv_other);
		editButton = (Button) findViewById(R.id.button_submit);
		comeLayout = (RelativeLayout) findViewById(R.id.ll_come);
		comeText = (TextView) findViewById(R.id.tv_comefrom);

		acceptButton = (Button) findViewById(R.id.bt_accept);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The accept dialog needs `schedule` for the entity it submits, so a tap before
				// loading is ignored.
				if (schedule == null)
					return;
				final Dialog acceptDialog = new Dialog(ScheduleInfoActivity.this,
						R.style.ChatPopMenuStyle);
				final View acceptView = View.inflate(ScheduleInfoActivity.this,
						R.layout.app_schedule_dialog, null);
				acceptDialog.setContentView(acceptView);
				acceptDialog.show();
				acceptView.findViewById(R.id.positiveButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								acceptDialog.dismiss();
								// The submitted status is 1 only when the radio button is checked,
								// and 0 otherwise; `onPostExecute` later branches on this value.
								int status = 0;
								if (((RadioButton) acceptView
										.findViewById(R.id.radioButton))
										.isChecked()) {
									status = 1;
								}
								new DoScheduleTask(new CheckEntity(schedule,
										status,
										(((EditText) acceptView
												.findViewById(R.id.editText2))
												.getText().toString())))
										.execute();
							}
						});
				acceptView.findViewById(R.id.negativeButton)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								acceptDialog.dismiss();
							}
						});
			}
		});
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (schedule == null)
					return;

				// Entries with `modifiable` equal to 0 cannot be edited at all; the check runs
				// before the ownership check, so these entries show the type message even to their
				// creator.
				if (schedule.modifiable == 0) {
					Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许修改！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Only the user who started the entry may edit it; anyone it was shared with only
				// gets a toast.
				if (!schedule.getStartUserId().equals(CurrentUser.getUserId())) {
					Toast.makeText(ScheduleInfoActivity.this, "共享日程只允许发起人修改！",
							Toast.LENGTH_SHORT).show();
					return;
				}

				Intent addNew = new Intent(ScheduleInfoActivity.this,
						ScheduleAddNew.class);
				// If serialising fails, the stack trace is printed and the edit screen still
				// opens, just without the "schedule" extra.
				try {
					addNew.putExtra("schedule",
							ScheduleDetail.writeObject(schedule));
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivityForResult(addNew, 1001);
			}
		});
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		final ImageButton btnMenu = (ImageButton) findViewById(R.id.right_btn);
		btnMenu.setOnTouchListener(ToolHelper.TouchDark);
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ScheduleDetailTopRightMenu itemMenu = new ScheduleDetailTopRightMenu(
						ScheduleInfoActivity.this);
				itemMenu.showAsDropDown(btnMenu);
			}
		});
		// Request code 1001 in `onActivityResult` triggers a reload with this same ID after a
		// successful edit.
		scheduleID = getIntent().getStringExtra("ScheduleID");
		new DownSchedule().execute(scheduleID);
	}

	/**
	 * Applies the same guards and launch as the edit button, as a public method that other classes
	 * can call.
	 */
	public void editSchedule() {

		if (schedule == null)
			return;

		if (schedule.modifiable == 0) {
			Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许修改！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!schedule.getStartUserId().equals(CurrentUser.getUserId())) {
			Toast.makeText(ScheduleInfoActivity.this, "共享日程只允许发起人修改！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent addNew = new Intent(ScheduleInfoActivity.this,
				ScheduleAddNew.class);
		try {
			addNew.putExtra("schedule", ScheduleDetail.writeObject(schedule));
		} catch (Exception e) {
			e.printStackTrace();
		}
		startActivityForResult(addNew, 1001);
	}

	/**
	 * Uses the same two guards as editing, with delete-specific messages, and then asks for
	 * confirmation instead of acting straight away.
	 */
	public void deleteSchedule() {
		if (schedule == null)
			return;

		if (schedule.modifiable == 0) {
			Toast.makeText(ScheduleInfoActivity.this, "此类型日程不允许删除！",
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!schedule.getStartUserId().equals(CurrentUser.getUserId())) {
			Toast.makeText(ScheduleInfoActivity.this, "共享日程请联系发起人删除！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		showDialog(ScheduleInfoActivity.this);
	}

	/**
	 * Only the positive button starts the delete task; the neutral button has no listener, so it
	 * just closes the dialog.
	 */
	private void showDialog(Context context) {// 弹出删除确认对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.icon);
		builder.setTitle("确定删除日程？");
		builder.setMessage("删除后无法恢复，请谨慎操作。");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Kind 1 builds a `{"type":"delete","id":...}` body using the loaded
						// entry's own ID.
						new DoScheduleTask(schedule.getID(), 1).execute();
					}
				});
		builder.setNeutralButton("取消", null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful edit, the entry is downloaded again to refresh the views, and
		// `RESULT_OK` is passed on to whichever activity started this one.
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			new DownSchedule().execute(scheduleID);
			setResult(RESULT_OK);
		}
	}

	/**
	 * Can run more than once, once per download, so each branch sets or hides its view explicitly
	 * instead of relying on the layout defaults.
	 */
	void showData(final ScheduleDetail schedule) {
		this.schedule = schedule;
		nameText.setText(schedule.getTitle());
		// The title becomes a link only when the attendance ID is non-empty and differs from the
		// constant compared here, and the kind is one of the three texts tested below.
		if (schedule.getAttendanceID() != null
				&& !schedule.getAttendanceID().isEmpty()
				&& !schedule.getAttendanceID().equals(
						"00000000-0000-0000-0000-000000000000")) {
			String s = schedule.getDicID();
			if (s.equals("请假") || s.equals("出差") || s.equals("外出")) {
				nameText.setTextColor(Color.BLUE);
				nameText.getPaint().setFlags(
						android.graphics.Paint.UNDERLINE_TEXT_FLAG); // 下划线
				nameText.getPaint().setAntiAlias(true);// 抗锯齿
				nameText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						// The first two kinds open their own info screens; the third kind falls
						// through to `UserOverSeasInfo`, and each screen receives the attendance
						// ID as "applicationId".
						if (schedule.getDicID().equals("请假")) {
							intent = new Intent(ScheduleInfoActivity.this,
									UserLeaveInfo.class);
						} else if (schedule.getDicID().equals("出差")) {
							intent = new Intent(ScheduleInfoActivity.this,
									BusinessTripInfo.class);
						} else {
							intent = new Intent(ScheduleInfoActivity.this,
									UserOverSeasInfo.class);
						}
						intent.putExtra("applicationId",
								schedule.getAttendanceID());
						startActivity(intent); 
					}
				});
			}
		}
		// Keeps the first ten characters of the date, so the date string must be at least that
		// long, and appends the separate time.
		dateText.setText(schedule.getDate().substring(0, 10) + " "
				+ schedule.getScheduleTime());
		// The literal text "null" is treated like a missing end time and shown as "无" (none).
		if (schedule.getEndTime() == null || schedule.getEndTime().isEmpty()
				|| schedule.getEndTime().equals("null"))
			timeText.setText("无");
		else
			timeText.setText(schedule.getEndTime());
		addressText.setText(schedule.getAddress());
		// An `isRemind` of 0 means no reminder; otherwise the remind-time text is shown with every
		// "&nbsp;" entity removed.
		if (schedule.getIsRemind() == 0)
			remindText.setText("无需提醒");
		else {
			remindText.setText(schedule.getRemindTime().replaceAll("&nbsp;", ""));
		}
		kindText.setText(schedule.getDicID());

		// When there are shared persons, a kind-2 query runs to fetch each person's response; the
		// details link stays hidden unless that query returns 2.
		if (schedule.getSharedPersons() == null
				|| schedule.getSharedPersons().equals("")
				|| schedule.getSharedPersons().toLowerCase().equals("null")) {
			shareText.setText("无");
			xqText.setVisibility(View.GONE);
		} else {
			// This query starts once per `showData` call, so every reload fetches the share status
			// again.
			new DoScheduleTask(scheduleID, 2).execute();
			shareText.setText(schedule.getSharedPersons());
		}
		infoText.setText(schedule.getInfo().equals("null") ? "无" : schedule
				.getInfo());

		// Only greys out the edit button; the click handler still performs its own `modifiable`
		// check.
		if (schedule.modifiable == 0) {
			editButton
					.setBackgroundResource(R.drawable.corner_btnsend_grey_background);
		}

		// Entries started by someone else show the "shared by" row with the employee ID.
		if (!schedule.getStartUserId().equals(CurrentUser.getUserId())) {
			comeLayout.setVisibility(View.VISIBLE);
			comeText.setText("由" + schedule.getEmployeeID() + "共享");
		} else {
			comeLayout.setVisibility(View.GONE);
		}

		// A `checkStatus` of 1 means the entry was already accepted, so the accept button is
		// disabled on load.
		if (schedule.checkStatus == 1) {
			setAcceptButtonDisable();
		}

	}

	/**
	 * Runs one of three server requests, chosen by `kind`, and maps the integer returned by
	 * `submitScheduleRequest` to UI actions on the main thread.
	 */
	class DoScheduleTask extends AsyncTask<Void, Void, Integer> {
		CheckEntity entity; // kind=0
		String id; // kind=1, kind=2
		/**
		 * 0 submits the `entity` as an accept response, 1 deletes the entry `id`, and 2 queries
		 * its shared status; any other value skips the network and yields 0.
		 */
		int kind; // kind=1删除日程

		public DoScheduleTask(CheckEntity entity) {
			this.entity = entity;
			this.kind = 0;
		}

		public DoScheduleTask(String id) {
			this.id = id;
			this.kind = 1;
		}

		public DoScheduleTask(String id, int kind) {
			this.id = id;
			this.kind = kind;
		}

		@Override
		protected Integer doInBackground(Void... param) {
			// All three kinds share one endpoint and differ only in the JSON sent in the
			// "ScheduleParam" field.
			if (kind == 0)
				return submitScheduleRequest(entity.toJson(), kind);// 接受日程
			else if (kind == 1) {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("type", "delete");
					jsonObject.put("id", id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return submitScheduleRequest(jsonObject.toString(), kind);// 删除日程
			} else if (kind == 2) {
				JSONObject jsJSONObject = new JSONObject();
				try {
					jsJSONObject.put("type", "quarry");
					jsJSONObject.put("id", id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return submitScheduleRequest(jsJSONObject.toString(), kind);// 查看日程状态
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer status) {
			// -1 means no usable network, 0 a failure of any kind, 1 a successful accept or
			// delete, and 2 a successful status query whose list is now in `checkEntityList`.
			switch (status) {
			case -1:
				Toast.makeText(ScheduleInfoActivity.this, "网络连接不可用，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(ScheduleInfoActivity.this, "服务器异常，操作失败！",
						Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(ScheduleInfoActivity.this, "操作成功！",
						Toast.LENGTH_SHORT).show();
				OfflineMsgHelper.updateHomePageNum(ScheduleInfoActivity.this,
						4, 3);
				// After an accept with status 1, the button is disabled and the status list is
				// fetched again; any other status ends the screen with `RESULT_OK` and updated
				// counters.
				if (kind == 0) {
					if (entity.checkStatus == 1) {
						setAcceptButtonDisable();
						new DoScheduleTask(scheduleID, 2).execute();
					} else {
						setResult(RESULT_OK);
						OfflineMsgHelper.updateWorkModuleNum(
								ScheduleInfoActivity.this,
								4,
								1);
						OfflineMsgHelper.updateHomePageNum(
								ScheduleInfoActivity.this,
								4,
								1);
						finish();
					}
				} else if (kind == 1) {
					OfflineMsgHelper.updateWorkModuleNum(
							ScheduleInfoActivity.this,
							4,
							3);
					OfflineMsgHelper.updateHomePageNum(
							ScheduleInfoActivity.this,
							3,
							3);
					setResult(RESULT_OK);
					ScheduleRemindService
							.restartRemindService(ScheduleInfoActivity.this);
					finish();
				}
				break;
			case 2:
				// Fills `checkEntityList` before it is given to the adapter, so shared persons
				// without a server record also appear in the dialog.
				updateCheckList();
				chooseSkinDialog = new Dialog(ScheduleInfoActivity.this,
						R.style.ChatPopMenuStyle);
				skinColorView = View.inflate(ScheduleInfoActivity.this,
						R.layout.app_schedule_check_dialog, null);
				chooseSkinDialog.setContentView(skinColorView);
				((ListView) skinColorView.findViewById(R.id.listView))
						.setAdapter(new ScheduleCheckAdapter(
								ScheduleInfoActivity.this,
								R.layout.app_schedule_check_item,
								checkEntityList));
				xqText.setVisibility(View.VISIBLE);
				// The dialog's button listeners are set on every tap; both buttons only dismiss
				// it.
				xqText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						chooseSkinDialog.show();
						skinColorView.findViewById(R.id.positiveButton)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												chooseSkinDialog.dismiss();
											}
										});
						skinColorView.findViewById(R.id.negativeButton)
								.setOnClickListener(
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												chooseSkinDialog.dismiss();
											}
										});
					}
				});
				break;
			}
		}

		/**
		 * Adds an entry, built from the name alone, for each shared person whose ID is not among
		 * the employee IDs the server returned.
		 */
		private void updateCheckList() {
			try {
				List<String> checkList = new ArrayList<String>();
				for (CheckEntity entity : checkEntityList) {
					checkList.add(String.valueOf(entity.employeeID));
				}
				// Relies on the ID list and the name list having the same order and length; for
				// example, IDs "a,b" with names "X,Y" and a server entry only for "a" adds just Y.
				String[] ids = schedule.getSharedPersonIDs().split(",");
				String[] persons = schedule.getSharedPersons().split(",");
				for (int i = 0; i < ids.length; i++) {
					if (!checkList.contains(ids[i])) {
						CheckEntity entity = new CheckEntity(persons[i]);
						checkEntityList.add(entity);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Downloads the entry off the main thread; a null result leaves the screen as it was.
	 */
	class DownSchedule extends AsyncTask<String, Void, ScheduleDetail> {
		protected void onPreExecute() {

		}

		@Override
		protected ScheduleDetail doInBackground(String... param) {
			return downSchedule(param[0]);
		}

		@Override
		protected void onPostExecute(ScheduleDetail schedule) {
			if (schedule != null) {
				showData(schedule);
			}
		}
	}

	/**
	 * Returns null when there is no active network, when the network type is not one of the three
	 * accepted types, or on any exception, non-200 status or false "Result".
	 */
	ScheduleDetail downSchedule(String id) {
		ScheduleDetail schedule = null;
		ConnectivityManager cm = null;
		cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null)
			return null;

		String typeName = ni.getTypeName();
		String boundary = "+++++";

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		// The type name is lowercased before comparing, so a type reported as "WIFI" matches,
		// while any other type skips the request.
		if (ni.isConnected() && (typeName.toLowerCase().equals("wifi")
				|| typeName.toLowerCase().equals("mobile") || typeName.toLowerCase()
					.equals("cellular"))) { // wifi, gprs, cellular
			try {
				String uploadUrl;
				uploadUrl = ConfigHelper.getServerWebRoot(ScheduleInfoActivity.this)
						+ getString(R.string.server_down_schedule_detail_handler)
						+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
						+ "&uid=" + CurrentUser.getUserId();

				URL url = new URL(uploadUrl);
				if (ConfigHelper
						.getUseHttps(ScheduleInfoActivity.this)) {
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						ToolHelper.trustAllHosts();
					HttpsURLConnection httpsConn = (HttpsURLConnection) url
							.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					conn = (HttpURLConnection) httpsConn;
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				// The resource values are whole seconds multiplied into milliseconds, so "30"
				// gives 30000 ms; a non-numeric value throws and ends in the catch.
				conn.setConnectTimeout(Integer.parseInt(this
						.getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(this
						.getString(R.string.chat_upload_read_timeout)) * 1000);

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				// With the fixed boundary, the body sent is "--+++++", CRLF, the
				// Content-Disposition line, a blank line, the JSON, and then the closing
				// "--+++++--".
				StringBuilder scheduleBuilder = new StringBuilder();
				scheduleBuilder.append("--");
				scheduleBuilder.append(boundary);
				scheduleBuilder.append("\r\n");
				scheduleBuilder
						.append("Content-Disposition: form-data; name=\"downScheduleDetail\";");
				scheduleBuilder.append("\r\n\r\n");
				scheduleBuilder.append(getScheduleParam(id));

				byte[] bodyBytesSchedule = scheduleBuilder.toString().getBytes(
						"UTF-8");
				byte[] endBoundary = ("\r\n--" + boundary + "--\r\n")
						.getBytes("UTF-8");

				conn.connect();

				try {
					os = conn.getOutputStream();
					os.write(bodyBytesSchedule);
					os.write(endBoundary); // Should be last one to send.
					os.flush();
				} finally {
					DownloadHelper.safeClose(os);
				}

				// Reading the response code first lets a non-200 status be seen, though
				// `getInputStream` still throws on error statuses and control then lands in the
				// catch.
				int httpRetCode = conn.getResponseCode();

				String result;
				try {
					is = conn.getInputStream();
					// An unknown length of -1 makes the initial buffer 1024 bytes, and it grows as
					// needed while the loop reads until `read` returns -1.
					ByteArrayOutputStream bao = new ByteArrayOutputStream(Math.max(
							1024, conn.getContentLength()));
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) > 0) {
						bao.write(buffer, 0, len);
					}

					result = bao.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(is);
				}

				// The body must be valid JSON even when the status is not 200; a parse error is
				// caught and the method returns null.
				JSONObject recvJson = new JSONObject(result);
				if (httpRetCode == HttpURLConnection.HTTP_OK
						&& recvJson.getBoolean("Result")) {
					schedule = new ScheduleDetail(recvJson
							.getJSONObject("ScheduleDetail"),
							getString(R.string.server_web_root));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return schedule;
	}

	/**
	 * Wraps the ID as `{"ScheduleID":...}`; on a JSON error it returns an empty string, which is
	 * then posted as an empty field value.
	 */
	private String getScheduleParam(String ID) {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("ScheduleID", ID);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "";
		}
		return jsonObject.toString();
	}

	/**
	 * Replaces the click listener with an empty one instead of disabling the view, so the button
	 * still takes taps but does nothing.
	 */
	private void setAcceptButtonDisable() {
		acceptButton.setText("已接受");
		acceptButton.setBackgroundColor(Color.GRAY);
		acceptButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
					}
				});
	}

	/**
	 * Uses the same transport as `downSchedule` but a different handler resource and form field
	 * name, and returns a status code instead of an object.
	 */
	int submitScheduleRequest(String param, int kind) {

		ConnectivityManager cm = null;
		cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// -1 covers both a missing network and, at the end of the method, a connected network of
		// an unaccepted type.
		if (ni == null)
			return -1;

		String typeName = ni.getTypeName();
		String boundary = "+++++";

		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		if (ni.isConnected() && (typeName.toLowerCase().equals("wifi")
				|| typeName.toLowerCase().equals("mobile") || typeName.toLowerCase()
					.equals("cellular"))) { // wifi, gprs, cellular
			try {
				String uploadUrl;

				uploadUrl = ConfigHelper.getServerWebRoot(ScheduleInfoActivity.this)
						+ getString(R.string.server_down_schedule_other_handler)
						+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
						+ "&uid=" + CurrentUser.getUserId();

				URL url = new URL(uploadUrl);
				if (ConfigHelper
						.getUseHttps(ScheduleInfoActivity.this)) {
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						ToolHelper.trustAllHosts();
					HttpsURLConnection httpsConn = (HttpsURLConnection) url
							.openConnection();
					if (!Boolean.parseBoolean(getString(R.string.server_real_https)))
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					conn = (HttpURLConnection) httpsConn;
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}

				conn.setConnectTimeout(Integer.parseInt(this
						.getString(R.string.chat_upload_connection_timeout)) * 1000);
				conn.setReadTimeout(Integer.parseInt(this
						.getString(R.string.chat_upload_read_timeout)) * 1000);

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");

				conn.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=" + boundary);

				StringBuilder scheduleBuilder = new StringBuilder();
				scheduleBuilder.append("--");
				scheduleBuilder.append(boundary);
				scheduleBuilder.append("\r\n");
				scheduleBuilder
						.append("Content-Disposition: form-data; name=\"ScheduleParam\";");
				scheduleBuilder.append("\r\n\r\n");
				scheduleBuilder.append(param);

				byte[] bodyBytesSchedule = scheduleBuilder.toString().getBytes(
						"UTF-8");

				byte[] endBoundary = ("\r\n--" + boundary + "--\r\n")
						.getBytes("UTF-8");

				conn.connect();

				try {
					os = conn.getOutputStream();
					os.write(bodyBytesSchedule);
					os.write(endBoundary); // Should be last one to send.
					os.flush();
				} finally {
					DownloadHelper.safeClose(os);
				}

				int httpRetCode = conn.getResponseCode();

				String result;
				try {
					is = conn.getInputStream();
					ByteArrayOutputStream bao = new ByteArrayOutputStream(Math.max(
							1024, conn.getContentLength()));
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) > 0) {
						bao.write(buffer, 0, len);
					}

					result = bao.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(is);
				}

				// A parse error here jumps to the outer catch and gives 0, so the body must be
				// JSON for any result other than failure.
				JSONObject recvJson = new JSONObject(result);

				if (httpRetCode != HttpURLConnection.HTTP_OK)
					return 0;
				if (!recvJson.getBoolean("Result"))
					return 0;
				// Accept and delete need nothing from the body beyond "Result" being true.
				if (kind == 1 || kind == 0) { // 删除日程或者接受指派日程，直接返回;
					return 1;
				} else if (kind == 2) { // 共享日程状态查询
					try {
						// Runs on the background thread, and the list is reused across queries; 2
						// is returned even if reading the array fails, so the dialog may show a
						// partial or empty list.
						if (checkEntityList == null)
							checkEntityList = new ArrayList<CheckEntity>();
						else
							checkEntityList.clear();
						JSONArray arry = recvJson
								.getJSONArray("ScheduleCheckEntityList");
						for (int i = 0; i < arry.length(); i++) {
							CheckEntity checkEntity = new CheckEntity(
									arry.getJSONObject(i),
									getString(R.string.server_web_root));
							checkEntityList.add(checkEntity);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return 2;
				} else {
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		return -1;
	}
}
