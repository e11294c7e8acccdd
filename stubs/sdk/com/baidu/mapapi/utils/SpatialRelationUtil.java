// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): the geometric test the app uses.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class SpatialRelationUtil {
	private static final double EARTH_RADIUS = 6371000;

	/** Whether the point lies within radius metres (great-circle distance) of the centre. */
	public static boolean isCircleContainsPoint(LatLng center, int radius, LatLng point) {
		double lat1 = Math.toRadians(center.latitude);
		double lat2 = Math.toRadians(point.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(point.longitude - center.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)) <= radius;
	}
}
