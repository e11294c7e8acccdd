package net.pelvonia.android.domain;

/**
 * 任务计划附件
 */
public class WorkPlanAttachItem {

	public String id;
	public String userId;
	public String userName;
	public String fileName;
	public String fileUrl;
	public String localFileUrl;
	public long fileSize;
	public String fileSizeString;
	public String fileType;
	public String addTime;
	public String downloadState;
	public boolean isNew;
	public int countIndex;
}
