/*
 * Builds a drop-down menu over the work plan list with mark-all-read, add-plan and back actions.
 * Each action row darkens on touch through a shared listener. When clicked, a row calls into the
 * hosting activity and then dismisses the popup. The constructor expects its Activity to be a
 * WorkPlanList, since two handlers cast to it.
 */
package net.pelvonia.android.work.plan;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class WorkPlanTopRightMenu extends PopupWindow {
	public WorkPlanTopRightMenu(final Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_workplan, null);
		setContentView(mMenuView);
		// 宽度取屏幕宽度的一半再加50
		setWidth((ToolHelper.getFormWidth(context) / 2) + 50);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.AnimTopMenu);
		ColorDrawable dw = new ColorDrawable(0x00000000);// 透明背景
		setBackgroundDrawable(dw);
		// 分成两部分，在分开的一部分点击后菜单消失
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Rows start at the top of ll_menu1_popmenu, so a finger lifted above that point,
				// outside the rows, dismisses the menu.
				int height = mMenuView.findViewById(R.id.ll_menu1_popmenu)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch on the root view is consumed, including ones that don't dismiss.
				return true;
			}
		});
		LinearLayout llAllRead = (LinearLayout) mMenuView
				.findViewById(R.id.allRead);
		LinearLayout llAddWorkPlan = (LinearLayout) mMenuView
				.findViewById(R.id.addWorkPlan);
		llAllRead.setOnTouchListener(ToolHelper.TouchDark);
		llAllRead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((WorkPlanList) context).setAllReaded();
				dismiss();
			}
		});
		llAddWorkPlan.setOnTouchListener(ToolHelper.TouchDark);
		llAddWorkPlan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((WorkPlanList)context).addWorkPaln();
				dismiss();
			}
		});

		LinearLayout llBack = (LinearLayout) mMenuView.findViewById(R.id.back);
		llBack.setOnTouchListener(ToolHelper.TouchDark);
		llBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// Back closes the popup and then the hosting activity itself.
				context.finish();
			}
		});
	}
}
