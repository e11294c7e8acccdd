package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.services.ScheduleRemindService;

/**
 * 日程提醒闹钟：由ScheduleRemindService设置，到点后重新启动ScheduleRemindService发出提醒并设置下一次闹钟
 */
public class ScheduleRemindReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ScheduleRemindService.isFromReceiver = true;
		context.startService(new Intent(context, ScheduleRemindService.class));
	}
}
