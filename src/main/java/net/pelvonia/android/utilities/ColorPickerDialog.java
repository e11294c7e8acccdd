package net.pelvonia.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * 自定义颜色对话框：红、绿、蓝三个滑块调色，上方预览，按确定按钮后回调所选颜色
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final SeekBar[] bars = new SeekBar[3];
	private int color;

	public ColorPickerDialog(Context context, int initialColor, String okText, final OnColorChangedListener listener) {
		super(context);
		color = initialColor;
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		final View preview = new View(context);
		preview.setBackgroundColor(color);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));

		SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				color = Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
				preview.setBackgroundColor(color);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		int[] parts = { Color.red(color), Color.green(color), Color.blue(color) };
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setProgress(parts[i]);
			layout.addView(bars[i]);
		}
		// 初值设好后再监听，未拖动时保留原颜色
		for (SeekBar bar : bars) {
			bar.setOnSeekBarChangeListener(change);
		}

		Button ok = new Button(context);
		ok.setText(okText);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.colorChanged(color);
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}
