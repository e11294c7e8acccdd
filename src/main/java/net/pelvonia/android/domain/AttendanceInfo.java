package net.pelvonia.android.domain;

/**
 * 某一天的一次打卡：时间、状态、地点、备注，以及它所属的外出、请假、出差申请的编号
 */
public class AttendanceInfo {
	public String SignInDate;
	public String SignInState;
	public String UnitName;
	public String Remark;
	public String OverSeasId;
	public String LeaveId;
	public String BusinessTripId;
}
