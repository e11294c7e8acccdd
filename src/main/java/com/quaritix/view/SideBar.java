package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 联系人列表的字母索引条
 */
public class SideBar extends View {

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
