package com.quaritix.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.quaritix.fragment.BackHandledInterface;
import com.quaritix.fragment.BaseFragment;
import com.quaritix.fragment.HomeFragment;
import com.quaritix.fragment.SettingFragment;

import net.pelvonia.oa.R;

/**
 * 北斗主界面:底部标签栏切换首页(HomeFragment)和设置(SettingFragment)两页。
 */
public class MainTabActivity extends FragmentActivity implements BackHandledInterface {

	private BaseFragment selectedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		final ViewPager viewPager = (ViewPager) findViewById(R.id.maintab_viewpager);
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.maintab_radiogroup_id);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? new HomeFragment() : new SettingFragment();
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				radioGroup.check(position == 0 ? R.id.maintab_radiobutton_title_home : R.id.maintab_radiobutton_title_setting);
			}
		});
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				viewPager.setCurrentItem(checkedId == R.id.maintab_radiobutton_title_home ? 0 : 1);
			}
		});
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
