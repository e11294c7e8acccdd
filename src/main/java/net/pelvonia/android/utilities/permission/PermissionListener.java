package net.pelvonia.android.utilities.permission;

/**
 * 运行时权限申请结果回调
 */
public interface PermissionListener {

	void permissionGranted(String[] permissions);

	void permissionDenied(String[] permissions);
}
