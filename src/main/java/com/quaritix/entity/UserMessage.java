package com.quaritix.entity;

import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * 北斗盒子短报文(afinal FinalDb 实体)。字段名即 UserMessageDao 查询中的列名。
 */
public class UserMessage implements Serializable {
	@Id
	private long id;
	private int msgId;
	private String sendNumber;//发往的号码
	private String fromNumber;//来自的号码
	private String createdTime;
	private IOType ioType;
	private boolean isRead;
	private DataStatusType dataStatusType;
	//发往家人1-3、队友1-3的标记(1为是)
	private int isF1;
	private int isF2;
	private int isF3;
	private int isP1;
	private int isP2;
	private int isP3;

	public DataStatusType getDataStatusType() {
		return dataStatusType;
	}

	public void setDataStatusType(DataStatusType dataStatusType) {
		this.dataStatusType = dataStatusType;
	}

	public void setIsF1(int isF1) {
		this.isF1 = isF1;
	}

	public void setIsF2(int isF2) {
		this.isF2 = isF2;
	}

	public void setIsF3(int isF3) {
		this.isF3 = isF3;
	}
}
