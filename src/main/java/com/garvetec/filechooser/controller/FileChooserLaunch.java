package com.garvetec.filechooser.controller;

import android.app.Activity;
import android.content.Intent;

/**
 * 文件选择器入口：保存FileProvider的authority，供选择器分享所选文件时使用
 */
public class FileChooserLaunch {

	private static String fileProviderAuthority;

	public static void setFileProvider(String authority) {
		fileProviderAuthority = authority;
	}

	/**
	 * 打开文件选择界面，intent带选择参数（见FileChooserActivity），选择结束后回调listener
	 */
	public static void show(Activity activity, Intent intent, FileChooserResultListener listener) {
		FileChooserActivity.listener = listener;
		intent.setClass(activity, FileChooserActivity.class);
		activity.startActivity(intent);
	}
}
