package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 出差申请：申请人、出差地点、事由、距离、交通方式、起止时间、提交及完结位置、审批状态
 */
public class BusinessTripItem implements Serializable {

	public String ID;
	public int userId;
	public String UserName;
	public String UserPosition;
	public String UserGroup;
	public String BusinessTripState;
	public String BusinessTripAddress;
	public String BusinessTripReasons;
	public String BusinessTripDistanceType;
	public String TripMode;
	public String ListStartTime;
	public String BusinessTripStartTime;
	public String BusinessTripStartTimeWeekDay;
	public String BusinessTripStartTimeDay;
	public String ExpectEndTime;
	public String ExpectEndTimeWeekDay;
	public String ExpectEndTimeDay;
	public String BusinessTripTime;
	public String SubmitInLat;
	public String SubmitInLng;
	public String SubmitCoordinate;
	public String ApplySubmitTime;
	public String approvalIDGroup;
	public String approvalID;
	public String RefuseReason;
	public int IsOver;
	public String BusinessTripInLat;
	public String BusinessTripLng;
	public String BusinessTripCoordinate;
	public String BusinessTripEndTime;
	public String BusinessTripEndTimeWeekDay;
	public String AdvanceTime;
	public String AdvanceExpectEndTime;
}
