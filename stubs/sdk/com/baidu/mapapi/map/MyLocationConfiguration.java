// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): how the own position is shown (nothing is drawn).
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL, FOLLOWING, COMPASS
	}

	public MyLocationConfiguration(LocationMode mode, boolean showDirection, BitmapDescriptor icon) {
	}
}
