/*
 * Serializable detail of one work plan: title, creator, dates, HTML content, assistant users and
 * groups, image URLs as a JSONArray, and int flags for content type, editing, completion and
 * reminders.
 */
package net.pelvonia.android.domain;

import java.io.Serializable;

import org.json.JSONArray;

public class WorkPlanDetailsItem implements Serializable {

	public String planId;
	public String title;
	public String createTime;
	public int startUserId;
	public String startUser;
	public String startDate;
	public String endDate;
	public String htmlContent;
	public String assisstantUsers;
	public String assisstantUserIds;
	public String assisstantGroupIds;
	public JSONArray imgUrls;
	public int contentType;
	public int canEdit;//只有是自己发布的才能编辑
	public int completeWork;
	public int msgRemindWork;
}
