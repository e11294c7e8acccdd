// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a dot to draw (nothing is drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class DotOptions extends OverlayOptions {

	public DotOptions center(LatLng center) {
		return this;
	}

	public DotOptions radius(int radius) {
		return this;
	}

	public DotOptions color(int color) {
		return this;
	}
}
