package com.valledex.dto;

import java.util.Calendar;

/**
 * 北斗位置报告
 */
public class CardLocationDto {
	private String fromCardNumber;
	private Calendar createdTime;
	private double latitude;
	private double longitude;
	private double altitude;
	private double speed;
	private double direction;

	public String getFromCardNumber() {
		return fromCardNumber;
	}

	public void setFromCardNumber(String fromCardNumber) {
		this.fromCardNumber = fromCardNumber;
	}

	public void setCreatedTime(Calendar createdTime) {
		this.createdTime = createdTime;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setDirection(double direction) {
		this.direction = direction;
	}
}
