package com.valledex.dto;

import com.valledex.constant.CardType;

/**
 * 北斗卡信息
 */
public class CardInfoDto {
	private String cardNumber;
	private int sendFreq;//发送频度,单位:秒
	private CardType cardType;

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getSendFreq() {
		return sendFreq;
	}

	public void setSendFreq(int sendFreq) {
		this.sendFreq = sendFreq;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}
}
