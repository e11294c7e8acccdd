// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key): no map engine is loaded.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
	}
}
