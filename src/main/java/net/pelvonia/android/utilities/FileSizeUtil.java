package net.pelvonia.android.utilities;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小相关静态方法
 */
public class FileSizeUtil {

	/**
	 * 字节数转为B、KB、MB、GB表示
	 */
	public static String FormatFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return size + "B";
		if (size < 1024 * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024 * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * 文件的字节数，文件不存在时为0
	 */
	public static long getFileSize(File file) {
		return file.exists() ? file.length() : 0;
	}
}
