/*
 * Bridges native chat broadcasts to the JavaScript side of a Cordova web view. initialize
 * registers one broadcast receiver for seven chat actions, and execute("sendSignalRMessage")
 * stores the caller's callback so later events can reach it. Each event is turned into a JSON
 * object, or the plain string "app_logout", and sent as a kept-alive plugin result on that stored
 * callback. Until JavaScript has called execute, the callback is null and these results are not
 * delivered; onDestroy unregisters the receiver.
 */
package net.pelvonia.cordova.sendmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendSignalRMessage extends CordovaPlugin {

	private static final String LOG_TAG = "SendSignalRMessageLog";
	/**
	 * Created once: the null check in initialize stops a second registration, and onDestroy resets
	 * it to null so a later initialize can register again.
	 */
	BroadcastReceiver receiver;
	/**
	 * Set by each sendSignalRMessage call, so only the most recent JavaScript caller receives
	 * events.
	 */
	private CallbackContext connectionCallbackContext;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Starts with no callback, so no event is pushed until JavaScript calls execute.
		connectionCallbackContext = null;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ChatMsgEntity.SEND_MESSAGE_ACTION);
		intentFilter.addAction(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION);
		intentFilter.addAction(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION);
		intentFilter.addAction(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
		intentFilter.addAction(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION);
		intentFilter.addAction(ChatMsgEntity.LOGOUT_ACTION);
		intentFilter.addAction(ChatMsgEntity.FACE_LOGIN_ACTION);

		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(ChatMsgEntity.SEND_MESSAGE_ACTION)) {
						// A missing extra gives null and the broadcast is ignored.
						ChatMsgEntity sendMessageEntity = (ChatMsgEntity) intent.getSerializableExtra("sendMessageEntity");
						if (sendMessageEntity == null) return;

						// Checked first because sendSignalRMessage ends with webView.postMessage.
						if (SendSignalRMessage.this.webView != null) {
							sendSignalRMessage(sendMessageEntity);
						} else {
							Log.v("MsgNotice", "SendSignalRMessage.this.webView == null");
						}
					} else if (action.equals(ChatMsgEntity.LOGOUT_ACTION)) {
						// Logout is signalled as a plain string rather than a JSON object.
						if (connectionCallbackContext != null) {
							PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "app_logout");
							// Keeping the callback lets one execute call receive many results;
							// without it Cordova releases the callback after this result.
							mPlugin.setKeepCallback(true);
							connectionCallbackContext.sendPluginResult(mPlugin);
						}
					} else if (action.equals(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION)) {
						ChatMsgEntity sendCommandMessageEntity = (ChatMsgEntity) intent.getSerializableExtra("sendCommandMessageEntity");
						if (sendCommandMessageEntity == null) return;

						if (SendSignalRMessage.this.webView != null) {
							sendSignalRCommandMessage(sendCommandMessageEntity);
						} else {
							Log.v("MsgNotice", "命令SendSignalRMessage.this.webView == null");
						}
					} else if (action.equals(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION)) {
						// Read from the local database on each broadcast; an empty list sends
						// nothing, even when a callback exists.
						ArrayList<CustomGroupInfo> myCustomGroupInfos = DBManager.getInstance(context).queryMyCustomGroup();
						if (myCustomGroupInfos.size() == 0) return;

						if (connectionCallbackContext != null) {
							JSONObject joinCustomGroupMsgObj = new JSONObject();
							try {
								joinCustomGroupMsgObj.put("MsgContentType", 6);

								StringBuilder sb = new StringBuilder();
								for (CustomGroupInfo customGroupInfo : myCustomGroupInfos) {
									sb.append(customGroupInfo.groupId).append(",");
								}

								// Drops the trailing comma, e.g. group ids 12 and 15 build
								// "12,15," which becomes "12,15". The empty-list return above
								// means at least one comma is always present.
								String teamIds = sb.toString().substring(0, sb.length() - 1);
								joinCustomGroupMsgObj.put("TeamIds", teamIds);
							} catch (JSONException e) {
							}

							// A JSONException is swallowed, so whatever fields were already put
							// are still sent.
							PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, joinCustomGroupMsgObj);
							mPlugin.setKeepCallback(true);
							connectionCallbackContext.sendPluginResult(mPlugin);
						}
					} else if (action.equals(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION)) {
						if (connectionCallbackContext != null) {
							JSONObject leaveCustomGroupMsgObj = new JSONObject();
							try {
								leaveCustomGroupMsgObj.put("MsgContentType", 7);
								// If the extra is missing the value is null, and org.json's put
								// removes the key instead of storing null.
								leaveCustomGroupMsgObj.put("TeamId", intent.getStringExtra("quitCustomGroupId"));
							} catch (JSONException e) {
							}

							PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, leaveCustomGroupMsgObj);
							mPlugin.setKeepCallback(true);
							connectionCallbackContext.sendPluginResult(mPlugin);
						}
					} else if (action.equals(ChatMsgEntity.SEND_MESSAGE_QUERY_ONLINEUSER_ACTION)) {
						if (connectionCallbackContext != null) {
							JSONObject queryOnlineUserMsgObj = new JSONObject();
							try {
								queryOnlineUserMsgObj.put("MsgContentType", 8);
							} catch (JSONException e) {
							}

							PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, queryOnlineUserMsgObj);
							mPlugin.setKeepCallback(true);
							connectionCallbackContext.sendPluginResult(mPlugin);
						}
					} else if (action.equals(ChatMsgEntity.FACE_LOGIN_ACTION)) {
						if (connectionCallbackContext != null) {
							JSONObject faceLoginMsgObj = new JSONObject();
							try {
								faceLoginMsgObj.put("MsgContentType", 9);
								// As with TeamId, a missing "Result" extra leaves the key out.
								faceLoginMsgObj.put("Result", intent.getStringExtra("Result"));
							} catch (JSONException e) {
							}
							PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, faceLoginMsgObj);
							mPlugin.setKeepCallback(true);
							connectionCallbackContext.sendPluginResult(mPlugin);
						}
					}
				}
			};
			// From API 33 the receiver can be registered as not exported, so only broadcasts from
			// inside this app reach it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				webView.getContext().registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				webView.getContext().registerReceiver(this.receiver, intentFilter);
			}
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext connectContext) {

		// The only action handled; any other returns false, which Cordova reports as an unknown
		// action.
		if (action.equals("sendSignalRMessage")) {
			this.connectionCallbackContext = connectContext;
			// Immediate acknowledgement sent with keep-callback set, so the same callback stays
			// open for the event results that follow.
			PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, "firstCallIgnore");
			mPlugin.setKeepCallback(true);
			connectContext.sendPluginResult(mPlugin);
			return true;
		}

		return false;
	}

	@Override
	public void onDestroy() {
		if (this.receiver != null) {
			try {
				// Unregisters from the same context used for registration; a failure is logged,
				// and finally clears the field in every case.
				this.webView.getContext().unregisterReceiver(this.receiver);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error unregistering receiver: " + e.getMessage(), e);
			} finally {
				this.receiver = null;
			}
		}
	}

	/**
	 * Builds the chat message JSON from the entity, sends it on the stored callback, then posts
	 * "SendSignalRMessage" to the web view whether or not the callback existed.
	 */
	private void sendSignalRMessage(ChatMsgEntity sendMessageEntity) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("MsgId", sendMessageEntity.getMsgId());
			obj.put("UserId", sendMessageEntity.getUserId());
			obj.put("SendToUserId", sendMessageEntity.getSendToUserId());

			// teamName is added only when SendToUserId is numerically at or above the
			// app_team_message_start_id resource and app_use_signalr is not "true"; e.g. a start
			// id of 100000 and SendToUserId "100023" takes this branch. A group not found gives an
			// empty teamName.
			if ((Integer.parseInt(sendMessageEntity.getSendToUserId()) >= Integer.parseInt(cordova.getActivity().getString(R.string.app_team_message_start_id))) && !Boolean.parseBoolean(cordova.getActivity().getString(R.string.app_use_signalr))) {
				CustomGroupInfo group = DBManager.getInstance(cordova.getActivity()).queryCustomGroupByNotifyId(Integer.parseInt(sendMessageEntity.getSendToUserId()));
				obj.put("teamName", group != null ? group.groupName : "");
			}

			obj.put("NotifyId", sendMessageEntity.getNotifyId());
			// Set here first, then possibly overwritten below with the translation language
			// appended.
			obj.put("RealName", sendMessageEntity.getName());

			// Kept in its own try so that any failure while reading the language leaves the plain
			// RealName and the rest of the message is still built.
			try {
				String currenTransLanguage = TransUtils.getMyTransLanguage(cordova.getActivity());

				// Keeps only the text between the first "(" and the last ")", e.g. "English (en)"
				// becomes "en"; a value without both brackets is used whole.
				if (!TextUtils.isEmpty(currenTransLanguage) && currenTransLanguage.contains("(") && currenTransLanguage.contains(")")) {
					currenTransLanguage = currenTransLanguage.substring(currenTransLanguage.indexOf("(") + 1, currenTransLanguage.lastIndexOf(")"));
				}

				if (!TextUtils.isEmpty(currenTransLanguage)) {
					// The language goes on a second line after the name.
					obj.put("RealName", sendMessageEntity.getName() + "\n" + currenTransLanguage);
				}
			} catch (Exception e) {

			}

			obj.put("SendDate", sendMessageEntity.getSendDate());
			obj.put("HeadUrl", sendMessageEntity.getHeadUrl());

			// Only types 0, 1, 2, 3 and 7 add MsgContentType and content; any other value sends
			// the object without either field.
			switch (sendMessageEntity.getMsgContentType()) {
				case 0:
					obj.put("MsgContentType", "IMCT_TEXT");
					obj.put("MsgContent", sendMessageEntity.getText());
					break;
				case 1:
					obj.put("MsgContentType", "IMCT_IMG");
					obj.put("ResourceUrl", sendMessageEntity.getUploadedResourceUrl());

					// For images AudioTime is added only when a time is present; audio and video
					// always put it.
					if (sendMessageEntity.getTime() != null) {
						obj.put("AudioTime", sendMessageEntity.getTime());
					}
					break;
				case 2:
					obj.put("MsgContentType", "IMCT_AUDIO");
					obj.put("AudioTime", sendMessageEntity.getTime());
					obj.put("ResourceUrl", sendMessageEntity.getUploadedResourceUrl());
					obj.put("AudioIsAutoPlay", sendMessageEntity.getAudioIsAutoPlay());
					break;
				case 3:
					obj.put("MsgContentType", "IMCT_VIDEO");
					obj.put("AudioTime", sendMessageEntity.getTime());
					obj.put("ResourceUrl", sendMessageEntity.getUploadedResourceUrl());
					break;
				case 7:
					obj.put("MsgContentType", "IMCT_INFO");
					obj.put("MsgContent", sendMessageEntity.getText());
					break;
			}
		} catch (JSONException e) {
		}

		// With no callback the message is only logged, but postMessage below still runs.
		if (this.connectionCallbackContext != null) {
			PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, obj);
			mPlugin.setKeepCallback(true);
			this.connectionCallbackContext.sendPluginResult(mPlugin);
		} else {
			Log.v("MsgNotice", "connectionCallbackContext == null");
		}

		// Goes through the web view's plugin message channel, separate from the callback result
		// above.
		this.webView.postMessage("SendSignalRMessage", "发送成功");
	}

	/**
	 * Command messages pass the entity's numeric MsgContentType through unchanged, stamp SendDate
	 * with the current time rather than the entity's, and fill the other fields with fixed empty
	 * values.
	 */
	private void sendSignalRCommandMessage(ChatMsgEntity sendCommandMessageEntity) {
		JSONObject commandObj = new JSONObject();
		try {
			commandObj.put("MsgId", sendCommandMessageEntity.getMsgId());
			commandObj.put("UserId", sendCommandMessageEntity.getUserId());
			commandObj.put("SendToUserId", sendCommandMessageEntity.getSendToUserId());
			commandObj.put("NotifyId", 0);
			commandObj.put("RealName", "");
			commandObj.put("SendDate", ToolHelper.getCurrentDateTime());
			commandObj.put("HeadUrl", "");

			commandObj.put("MsgContentType", sendCommandMessageEntity.getMsgContentType());
			commandObj.put("MsgContent", sendCommandMessageEntity.getText());

			commandObj.put("ResourceUrl", "");
			commandObj.put("AudioTime", "");
			commandObj.put("AudioIsAutoPlay", false);
		} catch (JSONException e) {
		}

		if (this.connectionCallbackContext != null) {
			PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, commandObj);
			mPlugin.setKeepCallback(true);
			this.connectionCallbackContext.sendPluginResult(mPlugin);
		} else {
			Log.v("MsgNotice", "命令connectionCallbackContext == null");
		}

		this.webView.postMessage("SendSignalRCommandMessage", "发送成功");
	}
}
