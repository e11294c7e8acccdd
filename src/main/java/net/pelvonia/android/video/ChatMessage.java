package net.pelvonia.android.video;

/**
 * 视频通话中的一条文字消息
 */
public class ChatMessage {
	private String senderId;
	private String sender;
	private String message;
	private long timeStamp;

	public ChatMessage(String senderId, String sender, String message, long timeStamp) {
		this.senderId = senderId;
		this.sender = sender;
		this.message = message;
		this.timeStamp = timeStamp;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getSender() {
		return sender;
	}

	public String getMessage() {
		return message;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
