// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): makes marker images (none is loaded).
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
