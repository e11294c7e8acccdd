/*
 * Shows a compass. initViews gives CompassUtil the sensor manager and this layout's views,
 * onResume restarts the compass, and onPause or onDestroy stops its thread.
 */
package com.quaritix.activity;

import android.hardware.SensorManager;
import android.widget.TextView;

import com.quaritix.util.CompassUtil;
import com.quaritix.view.CompassView;

import net.pelvonia.oa.R;

public class CompassViewActivity extends BaseActivity {

	//罗盘
	private CompassUtil util;
	
	@Override
	protected void initViews() {
		util = new CompassUtil();
		// All four fields must be set before initSensor uses them.
		util.mSensorManager = (SensorManager) getActivity().getSystemService(SENSOR_SERVICE); 
		util.compassImageView = (CompassView) findViewById(R.id.compassview_imageview_compass);
		util.directionTextView = (TextView) findViewById(R.id.compassview_textview_direction);
		util.degreeTextView = (TextView) findViewById(R.id.compassview_textview_degree);
		util.initSensor();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_compass_view;
	}

	@Override
	protected void initDatas() {
	}

	@Override
	protected void showContent() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the compass restarts after each pause.
		util.ResumeCompass();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		util.closeCompassThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		util.closeCompassThread();
	}
}
