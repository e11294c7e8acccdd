package net.pelvonia.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import net.pelvonia.android.broadcast.receiver.TimeTickerReceiver;

/**
 * 后台常驻服务，由MainActivity启动；注册每分钟一次的ACTION_TIME_TICK（只能动态注册），由TimeTickerReceiver维持后台工作
 */
public class AppEndListener extends Service {
	private TimeTickerReceiver timeTickerReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		timeTickerReceiver = new TimeTickerReceiver();
		registerReceiver(timeTickerReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(timeTickerReceiver);
		super.onDestroy();
	}
}
