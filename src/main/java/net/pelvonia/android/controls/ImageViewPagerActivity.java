package net.pelvonia.android.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pelvonia.android.adapters.ViewPagerAdapter;

/**
 * 全屏图片浏览页：extra imageUrls（图片地址数组）从第position张开始左右翻看，点图片返回；
 * 本地缺少的图片广播net.pelvonia.broadcast.IMAGE_DOWNLOAD请打开本页的页面下载
 */
public class ImageViewPagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<View> pages = new ArrayList<View>();
		String[] imageUrls = getIntent().getStringArrayExtra("imageUrls");
		if (imageUrls != null) {
			for (String imageUrl : imageUrls) {
				Uri uri = Uri.parse(imageUrl);
				// 本地还没有的图片：广播给打开本页的页面去下载（extra url为文件路径）
				if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
					sendBroadcast(new Intent("net.pelvonia.broadcast.IMAGE_DOWNLOAD").putExtra("url", uri.getPath()));
				}
				ImageView page = new ImageView(this);
				page.setImageURI(uri);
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
