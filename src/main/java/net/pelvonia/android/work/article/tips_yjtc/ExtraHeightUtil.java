package net.pelvonia.android.work.article.tips_yjtc;

import android.app.Activity;
import android.view.Window;

/**
 * 窗口坐标与页面内容坐标之差（状态栏和标题栏的高度）
 */
public class ExtraHeightUtil {

    /**
     * 页面内容区在窗口中的纵坐标
     */
    public static int getExtraHeight(Activity activity) {
        int[] location = new int[2];
        activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getLocationInWindow(location);
        return location[1];
    }
}
