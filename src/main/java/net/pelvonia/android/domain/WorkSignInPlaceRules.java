package net.pelvonia.android.domain;

/**
 * 打卡地点的打卡规则（成员随使用它的考勤页面加入）
 */
public class WorkSignInPlaceRules {
	public String id;
	public String unitId;
	// 第几次打卡：1-4
	public int clockInIndex;
	public String clockInTime;
	// CLOCK_IN：上班；CLOCK_OFF：下班
	public String clokcInType;
}
