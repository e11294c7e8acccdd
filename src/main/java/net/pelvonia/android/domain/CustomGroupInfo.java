package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 自定义群组，对应T_CustomGroup表
 */
public class CustomGroupInfo implements Serializable {
	public int _id;
	public String groupId;
	public String groupName;
	public int managerUserId;
	public String managerUserName;
	public String createTime;
	public int notifyId;
}
