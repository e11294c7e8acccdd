/*
 * Routes in-app broadcasts to the screen that registered this receiver. The Context passed in is
 * cast to ChatMainActivity, AppMainFrame or AppHome depending on the action, so each action must
 * only reach a receiver registered by that kind of screen, or the cast throws ClassCastException.
 * Chat message entities and group info arrive as Serializable extras, and counters arrive as three
 * int extras. Most branches forward their extras to one method of the screen.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.main.AppHome;
import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.oa.R;

public class ReceiveChatMessageReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The chat action string has the current chat partner's user id appended, so only messages
		// for the conversation currently open match here; with user id 42 the expected action is
		// RECEIVE_MESSAGE_ACTION followed by 42.
		if (action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ACTION
				+ CurrentChatToUser.getUserId()))
		{
			ChatMainActivity chatMainActivity = (ChatMainActivity) context;
			ChatMsgEntity receiveMessageEntity = (ChatMsgEntity) (intent
					.getSerializableExtra("receiveMessageEntity"));
			if (receiveMessageEntity == null)
				return;

			int msgContentType = receiveMessageEntity.getMsgContentType();
			// Content types other than 0, 1, 2, 3, 6 and 7 match no case and are dropped without
			// effect.
			switch (msgContentType)
			{
			case 0:// 文本消息
				chatMainActivity.receiveText(receiveMessageEntity);
				break;
			case 1:// 图片消息
				chatMainActivity.receiveImg(receiveMessageEntity);
				break;
			case 2:// 语音消息
				chatMainActivity.receiveAudio(receiveMessageEntity);
				break;
			case 3:// 视频消息
				chatMainActivity.receiveVideo(receiveMessageEntity);
				break;
			case 6:// 图文消息
				chatMainActivity.receiveArticle(receiveMessageEntity);
				// Article messages also refresh the floating layout after being added.
				chatMainActivity.updateFloatLayout();
				break;
			case 7:
				chatMainActivity.receiveInfo(receiveMessageEntity);
				break;
			}
		}
		else if (action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ONMAINFRAME_ACTION))
		{
			ChatMsgEntity receiveMessageEntity = (ChatMsgEntity) (intent
					.getSerializableExtra("receiveMessageEntity"));
			if (receiveMessageEntity == null)
				return;
			((AppMainFrame) context).updateChatListOnReceiveMsg(receiveMessageEntity);
		}
		else if (action.equals(ChatMsgEntity.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION))
		{
			// An UpdateAllGroup extra of true refreshes every group; otherwise only the entry
			// named by the NotifyId string is marked read.
			if (intent.hasExtra("UpdateAllGroup") && intent.getBooleanExtra("UpdateAllGroup", false))
			{
				((AppMainFrame) context).updateChatListAllGroup();
			}
			else
			{
				// 置消息的未读标志
				((AppMainFrame) context).setMessageReadNum(intent.getStringExtra("NotifyId"));
			}
		}
		else if (action.equals(ChatMsgEntity.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION))
		{
			CustomGroupInfo customGroupInfo = (CustomGroupInfo) (intent
					.getSerializableExtra("customGroupEntity"));
			if (customGroupInfo == null)
				return;
			((AppMainFrame) context).addNewCustomGroup(customGroupInfo);
		}
		else if (action.equals(ChatMsgEntity.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION))
		{
			String newGroupName = intent.getStringExtra("newGroupName");
			String groupNotifyId = intent.getStringExtra("groupNotifyId");
			((AppMainFrame) context).updateCustomGroupName(newGroupName, groupNotifyId);

		}
		else if (action.equals(ChatMsgEntity.DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION))
		{
			String groupNotifyId = intent.getStringExtra("groupNotifyId");
			String groupId = intent.getStringExtra("groupId");
			((AppMainFrame) context).delCustomGroup(groupNotifyId, groupId);
		}
		else if (action.equals(ChatMsgEntity.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION))
		{
			// Missing extras default to 0, so a broadcast without them still calls the update,
			// with zeros.
			int moduleType=intent.getIntExtra("moduleType", 0);
			int factor=intent.getIntExtra("factor", 0);
			int opType=intent.getIntExtra("opType", 0);
			((AppMainFrame) context).updateAttandenceModuleNum(moduleType,factor,opType);
		}
		else if (action.equals(ChatMsgEntity.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION))
		{
			int moduleType=intent.getIntExtra("moduleType", 0);
			int factor=intent.getIntExtra("factor", 0);
			int opType=intent.getIntExtra("opType", 0);
			((AppMainFrame) context).updateWorkModuleNum(moduleType,factor,opType);
		}
		else if (action.equals(ChatMsgEntity.CHECK_UPDATE_ONMAINFRAME_ACTION))
		{
			((AppMainFrame) context).checkUpdateOnline();
		}
		else if (action.equals(ChatMsgEntity.REQUEST_MY_CURRENT_LOCATION_ACTION))
		{
			((AppMainFrame) context).requestMyLocation();
		}
		else if (action.equals(ChatMsgEntity.CHECK_UPDATE_ONHOMEPAGE_ACTION))
		{
			((AppHome) context).checkUpdateOnline();
		}
		else if (action.equals(ChatMsgEntity.RECEIVE_MESSAGE_ONHOMEPAGE_ACTION))
		{
			int module = intent.getIntExtra("moduleType", 0);
			int originNum = intent.getIntExtra("factor", 0);
			int op = intent.getIntExtra("opType", 0);
			((AppHome)context).updateModuleNum(module, originNum, op);
		}
		else if (action.equals(ChatMsgEntity.SEND_MESSAGE_ONLINEUSER_RESULT_ACTION))
		{
			String onlineUsers = intent.getStringExtra("onlineUserIds");
			((AppMainFrame)context).renderOnlineUserResult(onlineUsers);
		}
		else if (action.equals(ChatMsgEntity.DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION))
		{
			// Reads the static AppMainFrame.instance whichever screen received this, so that
			// instance must exist; nothing happens unless a new version was found with a non-empty
			// URL.
			if (AppMainFrame.instance.hasNewVer && !AppMainFrame.instance.newVerUrl.equals(""))
			{
				if (context instanceof AppMainFrame)
                {
					// The saved file name is the app_apk_prefix string, then the version name,
					// then .apk; prefix oa_ and version 2.1 give oa_2.1.apk.
					DownloadHelper.DownloadWebResource(context, AppMainFrame.instance.newVerUrl,context.getString(R.string.app_apk_prefix)+ AppMainFrame.instance.newVerName+".apk",
                            "新版本下载");
                }
				else if (context instanceof AppHome)
                {
					// From the home page the download is not started here; tab index 4 is set on
					// the main frame and the home page is finished.
					AppMainFrame.instance.currentTabIndex=4;
					((AppHome)context).finish();
                }
			}
		}
	}
}
