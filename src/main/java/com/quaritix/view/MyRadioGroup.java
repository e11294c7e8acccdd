package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 单选按钮组
 */
public class MyRadioGroup extends LinearLayout {

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
