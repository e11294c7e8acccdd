package net.pelvonia.android.domain;

import java.io.Serializable;

/**
 * 群组成员（成员随使用它的页面加入）
 */
public class GroupPersonItem implements Serializable {
	private int userId;
	private String name;
	// 本地头像文件路径
	private String localHeadFile;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocaHeadFile() {
		return localHeadFile;
	}

	public void setLocalHeadFile(String localHeadFile) {
		this.localHeadFile = localHeadFile;
	}
}
