package net.pelvonia.android.controls;

import android.content.Context;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.pelvonia.oa.R;

/**
 * 可折叠的文本：子控件expandable_text显示文本，超过MAX_COLLAPSED_LINES行时折叠，
 * 点击子控件expand_collapse（或文本）展开/收起
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	private static final int MAX_COLLAPSED_LINES = 3;
	private TextView mTv;
	private TextView mButton;
	private boolean mCollapsed = true;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mTv = (TextView) findViewById(R.id.expandable_text);
		mButton = (TextView) findViewById(R.id.expand_collapse);
		mTv.setOnClickListener(this);
		mButton.setOnClickListener(this);
	}

	public void setText(Spanned text) {
		mTv.setText(text);
		mCollapsed = true;
		update();
		// 排版后才知道行数
		mTv.post(new Runnable() {
			public void run() {
				update();
			}
		});
	}

	@Override
	public void onClick(View v) {
		mCollapsed = !mCollapsed;
		update();
	}

	private void update() {
		mTv.setMaxLines(mCollapsed ? MAX_COLLAPSED_LINES : Integer.MAX_VALUE);
		mButton.setText(mCollapsed ? "展开" : "收起");
		// 行数未超过折叠行数时不显示展开按钮
		mButton.setVisibility(mTv.getLineCount() > MAX_COLLAPSED_LINES || !mCollapsed ? VISIBLE : GONE);
	}
}
