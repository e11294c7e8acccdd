package net.pelvonia.android.video;

/**
 * 视频通话中文字消息列表的适配器（内容随使用它的页面加入）
 */
public class ChatAdapter {
}
