package com.quaritix.util;

/**
 * 汉字转拼音首字母,与 CharacterParser 共用读音表
 */
public class UnicodeGBK2Alpha {

	/**
	 * 每个汉字取其拼音的首字母,其他字符照原样保留,例如"张三a"得到"zsa"
	 */
	public static String getSimpleCharsOfString(String str) {
		StringBuilder simple = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			simple.append(CharacterParser.getInstance().getSelling(str.substring(i, i + 1)).charAt(0));
		}
		return simple.toString();
	}
}
