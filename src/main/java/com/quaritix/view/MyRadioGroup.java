package com.quaritix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选按钮组:与 RadioGroup 一样同时只选中一个,但单选按钮可以放在子布局里
 */
public class MyRadioGroup extends LinearLayout {
	private final List<RadioButton> radioButtons = new ArrayList<RadioButton>();
	private OnCheckedChangeListener onCheckedChangeListener;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findRadioButtons(this);
	}

	private void findRadioButtons(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child instanceof RadioButton) {
				radioButtons.add((RadioButton) child);
				((RadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
			} else if (child instanceof ViewGroup) {
				findRadioButtons((ViewGroup) child);
			}
		}
	}

	// 选中一个时取消其他的选中,再通知监听者
	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				return;
			}
			for (RadioButton radioButton : radioButtons) {
				if (radioButton != buttonView) {
					radioButton.setChecked(false);
				}
			}
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(MyRadioGroup.this, buttonView.getId());
			}
		}
	};
}
