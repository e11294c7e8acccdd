/*
 * Converts a string of 0 and 1 characters into hex digits, four bits per digit, after left-padding
 * it with zeros to a multiple of four.
 */
package com.quaritix.util;

/**
 * 字符串进制转换工具类
 */
public class ChangeUtil {
    
	 /**
     * 二进制转化为十六进制
     * 
     * @param binStr 二进制字符串
     * @return 转成十六进制字符串
     */
	public static String b2h(String binStr) {
		String[] hex = new String[] { "0", "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "", "", "", "", "", "" };
		System.out.println(binStr);
		int len = binStr.length();
		// For example, 110 has m 3, gets one zero, and is read as 0110, which is index 6.
		int m = len % 4;
		if (m != 0) {
			for (int i = 0; i < 4 - m; i++) {
				binStr = "0" + binStr;
			}
		}
		len = binStr.length();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len / 4; i++) {
			int x = 0;
			for (int j = i * 4; j < i * 4 + 4; j++)
				x = (x << 1) | (binStr.charAt(j) - '0');
			sb.append(hex[x]);
		}
		
		return sb.toString();
	
	}
}
