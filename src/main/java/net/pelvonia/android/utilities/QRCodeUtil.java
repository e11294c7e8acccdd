package net.pelvonia.android.utilities;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.CaptureActivity;

/**
 * 二维码相关静态方法
 */
public class QRCodeUtil {

	/**
	 * 打开扫描二维码的页面
	 */
	public static void startQRCodeActivity(Activity activity) {
		activity.startActivity(new Intent(activity, CaptureActivity.class));
	}
}
