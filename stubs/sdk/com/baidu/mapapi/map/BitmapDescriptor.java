// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a marker image (none is loaded).
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	public void recycle() {
	}
}
