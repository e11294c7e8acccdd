package net.pelvonia.android.utilities.permission;

/**
 * 运行时权限申请（成员随调用它的页面加入）
 */
public class PermissionsUtil {
}
