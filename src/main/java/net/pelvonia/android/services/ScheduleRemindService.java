/*
 * Keeps a static list of schedule reminders downloaded from the server, sorted by time, and drives
 * one ScheduleRemindReceiver alarm at the earliest entry. Each start runs DoRemind in the
 * background. It first loads the list if none is held, then posts a notification for the list head
 * when isFromReceiver is set. It then re-downloads the list, drops heads whose remind time cannot
 * be updated, and sets an exact alarm at the new head before the service stops itself. The list
 * persists between starts in the same process, so a failed download leaves the previous entries in
 * use.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.broadcast.receiver.ScheduleRemindReceiver;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.schedule.ScheduleInfoActivity;
import net.pelvonia.android.work.schedule.ScheduleRemindModel;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleRemindService extends Service {
	 /**
	  * Base notification id; outside cloud mode, the schedule ID is added to it.
	  */
	 public static final int NOTIFICATION_ID = 60218891;
	 /**
	  * When true, the next run posts a notification for the list head; sendNotification always
	  * clears it.
	  */
	 public static boolean isFromReceiver = false;
	 public static boolean isRunning = false;
	 /**
	  * Static, so it is shared across starts and kept earliest-first. Its head is the reminder the
	  * alarm points at.
	  */
	 private static List<ScheduleRemindModel> remindList = null;
	 
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	 @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
		 // Runs asynchronously; the task stops the service when done.
		 new DoRemind().execute();		    
		 return super.onStartCommand(intent, flags, startId);
	    }

	 
	 class DoRemind extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// On the first start in a process, the list is downloaded here so sendNotification has
			// entries. setNextAlarm downloads it again regardless.
			if (remindList == null) {
				initRemindList();
			}
			sendNotification();		
			// The result is the formatted alarm time, null when no reminder remains, or "false"
			// after an exception.
			return setNextAlarm();
		}
		 @Override
		protected void onPostExecute(String result) {
			if (result != null && !result.isEmpty() && ToolHelper.isAppDebugable(ScheduleRemindService.this)) {
				result.equals("false");
			}			
			// The service lives only for one run.
			stopSelf();
		}
 }
		
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    }
	    
	    @SuppressWarnings("deprecation")
		private void sendNotification() {
	    	 	if (isFromReceiver) {
	    	 		if (remindList != null && !remindList.isEmpty()) {
	    	 			// The head is the reminder whose alarm just fired, because the alarm is
	    	 			// always set for the head of the sorted list.
	    	 			ScheduleRemindModel remind = remindList.get(0);
	    			 	NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    			 	// In cloud mode a single id makes each new reminder replace the last.
	    			 	// Otherwise the id is offset by the schedule ID, which must be integer
	    			 	// text, so each schedule keeps its own notification.
	    			 	if (ConfigHelper.getIsCloudOA(this)) {
	    			 		 mNM.cancel(NOTIFICATION_ID);
						} else {
							 mNM.cancel(NOTIFICATION_ID + Integer.parseInt(remind.getID()));
						}
	    	        Intent intent = new Intent(this, ScheduleInfoActivity.class);
	    	        // Tells the details screen which schedule to open.
	    	        intent.putExtra("ScheduleID", remind.getID());
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    	        Notification notification = (new Notification.Builder(this))
	  						.setContentIntent(pendingIntent)
	  						.setWhen(System.currentTimeMillis())
	  						.setTicker(remind.getTitle())
	  						.setSmallIcon(R.drawable.about).setAutoCancel(true)
	  						.setContentTitle(remind.getTitle())
	  						.setContentText("日程提醒，点击查看详情！").getNotification();
	  				if (ConfigHelper.getMessageSoundNotify(this)) {
	  					notification.sound = Uri
	  							.parse("android.resource://"
	  									+ this.getPackageName() + "/"
	  									+ R.raw.notify_sound);
	  				}
	  				if (ConfigHelper.getMessageVibrateNotify(this)) {
	  					long[] pattern = { 0, 200, 300, 200, 400, 300 };
	  					notification.vibrate = pattern;
	  				}
	  				if (ConfigHelper.getIsCloudOA(this)) {
	  					 mNM.notify(NOTIFICATION_ID, notification);
					} else {
						 mNM.notify(NOTIFICATION_ID + Integer.parseInt(remind.getID()), notification);
					}
	  	           
	    	 		}			 	
    	        }
	        // Reset so later starts only reschedule.
	        isFromReceiver = false;
	    }
	    
	    private String setNextAlarm() {
	        isRunning = false;
	        // initRemindList swaps in new entries only on a full success, so a failed download
	        // keeps the old list.
	        initRemindList();
	        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	        Intent alarmintent = new Intent(this,ScheduleRemindReceiver.class);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmintent, 0);
	        alarmManager.cancel(pendingIntent);
	        String resultTime = null;
	        	try {
					if (remindList != null && !remindList.isEmpty()) {
						// Drops expired heads and updates the head's remind time before it is used
						// below.
						updateRemindList();
					}
					if (remindList!=null&&!remindList.isEmpty()) {
						Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
						ScheduleRemindModel remind = remindList.get(0);
		        		// The alarm time is the head's remind time, copied into a new calendar.
		        		c.setTime(remind.getRemindTime().getTime());
						if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT)
			        	{
			        		alarmManager.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
			        	}else{
			        		alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
			        	}
						isRunning = true;
						@SuppressLint("SimpleDateFormat") 
						SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
						Log.d("time", dateFormat.format(c.getTime()));
						resultTime = dateFormat.format(c.getTime());
					}
				} catch (Exception e) {
					// Any exception, such as one from updateRemindList, returns "false" with the
					// old alarm already cancelled and isRunning left false.
					resultTime = "false";
					e.printStackTrace();
				}
	        	 
	        return resultTime;
	    }
	    
	    private void updateRemindList() {
	    	// Only the head is updated. On false it is removed and the next head tried; on true
	    	// the list is re-sorted, since the new time may move it. An empty list ends the loop.
	    	while (remindList.size()>0) {
				if (remindList.get(0).updateRemindTime(this, false)) {
					Collections.sort(remindList, new ScheduleRemindService.CompareList());
					break;
				}else {
					remindList.remove(0);
				}
			}
		}
	    public static void startRemindService(Context context)
	    {
	    	 Intent service = new Intent(context.getApplicationContext(), ScheduleRemindService.class);
	    	 context.startService(service); 
	    }
	    public static void restartRemindService(Context context)
	    {
	    	  Intent service = new Intent(context.getApplicationContext(), ScheduleRemindService.class);
	    	  context.startService(service); 
	    }
	    /**
	     * Only stops the service and clears isRunning; a pending alarm stays in AlarmManager.
	     */
	    public static void stopRemindService(Context context)
	    {
	        Intent service = new Intent(context.getApplicationContext(), ScheduleRemindService.class);
	        context.stopService(service);
	        isRunning = false;
	    }
	 
	    /**
	     * Orders reminders by ascending remind time, with equal times returning 0.
	     */
	    class CompareList implements Comparator<ScheduleRemindModel> {
	   	 @Override
	   	        public int compare(ScheduleRemindModel object1, ScheduleRemindModel object2) {
	   	            Calendar date1 = object1.getRemindTime();
	   	            Calendar date2 = object2.getRemindTime();
	   	            if (date1.before(date2)) return -1;
	   	            else if (date1.after(date2)) return 1;
	   	            else return 0;
	   	        }
	    }
	    /**
	     * Returns 1 when the list was replaced and -1 otherwise. The list object is created once
	     * and then reused.
	     */
	    private int initRemindList(){
			int result = -1;
			if (remindList == null) {
				remindList = new ArrayList<ScheduleRemindModel>();
			}
			ConnectivityManager manager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
			if (activeNetwork == null) {
				return -1;
			}
			String networkType = activeNetwork.getTypeName();
			boolean isConnected;
			isConnected = activeNetwork.isConnected();
			// Skips the download unless the active network is connected and reports wifi, mobile
			// or cellular.
			if (!isConnected
					|| !(networkType.toLowerCase().equals("wifi")
							|| networkType.toLowerCase().equals("mobile") || networkType
								.toLowerCase().equals("cellular"))) {
				return -1;
			}			
			try{
				 // The access key and current user id go in the query string.
				 URL getRemind = new URL(
							ConfigHelper.getServerWebRoot(this)+getString(R.string.server_down_schedule_remind_list_handler)
							+ "?key="
							+ ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
				
				HttpURLConnection postConnection;
				if (ConfigHelper.getUseHttps(this)) {
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						ToolHelper.trustAllHosts();
					}
					HttpsURLConnection httpsConn = (HttpsURLConnection) getRemind
							.openConnection();
					postConnection = httpsConn;
					if (!Boolean.parseBoolean(getString(R.string.server_real_https))) {
						httpsConn.setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
					}
				} else {
					postConnection = (HttpURLConnection) getRemind
							.openConnection();
				}
				// The timeout resources are in seconds, hence the multiplication by 1000.
				postConnection.setConnectTimeout(Integer
						.parseInt(getString(R.string.chat_upload_connection_timeout)) * 1000);
				postConnection.setReadTimeout(Integer
						.parseInt(getString(R.string.chat_upload_read_timeout)) * 1000);
				postConnection.setDoInput(true);
				postConnection.setDoOutput(true);
				postConnection.setUseCaches(false);
				postConnection.setRequestMethod("POST");
				postConnection.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=+++++");
				postConnection.connect();
				int sCode = postConnection.getResponseCode();
				String response = null;
				// 读取响应内容
				InputStream in = null;
				try {
					in = postConnection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream(
							Math.max(1024, postConnection.getContentLength()));
					byte[] buffer = new byte[1024];
					int readed = -1;
					while ((readed = in.read(buffer)) > 0) {
						out.write(buffer, 0, readed);
					}
					response = out.toString("UTF-8");
				} finally {
					DownloadHelper.safeClose(in);
				}				
				// The body is parsed before the status check, and any status other than 200 leaves
				// the list unchanged.
				JSONObject json = new JSONObject(response);
				if (sCode == 200) {
					if (json.getBoolean("Result")) {
						JSONArray jsonArray =  json.getJSONArray("ScheduleRemindList");
						List<ScheduleRemindModel> newList = new ArrayList<ScheduleRemindModel>();
						for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject JsonObj = jsonArray.getJSONObject(i);
								ScheduleRemindModel remind = new ScheduleRemindModel(JsonObj,
										getString(R.string.server_web_root));
								newList.add(remind);
						}
						// Sorting and then clear/addAll keep the same static list object. An
						// exception while building newList leaves the old entries in place.
						Collections.sort(newList, new ScheduleRemindService.CompareList());
						remindList.clear();
						remindList.addAll(newList);
						result = 1;
					}
				}
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
}
