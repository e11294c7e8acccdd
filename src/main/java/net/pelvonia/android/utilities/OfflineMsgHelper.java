package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import net.pelvonia.android.baiduai.trans.TransCallback;
import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 离线消息及命令消息相关静态方法（成员随调用它的页面加入）
 */
public class OfflineMsgHelper {
	private static final String TAG = "OfflineMsgHelper";
	// 消息内容类型名称，下标即ChatMsgEntity.IMsgContentType的值
	private static final String[] MSG_CONTENT_TYPES = { "IMCT_TEXT", "IMCT_IMG", "IMCT_AUDIO", "IMCT_VIDEO",
			"IMCT_COMMAND", "IMCT_LOCATION", "IMCT_ARTICLE", "IMCT_INFO" };
	private static final int TASK_NOTIFICATION_ID = 2;

	/**
	 * 发送命令消息（"命令#参数..."）给逗号分隔的用户，经SendSignalRMessage交给即时通讯
	 */
	public static void sendCmdBroadCast(Activity activity, String toUserIds, String cmd) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setMsgId(UUID.randomUUID().toString());
		entity.setUserId(CurrentUser.getUserId());
		entity.setSendToUserId(toUserIds);
		entity.setMsgContentType(ChatMsgEntity.IMsgContentType.IMCT_COMMAND);
		entity.setText(cmd);
		Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION);
		intent.putExtra("sendCommandMessageEntity", entity);
		activity.sendBroadcast(intent);
	}

	/**
	 * 由收到的消息各字段生成消息实体；msgContentType为"IMCT_TEXT"等名称或其数值
	 */
	public static ChatMsgEntity getChatMsgEntity(Context context, String msgId, String userId, int notifyId,
			String sendToUserId, String sendDate, String realName, String headUrl, String msgContentType,
			String msgContent, String resourceUrl, String audioTime, int chatMode, boolean isComMsg,
			boolean audioIsAutoPlay) {
		ChatMsgEntity entity = new ChatMsgEntity();
		entity.setMsgId(msgId);
		entity.setUserId(userId);
		entity.setNotifyId(notifyId);
		entity.setSendToUserId(sendToUserId);
		entity.setSendDate(sendDate);
		entity.setDate(sendDate);
		entity.setName(realName);
		entity.setHeadUrl(headUrl);
		entity.setHeadCacheUrl(ToolHelper.getAppCacheDirectoryPath(context) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME);
		entity.setLocalHeadFile(entity.getHeadCacheUrl() + userId + context.getString(R.string.user_head_extension));
		entity.setChatMode(chatMode);
		entity.setMsgType(isComMsg);
		entity.setAudioIsAutoPlay(audioIsAutoPlay);
		// 图片带时间的是表情
		if (audioTime != null && audioTime.length() > 0)
			entity.setTime(audioTime);
		int contentType = Arrays.asList(MSG_CONTENT_TYPES).indexOf(msgContentType);
		entity.setMsgContentType(contentType >= 0 ? contentType : Integer.parseInt(msgContentType));
		switch (entity.getMsgContentType()) {
		case 1:
			entity.setImgUrl(resourceUrl);
			entity.setImgExtension(resourceUrl.substring(resourceUrl.lastIndexOf('.')));
			break;
		case 2:
			entity.setAudioUrl(resourceUrl);
			break;
		case 3:
			entity.setVideoUrl(resourceUrl);
			break;
		default:
			entity.setText(msgContent);
			break;
		}
		return entity;
	}

	/**
	 * 把收到的消息存入聊天记录（已有的不再重复），并广播给聊天页面和主框架
	 */
	public static void sendMsgToClient(Context context, ChatMsgEntity entity, int readStatus, String extra) {
		entity.setReadStatus(readStatus);
		entity.setExtra(extra);
		DBManager db = DBManager.getInstance(context);
		if (db.existMsg(entity.getMsgId()))
			return;
		ChatHistoryInfo info = new ChatHistoryInfo();
		info.msgId = entity.getMsgId();
		info.userId = Integer.parseInt(entity.getUserId());
		info.userName = entity.getName();
		info.sendToUserId = Integer.parseInt(entity.getSendToUserId());
		info.sendToUserName = entity.getSendToUserName() == null || entity.getSendToUserName().length() == 0
				? ToolHelper.getNameById(context, info.sendToUserId) : entity.getSendToUserName();
		info.headUrl = entity.getHeadUrl();
		info.msgContent = entity.getText();
		info.imgUrl = entity.getImgUrl();
		info.audioUrl = entity.getAudioUrl();
		info.videoUrl = entity.getVideoUrl();
		if (entity.getMsgContentType() == 1 && entity.getTime() != null)
			info.timeDuration = "Emotions";
		else if (entity.getMsgContentType() == 2 || entity.getMsgContentType() == 3)
			info.timeDuration = entity.getTime();
		info.sendDate = entity.getSendDate().substring(0, 4) + "-" + entity.getSendDate().substring(5, 7) + "-"
				+ entity.getSendDate().substring(8, 10);
		info.sendTime = entity.getSendDate().substring(12);
		info.chatMode = entity.getChatMode();
		info.msgType = String.valueOf(entity.getMsgType());
		info.msgContentType = entity.getMsgContentType();
		info.readStatus = readStatus;
		info.extra = extra;
		db.addChatHistory(info);

		Intent chatIntent = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + entity.getNotifyId());
		chatIntent.putExtra("receiveMessageEntity", entity);
		context.sendBroadcast(chatIntent);
		Intent frameIntent = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION);
		frameIntent.putExtra("receiveMessageEntity", entity);
		context.sendBroadcast(frameIntent);
		// 不是正在打开的会话时通知用户，点击后经登录页（MainActivity）打开该会话
		if (entity.getNotifyId() != CurrentChatToUser.getNotifyId())
			notifyChatMsg(context, entity);
	}

	/**
	 * 收到消息的通知，id为会话的notifyId（AppMainFrame打开会话时取消）；声音、振动按设置
	 */
	private static void notifyChatMsg(Context context, ChatMsgEntity entity) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("receiveOfflineMessageEntity", entity);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, entity.getNotifyId(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		String text = entity.getText() != null ? entity.getText() : "[新消息]";
		Notification notification = (new Notification.Builder(context)).setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis()).setTicker(entity.getName() + "：" + text).setSmallIcon(R.drawable.about)
				.setAutoCancel(true).setContentTitle(entity.getName()).setContentText(text).getNotification();
		if (ConfigHelper.getMessageSoundNotify(context))
			notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notify_sound);
		if (ConfigHelper.getMessageVibrateNotify(context))
			notification.vibrate = new long[] { 0, 200, 300, 200, 400, 300 };
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(entity.getNotifyId(),
				notification);
	}

	/**
	 * 从服务器取我的离线消息：聊天消息存入并广播，命令消息执行；再告知服务器已收到的消息id
	 */
	public static void getMyOfflineMessage(final Context context) {
		try {
			JSONObject reply = new JSONObject(ToolHelper.postField(context, R.string.server_get_offline_message_handler,
					"", "getOfflineMessage", "IWantToGetOfflineMessage"));
			if (!reply.getBoolean("Result"))
				return;
			JSONArray messages = new JSONArray(reply.getString("OfflineMessages"));
			StringBuilder receivedIds = new StringBuilder();
			for (int i = 0; i < messages.length(); i++) {
				try {
					JSONObject msg = messages.getJSONObject(i);
					final ChatMsgEntity entity = getChatMsgEntity(context, msg.getString("MsgId"), msg.getString("UserId"),
							msg.getInt("NotifyId"), msg.getString("SendToUserId"), msg.getString("SendDate"),
							msg.getString("RealName"), msg.optString("HeadUrl"), msg.getString("MsgContentType"),
							msg.optString("MsgContent"), msg.optString("ResourceUrl"), msg.optString("AudioTime"),
							ToolHelper.getChatModeBySendToUserId(context, msg.getInt("NotifyId")), true,
							msg.optBoolean("AudioIsAutoPlay"));
					if (entity.getMsgContentType() == ChatMsgEntity.IMsgContentType.IMCT_COMMAND) {
						receiveCommand(context, entity.getText().split("#"));
					} else {
						// 选了翻译语言时文字消息先经服务器翻译，译文供朗读（extra的TTSTranslation）
						TransUtils.trans(context, entity, new TransCallback() {
							@Override
							public void onResult() {
								sendMsgToClient(context, entity, 0, entity.getExtra() == null ? "" : entity.getExtra());
							}
						});
					}
					receivedIds.append(receivedIds.length() > 0 ? "," : "").append(entity.getMsgId());
				} catch (Exception e) {
					Log.e(TAG, "getMyOfflineMessage", e);
				}
			}
			if (receivedIds.length() > 0) {
				ToolHelper.postField(context, R.string.server_offline_message_received_handler, "",
						"offlineMessageReceived", receivedIds.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "getMyOfflineMessage", e);
		}
	}

	/**
	 * 执行命令消息：自定义群组的变化更新本地群组并通知主框架和即时通讯，Receive*Task通知用户
	 */
	private static void receiveCommand(Context context, String[] cmd) throws Exception {
		DBManager db = DBManager.getInstance(context);
		if (cmd[0].equals("AddNewCustomGroup")) {
			// AddNewCustomGroup#notifyId
			syncMyCustomGroup(context, Integer.parseInt(cmd[1]));
		} else if (cmd[0].equals("AddCustomGroupPerson")) {
			// AddCustomGroupPerson#groupId#ids#notifyId
			syncMyCustomGroup(context, Integer.parseInt(cmd[3]));
		} else if (cmd[0].equals("UpdateCustomGroupName")) {
			// UpdateCustomGroupName#notifyId#name
			db.updateCustomGroupName(cmd[2], cmd[1]);
			Intent intent = new Intent(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION);
			intent.putExtra("newGroupName", cmd[2]);
			intent.putExtra("groupNotifyId", cmd[1]);
			context.sendBroadcast(intent);
		} else if (cmd[0].equals("QuitCustomGroup")) {
			// QuitCustomGroup#notifyId#isManager#uid#groupId：管理员退出即解散
			if (Boolean.parseBoolean(cmd[2]))
				removeCustomGroup(context, cmd[1], cmd[4]);
			else
				db.delCustomGroupPeople(cmd[4], Integer.parseInt(cmd[3]));
		} else if (cmd[0].equals("RemoveCustomGroupPerson")) {
			// RemoveCustomGroupPerson#groupId#userId#notifyId
			if (cmd[2].equals(CurrentUser.getUserId()))
				removeCustomGroup(context, cmd[3], cmd[1]);
			else
				db.delCustomGroupPeople(cmd[1], Integer.parseInt(cmd[2]));
		} else if (cmd[0].startsWith("Receive") && cmd.length > 3) {
			// Receive*Task#id#uid#通知内容
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			Notification notification = (new Notification.Builder(context)).setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis()).setTicker(cmd[3]).setSmallIcon(R.drawable.about)
					.setAutoCancel(true).setContentTitle(context.getString(R.string.app_name)).setContentText(cmd[3])
					.getNotification();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(TASK_NOTIFICATION_ID,
					notification);
		}
	}

	/**
	 * 重新下载我的自定义群组及成员；notifyId的群组是新加入的则通知主框架并加入即时通讯的群
	 */
	private static void syncMyCustomGroup(Context context, int notifyId) throws Exception {
		String[] result = ToolHelper.postField(context, R.string.server_download_customgroup_and_people_info_handler,
				"", "downloadCustomGroupAndPeopleInfo", "IWantToDownloadCustomGroupAndPeopleInfo").split("#");
		if (!Boolean.parseBoolean(result[0]))
			return;
		DBManager db = DBManager.getInstance(context);
		boolean isNewGroup = !db.customGroupExist(notifyId);
		db.clearCustomGroupTable();
		db.clearCustomGroupPeopleTable();
		db.addCustomGroupFromJsonString(result[1]);
		db.addCustomGroupPeopleFromJsonString(result[2]);
		CustomGroupInfo group = db.queryCustomGroupByNotifyId(notifyId);
		if (isNewGroup && group != null) {
			Intent intent = new Intent(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION);
			intent.putExtra("customGroupEntity", group);
			context.sendBroadcast(intent);
			context.sendBroadcast(new Intent(ChatMsgEntity.SEND_MESSAGE_JOIN_TEAM_ACTION));
		}
	}

	/**
	 * 删除本地自定义群组及成员，通知主框架并离开即时通讯的群
	 */
	private static void removeCustomGroup(Context context, String notifyId, String groupId) {
		DBManager db = DBManager.getInstance(context);
		db.delCustomGroupByNotifyId(notifyId);
		db.delCustomGroupPeopleByGroupId(groupId);
		Intent intent = new Intent(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION);
		intent.putExtra("groupNotifyId", notifyId);
		intent.putExtra("groupId", groupId);
		context.sendBroadcast(intent);
		Intent leaveIntent = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
		leaveIntent.putExtra("quitCustomGroupId", groupId);
		context.sendBroadcast(leaveIntent);
	}

	/**
	 * 请主界面上报本人当前位置（广播由ReceiveChatMessageReceiver交给AppMainFrame.requestMyLocation）
	 */
	public static void requestMyCurrentLocation(Context context) {
		context.sendBroadcast(new Intent(ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION));
	}

	/**
	 * 更新首页模块（1公告 2任务计划 3工作审批 4日程 5消息 6考勤 7文章）的提示数目：opType为1时减一，其它重新查询
	 */
	public static void updateHomePageNum(Context context, int moduleType, int opType) {
		sendModuleNumBroadcast(context, ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION, moduleType, opType);
	}

	/**
	 * 更新主框架工作模块（1任务计划 2公告 3工作审批 4日程）的提示数目，opType同上
	 */
	public static void updateWorkModuleNum(Context context, int moduleType, int opType) {
		sendModuleNumBroadcast(context, ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION, moduleType, opType);
	}

	/**
	 * 更新主框架考勤模块（1加班审批 2外出审批 3请假审批 4加班 5外出 6请假 8出差 9出差审批）的提示数目，opType同上
	 */
	public static void updateAttandenceModuleNum(Activity activity, int moduleType, int opType) {
		sendModuleNumBroadcast(activity, ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION, moduleType, opType);
	}

	private static void sendModuleNumBroadcast(Context context, String action, int moduleType, int opType) {
		Intent intent = new Intent(action);
		intent.putExtra("moduleType", moduleType);
		intent.putExtra("factor", 1);
		intent.putExtra("opType", opType);
		context.sendBroadcast(intent);
	}
}
