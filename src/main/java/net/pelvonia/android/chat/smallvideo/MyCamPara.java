package net.pelvonia.android.chat.smallvideo;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * 小视频相关的相机参数与视频截图
 */
public class MyCamPara {

	/**
	 * 取视频第一帧作为封面
	 */
	public static Bitmap getVideoThumbnail(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			return retriever.getFrameAtTime(0);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
