package com.valledex.dto;

import com.valledex.constant.PowerStatusType;

/**
 * 北斗终端状态(ZDXX)。只保留调用方读取的功率状况与电量,其余状态位只在解析时使用。
 */
public class CardZdxxDto {
	private CardGlzkDto cardGlzkDto;
	private int kWh;//电量(%)

	/**
	 * BaseHandler passes as kWh the byte it reads between the two state bytes and the inbound
	 * status (its local name says 工作时长); BeidouHandler keeps it as MainApp.kwh, which HomeFragment
	 * shows as the box's battery in percent.
	 */
	public CardZdxxDto(String cardNumber, boolean ispm, boolean level7, boolean level6, boolean level5, int level3,
			boolean level2, boolean level1, boolean allshutdown, boolean halfshutdown, boolean packetForward,
			boolean isRong, boolean isOver, int kWh, CardGlzkDto cardGlzkDto, PowerStatusType powerStatusType,
			boolean isRdSMS, boolean isSDZJZJ) {
		this.kWh = kWh;
		this.cardGlzkDto = cardGlzkDto;
	}

	public CardGlzkDto getCardGlzkDto() {
		return cardGlzkDto;
	}

	public int getkWh() {
		return kWh;
	}
}
