// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): the texture-backed map view, here the same empty view as MapView.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {

	public TextureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
