/*
 * Serializable record of one leave application: applicant, submission date and time, state, type,
 * start and end times with day and weekday forms, duration, reasons, refusal and approver details.
 * Every field is a string except mainIndex and applyUserId.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class LeaveApplicationItem implements Serializable {

	public int mainIndex;
	public String id;
	public String applyUserName;
	public int applyUserId;
	public String applyGroupName;
	public String applySubmiDate;
	public String applySubmitTime;
	public String leaveState;
	public String leaveType;
	public String leaveStartTime;
	public String leaveEndTime;
	public String leaveStartTimeDay;
	public String leaveEndTimeDay;
	public String leaveTime;
	public String leaveReasons;
	public String leaveRefuseReason;
	public String leaveApprovalName;
	public String approvalGroup;
	public String monthDay;
	public String leaveStartTimeWeekDay;
	public String leaveEndTimeWeekDay;
	public String approvalID;
	public String approvalIDGroup;
}
