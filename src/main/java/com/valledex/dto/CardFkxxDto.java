package com.valledex.dto;

import com.valledex.constant.FkxxType;

/**
 * 北斗反馈信息(FKXX)
 */
public class CardFkxxDto {
	private FkxxType fkxxType;
	private String descrition;//信息描述

	public FkxxType getFkxxType() {
		return fkxxType;
	}

	public void setFkxxType(FkxxType fkxxType) {
		this.fkxxType = fkxxType;
	}

	public void setDescrition(String descrition) {
		this.descrition = descrition;
	}
}
