package com.garvetec.filechooser.controller;

import java.util.List;

import com.garvetec.filechooser.model.FileInfo;

/**
 * 文件选择结果回调
 */
public interface FileChooserResultListener {

	void onFileChooserResult(List<FileInfo> list);
}
