package net.pelvonia.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.oa.R;

/**
 * 公用静态工具方法
 */
public class ToolHelper {
	private static final String TAG = "ToolHelper";

	// 聊天消息时间格式
	public final static ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
		}
	};

	// 日期格式
	public final static ThreadLocal<SimpleDateFormat> dateFormater2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		}
	};

	// 日期时间格式
	public final static ThreadLocal<SimpleDateFormat> dateFormater3 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}
	};

	// 不校验证书的主机名
	public final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * 信任所有证书
	 */
	public static void trustAllHosts() {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 以友好的方式显示时间，date为dateFormater格式；今天、昨天、前天只显示时分，其他显示日期（withTime时加时分）
	 */
	public static String friendly_time(String date, boolean withTime) {
		Date time;
		try {
			time = dateFormater.get().parse(date);
		} catch (ParseException e) {
			return date;
		}
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(time);
		Calendar day = Calendar.getInstance();
		day.setTime(time);
		Calendar today = Calendar.getInstance();
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND }) {
			day.set(field, 0);
			today.set(field, 0);
		}
		long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (24 * 3600 * 1000.0));
		if (days == 0)
			return "今天 " + hm;
		if (days == 1)
			return "昨天 " + hm;
		if (days == 2)
			return "前天 " + hm;
		String ymd = dateFormater2.get().format(time);
		return withTime ? ymd + " " + hm : ymd;
	}

	/**
	 * 应用缓存根目录（末尾不带/）
	 */
	public static String getAppCacheDirectoryPath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null)
			dir = context.getFilesDir();
		return dir.getAbsolutePath();
	}

	/**
	 * 删除文件或目录及其下所有文件
	 */
	public static void deleteFolderAndAllFiles(File file) {
		if (file == null || !file.exists())
			return;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteFolderAndAllFiles(child);
		}
		file.delete();
	}

	/**
	 * 提示错误信息
	 */
	public static void showErrInfor(String errInfo, Context context) {
		Log.e(TAG, "" + errInfo);
		Toast.makeText(context, errInfo, Toast.LENGTH_LONG).show();
	}

	/**
	 * 当前应用版本名
	 */
	public static String getAppVersionName(Activity activity) {
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 应用是否为调试版本
	 */
	public static boolean isAppDebugable(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * 查询今天是否休息日，返回"消息#是否休息"；消息含"没有"表示服务器无当天记录，出错时返回"错误信息#false"
	 */
	public static String TodayIsOffDutyDay(Context context) {
		final String NEWLINE = "\r\n";
		final String PREFIX = "--";
		final String BOUNDARY = "+++++";
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(context)
					+ context.getString(R.string.server_query_is_off_duty_day_handler)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId());
			if (ConfigHelper.getUseHttps(context)) {
				if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
					trustAllHosts();
				}
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
					httpsConn.setHostnameVerifier(DO_NOT_VERIFY);
				}
				conn = httpsConn;
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
			conn.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			String body = PREFIX + BOUNDARY + NEWLINE
					+ "Content-Disposition: form-data; name=\"queryIsOffDutyDay\";" + NEWLINE + NEWLINE
					+ "IWantToQueryIsOffDutyDay" + NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE;
			try {
				os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.flush();
			} finally {
				DownloadHelper.safeClose(os);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int ret;
			try {
				is = conn.getInputStream();
				while ((ret = is.read(chunk)) > 0) {
					baos.write(chunk, 0, ret);
				}
			} finally {
				DownloadHelper.safeClose(is);
			}
			return baos.toString("UTF-8").trim();
		} catch (Exception e) {
			Log.e(TAG, "TodayIsOffDutyDay", e);
			return String.valueOf(e.getMessage()).replace("#", "") + "#false";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
