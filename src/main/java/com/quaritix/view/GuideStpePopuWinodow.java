/*
 * Full-screen guide popup that shows hint image pairs and saves progress in shared preferences.
 * The constructor reads isFirstStep from the first_step preferences. While it is true, only the
 * first pair is wired, and tapping it records that the connection hint was shown, calls
 * homeFragment.setNull and closes the popup. Otherwise pairs two to six are wired, the fifth pair
 * is shown and the first hidden, and each tap hides the current pair and shows the next. Tapping
 * the sixth pair closes the popup and marks the guide finished in guide_step.
 */
package com.quaritix.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.quaritix.MainApp;
import com.quaritix.fragment.HomeFragment;

import net.pelvonia.oa.R;

/**
 * 新手引导提示框
 */
public class GuideStpePopuWinodow extends PopupWindow implements
		OnClickListener {
	private View mMenuView;
	// 连接提示
	private ImageView imageViewStep1;
	private ImageView imageViewIKnow1;
	/**
	 * Pairs two to six are only looked up when the first step has already been seen, so they stay
	 * null in first-step mode, where only pair one has listeners.
	 */
	private ImageView imageViewStep2;
	private ImageView imageViewIKnow2;
	private ImageView imageViewStep3;
	private ImageView imageViewIKnow3;
	private ImageView imageViewStep4;
	private ImageView imageViewIKnow4;
	private ImageView imageViewStep5;
	private ImageView imageViewIKnow5;
	private ImageView imageViewStep6;
	private ImageView imageViewIKnow6;

	private HomeFragment homeFragment;
	/**
	 * Preferences file for the connection hint. A missing isFirstStep value reads as true, so a
	 * fresh install starts at step one.
	 */
	private static final String SHAREDPREFERENCES_FIRSTSTEP = "first_step";
	/**
	 * Fixed at construction, so a popup built in first-step mode keeps that mode until a new one
	 * is built.
	 */
	private boolean isFirstStep = false;
	/**
	 * Preferences file written when the sixth step is tapped. This class only writes its
	 * isFirstInStep key.
	 */
	private static final String SHAREDPREFERENCES_GUIDESTEP = "guide_step";

	public GuideStpePopuWinodow(Activity context, HomeFragment homeFragment,
			OnClickListener itemsOnClick) {
		super(context);
		this.homeFragment = homeFragment;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.popupwindow_guide_step_panel,
				null);
		isFirstStep = MainApp.getInstance()
				.getSharedPreferences(SHAREDPREFERENCES_FIRSTSTEP,
						Context.MODE_PRIVATE)
				.getBoolean("isFirstStep", true);
		if (isFirstStep) {
			imageViewStep1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step1);
			imageViewIKnow1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow1);
			imageViewStep1.setOnClickListener(this);
			imageViewIKnow1.setOnClickListener(this);
		} else {
			// Pair one is still looked up here because the setup below hides and disables it.
			imageViewStep1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step1);
			imageViewIKnow1 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow1);
			imageViewStep2 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step2);
			imageViewIKnow2 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow2);
			imageViewStep3 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step3);
			imageViewIKnow3 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow3);
			imageViewStep4 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step4);
			imageViewIKnow4 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow4);
			imageViewStep5 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step5);
			imageViewIKnow5 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow5);
			imageViewStep6 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_step6);
			imageViewIKnow6 = (ImageView) mMenuView
					.findViewById(R.id.guidestep_imageview_iknow6);
			imageViewStep2.setOnClickListener(this);
			imageViewIKnow2.setOnClickListener(this);
			imageViewStep3.setOnClickListener(this);
			imageViewIKnow3.setOnClickListener(this);
			imageViewStep4.setOnClickListener(this);
			imageViewIKnow4.setOnClickListener(this);
			imageViewStep5.setOnClickListener(this);
			imageViewIKnow5.setOnClickListener(this);
			imageViewStep6.setOnClickListener(this);
			imageViewIKnow6.setOnClickListener(this);
			// The fifth pair is made visible directly, while pairs two to four keep whatever
			// visibility the inflated layout gives them.
			imageViewStep5.setVisibility(View.VISIBLE);
			imageViewIKnow5.setVisibility(View.VISIBLE);
			imageViewStep1.setVisibility(View.GONE);
			imageViewStep1.setEnabled(false);
			imageViewIKnow1.setVisibility(View.GONE);
			imageViewIKnow1.setEnabled(false);
		}

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupGuideAnimation);
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0000000000);
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// 点击外面不消失
		this.setOutsideTouchable(false);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}

	/**
	 * Hint and I-know ids share a case, so either image advances the guide. Each middle case hides
	 * the current pair, disables it so a second tap does nothing, and shows the next, e.g. tapping
	 * pair three leads to pair four.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guidestep_imageview_iknow1: // 连接提示
		case R.id.guidestep_imageview_step1:
			imageViewStep1.setVisibility(View.GONE);
			imageViewStep1.setEnabled(false);
			imageViewIKnow1.setVisibility(View.GONE);
			imageViewIKnow1.setEnabled(false);
			// Saving before dismiss records the hint as seen, so the next popup built opens in the
			// step-two-to-six mode.
			setGuidStepLink();
			this.dismiss();
			break;
		case R.id.guidestep_imageview_iknow2:
		case R.id.guidestep_imageview_step2:
			imageViewStep2.setVisibility(View.GONE);
			imageViewStep2.setEnabled(false);
			imageViewIKnow2.setVisibility(View.GONE);
			imageViewIKnow2.setEnabled(false);
			imageViewStep3.setVisibility(View.VISIBLE);
			imageViewIKnow3.setVisibility(View.VISIBLE);
			break;
		case R.id.guidestep_imageview_iknow3:
		case R.id.guidestep_imageview_step3:
			imageViewStep3.setVisibility(View.GONE);
			imageViewStep3.setEnabled(false);
			imageViewIKnow3.setVisibility(View.GONE);
			imageViewIKnow3.setEnabled(false);
			imageViewStep4.setVisibility(View.VISIBLE);
			imageViewIKnow4.setVisibility(View.VISIBLE);
			break;
		case R.id.guidestep_imageview_iknow4:
		case R.id.guidestep_imageview_step4:
			imageViewStep4.setVisibility(View.GONE);
			imageViewStep4.setEnabled(false);
			imageViewIKnow4.setVisibility(View.GONE);
			imageViewIKnow4.setEnabled(false);
			imageViewStep5.setVisibility(View.VISIBLE);
			imageViewIKnow5.setVisibility(View.VISIBLE);
			break;
		case R.id.guidestep_imageview_iknow5:
		case R.id.guidestep_imageview_step5:
			imageViewStep5.setVisibility(View.GONE);
			imageViewStep5.setEnabled(false);
			imageViewIKnow5.setVisibility(View.GONE);
			imageViewIKnow5.setEnabled(false);
			imageViewStep6.setVisibility(View.VISIBLE);
			imageViewIKnow6.setVisibility(View.VISIBLE);
			break;
			
		case R.id.guidestep_imageview_iknow6:
		case R.id.guidestep_imageview_step6:
			// Marks the guide finished before closing. Unlike the first case, pair six is not
			// hidden because the popup goes away.
			setGuidStepFinish();
			this.dismiss();
			break;
			
		default:
			break;
		}
	}

	public void dismiss() {
		super.dismiss();
	}

	/** 保存引导已完成 */
	@SuppressLint("CommitPrefEdits")
	private void setGuidStepFinish() {
		// commit writes synchronously and returns once the value is stored, so a later read sees
		// it. apply would write in the background.
		SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_GUIDESTEP, Context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putBoolean("isFirstInStep", false);
		edt.commit();
	}

	/** 保存连接提示已显示 */
	@SuppressLint("CommitPrefEdits")
	private void setGuidStepLink() {
		SharedPreferences sp = MainApp.getInstance().getSharedPreferences(
				SHAREDPREFERENCES_FIRSTSTEP, Context.MODE_PRIVATE);
		Editor edt = sp.edit();
		edt.putBoolean("isFirstStep", false);
		edt.commit();
		// After saving, the home fragment is told through setNull. This happens only on the
		// connection-hint path, not when the guide finishes.
		homeFragment.setNull();
	}

}
