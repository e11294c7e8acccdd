package net.pelvonia.android.guid;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.oa.R;

/**
 * 第一次启动（或版本更新后）的引导页：app_first_guid_count页，最后一页点击进入应用
 */
public class AppFirstLaunchGuid extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_first_launch);

		final List<View> pages = new ArrayList<View>();
		int count = Integer.parseInt(getString(R.string.app_first_guid_count));
		for (int i = 1; i < count; i++) {
			pages.add(getLayoutInflater().inflate(R.layout.app_first_launch_page, null));
		}
		View door = getLayoutInflater().inflate(R.layout.app_first_launch_door, null);
		door.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		pages.add(door);

		ViewPager viewPager = (ViewPager) findViewById(R.id.appfirstlaunch_viewpager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
	}
}
