/*
 * Schedules attendance sign-in reminders around up to four daily clock times. Each start runs
 * sendNotification on a background AsyncTask. That pass reads the configured clocks, decides
 * whether today is a working day, and replaces the single RemindReceiver alarm with an exact
 * wake-up at the next upcoming clock, today or tomorrow. When isFromReceiver is set on a working
 * day it also posts a notification for the clock slot that just passed. The service then stops
 * itself, and the static flags isRunning and isFromReceiver carry state between runs.
 */
package net.pelvonia.android.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.pelvonia.android.broadcast.receiver.RemindReceiver;
import net.pelvonia.android.main.UserSignInNew;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class RemindService extends Service {
	/**
	 * One fixed id, so each new reminder replaces the previous one and cancelNotification can
	 * clear it.
	 */
	public static final int NOTIFICATION_ID = 90119891;
	/**
	 * Number of clock slots; the scheduling loop runs to twice this to cover today and tomorrow.
	 */
	public static final int SIGN_IN_COUNTS = 4;	
	/**
	 * When true, the next sendNotification pass posts a reminder; every pass clears it at its end.
	 */
	public static boolean isFromReceiver = false;
	/**
	 * True only after a pass has set an alarm for the next clock.
	 */
	public static boolean isRunning = false;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The work runs off the main thread, and the task stops the service once it finishes.
		new doSend().execute();
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	    @Override
	    public void onDestroy() {
	    	// The alarm outlives the service while reminders are enabled. The same request code 0
	    	// and receiver intent as in sendNotification make this cancel match that alarm.
	    	if (!ConfigHelper.getNeedAlarmAttendence(this))
	    	{
		    	AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		        Intent intent = new Intent(this,RemindReceiver.class);
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);        
		        alarmManager.cancel(pendingIntent);
		        isRunning = false;
				
	    	}
	    	super.onDestroy();
	        
		}
	    class doSend extends AsyncTask<Void, Void, String> {

  		  @Override
  		  protected String doInBackground(Void... params) {
  			 return sendNotification();
  		  }

  		  @Override
  		  protected void onPostExecute(String result) {
  			  // The service lives only for one scheduling pass.
  			  stopSelf();
  		  }
  	  }
	    @SuppressLint("NewApi") 
	private String sendNotification() {
		 	// Entries read as "slot#…#HH:MM[:SS]" with a 1-based slot. An empty set returns
		 	// "false" before the old alarm is cancelled.
		 	Set<String> workPlaceReminds=ConfigHelper.getUserSignInWorkPlaceClocks(this); 		 	
		 	if (workPlaceReminds.size()==0)
		 	return "false";
		 	
	        String[] clocks = new String[SIGN_IN_COUNTS];
	        String[] workPlcaeRemindList = workPlaceReminds.toArray(new String[workPlaceReminds.size()]);
	        for (String remind : workPlcaeRemindList) {
	        	String[] reminds = remind.split("#");
	        	// A slot outside 1..4 or an entry with fewer than three fields throws here.
	        	clocks[Integer.parseInt(reminds[0])-1] = reminds[2];
	        }
	        // With exactly two clocks in slots 1 and 2, the second moves to slot 4 so it gets zero
	        // offset and the slot-4 texts. For example, 08:30 and 17:30 end up in clocks[0] and
	        // clocks[3].
	        if (workPlaceReminds.size()==2 && clocks[1]!=null && clocks[3]==null)
	        {
	        	clocks[3]=clocks[1];
	        	clocks[1]=null;
	        }
	        
	        // Minutes subtracted per slot: slots 1 and 3 fire five minutes early, and slots 2 and
	        // 4 fire on time.
	        int[] offset = new int[4];
	        offset[0] = 5;
	        offset[1] = 0;
	        offset[2] = 5;
	        offset[3] = 0;
	        
	        
	        //检查休假或者休息状态 
			String[] offDuty = ToolHelper.TodayIsOffDutyDay(this).split("#");
			// If the first field contains the marker text, only Monday to Friday count as working.
			// Otherwise the day is working when the second field contains "false".
			boolean isWorking = false;
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
			if (offDuty[0].contains("没有")) {
				if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					isWorking = true;
				}
			}else{
				if (offDuty[1].contains("false")) {
					isWorking = true;
				}
			}
	        isRunning = false;
	        // On non-working days the loop starts at 4, so only tomorrow's clocks are tried.
	        int i = isWorking?0:4;
	        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        Intent alarmintent = new Intent(this,RemindReceiver.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmintent, 0);
	        // The old alarm is cancelled before rescheduling, so at most one stays pending.
	        alarmManager.cancel(pendingIntent);
	        String ResultTime = null;
	        // Steps 0–3 are today's slots and 4–7 the same slots tomorrow. After the loop, i is
	        // the scheduled step, or 8 if no clock was usable.
	        for (; i < SIGN_IN_COUNTS*2; i++) {
	        	int index = i%SIGN_IN_COUNTS;
	        	if (clocks[index] == null || clocks[index].isEmpty()) {
					continue;
				}
	        	String string[] = clocks[index].split(":");
	        	if (string.length >= 2) {
	        		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(string[0]));
					// Calendar is lenient, so "08:03" in slot 1 gives minute -2, which normalizes
					// to 07:58.
					c.set(Calendar.MINUTE, Integer.parseInt(string[1])
							- offset[index]);
					int second = string.length > 2 ? Integer
							.parseInt(string[2]) : 0;
					c.set(Calendar.SECOND, second);
					if (i >= SIGN_IN_COUNTS) {
						c.set(Calendar.DATE, c.get(Calendar.DATE)+1);
					}
					// For example, on a working day at 09:00 with 08:30 in slot 1 and 13:30 in
					// slot 3, step 0 yields 08:25 and is skipped. Step 2 yields 13:25 and sets the
					// alarm.
					if (c.after(Calendar.getInstance(TimeZone
							.getTimeZone("GMT+8:00")))) {
					   @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
					   Log.d("time", dateFormat.format(c.getTime()));
					   ResultTime = dateFormat.format(c.getTime());
			        	// From KitKat on, plain set may be deferred, so setExact keeps the
			        	// reminder on time.
			        	if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
			        	{
			        		alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
			        	}else{
			        		alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
			        	}
			        	isRunning = true;
			        	break;
					}
					
	        	}	        	
	        }
	        
	        // i<8 means a next clock exists; the notification describes the slot before it.
	        if (isWorking&&isFromReceiver) {
				if (i<8) {
			    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(NOTIFICATION_ID);
				Intent intent = new Intent(this, UserSignInNew.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent1 = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification = (new Notification.Builder(this))
						.setContentIntent(pendingIntent1)
						.setWhen(System.currentTimeMillis())
						.setTicker(getTicker(getLastAlarmNum(i, clocks)))
						.setSmallIcon(R.drawable.about).setAutoCancel(true)
						.setContentTitle(getTitle(getLastAlarmNum(i, clocks)))
						.setContentText(getNotificationText(getLastAlarmNum(i, clocks))).getNotification();
				if (ConfigHelper.getMessageSoundNotify(this)) {
					notification.sound = Uri
							.parse("android.resource://"
									+ this.getPackageName() + "/"
									+ R.raw.notify_sound);
				}
				if (ConfigHelper.getMessageVibrateNotify(this)) {
					// Alternating milliseconds of wait and vibration, starting with no delay.
					long[] pattern = { 0, 200, 300, 200, 400, 300 };
					notification.vibrate = pattern;
				}
				notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
	        
	        // Reset so that starts which do not set the flag only reschedule the alarm.
	        isFromReceiver = false;
	        return ResultTime;
	    }
	    public static void cancelNotification(Context context) {
	        NotificationManager mNM = (NotificationManager)context. getSystemService(Context.NOTIFICATION_SERVICE);
	        mNM.cancel(NOTIFICATION_ID);
	    }
	    /**
	     * Starts the service only while attendance reminders are enabled; each start recomputes
	     * the alarm.
	     */
	    public static void startRemindService(Context context)
	    {  
	    	if (ConfigHelper.getNeedAlarmAttendence(context)) {
	    		Intent service = new Intent(context.getApplicationContext(), RemindService.class);    		
	    		context.startService(service);
			}
	    }
	    /**
	     * Behaves exactly like startRemindService.
	     */
	    public static void restartRemindService(Context context)
	    {
	    	if (ConfigHelper.getNeedAlarmAttendence(context)) {
	    		Intent service = new Intent(context.getApplicationContext(), RemindService.class);    		
	    		context.startService(service);
			}
	    }
	    /**
	     * Stops the service and clears isRunning. The alarm is cancelled only when reminders are
	     * disabled, as in onDestroy.
	     */
	    public static void stopRemindService(Context context)
	    {    	
	        Intent service = new Intent(context.getApplicationContext(), RemindService.class);
	        context.stopService(service);
	        isRunning = false;
	        if (!ConfigHelper.getNeedAlarmAttendence(context))
	    	{
		    	 AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		         Intent intent = new Intent(context,RemindReceiver.class);
		         PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);        
		         alarmManager.cancel(pendingIntent);
	    	}
	    }
	    
	 	
		
		
		/**
		 * Walks back from nextAlarmNum-1 for up to four steps, adding SIGN_IN_COUNTS*2 so the
		 * modulo stays non-negative. For example, next=4 with clocks[3] set gives (4-1+8)%4=3. If
		 * no slot is configured, it returns nextAlarmNum%4 from the last step.
		 */
		private int getLastAlarmNum(int nextAlarmNum,String[] clocks) {
			int lastAlarmNum = 0;
			for (int i = 1; i <= SIGN_IN_COUNTS; i++) {
				// wrap around to the previous day's clocks
				lastAlarmNum = (nextAlarmNum - i + SIGN_IN_COUNTS * 2) % SIGN_IN_COUNTS;
				if (clocks[lastAlarmNum] != null && !clocks[lastAlarmNum].isEmpty()) {
					return lastAlarmNum;
				}
			}			
			return lastAlarmNum;
		}
		
		private String getNotificationText(int lastAlarmNum) {
			// Texts are keyed by the 1-based slot; any other value falls to the default.
			switch (lastAlarmNum + 1) {
			case 1:
				return "迎着清晨第一缕阳光，梦想在此刻起航！";
			case 2:
				return "午饭前不要忘记打卡哦。";
			case 3:
					return "赶紧打卡哦，不然要迟到了！";
			case 4:
				return "亲，下班记得打卡哦，加班请登记。";
			default:
				return "打卡时间到了哦";
			}
		}

		/**
		 * Slot 1 has its own title, and all other slots share one.
		 */
		private String getTitle(int lastAlarmNum) {
			switch (lastAlarmNum+1) {
			case 1:
				return "打卡提醒";
			case 2:
				return "温馨提示";
			case 3:
				return "温馨提示";
			case 4:
				return "温馨提示";
			default:
				return "温馨提示";
			}
		}
		/**
		 * Slot 4 has its own ticker, and all other slots share one.
		 */
		private String getTicker(int lastAlarmNum) {
			switch (lastAlarmNum+1) {
			case 1:
				return "温馨提示：记得打卡哦";// 状态栏提示信息
			case 2:
				return "温馨提示：记得打卡哦";// 状态栏提示信息
			case 3:
				return "温馨提示：记得打卡哦";// 状态栏提示信息
			case 4:
				return "温馨提示：夕阳西下，打卡回家！";// 状态栏提示信息
			default:
				return "温馨提示：记得打卡哦";// 状态栏提示信息
			}
		}
}
