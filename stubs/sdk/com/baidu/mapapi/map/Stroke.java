// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a line style.
package com.baidu.mapapi.map;

public class Stroke {

	public Stroke(int width, int color) {
	}
}
