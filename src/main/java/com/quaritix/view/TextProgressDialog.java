package com.quaritix.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 带文字的等待框(连接北斗盒子时显示)
 */
public class TextProgressDialog extends Dialog {

	public TextProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView textView = new TextView(context);
		textView.setText("正在连接北斗盒子...");
		layout.addView(textView);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}
}
