/*
 * Runs housekeeping on each minute tick. It restarts AppEndListener when that service is not among
 * the running services, and restores the current user when the id is null. With video talk
 * enabled, it fetches ICE servers and activates the socket client. Without SignalR it broadcasts a
 * leave-team probe and refreshes the off-duty flag synchronously. With SignalR it fetches offline
 * messages and refreshes the flag on a background thread, but only on a connected wifi, mobile or
 * cellular network.
 */
package net.pelvonia.android.broadcast.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.Executors;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.IceServerParam;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class TimeTickerReceiver extends BroadcastReceiver
{
	private static final String TAG = TimeTickerReceiver.class.getSimpleName();
	private ConnectivityManager sockMan = null;

	@Override
	public void onReceive(final Context context, Intent intent)
	{
		if (intent.getAction().equals(Intent.ACTION_TIME_TICK))
		{
			sockMan = ((ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE));

			boolean endListener = false;
			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningServiceInfo> runningServices = manager
					.getRunningServices(Integer.MAX_VALUE);
			// Scans every running service by class name; the flag ends true if any entry matches
			// AppEndListener.
			for (RunningServiceInfo service : runningServices)
			{
				if (AppEndListener.class.getName().equals(service.service.getClassName()))
					endListener = true;
			}

			if (!endListener)
			{
				context.startService(new Intent(context, AppEndListener.class));
			}

			// A null user id means the static user state is empty, so the user is reloaded and the
			// current chat partner is reset to empty values.
			if (CurrentUser.getUserId() == null)
			{
				ToolHelper.initialCurrentUser(context);
				CurrentChatToUser.setUserId("");
				CurrentChatToUser.setUserRealName("");
				CurrentChatToUser.setUserHeadPicUrl("");
				CurrentChatToUser.setLocalHeadFile("");
				CurrentChatToUser.setNotifyId(0);
			}

			// 调试模式
			if (ToolHelper.isAppDebugable(context))
			{
				Toast.makeText(
						context,
						"收到ACTION_TIME_TICK广播:"
								+ endListener + "uid:"
								+ CurrentUser.getUserId(),
								Toast.LENGTH_LONG).show();
			}

			// 获取用于WebRTC的服务器信息
			if (ConfigHelper.VIDEO_TALK_ENABLE)
			{
				
				// ICE servers are fetched only while the list is empty, but the socket client is
				// activated on every tick.
				if (IceServerParam.KmebTurnServers().size() == 0)
				{
					ToolHelper.getIceServer(context);
				}
				ToolHelper.activeSocketClient(context);
			}

			if (!Boolean.parseBoolean(context.getString(R.string.app_use_signalr)))
			{
				// 检查及时通讯服务是否正常
				Intent msgIntent = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
				// The extra carries a diagnostic text, not a group id, marking this broadcast as a
				// health check of the messaging service coming from the tick.
				msgIntent.putExtra("quitCustomGroupId", "检查及时通讯服务是否正常，来自TimeTick");
				context.sendBroadcast(msgIntent);
				
				String offDutyResult = ToolHelper.TodayIsOffDutyDay(context);
				String splitTemp[] = offDutyResult.split("#");
				// The off-duty result has the form text#flag. Text containing 没有 means off duty;
				// otherwise the flag is parsed, so "x#true" gives true and "x#false" gives false.
				boolean isOffDuty =((splitTemp[0].contains("没有") ? true : (Boolean.parseBoolean(splitTemp[1]) ? true : false)));
				CurrentUser.setIsOffDutyDay(isOffDuty);
				return;
			}
			
			if (CurrentUser.getUserId() == null)
				return;
			NetworkInfo info = sockMan.getActiveNetworkInfo();
			if (info == null)
				return;
			String name = info.getTypeName();
			// Network type names are compared in lower case, so WIFI and wifi both qualify.
			if ((info.isConnected()) && (name.toLowerCase().equals("wifi")
					|| (name.toLowerCase().equals("mobile"))
					|| (name.toLowerCase().equals("cellular"))))
			{
				// The offline-message fetch and the off-duty check run on a pool thread instead of
				// the thread that calls onReceive.
				Executors.newCachedThreadPool().execute(new Runnable()
				{

					@Override
					public void run()
					{
						OfflineMsgHelper.getMyOfflineMessage(context);
						String offDutyResult = ToolHelper.TodayIsOffDutyDay(context);
						String splitTemp[] = offDutyResult.split("#");
						boolean isOffDuty = ((splitTemp[0].contains("没有") ? true
								: (Boolean.parseBoolean(splitTemp[1]) ? true : false)));
						CurrentUser.setIsOffDutyDay(isOffDuty);
					}
				});
			}
		}
	}
}
