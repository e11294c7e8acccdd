package net.pelvonia.android.controls;

import android.app.Activity;

/**
 * 全屏图片浏览页（内容随打开它的页面加入）
 */
public class ImageViewPagerActivity extends Activity {
}
