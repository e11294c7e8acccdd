package net.pelvonia.android.domain;

/**
 * 一条打卡记录（成员随使用它的考勤页面加入）
 */
public class WorkSignInRecordData {
	public String signInPlace;
	public String signInDate;
	public int signInIndex;
	public String signInState;
	// 加班：签到签退配对ID，签退记录的加班小时数
	public String pairId;
	public double overWorkTime;
}
