package net.pelvonia.android.domain;

/**
 * 记事本附件，对应T_NotesAttach表
 */
public class NotesAttachInfo {
	public int _id;
	// 列表中的序号，从1开始
	public int countIndex;
	public int noteId;
	public String fileName;
	public String fileUrl;
	public double fileSize;
	public String fileSizeString;
	public String timeDuration;
	public String fileExtension;
	public int isUploadedToWorkPlan;
	public String addDate;
	public boolean isChecked;
	// 录音附件正在播放
	public boolean isPlaying;
}
