package com.garvetec.filechooser.model;

/**
 * 选中的文件
 */
public class FileInfo {
	public String fileName;
	public String filePath;
}
