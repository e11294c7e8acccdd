package net.pelvonia.android.utilities.permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 运行时权限申请（成员随调用它的页面加入）
 */
public class PermissionsUtil {

	/**
	 * 已有全部权限时直接回调 permissionGranted；否则由 Activity 向用户申请，结果回调给 listener。
	 * context 不是 Activity 时无法申请，回调 permissionDenied。
	 */
	public static void requestPermission(Context context, PermissionListener listener, String... permissions) {
		boolean granted = true;
		for (String permission : permissions) {
			if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			listener.permissionGranted(permissions);
		} else if (context instanceof Activity) {
			RequestFragment fragment = new RequestFragment();
			fragment.listener = listener;
			fragment.permissions = permissions;
			((Activity) context).getFragmentManager().beginTransaction().add(fragment, "PermissionsUtil").commitAllowingStateLoss();
		} else {
			listener.permissionDenied(permissions);
		}
	}

	/** 无界面的 Fragment：发起申请并接收结果。 */
	public static class RequestFragment extends Fragment {
		private PermissionListener listener;
		private String[] permissions;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestPermissions(permissions, 1);
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (granted) {
				listener.permissionGranted(permissions);
			} else {
				listener.permissionDenied(permissions);
			}
		}
	}
}
