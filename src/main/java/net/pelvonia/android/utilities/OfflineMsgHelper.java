package net.pelvonia.android.utilities;

/**
 * 离线消息及命令消息相关静态方法（成员随调用它的页面加入）
 */
public class OfflineMsgHelper {
}
