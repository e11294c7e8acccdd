// Stand-in for the Tencent Bugly crash-reporting SDK (a remote service, not rebuilt): it sends nothing and only logs.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

	private static final String TAG = "CrashReport";

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		Log.i(TAG, "crash reporting stand-in: reports are logged, not sent");
	}

	public static void postCatchedException(Throwable thr) {
		Log.e(TAG, "caught exception", thr);
	}
}
