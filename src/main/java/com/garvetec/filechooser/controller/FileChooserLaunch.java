package com.garvetec.filechooser.controller;

/**
 * 文件选择器入口：保存FileProvider的authority，供选择器分享所选文件时使用
 */
public class FileChooserLaunch {

	private static String fileProviderAuthority;

	public static void setFileProvider(String authority) {
		fileProviderAuthority = authority;
	}
}
