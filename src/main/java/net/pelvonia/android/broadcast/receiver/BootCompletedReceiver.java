/*
 * On any broadcast it receives, starts RemindService when attendance reminders are enabled in
 * config. Then, only for the boot-completed action and only when auto-start is enabled, it
 * launches the app's launcher activity.
 */
package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.services.RemindService;
import net.pelvonia.android.utilities.ConfigHelper;

public class BootCompletedReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// 是否已经开启了考勤通知
		if (ConfigHelper.getNeedAlarmAttendence(context))
		{
			// 启动考勤通知的服务
			context.startService(new Intent(context, RemindService.class));
		}

		// 先判断配置里面是否开启了开机自启
		if (!ConfigHelper.getAppAutoStart(context))
			return;

		// The reminder service start above runs for every action, but the app launch is limited to
		// the boot broadcast.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			Intent startIntent = context.getPackageManager()
					.getLaunchIntentForPackage("net.pelvonia.oa");
			context.startActivity(startIntent);
		}
	}

}
