// Stand-in for the Baidu map SDK (a vendor download with native libraries and a key, not rebuilt): only the type, as the app's signatures name it so far.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
