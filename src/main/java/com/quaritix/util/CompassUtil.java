/*
 * Drives a CompassView and two TextViews from sensor readings, easing the needle toward the newest
 * reading. The sensor listener only stores mTargetDirection. A Runnable posted to mHandler every
 * 20 ms moves mDirection part of the way there, redraws the view and refreshes the texts. Callers
 * set mSensorManager, call initSensor, then call ResumeCompass to register the listener and start
 * the loop. closeCompassThread stops both, and the loop ends on its next run because mStopDrawing
 * is set.
 */
package com.quaritix.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.quaritix.view.CompassView;

public class CompassUtil {

	public CompassView compassImageView;
	public TextView degreeTextView;
	public TextView directionTextView;
	
	public SensorManager mSensorManager;  
	
    private Sensor mOrientationSensor;
    
    public void initSensor(){
    	// mSensorManager must be set first. If no such sensor exists, the field stays null and
    	// ResumeCompass starts drawing without a listener.
    	mOrientationSensor=mSensorManager.getDefaultSensor(3);
    }
    
    /**
     * Chooses the interpolator input in the updater: gaps above one degree use 0.4, smaller ones
     * use 0.3.
     */
    private final float MAX_ROATE_DEGREE = 1.0f;  
  
    protected final Handler mHandler = new Handler();  
  
    protected Runnable mCompassViewUpdater;  
  
    private SensorEventListener mOrientationSensorEventListener;  
  
    private float mDirection;  
  
    private float mTargetDirection;  
  
    private AccelerateInterpolator mInterpolator;  
  
    private boolean mStopDrawing;
    
    private void updateDirection() {  
        // mTargetDirection holds the negated reading, so negating it again and normalizing gives 0
        // to 360. The branches test overlapping ranges in order, so 120 takes the first branch and
        // 180 the third.
        float degree = normalizeDegree(mTargetDirection * -1);  
        if (degree > 22.5f && degree < 157.5f) {  
            directionTextView.setText("");  
        } else if (degree > 202.5f && degree < 337.5f) {  
            directionTextView.setText("");
        } else if (degree > 112.5f && degree < 247.5f) {  
        	directionTextView.setText("");
        } else if (degree < 67.5 || degree > 292.5f) {  
        	directionTextView.setText("");
        }  
        // The displayed degree is truncated, so 359.7 shows 359.
        int _degree = (int) degree;  
        degreeTextView.setText(String.valueOf(_degree) + "");  
    }  
  
   
  
    public CompassUtil(){  
  
        mDirection = 0.0f;  
        mTargetDirection = 0.0f;  
  
        mInterpolator = new AccelerateInterpolator();  
        mStopDrawing = true;  
  
        mCompassViewUpdater = new Runnable() {  
            @Override  
            public void run() {  
                if (compassImageView != null && !mStopDrawing) {  
                    if (mDirection != mTargetDirection) {  
  
                        // calculate the short routine  
                        float to = mTargetDirection;  
                        // Takes the shorter way round. For example, from 350 to 10, to becomes 370
                        // and the needle turns +20 instead of -340.
                        if (to - mDirection > 180.0f) {  
                            to -= 360.0f;  
                        } else if (to - mDirection < -180.0f) {  
                            to += 360.0f;  
                        }  
  
                        // limit the max speed to MAX_ROATE_DEGREE  
                        float distance = to - mDirection;  
                        if (Math.abs(distance) > MAX_ROATE_DEGREE) {  
                            distance = distance > 0 ? MAX_ROATE_DEGREE : (-1.0f * MAX_ROATE_DEGREE);  
                        }  
  
                        // AccelerateInterpolator with its default factor squares its input, so
                        // each frame covers 16 percent of the gap above one degree and 9 percent
                        // otherwise. A 20-degree gap moves 3.2 degrees in one 20 ms frame.
                        mDirection = normalizeDegree(mDirection  
                                + ((to - mDirection) * mInterpolator.getInterpolation(Math  
                                        .abs(to - mDirection) > MAX_ROATE_DEGREE ? 0.4f : 0.3f)));  
                        compassImageView.updateDirection(mDirection); 
                    }  
                      
                    updateDirection();  
  
                    // The Runnable reposts itself only while drawing is active, and the texts
                    // refresh every frame even after the needle has caught up.
                    mHandler.postDelayed(mCompassViewUpdater, 20);  
                }  
            }  
        };  
  
        mOrientationSensorEventListener = new SensorEventListener() {  
  
            @Override  
            public void onSensorChanged(SensorEvent event) {  
                // The reading is negated and normalized, so 90 is stored as 270.
                float direction = event.values[0] * -1.0f;  
                mTargetDirection = normalizeDegree(direction);  
            }  
  
            @Override  
            public void onAccuracyChanged(Sensor sensor, int accuracy) {  
            }  
        };  
    }  
  
    public void ResumeCompass() {  
        if (mOrientationSensor != null) {  
            mSensorManager.registerListener(mOrientationSensorEventListener, mOrientationSensor,  
                    SensorManager.SENSOR_DELAY_GAME);  
        }  
        mStopDrawing = false;  
        // Calling this again while already running posts a second updater, and both then keep
        // reposting.
        mHandler.postDelayed(mCompassViewUpdater, 20);  
    }  
  
    private float normalizeDegree(float degree) {  
        // Adding 720 makes inputs down to -720 non-negative before %, since Java's % keeps the
        // sign of a negative left operand. For example, -90 gives 270.
        return (degree + 720) % 360;  
    }  
  
    public void closeCompassThread(){
    	mStopDrawing = true;
    	if(mOrientationSensor != null ){
    		// Removes this listener from every sensor. The frame already posted still runs once,
    		// sees mStopDrawing and does not repost.
    		mSensorManager.unregisterListener(mOrientationSensorEventListener);
    	}
    }
    
}
