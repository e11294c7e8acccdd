package net.pelvonia.android.utilities;

import java.io.Closeable;
import java.io.IOException;

/**
 * 下载相关静态方法
 */
public class DownloadHelper {

	/**
	 * 关闭流，忽略null和关闭时的异常
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
