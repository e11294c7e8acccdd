/*
 * Turns an incoming SMS from a known colleague into a local text chat message. All PDU bodies are
 * joined into one text, and the sender is looked up by phone number in the local database. On a
 * match, a chat entity whose text is prefixed 【卫星短信】 is built and passed to OfflineMsgHelper, and
 * then the broadcast is aborted.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

/**
 * 短信的广播接收器
 */
public class SmsReceiver extends BroadcastReceiver
{

	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	public static HashMap<String, String> phoneNumMap;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Bundle bundle = intent.getExtras();
			if (bundle == null)
			{
				return;
			}
			Object[] pdus = (Object[]) bundle.get("pdus");
			if (pdus == null)
			{
				return;
			}
			// Multipart SMS arrive as several PDUs; their bodies are concatenated in order so the
			// full text is kept.
			StringBuilder msgBody = new StringBuilder();
			for (Object p : pdus)
			{
				msgBody.append(SmsMessage.createFromPdu((byte[]) p).getDisplayMessageBody());
			}
			// The break at the end of the loop body means only the first PDU is inspected for the
			// sender, whether or not a colleague matched.
			for (Object p : pdus)
			{
				SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) p);
				String phoneNumber = smsMessage.getDisplayOriginatingAddress(); // 发送者手机号
				// +86开头的取消
				if (phoneNumber.startsWith("+86"))
				{
					// Drops the country prefix before the lookup, so +8612345 is searched as
					// 12345.
					phoneNumber = phoneNumber.substring(3);
				}
				ColleagueInfo colleagueInfo = DBManager.getInstance(context).queryColleagueByPhoneNum(phoneNumber);
				if (colleagueInfo != null)
				{
					Date msgDate = new Date(smsMessage.getTimestampMillis());// 时间
					String dateStr = ToolHelper.dateFormater.get().format(msgDate);
					//发布消息广播，便于接收端呈现
					ChatMsgEntity chatMsgEntity = OfflineMsgHelper
							.getChatMsgEntity(context, UUID.randomUUID().toString(),
									String.valueOf(colleagueInfo.userId), colleagueInfo.userId,
									CurrentUser.getUserId(), dateStr, colleagueInfo.realName,
									ToolHelper.getAppCacheDirectoryPath(context)+ ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME
											+ colleagueInfo.userId + context
													.getString(R.string.user_head_extension),
									"IMCT_TEXT", "【卫星短信】"+msgBody.toString(), "", "", ToolHelper.getChatModeBySendToUserId(context,
											Integer.parseInt(CurrentUser.getUserId())), true, false);
					OfflineMsgHelper.sendMsgToClient(context, chatMsgEntity, 0, "");
					//取消广播向下传递
					this.abortBroadcast();
				}
				break;
			}
		}
		catch (Exception e)
		{
			// Any failure, such as a malformed PDU or a non-numeric current user id, is logged,
			// and the SMS gets no further handling here.
			Log.e("SmsReceiver", "Failed to handle received SMS", e);
		}
	}
}
