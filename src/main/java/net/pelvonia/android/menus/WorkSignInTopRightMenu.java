/*
 * Builds the attendance sign-in popup, with one entry to view attendance and one to add the
 * current point as valid. Any activity implementing SignInScreen can host it, because the handlers
 * cast only to that interface. The add entry is either wired or hidden once, at construction, from
 * getIsDxOA and the current user name.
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

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class WorkSignInTopRightMenu extends PopupWindow {

	/**
	 * The sign-in screen that opens the menu (UserSignInNew, UserSignIn, UserSignInNew_PlaceRelative).
	 */
	public interface SignInScreen {
		/**
		 * Reached from the attendance entry, which every user sees.
		 */
		void viewMyAttendence();

		/**
		 * Reached only from the add-valid-point entry, which exists for permitted users alone.
		 */
		void addCurrentPoint();
	}

	/**
	 * context must be a SignInScreen; every click handler casts it.
	 */
	public WorkSignInTopRightMenu(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_work_signin, null);//加载菜单视图
		this.setContentView(mMenuView);
		// Integer half of getFormWidth plus 50; for example, 1080 gives 590.
		this.setWidth(ToolHelper.getFormWidth(context)/2 + 50);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimTopMenu);
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		// Dismisses on a finger lift above ll_menu1_popmenu's top. Consumes all touches.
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
		LinearLayout btnMyAttendence = (LinearLayout)mMenuView.findViewById(R.id.btnMyAttendence);
		btnMyAttendence.setOnTouchListener(ToolHelper.TouchDark);
		btnMyAttendence.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((SignInScreen)context).viewMyAttendence();
				dismiss();
			}
		});
		// Unlike the work day entry in Menu1TopRightMenu, this button is always handled. It is
		// either wired or set GONE, so its space collapses for anyone not allowed to use it.
		LinearLayout btnAddValidPoint = (LinearLayout)mMenuView.findViewById(R.id.btnAddValidPoint);
		// With getIsDxOA true, only the exact name "cl" passes. Otherwise, any name starting with
		// "admin" after lower-casing passes, for example "AdminZ". A null user name throws here.
		if (ConfigHelper.getIsDxOA(context)) {
			if (CurrentUser.getUserName().equals("cl")) {
				btnAddValidPoint.setOnTouchListener(ToolHelper.TouchDark);
				btnAddValidPoint.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SignInScreen)context).addCurrentPoint();
						dismiss();
					}
				});
			} else {
				// GONE, not INVISIBLE, so the remaining entry moves up without a gap.
				btnAddValidPoint.setVisibility(LinearLayout.GONE);
			}
		} else {
			if (CurrentUser.getUserName().toLowerCase().startsWith("admin")) {
				btnAddValidPoint.setOnTouchListener(ToolHelper.TouchDark);
				btnAddValidPoint.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((SignInScreen)context).addCurrentPoint();
						dismiss();
					}
				});
			} else {
				btnAddValidPoint.setVisibility(LinearLayout.GONE);
			}
		}
	}
}
