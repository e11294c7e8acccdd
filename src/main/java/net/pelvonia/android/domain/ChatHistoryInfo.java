/*
 * Plain mutable record of one chat message: sender and receiver ids and names, message id, type
 * and content, optional image, audio and video paths, and read status. Callers fill and read its
 * public fields directly.
 */
package net.pelvonia.android.domain;

import java.util.Date;

public class ChatHistoryInfo {
	
	public int _id;
	public int userId;//主叫方Id
	public String userName;//主叫方名称
	public int sendToUserId;//被叫方Id
	public String sendToUserName;//被叫方名称
	public String sendDate;
	public String sendTime;
	/**
	 * Keeps the send moment as a Date alongside the separate sendDate and sendTime strings, and
	 * nothing here keeps the three consistent.
	 */
	public Date sendDateTime;
	public String msgId;
	public String msgType;
	public String msgContent;
	public int msgContentType;
	
	public String localImgFile;
	public String imgUrl;
	public String headUrl;//图片路径,其他人路径是文件路径，自己的是网络路径

	public String localAudioFile;
	public String audioUrl;//音频路径,其他人路径是文件路径，自己的是网络路径
	public String timeDuration;
	
	public int chatMode;
	
	public String localVideoFile;
	public String videoUrl;

	public int readStatus;
	
	public String extra;
}
