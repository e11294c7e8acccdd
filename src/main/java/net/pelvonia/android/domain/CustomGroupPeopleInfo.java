package net.pelvonia.android.domain;

/**
 * 自定义群组成员，对应T_CustomGroupPeople表
 */
public class CustomGroupPeopleInfo {
	public int _id;
	public int userId;
	public String groupId;
	public String joinTime;
}
