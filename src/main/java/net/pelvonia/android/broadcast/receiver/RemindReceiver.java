package net.pelvonia.android.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.pelvonia.android.services.RemindService;

/**
 * 考勤打卡提醒闹钟：由RemindService设置，到点后重新启动RemindService发出提醒并设置下一次闹钟
 */
public class RemindReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RemindService.isFromReceiver = true;
		context.startService(new Intent(context, RemindService.class));
	}
}
