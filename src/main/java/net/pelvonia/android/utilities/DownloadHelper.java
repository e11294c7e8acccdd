package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import net.pelvonia.android.adapters.ListAnnounceAttachItemViewAdapter;
import net.pelvonia.android.adapters.ListWorkPlanAttachItemViewAdapter;
import net.pelvonia.android.domain.WorkPlanAttachItem;
import net.pelvonia.android.work.announce.AnnounceAttachItem;

import org.apache.cordova.CallbackContext;

/**
 * 下载相关静态方法
 */
public class DownloadHelper {

	/**
	 * 由系统下载管理器把url下载为应用下载目录中的fileName，通知栏显示title
	 */
	public static void DownloadWebResource(Context context, String url, String fileName, String title) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
		((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * 把工作审批附件url下载为应用缓存目录/Download/fileName（即ConfigHelper插件getWorkAuditFileParam给出的位置），
	 * 下载时显示title；完成后把本地路径交回网页并打开文件，失败时把错误信息交回网页
	 */
	public static void DownloadWorkAuditAttach(final Activity activity, final String url, final String fileName, String title,
			final String extension, final CallbackContext callbackContext) {
		final ProgressDialog pd = ProgressDialog.show(activity, title, "正在下载...");
		new Thread() {
			public void run() {
				final File file = new File(ToolHelper.getAppCacheDirectoryPath(activity) + "/Download/" + fileName);
				String error = null;
				try {
					saveUrl(url, file);
				} catch (IOException e) {
					error = String.valueOf(e.getMessage());
				}
				final String errorMsg = error;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						if (errorMsg == null) {
							callbackContext.success(file.getAbsolutePath());
							ToolHelper.openFile(activity, file, extension);
						} else {
							file.delete();
							callbackContext.error(errorMsg);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 把任务计划附件url下载到附件项的本地路径（fileName为其文件名），下载时显示title；
	 * 完成后更新附件项的下载状态并刷新列表，成功时打开文件
	 */
	public static void DownloadWorkPlanAttach(final Activity activity, final String url, String fileName, String title,
			ListView listView, final ListWorkPlanAttachItemViewAdapter adapter, final WorkPlanAttachItem item) {
		downloadAttach(activity, url, fileName, title, adapter, item, item.localFileUrl);
	}

	/**
	 * 把通知公告附件url下载到附件项的本地路径（fileName为其文件名），下载时显示title；
	 * 完成后更新附件项的下载状态并刷新列表，成功时打开文件
	 */
	public static void DownloadAnnounceAttach(final Activity activity, final String url, String fileName, String title,
			ListView listView, final ListAnnounceAttachItemViewAdapter adapter, final AnnounceAttachItem item) {
		downloadAttach(activity, url, fileName, title, adapter, item, item.localFileUrl);
	}

	/**
	 * 附件项（任务计划或通知公告的）的下载状态
	 */
	private static void setDownloadState(Object item, String state) {
		if (item instanceof WorkPlanAttachItem)
			((WorkPlanAttachItem) item).downloadState = state;
		else
			((AnnounceAttachItem) item).downloadState = state;
	}

	private static void downloadAttach(final Activity activity, final String url, String fileName, String title,
			final BaseAdapter adapter, final Object item, final String localFileUrl) {
		final ProgressDialog pd = ProgressDialog.show(activity, title, "正在下载" + fileName);
		setDownloadState(item, "下载中");
		adapter.notifyDataSetChanged();
		new Thread() {
			public void run() {
				final File file = new File(localFileUrl);
				boolean done = false;
				try {
					saveUrl(url, file);
					done = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean ok = done;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						pd.dismiss();
						setDownloadState(item, ok ? "已下载" : "下载失败");
						adapter.notifyDataSetChanged();
						if (ok) {
							ToolHelper.openFile(activity, file, item);
						} else {
							file.delete();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 把url的内容存为文件file（按需建立其目录）
	 */
	public static void saveUrl(String url, File file) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			// 路径和参数中的中文等按UTF-8编码（已编码的%xx保留），与设备的HTTP栈相同
			in = new URL(Uri.encode(url, ":/?#[]@$&+,;=%")).openStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			safeClose(in);
			safeClose(out);
		}
	}

	/**
	 * 关闭流，忽略null和关闭时的异常
	 */
	public static void safeClose(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
