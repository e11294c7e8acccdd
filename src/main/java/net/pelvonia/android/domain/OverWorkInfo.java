package net.pelvonia.android.domain;

/**
 * 一次加班（签到签退配对）的详细信息
 */
public class OverWorkInfo {
	public String ApplyUserName;
	public String UnitName;
	public double OverWorkTime;
	public String OWEndDateTime;
	public String ApproveState;
	public String ApproveName;
	public String RefuseReason;
	public String Remark;
	public String SignInState;
	public String ApplyExplain;
}
