package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 通讯录及选人列表中的同事或群组项
 */
public class ColleagueListItem implements Serializable {
	private String userId;
	private String userLoginName;
	private String name;
	private String userNameSpell;
	private String phone;
	private String post;
	private int groupId;
	private String groupName;
	// 所属分组标题的userId
	private String parentId;
	// 聊天及通知用的id
	private int notifyId;
	private String createGroupUser;
	// 本地头像文件路径
	private String localHeadFile;
	private String headCacheUrl;
	// 显示方式：0公共消息、部门或群组，1分组标题，2同事
	private int displayMode;
	// 所在分组展开时显示
	private boolean isShow;
	private boolean isChecked;
	// 在列表中的当前位置
	private int listViewPosition;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserLoginName() {
		return userLoginName;
	}

	public void setUserLoginName(String userLoginName) {
		this.userLoginName = userLoginName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserNameSpell() {
		return userNameSpell;
	}

	public void setUserNameSpell(String userNameSpell) {
		this.userNameSpell = userNameSpell;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public String getCreateGroupUser() {
		return createGroupUser;
	}

	public void setCreateGroupUser(String createGroupUser) {
		this.createGroupUser = createGroupUser;
	}

	public String getLocaHeadFile() {
		return localHeadFile;
	}

	public void setLocalHeadFile(String localHeadFile) {
		this.localHeadFile = localHeadFile;
	}

	public void setHeadCacheUrl(String headCacheUrl) {
		this.headCacheUrl = headCacheUrl;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	public boolean getIsShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getListViewPosition() {
		return listViewPosition;
	}

	public void setListViewPosition(int listViewPosition) {
		this.listViewPosition = listViewPosition;
	}
}
