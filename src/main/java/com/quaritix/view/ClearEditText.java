package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 带清除按钮的输入框
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
