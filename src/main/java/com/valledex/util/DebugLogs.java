/*
 * Thin wrapper that sends messages to Android's Log under one fixed tag; log() and e() both write
 * at error level, d() at debug and i() at info.
 */
package com.valledex.util;

import android.util.Log;

public class DebugLogs {

	public static final boolean DEBUG = true;
	private static final String TAG = "DEBUG";

	/**
	 * 打印log信息
	 * @param str
	 */
	public static void log(String str){
		Log.e(TAG, str);
	}

	public static void d(String str){
		Log.d(TAG, str);
	}

	public static void i(String str){
		Log.i(TAG, str);
	}

	public static void e(String str){
		Log.e(TAG, str);
	}
}
