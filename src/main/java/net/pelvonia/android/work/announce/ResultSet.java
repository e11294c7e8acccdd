package net.pelvonia.android.work.announce;

/**
 * 通知列表请求的结果（成员随使用它的页面加入）
 */
public class ResultSet {
}
