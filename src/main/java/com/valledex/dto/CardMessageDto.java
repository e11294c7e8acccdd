package com.valledex.dto;

import java.util.Calendar;

/**
 * 北斗短报文
 */
public class CardMessageDto {
	private int msgId;
	private String fromCardNumber;
	private String toCardNumber;
	private String content;//正文的16进制字符串
	private Calendar createdTime;

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getFromCardNumber() {
		return fromCardNumber;
	}

	public void setFromCardNumber(String fromCardNumber) {
		this.fromCardNumber = fromCardNumber;
	}

	public String getToCardNumber() {
		return toCardNumber;
	}

	public void setToCardNumber(String toCardNumber) {
		this.toCardNumber = toCardNumber;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreatedTime(Calendar createdTime) {
		this.createdTime = createdTime;
	}
}
