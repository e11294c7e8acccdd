package com.quaritix.entity;

import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.constant.MsgType;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 北斗盒子短报文(afinal FinalDb 实体)。字段名即 UserMessageDao 查询中的列名。
 */
public class UserMessage implements Serializable {
	@Id
	private long id;
	private int msgId;
	private String content;
	private MsgType msgType;
	private String sendNumber;//发往的号码
	private String fromNumber;//来自的号码
	private String fromName;
	private int toWhoId;
	private String toWho;//发往的联系人名称
	private String createdTime;
	private String sendTime;
	private IOType ioType;
	private boolean isRead;
	private DataStatusType dataStatusType;
	//发往家人、队友的标记,及发往家人1-3、队友1-3的标记(1为是)
	private int isFamily;
	private int isPartner;
	private int isF1;
	private int isF2;
	private int isF3;
	private int isP1;
	private int isP2;
	private int isP3;
	//位置信息
	private double latitude;
	private double longitude;
	private double altitude;
	private float speed;
	private float direction;

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public MsgType getMsgType() {
		return msgType;
	}

	public void setMsgType(MsgType msgType) {
		this.msgType = msgType;
	}

	public String getSendNumber() {
		return sendNumber;
	}

	public void setSendNumber(String sendNumber) {
		this.sendNumber = sendNumber;
	}

	public String getFromNumber() {
		return fromNumber;
	}

	public void setFromNumber(String fromNumber) {
		this.fromNumber = fromNumber;
	}

	public String getFromName() {
		return fromName;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public int getToWhoId() {
		return toWhoId;
	}

	public void setToWho(String toWho) {
		this.toWho = toWho;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public IOType getIoType() {
		return ioType;
	}

	public void setIoType(IOType ioType) {
		this.ioType = ioType;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float getDirection() {
		return direction;
	}

	public void setDirection(float direction) {
		this.direction = direction;
	}

	public DataStatusType getDataStatusType() {
		return dataStatusType;
	}

	public void setDataStatusType(DataStatusType dataStatusType) {
		this.dataStatusType = dataStatusType;
	}

	public int getIsF1() {
		return isF1;
	}

	public void setIsF1(int isF1) {
		this.isF1 = isF1;
	}

	public int getIsF2() {
		return isF2;
	}

	public void setIsF2(int isF2) {
		this.isF2 = isF2;
	}

	public int getIsF3() {
		return isF3;
	}

	public void setIsF3(int isF3) {
		this.isF3 = isF3;
	}

	public void setIsFamily(int isFamily) {
		this.isFamily = isFamily;
	}

	public void setIsPartner(int isPartner) {
		this.isPartner = isPartner;
	}

	public int getIsP1() {
		return isP1;
	}

	public void setIsP1(int isP1) {
		this.isP1 = isP1;
	}

	public int getIsP2() {
		return isP2;
	}

	public void setIsP2(int isP2) {
		this.isP2 = isP2;
	}

	public int getIsP3() {
		return isP3;
	}

	public void setIsP3(int isP3) {
		this.isP3 = isP3;
	}
}
