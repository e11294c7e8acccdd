package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 考勤打卡地点（成员随使用它的考勤页面加入）
 */
public class WorkSignInPlace implements Serializable {
	public String id;
	public String unitName;
	public String unitAddr;
	// 每天打卡次数：2或4
	public int clockInTimes;
}
