package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 聊天列表中的一项（成员随使用它的页面加入）
 */
public class ChatListItem implements Serializable {
	private String name;
	private int notifyId;
	private int msgNum;
	private boolean isTop;
	private String content;
	private String sendTime;

	public ChatListItem(int notifyId, String name, String content, String sendTime, int msgNum, boolean isTop) {
		this.notifyId = notifyId;
		this.name = name;
		this.content = content;
		this.sendTime = sendTime;
		this.msgNum = msgNum;
		this.isTop = isTop;
	}

	public String getName() {
		return name;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public int getMsgNum() {
		return msgNum;
	}

	public boolean getIsTop() {
		return isTop;
	}

	public String getContent() {
		return content;
	}

	public String getSendTime() {
		return sendTime;
	}
}
