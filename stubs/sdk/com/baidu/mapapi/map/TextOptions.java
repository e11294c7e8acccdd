// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): a text to draw (nothing is drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {

	public TextOptions bgColor(int color) {
		return this;
	}

	public TextOptions fontSize(int size) {
		return this;
	}

	public TextOptions fontColor(int color) {
		return this;
	}

	public TextOptions text(String text) {
		return this;
	}

	public TextOptions position(LatLng position) {
		return this;
	}
}
