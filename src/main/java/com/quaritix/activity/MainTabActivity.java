package com.quaritix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quaritix.fragment.BackHandledInterface;
import com.quaritix.fragment.BaseFragment;

import net.pelvonia.oa.R;

/**
 * 北斗主界面,承载 HomeFragment(见 activity_main_tab)。
 */
public class MainTabActivity extends FragmentActivity implements BackHandledInterface {

	private BaseFragment selectedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
	}

	@Override
	public void setSelectedFragment(BaseFragment selectedFragment) {
		this.selectedFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// The selected fragment gets the back key first; it returns true when it has handled it.
		if (selectedFragment == null || !selectedFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
