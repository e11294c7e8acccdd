package net.pelvonia.android.domain;

/**
 * 表情列表中的一个表情，保存相对assets的文件名
 */
public class EmotionItem {
	private String relativeFileName;

	public String getRelativeFileName() {
		return relativeFileName;
	}

	public void setRelativeFileName(String relativeFileName) {
		this.relativeFileName = relativeFileName;
	}
}
