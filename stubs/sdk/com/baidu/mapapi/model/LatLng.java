// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a geographic point (bd09ll).
package com.baidu.mapapi.model;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
