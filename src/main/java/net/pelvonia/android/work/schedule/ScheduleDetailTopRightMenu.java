/*
 * Builds a pop-up menu for a schedule detail screen with two entries: one calls editSchedule and
 * the other calls deleteSchedule on the hosting ScheduleInfoActivity, and each then closes the
 * pop-up. The constructor does all the work. It inflates the popmenu_schedule layout, sizes and
 * styles the window, and wires the touch and click listeners, so the caller only needs to show it.
 * The Activity passed in must be a ScheduleInfoActivity, because both click handlers cast it.
 */
package net.pelvonia.android.work.schedule;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ScheduleDetailTopRightMenu extends PopupWindow {

	@SuppressWarnings("deprecation")
	public ScheduleDetailTopRightMenu(final Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(
				R.layout.popmenu_schedule, null);
		setContentView(mMenuView);

		// Width is half the value from ToolHelper.getFormWidth plus 50, so 720 gives 410; height
		// follows the content.
		setWidth(ToolHelper.getFormWidth(context) / 2 + 50);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimTopMenu);
		// A fully transparent drawable, so only the inflated layout is visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		setBackgroundDrawable(dw);
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			
				// A touch release whose y lies above the top edge of ll_menu1_popmenu closes the
				// pop-up; the listener returns true, so every touch on the content view is
				// consumed.
				int height = mMenuView.findViewById(R.id.ll_menu1_popmenu)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}		
		});

		LinearLayout btnEdit = (LinearLayout) mMenuView
				.findViewById(R.id.btnSendPublicMessage);
		btnEdit.setOnTouchListener(ToolHelper.TouchDark);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ScheduleInfoActivity)context).editSchedule();
				dismiss();
				
			}
		});

		LinearLayout btnDelete = (LinearLayout) mMenuView
				.findViewById(R.id.btnVideo);
		btnDelete.setOnTouchListener(ToolHelper.TouchDark);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((ScheduleInfoActivity)context).deleteSchedule();
				dismiss();

			}
		});
	} 
}
