/*
 * Builds the drop-down popup for the user details screen, with take picture, choose picture and
 * change password entries. Each entry calls into the hosting activity, cast to UserDetails, and
 * then closes the popup. The constructor inflates, sizes and styles the window and wires every
 * handler, but it never shows the popup; the caller does that.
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

import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

public class ChangeHeadTopRightMenu extends PopupWindow {

	public ChangeHeadTopRightMenu(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View mMenuView = inflater.inflate(R.layout.popmenu_change_head, null);//加载菜单视图
		this.setContentView(mMenuView);
		// Width is half of ToolHelper.getFormWidth plus 50, using integer division; a value of
		// 1080 gives 1080/2 + 50 = 590.
		this.setWidth(ToolHelper.getFormWidth(context)/2 + 50);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimTopMenu);
		// PopupWindow needs a non-null background to dismiss on outside touches and the back key,
		// and 0x00000000 keeps that background fully transparent.
		this.setBackgroundDrawable(new ColorDrawable(0x00000000));
		// A finger lifted where y is less than the top of ll_menu1_popmenu closes the menu; that
		// region lies above the panel inside the content view. Returning true consumes every touch
		// on the root view.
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
		LinearLayout btnTakePicture = (LinearLayout)mMenuView.findViewById(R.id.btnTakePicture);
		btnTakePicture.setOnTouchListener(ToolHelper.TouchDark);
		btnTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails)context).takePicture();
				// The activity method runs before dismiss. A context that is not a UserDetails
				// throws ClassCastException on the first click, not during construction.
				dismiss();
			}
		});
		LinearLayout btnChoosePicture = (LinearLayout)mMenuView.findViewById(R.id.btnChoosePicture);
		btnChoosePicture.setOnTouchListener(ToolHelper.TouchDark);
		btnChoosePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails)context).choosePicture();
				dismiss();
			}
		});
		LinearLayout btnChangePwd = (LinearLayout)mMenuView.findViewById(R.id.btnChangePwd);
		btnChangePwd.setOnTouchListener(ToolHelper.TouchDark);
		btnChangePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((UserDetails)context).changePwd();
				dismiss();
			}
		});
	}
}
