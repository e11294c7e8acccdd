package com.garvetec.filechooser.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import com.garvetec.filechooser.model.FileInfo;

/**
 * 文件选择器入口：保存FileProvider的authority，供选择器分享所选文件时使用
 */
public class FileChooserLaunch {

	private static String fileProviderAuthority;

	public static void setFileProvider(String authority) {
		fileProviderAuthority = authority;
	}

	/**
	 * 打开文件选择界面，intent带选择参数（见FileChooserActivity，为null时用默认参数），选择结束后回调listener
	 */
	public static void show(Activity activity, Intent intent, FileChooserResultListener listener) {
		FileChooserActivity.listener = listener;
		activity.startActivity((intent == null ? new Intent() : intent).setClass(activity, FileChooserActivity.class));
	}

	/**
	 * 同上（intent可为null），选中文件后先以confirmMessage询问，确定后才回调listener
	 */
	public static void show(final Activity activity, Intent intent, final String confirmMessage, final FileChooserResultListener listener) {
		show(activity, intent, new FileChooserResultListener() {
			public void onFileChooserResult(final List<FileInfo> fileInfos) {
				if (fileInfos.size() == 0) {
					listener.onFileChooserResult(fileInfos);
					return;
				}
				new AlertDialog.Builder(activity).setMessage(confirmMessage)
						.setPositiveButton("是", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								listener.onFileChooserResult(fileInfos);
							}
						}).setNegativeButton("否", null).show();
			}
		});
	}
}
