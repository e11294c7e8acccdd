package net.pelvonia.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮，点击切换选中状态
 */
public class SwitchButton extends CompoundButton {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置选中状态；notify为false时不通知OnCheckedChangeListener（用于显示已保存的状态）
	 */
	public void setChecked(boolean checked, boolean notify) {
		if (notify) {
			setChecked(checked);
			return;
		}
		OnCheckedChangeListener listener = this.listener;
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(listener);
	}

	/**
	 * 切换选中状态并通知OnCheckedChangeListener（animate只关乎动画，此按钮没有动画）
	 */
	public void toggle(boolean animate) {
		toggle();
	}

	private OnCheckedChangeListener listener;

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		super.setOnCheckedChangeListener(listener);
	}
}
