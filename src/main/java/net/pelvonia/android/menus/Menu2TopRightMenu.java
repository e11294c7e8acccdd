/*
 * Builds a top-right popup whose entries call AppMainFrame.collapseAndOpen with true or false, or
 * startVideoTalk. Each entry then closes the popup. Sizing, transparent background and
 * tap-above-panel dismissal work as in the other top-right menus. The context must be an
 * AppMainFrame, because the handlers cast it on click.
 */
package net.pelvonia.android.menus;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.pelvonia.android.main.AppMainFrame;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class Menu2TopRightMenu extends PopupWindow {

	public Menu2TopRightMenu(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_menu2, null);//加载菜单视图
		this.setContentView(mMenuView);
		// Integer half of getFormWidth plus 50; for example, 1080 gives 590.
		this.setWidth(ToolHelper.getFormWidth(context)/2 + 50);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimTopMenu);
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Only an ACTION_UP above the ll_menu1_popmenu panel's top dismisses. Every touch is
		// consumed.
		mMenuView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = mMenuView.findViewById(R.id.ll_menu1_popmenu).getTop();
				int y = (int)event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP && y < height) {
					dismiss();
				}
				return true;
			}
		});
		LinearLayout btnCollapseAll = (LinearLayout)mMenuView.findViewById(R.id.btnCollapseAll);
		btnCollapseAll.setOnTouchListener(ToolHelper.TouchDark);
		btnCollapseAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame)context).collapseAndOpen(true);
				// Dismiss follows the activity call, so the popup closes only after
				// collapseAndOpen returns.
				dismiss();
			}
		});
		LinearLayout btnOpenAll = (LinearLayout)mMenuView.findViewById(R.id.btnOpenAll);
		btnOpenAll.setOnTouchListener(ToolHelper.TouchDark);
		btnOpenAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppMainFrame)context).collapseAndOpen(false);
				// This handler differs from the collapse handler only in the argument: false here,
				// true there.
				dismiss();
			}
		});
		// The button is made visible and wired only when the flag is set. Otherwise it keeps its
		// layout visibility and no click handler.
		if (ConfigHelper.VIDEO_TALK_ENABLE) {
			LinearLayout btnVideo = (LinearLayout)mMenuView.findViewById(R.id.btnVideo);
			btnVideo.setVisibility(LinearLayout.VISIBLE);
			btnVideo.setOnTouchListener(ToolHelper.TouchDark);
			btnVideo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((AppMainFrame)context).startVideoTalk();
					dismiss();
				}
			});;
		}
	}
}
