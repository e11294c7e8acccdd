package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 打卡有效定位点（成员随使用它的考勤页面加入）
 */
public class WorkSignInValidPoint implements Serializable {
	public String id;
	public String unitId;
	public Float lat;
	public Float lng;
}
