package com.garvetec.filechooser.controller;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.garvetec.filechooser.model.FileInfo;

/**
 * 打开系统的文件选择界面，把选中的文件交给FileChooserLaunch.show传入的回调
 * 参数：FileCount 最多选择几个，CustomTypes 可选的扩展名，FilePathType 0返回文件路径 1返回文件URI
 */
public class FileChooserActivity extends Activity {
	static FileChooserResultListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_OPENABLE);
		pick.setType("*/*");
		String[] types = getIntent().getStringArrayExtra("CustomTypes");
		if (types != null) {
			ArrayList<String> mimeTypes = new ArrayList<String>();
			for (String type : types) {
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase());
				if (mimeType != null && !mimeTypes.contains(mimeType)) {
					mimeTypes.add(mimeType);
				}
			}
			pick.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
		}
		pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra("FileCount", 1) > 1);
		if (savedInstanceState == null) {
			startActivityForResult(pick, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		if (resultCode == RESULT_OK && data != null) {
			List<Uri> uris = new ArrayList<Uri>();
			ClipData clip = data.getClipData();
			if (clip != null) {
				for (int i = 0; i < clip.getItemCount(); i++) {
					uris.add(clip.getItemAt(i).getUri());
				}
			} else if (data.getData() != null) {
				uris.add(data.getData());
			}
			int maxCount = getIntent().getIntExtra("FileCount", 1);
			for (Uri uri : uris.subList(0, Math.min(maxCount, uris.size()))) {
				FileInfo info = toFileInfo(uri);
				if (info != null) {
					list.add(info);
				}
			}
		}
		FileChooserResultListener resultListener = listener;
		listener = null;
		finish();
		if (resultListener != null) {
			resultListener.onFileChooserResult(list);
		}
	}

	private FileInfo toFileInfo(Uri uri) {
		FileInfo info = new FileInfo();
		info.fileName = uri.getLastPathSegment();
		if ("file".equals(uri.getScheme())) {
			info.filePath = uri.getPath();
			return info;
		}
		Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				info.fileName = cursor.getString(0);
			}
			cursor.close();
		}
		if (getIntent().getIntExtra("FilePathType", 0) == 1) {
			info.filePath = uri.toString();
			return info;
		}
		// 内容URI的文件复制到缓存目录后返回其路径
		try {
			File file = new File(getCacheDir(), System.currentTimeMillis() + "_" + info.fileName);
			try (InputStream in = getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			}
			info.filePath = file.getAbsolutePath();
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
