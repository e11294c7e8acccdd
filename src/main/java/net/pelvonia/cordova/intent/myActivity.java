/*
 * A Cordova plugin that lets web pages open native activities, download or open audit attachments,
 * pick people, post a work form to the server, send work notifications and fire chat broadcasts,
 * all dispatched by action name in execute. Each action that answers later first sends a kept
 * NO_RESULT so the JavaScript callback stays open. Activity results come back through
 * onActivityResult, which uses request codes 1001 and 1003 to tell them apart. The form upload
 * runs on a pool thread and posts its outcome to a Handler, which builds the JSON reply.
 */
package net.pelvonia.cordova.intent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.audit.ChooseSendWorkPerson;
import net.pelvonia.oa.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myActivity extends CordovaPlugin {
	private static final String TAG = "callActivity";

	/**
	 * Set only by callActivity and chooseSendWorkPerson, and read by onActivityResult, so a result
	 * is delivered to the callback of whichever of those two actions ran last.
	 */
	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("callActivity")) {
			this.callbackContext = callbackContext;
			try {
				// 新线程，等待响应结果
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						try {

							// args[0] must be a fully qualified activity class name; if it can't
							// be loaded, the JavaScript error callback gets the
							// ClassNotFoundException message.
							Intent intent = new Intent().setClass(cordova.getActivity(), Class.forName(args.getString(0)));

							// 需要自动登录时，传递离线消息
							if (ConfigHelper.getNeedAutoLogin(cordova.getActivity().getApplicationContext())) {
								if (MainActivity.offlineChatEntity != null) {
									Bundle bundle = new Bundle();
									bundle.putSerializable("receiveOfflineMessageEntity", MainActivity.offlineChatEntity);
									intent.putExtras(bundle);
								}
								// Cleared even when no entity was attached, and the auto-login
								// flag is reset, so the offline message is handed to at most one
								// launched activity.
								MainActivity.offlineChatEntity = null;
								ConfigHelper.setNeedAutoLogin(cordova.getActivity().getApplicationContext(), false);
							}
							// Request code 1001 is what onActivityResult matches to return the
							// "returnValue" extra.
							cordova.startActivityForResult(myActivity.this, intent, 1001);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						}

					}
				});
				// The kept NO_RESULT holds the JavaScript callback open until onActivityResult
				// answers it.
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("downloadWorkAuditAttach")) {
			try {
				// args[1] is the local file path and args[2] is passed with the file to both
				// ToolHelper.openFile and the download helper; an existing file is opened without
				// downloading.
				File file = new File(args.getString(1));
				if (file.exists()) {
					ToolHelper.openFile(cordova.getActivity(), file, args.getString(2));
				} else {
					// args[0] is a path relative to the server web root, and the text after its
					// last slash is the file name, e.g. "files/a/b.pdf" gives "b.pdf"; with no
					// slash, lastIndexOf gives -1, so the whole string is used.
					DownloadHelper.DownloadWorkAuditAttach(cordova.getActivity(), ConfigHelper.getServerWebRoot(cordova.getActivity()) + args.getString(0),
							args.getString(0).substring(args.getString(0).lastIndexOf("/") + 1), "附件下载", args.getString(2), callbackContext);
				}
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("chooseSendWorkPerson")) {
			// This overwrites the callback of any earlier callActivity still waiting for its
			// result.
			this.callbackContext = callbackContext;
			try {
				// 新线程，等待响应结果
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						Intent intent = new Intent(cordova.getActivity(), ChooseSendWorkPerson.class);
						try {
							// args[0], args[1] and args[2] map to checkPerson, limitGroupId and
							// stepType; the chosen people come back under request code 1003.
							intent.putExtra("limitPerson", "");
							intent.putExtra("checkPerson", args.getString(0));
							intent.putExtra("limitGroupId", args.getString(1));
							intent.putExtra("stepType", args.getString(2));
							cordova.startActivityForResult(myActivity.this, intent, 1003);
						} catch (JSONException e) {
							e.printStackTrace();
							callbackContext.error(e.getMessage());
						}
					}
				});
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("saveWorkForm")) {
			try {
				// The argument is read on the calling thread, so a missing argument makes execute
				// return false before any upload starts.
				final String param = args.getString(0);

				// 新线程，等待响应结果
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						saveWorkFormDataToServer(param, callbackContext);
					}
				});
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("sendWorkNotify")) {
			try {
				final String param = args.getString(0);
				final String workId = args.getString(1);
				final boolean isSendNotify = args.getBoolean(2);
				// 新线程，等待响应结果
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {

						// A workId without "#" sends a fixed notice, e.g. "42" gives
						// "ReceiveWorkAuditTask#42#<uid>#…"; "42#text" splits into id "42" and the
						// text "text", and is sent only when the target in param is not the
						// current user.
						if (isSendNotify) {
							if (!workId.contains("#")) {
								String notifyMsg = "[" + CurrentUser.getUserRealName() + "]发送了工作审批给您。";
								OfflineMsgHelper.sendCmdBroadCast(cordova.getActivity(), param, "ReceiveWorkAuditTask#" + workId + "#" + CurrentUser.getUserId() + "#" + notifyMsg);// 发送通知消息
							} else if (!param.equals(CurrentUser.getUserId())) {
								String[] workArray = workId.split("#");
								String notifyMsg = "[" + CurrentUser.getUserRealName() + "]" + workArray[1];
								OfflineMsgHelper.sendCmdBroadCast(cordova.getActivity(), param, "ReceiveWorkAuditTask#" + workArray[0] + "#" + CurrentUser.getUserId() + "#" + notifyMsg);// 发送通知消息
							}
						}

						// The counters are updated whether or not a notification was sent, and
						// then the host activity is finished with RESULT_OK.
						OfflineMsgHelper.updateWorkModuleNum(cordova.getActivity(), 3, 1);
						OfflineMsgHelper.updateHomePageNum(cordova.getActivity(), 3, 1);
						cordova.getActivity().setResult(Activity.RESULT_OK);
						cordova.getActivity().finish();
					}
				});

				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("addWorkSuccess")) {
			try {

				// The NO_RESULT is sent before args[0] is read, so a missing workId still makes
				// execute return false after the callback has been kept.
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);

				final String workId = args.getString(0);
				// 新线程，等待响应结果
				cordova.getThreadPool().execute(new Runnable() {
					public void run() {
						// 保存上一步的信息，返回时获取
						Intent intent = new Intent();
						// The caller of the host activity reads workId from the result intent.
						intent.putExtra("workId", workId);
						cordova.getActivity().setResult(Activity.RESULT_OK, intent);
						cordova.getActivity().finish();
					}
				});

			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("sendJoinTeamBroadcast")) {
			try {
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
				// The broadcast carries no extras; receivers act on the action alone.
				Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION);
				cordova.getActivity().sendBroadcast(intent);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		} else if (action.equals("sendOnlineUserResultBroadcast")) {
			try {
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
				Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION);
				// args[0] is passed through unchanged as the onlineUserIds string.
				intent.putExtra("onlineUserIds", args.getString(0));
				cordova.getActivity().sendBroadcast(intent);
			} catch (Exception e) {
				Toast.makeText(cordova.getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Created with no looper argument, so messages run on the looper of the thread that built this
	 * plugin, not on the pool thread doing the upload.
	 */
	private Handler submitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				JSONObject json = new JSONObject();
				try {
					switch (msg.what) {
					case 1:
						json.put("success", true);
						break;
					case 2:
						json.put("errorInfo", msg.getData().getString("errorInfo"));
						json.put("success", false);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((CallbackContext) msg.obj).success(json);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds a one-field multipart POST, reads the JSON reply and reports through submitHandler,
	 * never calling the callback directly.
	 */
	private void saveWorkFormDataToServer(String saveWorkFormParam, CallbackContext callbackContext) {

		InputStream responseStream = null;
		HttpURLConnection connection = null;
		boolean UpdateResult = false;
		String ErrorMsg = "";

		try {
			// The access key and current user id travel in the query string; the form data is sent
			// in the body.
			URL connectURL = new URL(ConfigHelper.getServerWebRoot(cordova.getActivity()) + cordova.getActivity().getResources().getString(R.string.server_save_work_form_data_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
			// When the server_real_https resource does not parse as true, ToolHelper.trustAllHosts
			// and DO_NOT_VERIFY are applied to the HTTPS connection.
			if (ConfigHelper.getUseHttps(cordova.getActivity())) {
				if (!Boolean.parseBoolean(cordova.getActivity().getResources().getString(R.string.server_real_https))) {
					ToolHelper.trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) connectURL.openConnection();
				if (!Boolean.parseBoolean(cordova.getActivity().getResources().getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
				}
				connection = httpsConn;
			} else {
				connection = (HttpURLConnection) connectURL.openConnection();
			}

			// The resources hold seconds, e.g. "30" becomes 30000 ms; a value that is not a number
			// throws and is reported as the error message.
			connection.setConnectTimeout(Integer.parseInt(cordova.getActivity().getString(R.string.chat_upload_connection_timeout)) * 1000);
			// 从主机读取数据的超时时间（单位：毫秒）
			connection.setReadTimeout(Integer.parseInt(cordova.getActivity().getString(R.string.chat_upload_read_timeout)) * 1000);
			// Allow Inputs & Outputs
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);

			// Enable POST method
			connection.setRequestMethod("POST");

			// 提交的Boundary分隔符
			final String mBoundary = "+++++";
			// The body is "--+++++", the Content-Disposition line, a blank line, the raw
			// parameter, then "\r\n--+++++--\r\n"; the parameter must not contain the boundary
			// text.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

			// 提交表单内容
			StringBuilder formSb = new StringBuilder();
			formSb.append("--").append(mBoundary);
			formSb.append("\r\n");
			formSb.append("Content-Disposition: form-data; name=\"saveWorkFormParam\";");
			formSb.append("\r\n");
			formSb.append("\r\n");
			formSb.append(saveWorkFormParam);

			byte[] formBytes = formSb.toString().getBytes("UTF-8"); // 表单数据用UTF-8编码，与服务器一致即可
			byte[] footerBytes = ("\r\n--" + mBoundary + "--\r\n").getBytes("UTF-8"); // 数据段尾部

			connection.connect();
			OutputStream output = null;
			try {
				output = connection.getOutputStream();
				output.write(formBytes);
				output.write(footerBytes);
				output.flush();
			} finally {
				DownloadHelper.safeClose(output);
			}

			JSONObject resultJson = null;
			// Asking for the response code completes the request, so the whole body must be
			// written and closed before this.
			int responseCode = connection.getResponseCode();
			Log.d(TAG, "response code: " + responseCode);
			Log.d(TAG, "response headers: " + connection.getHeaderFields());
			String result = null;
			try {
				// For error status codes, getInputStream throws, so the outer catch reports the
				// exception message instead of the server's ErrorMsg.
				responseStream = connection.getInputStream();
				// getContentLength returns -1 when the length is unknown, so the buffer then
				// starts at 1024 bytes.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.max(1024, connection.getContentLength()));

				byte[] buffer = new byte[1024];
				int count = -1;
				while ((count = responseStream.read(buffer)) > 0) {
					bout.write(buffer, 0, count);
				}
				result = bout.toString("UTF-8");
			} finally {
				DownloadHelper.safeClose(responseStream);
			}
			Log.d(TAG, "got response from server");
			// At most the first 256 characters are logged.
			Log.d(TAG, result.substring(0, Math.min(256, result.length())));

			resultJson = new JSONObject(result);
			// Success needs both status 200 and a true "Result"; any other reply that still parses
			// takes ErrorMsg from the JSON.
			if (responseCode == 200 && resultJson.getBoolean("Result")) {
				UpdateResult = true;
				ErrorMsg = "";
			} else {
				ErrorMsg = resultJson.getString("ErrorMsg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorMsg = e.getMessage();
		}

		Message msg = submitHandler.obtainMessage();
		if (!UpdateResult) {
			Bundle bundle = new Bundle();
			msg.what = 2;
			bundle.putString("errorInfo", ErrorMsg);
			msg.setData(bundle);
		} else {
			msg.what = 1;
		}
		msg.obj = callbackContext;
		msg.sendToTarget();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				// A cancelled or non-OK result sends nothing, so the JavaScript callback stays
				// pending.
				String result = intent.getExtras().getString("returnValue");
				callbackContext.success(result);
			}
		} else if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The extra must be an array of ColleagueListItem; the ids are joined with
					// commas and the names with "、".
					Object[] chooseList = (Object[]) intent.getSerializableExtra("chooseList");
					String stepType = intent.getStringExtra("stepType");
					StringBuilder personId = new StringBuilder();
					StringBuilder personName = new StringBuilder();

					for (Object item : chooseList) {
						personId.append(((ColleagueListItem) item).getUserId());
						personId.append(",");
						personName.append(((ColleagueListItem) item).getName());
						personName.append("、");
					}
					JSONObject result = new JSONObject();
					// The trailing separator is removed, e.g. ids "a" and "b" build "a,b," and
					// give "a,b".
					result.put("choosePersonIds", personId.toString().substring(0, personId.length() - 1));
					String selectDesc = "";
					// "all" adds no suffix, "dep" adds the department note, and any other value
					// adds the person note.
					if (!stepType.equals("all")) {
						if (stepType.equals("dep")) {
							selectDesc = "（已限定到部门）";
						} else {
							selectDesc = "（已限定到人）";
						}
					}
					result.put("choosePersonNames", personName.toString().substring(0, personName.length() - 1) + selectDesc);
					callbackContext.success(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
