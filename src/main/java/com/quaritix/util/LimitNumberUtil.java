/*
 * Checks input length by GBK byte count, where a Chinese character takes two bytes, and shows a
 * toast and returns false when the limit is passed.
 */
package com.quaritix.util;

import android.widget.Toast;

import com.quaritix.MainApp;

public class LimitNumberUtil {
	// 最大输入25字,最小输入19字
	public static boolean  maxLimitNumber(String s) throws Exception{
		// 50 bytes allows 25 Chinese characters or 50 single-byte ones.
		if (s.getBytes("GBK").length > 50) { // 一个汉字2个字节
			Toast.makeText(MainApp.getInstance(), "输入内容不能超过25个字符！",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	public static boolean minLimitNumber(String s) throws Exception{
		if (s.getBytes("GBK").length > 38) { // 一个汉字2个字节
			Toast.makeText(MainApp.getInstance(), "输入内容不能超过19个字符！",
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
