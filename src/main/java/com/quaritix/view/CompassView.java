package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 指南针表盘:按 updateDirection 给出的角度旋转
 */
public class CompassView extends ImageView {

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateDirection(float direction) {
		setRotation(direction);
	}
}
