/*
 * Serializable record of one overseas application: applicant, dates, address, coordinates, times,
 * reasons, state, subsidies and approval details. The location fields, including latitude and
 * longitude, are strings. The only ints are mainIndex, applyUserId, IsOver and ApprovalSlefcount.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

public class OverSeasApplicationItem implements Serializable {
	public int mainIndex;
	public String id;
	/**
	 * Here the off-duty marker is a String, while CurrentUser keeps its counterpart as a boolean,
	 * so moving values between them needs a conversion.
	 */
	public String isOffDutyDay;
	public String applyUserName;
	public int applyUserId;
	public String applyGroupName;
	public String applyDate;
	public String overSeasAddress;
	public String overSeasStartTime;
	public String overSeasEndTime;
	public String applySubmitDate;

	public String overSeasCoordinate;
	public String overSeasTime;
	public String overSeasReasons;
	public String overSeasState;
	public String overSeasApprovalName;
	public String overRefuseReason;
	public String overSeasExpectEndTime;
	public String overSeasSubsidies;
	public String overSeasSubsidiesIndex;
	public String ApprovalID;
	public int IsOver;
	public int ApprovalSlefcount;
	public String ApprovalSlef;
	public String approvalIDGroup;

	public String overSeasInLat;
	public String overSeasInLng;

	public String overSeasSubmitInLat;
	public String overSeasSubmitInLng;
	public String overSeasSubmitCoordinate;
}
