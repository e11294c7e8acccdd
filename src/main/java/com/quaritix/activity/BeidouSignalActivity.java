/*
 * Shows six signal-strength icons and a compass. CompassUtil gets the sensor manager and its
 * views, then runs from onResume until onPause or onDestroy. autoRefresh starts a thread-pool task
 * that loops while the static isRefreshing flag is true. Each pass posts a UI update that picks
 * each icon from the signal level stored in MainApp, then sleeps for one second. onPause clears
 * the flag, and showContent, called from onStart, starts the loop again.
 */
package com.quaritix.activity;

import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaritix.MainApp;
import com.quaritix.util.CompassUtil;
import com.quaritix.view.CompassView;
import com.tencent.bugly.crashreport.CrashReport;

import net.pelvonia.oa.R;

public class BeidouSignalActivity extends BaseActivity {

	//罗盘
	private CompassUtil util;
	
	private ImageView signal1ImageView;
	private ImageView signal2ImageView;
	private ImageView signal3ImageView;
	private ImageView signal4ImageView;
	private ImageView signal5ImageView;
	private ImageView signal6ImageView;
	
	/**
	 * Static, so it is shared by every instance and every refresh loop; setting it to false ends
	 * all running loops.
	 */
	private static boolean isRefreshing = false;
	
	@Override
	protected void initViews() {
		signal1ImageView = (ImageView) findViewById(R.id.home_imageview_signal1);
		signal2ImageView = (ImageView) findViewById(R.id.home_imageview_signal2);
		signal3ImageView = (ImageView) findViewById(R.id.home_imageview_signal3);
		signal4ImageView = (ImageView) findViewById(R.id.home_imageview_signal4);
		signal5ImageView = (ImageView) findViewById(R.id.home_imageview_signal5);
		signal6ImageView = (ImageView) findViewById(R.id.home_imageview_signal6);
		
		util = new CompassUtil();
		// The sensor manager and views must be set on CompassUtil before initSensor is called.
		util.mSensorManager = (SensorManager) getActivity().getSystemService(SENSOR_SERVICE); 
		util.compassImageView = (CompassView) findViewById(R.id.home_imageview_compass_link);
		util.directionTextView = (TextView) findViewById(R.id.home_textview_direction_link);
		util.degreeTextView = (TextView) findViewById(R.id.home_textview_degree_link);
		util.initSensor();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_beidou_signal;
	}

	@Override
	protected void initDatas() {
		autoRefresh();
	}

	@Override
	protected void showContent() {
		autoRefresh();
	}

	private void autoRefresh(){
		isRefreshing = true;
		
		new AsyncTask<String, Integer, String>() {
			
            @Override
            protected String doInBackground(String... params) {
            	// The flag is checked once per pass, so a loop can run up to about one more second
            	// after the flag is cleared.
            	while (isRefreshing) {
	        		try {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// 信号等级作为偏移量加到第一张信号图片的资源ID上
								signal1ImageView.setImageResource(MainApp.getInstance().beidouSignal1 + R.drawable.signal_good0);
								// The same offset rule holds for the other five icons; a level of
								// 2 shows the resource two IDs after signal_good0.
								signal2ImageView.setImageResource(MainApp.getInstance().beidouSignal2 + R.drawable.signal_good0);
								signal3ImageView.setImageResource(MainApp.getInstance().beidouSignal3 + R.drawable.signal_good0);
								signal4ImageView.setImageResource(MainApp.getInstance().beidouSignal4 + R.drawable.signal_good0);
								signal5ImageView.setImageResource(MainApp.getInstance().beidouSignal5 + R.drawable.signal_good0);
								signal6ImageView.setImageResource(MainApp.getInstance().beidouSignal6 + R.drawable.signal_good0);
							}
						});
	        			// An interrupt during the sleep is reported to the crash reporter and
	        			// printed, and the loop keeps running.
	        			Thread.sleep(1000);
					} catch (InterruptedException e) {
						CrashReport.postCatchedException(e);
						e.printStackTrace();
					}
            	}
            	// The task's result is never used; onPostExecute does nothing.
            	return null;
            }
            
            @Override
            protected void onPostExecute(String result) {

            }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		util.ResumeCompass();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		util.closeCompassThread();
		// Clearing the shared flag on pause stops the icon updates while the screen is hidden.
		isRefreshing = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		util.closeCompassThread();
		// Stopping again on destroy also covers the case where onPause did not run first.
		isRefreshing = false;
	}
}
