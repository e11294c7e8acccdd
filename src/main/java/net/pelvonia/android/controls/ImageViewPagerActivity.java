package net.pelvonia.android.controls;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.adapters.ViewPagerAdapter;

/**
 * 全屏图片浏览页：extra imageUrls（图片地址数组）从第position张开始左右翻看，点图片返回
 */
public class ImageViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<View> pages = new ArrayList<View>();
		String[] imageUrls = getIntent().getStringArrayExtra("imageUrls");
		if (imageUrls != null) {
			for (String imageUrl : imageUrls) {
				ImageView page = new ImageView(this);
				page.setImageURI(Uri.parse(imageUrl));
				page.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				pages.add(page);
			}
		}
		ViewPager pager = new ViewPager(this);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new ViewPagerAdapter(pages, this));
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(pager);
	}
}
