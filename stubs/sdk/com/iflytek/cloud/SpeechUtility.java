// Stand-in for the iFlytek speech SDK (a vendor download with native libraries and an app id): no speech engine is loaded.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
