package net.pelvonia.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.controls.ImageViewPagerActivity;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.IceServerParam;
import net.pelvonia.android.domain.TurnServer;
import net.pelvonia.oa.R;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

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

	// 列表显示的日期时间格式（到分钟）
	public final static ThreadLocal<SimpleDateFormat> dateFormater4 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		}
	};

	// 通知公告的时间（到分钟；带秒的服务器时间也按前缀解析）
	public final static ThreadLocal<SimpleDateFormat> dateFormater5 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		}
	};

	// 服务器返回的日期时间（收藏列表、日程）
	public final static ThreadLocal<SimpleDateFormat> dateFormater6 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}
	};

	// 日程的开始、结束时间（到分钟）
	public final static ThreadLocal<SimpleDateFormat> dateFormater7 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
		}
	};

	// 文件名中的时间前缀（同名附件）
	public final static ThreadLocal<SimpleDateFormat> dateFormater8 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
		}
	};

	// 服务器返回的发布时间（群组公告、文章评论）
	public final static ThreadLocal<SimpleDateFormat> dateFormater9 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		}
	};

	// Html中的图片：src为已下载到本地的文件路径（可带file://），未下载的不显示
	public final static android.text.Html.ImageGetter imageGetterFromUrl = new android.text.Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			Drawable drawable = Drawable.createFromPath(source.startsWith("file://") ? source.substring(7) : source);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			}
			return drawable;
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
	 * 信任所有证书的SSLSocketFactory，只用于单个连接
	 */
	private static SSLSocketFactory trustAllSocketFactory() throws Exception {
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {};
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };
		SSLContext sc = SSLContext.getInstance("TLS");
		sc.init(null, trustAllCerts, new java.security.SecureRandom());
		return sc.getSocketFactory();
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
	 * 由登录页保存的最后登录用户（ConfigHelper.getLastLoginUser，登录应答的用户记录 [{USERID, U_LOGINNAME, PASSWORD, ...}]）填充 CurrentUser；
	 * 没有保存的记录时不改变 CurrentUser
	 */
	public static void initialCurrentUser(Context context) {
		try {
			JSONObject user = new JSONArray(ConfigHelper.getLastLoginUser(context)).getJSONObject(0);
			CurrentUser.setUserId(user.getString("USERID"));
			CurrentUser.setUserName(user.optString("U_LOGINNAME"));
			CurrentUser.setUserPassword(user.optString("PASSWORD"));
			CurrentUser.setUserRealName(user.optString("U_CNAME"));
			CurrentUser.setNotifyId(user.optInt("NOTIFYID"));
			CurrentUser.setUserHeadPicUrl(ConfigHelper.getServerWebRoot(context) + context.getString(R.string.user_head_server_root)
					+ user.getString("USERID") + context.getString(R.string.user_head_extension));
			CurrentUser.setUserDeviceId(user.optString("DEVICEID"));
			CurrentUser.setMapUserId(user.optString("MAPUSERID"));
			CurrentUser.setMapDepId(user.optString("MAPDEPID"));
			CurrentUser.setUserDepId(user.optInt("U_GROUPID"));
			CurrentUser.setUserSignInRadius(user.optInt("SIGNINRADIUS"));
			CurrentUser.setUserDepName(user.optString("G_CNAME"));
			CurrentUser.setUserDepFullName(user.optString("G_CFULLNAME"));
			CurrentUser.setUserPost(user.optString("U_TITLE"));
			CurrentUser.setUserNum(user.optString("U_USERNO"));
			CurrentUser.setUserJoinWorkDate(user.optString("U_WORKSTARTDATE"));
			CurrentUser.setUserVocation(user.optString("VOCATION"));
			CurrentUser.setUserCellPhone(user.optString("U_MOBILENO"));
			CurrentUser.setUserEmail(user.optString("U_EMAIL"));
			CurrentUser.setGroupNotifyId(user.optInt("GROUPNOTIFYID"));
			CurrentUser.setFirstSignInTimeLimit(user.optString("FIRSTSIGNINTIMELIMIT"));
			CurrentUser.setLateMaxTimeLimit(user.optInt("LATEMAXTIMELIMIT"));
			CurrentUser.setNoonSignOutTimeSpan(user.optInt("NOONSIGNOUTTIMESPAN"));
			CurrentUser.setOverWorkDinnerTime(user.optInt("OVERWORKDINNERTIME"));
			CurrentUser.setOverWorkComputeDinnerTimeStart(user.optString("OVERWORKCOMPUTEDINNERTIMESTART"));
			CurrentUser.setIsAssignOutWork(user.optBoolean("ISASSIGNOUTWORK"));
			CurrentUser.setNeedApproveOverWorkTimeLimit(user.optInt("NEEDAPPROVEOVERWORKTIMELIMIT"));
			CurrentUser.setOverWorkApprovePersonIds(user.optString("OVERWORKAPPROVEPERSONIDS"));
			CurrentUser.setCheckUserLocationUserIds(user.optString("CHECKUSERLOCATIONUSERIDS"));
			CurrentUser.setBannerCount(user.optInt("BANNERCOUNT"));
			CurrentUser.setSyncBannerState(user.optInt("SYNCBANNERSTATE"));
			CurrentUser.setIsAttendanceManager(user.optBoolean("ISATTENDANCEMANAGER"));
			// 可选的翻译语言随登录信息下发
			JSONArray languages = user.optJSONArray("TRANSLANGUAGES");
			if (languages != null)
				TransUtils.setLanguageList(context, languages.toString());
		} catch (JSONException e) {
			Log.e(TAG, "initialCurrentUser", e);
		}
	}

	/**
	 * 查询今天是否休息日，返回"消息#是否休息"；消息含"没有"表示服务器无当天记录，出错时返回"错误信息#false"
	 */
	public static String TodayIsOffDutyDay(Context context) {
		try {
			return postField(context, R.string.server_query_is_off_duty_day_handler, "", "queryIsOffDutyDay", "IWantToQueryIsOffDutyDay").trim();
		} catch (Exception e) {
			Log.e(TAG, "TodayIsOffDutyDay", e);
			return String.valueOf(e.getMessage()).replace("#", "") + "#false";
		}
	}

	/**
	 * 向服务器处理程序提交一个表单字段（multipart，boundary为+++++），返回应答文本；
	 * 地址为 ServerWebRoot + 处理程序 + ?key&uid + query
	 */
	public static String postField(Context context, int handlerId, String query, String field, String value) throws Exception {
		final String NEWLINE = "\r\n";
		final String PREFIX = "--";
		final String BOUNDARY = "+++++";
		HttpURLConnection conn = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			URL url = new URL(ConfigHelper.getServerWebRoot(context) + context.getString(handlerId)
					+ "?key=" + ConfigHelper.getAppClientAccessServerKey()
					+ "&uid=" + CurrentUser.getUserId() + query);
			if (ConfigHelper.getUseHttps(context)) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
				if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
					httpsConn.setSSLSocketFactory(trustAllSocketFactory());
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
					+ "Content-Disposition: form-data; name=\"" + field + "\";" + NEWLINE + NEWLINE
					+ value + NEWLINE + PREFIX + BOUNDARY + PREFIX + NEWLINE;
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
			return baos.toString("UTF-8");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * 当前时间，聊天消息时间格式（dateFormater）
	 */
	public static String getCurrentDateTime() {
		return dateFormater.get().format(new Date());
	}

	/**
	 * 由聊天对象id得出聊天模式：小于公共消息id为单聊0，等于为公共1，小于群起始id为部门2，其余为自定义群3
	 */
	public static int getChatModeBySendToUserId(Context context, int sendToUserId) {
		int publicId = Integer.parseInt(context.getString(R.string.app_public_message_id));
		if (sendToUserId < publicId)
			return 0;
		if (sendToUserId == publicId)
			return 1;
		return sendToUserId < Integer.parseInt(context.getString(R.string.app_team_message_start_id)) ? 2 : 3;
	}

	/**
	 * 聊天对象id的名称：同事姓名、公共消息、部门名称或自定义群名称；本地没有时为空串
	 */
	public static String getNameById(Context context, int chatId) {
		DBManager db = DBManager.getInstance(context);
		switch (getChatModeBySendToUserId(context, chatId)) {
		case 0:
			ColleagueInfo colleague = db.queryColleagueByUserId(chatId);
			return colleague == null ? "" : colleague.realName;
		case 1:
			return context.getString(R.string.app_public_message_name);
		case 2:
			DepartmentInfo department = db.queryDepartmentByNotifyId(chatId);
			return department == null ? "" : department.groupName;
		default:
			return db.queryCustomGroupNameByNotifyId(chatId);
		}
	}

	/**
	 * 从服务器获取用于WebRTC的ICE服务器，填入IceServerParam.KmebTurnServers()
	 */
	public static void getIceServer(Context context) {
		try {
			JSONObject reply = new JSONObject(postField(context, R.string.server_get_ice_server_handler, "", "getIceServer", "IWantToGetIceServer"));
			if (!reply.getBoolean("Result"))
				return;
			JSONArray servers = new JSONArray(reply.getString("IceServers"));
			List<TurnServer> turnServers = IceServerParam.KmebTurnServers();
			synchronized (turnServers) {
				turnServers.clear();
				for (int i = 0; i < servers.length(); i++) {
					JSONObject item = servers.getJSONObject(i);
					TurnServer turnServer = new TurnServer();
					turnServer.url = item.getString("Url");
					turnServer.userName = item.optString("UserName");
					turnServer.credential = item.optString("Credential");
					turnServers.add(turnServer);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getIceServer", e);
		}
	}

	private static Socket socketClient;

	/**
	 * 视频通话信令用的socket.io客户端（node_server_web_root），进程内只有一个
	 */
	public static synchronized Socket getSocketClient(Context context) {
		if (socketClient == null) {
			try {
				socketClient = IO.socket(context.getString(R.string.node_server_web_root));
			} catch (URISyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return socketClient;
	}

	/**
	 * 已登录时保持socket连接，断开时重连并以resetId登记本用户
	 */
	public static void activeSocketClient(Context context) {
		if (CurrentUser.getUserId() == null)
			return;
		Socket client = getSocketClient(context);
		if (client.connected())
			return;
		client.connect();
		try {
			JSONObject userData = new JSONObject();
			userData.put("myId", CurrentUser.getUserId());
			userData.put("myName", CurrentUser.getUserRealName());
			client.emit("resetId", userData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通话声音：0 扬声器，1 听筒
	 */
	public static void setDeviceVoiceMode(Context context, int mode) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(mode == 0);
	}

	/**
	 * 关闭（true）或打开麦克风
	 */
	public static void setDeviceMicrophoneMute(Context context, boolean mute) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(mute);
	}

	/**
	 * 本应用的进程不在前台时为true
	 */
	public static boolean isAppIsInBackground(Context context) {
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& process.processName.equals(context.getPackageName()))
					return false;
			}
		}
		return true;
	}

	/**
	 * 按下时把控件的图片（或背景）压暗，松开或取消时恢复；不消费事件
	 */
	public final static View.OnTouchListener TouchDark = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Drawable drawable = v instanceof ImageView && ((ImageView) v).getDrawable() != null
					? ((ImageView) v).getDrawable() : v.getBackground();
			if (drawable != null) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					drawable.setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					drawable.clearColorFilter();
				}
			}
			return false;
		}
	};

	/**
	 * dp转为像素
	 */
	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 当天日期（dateFormater2：yyyy-MM-dd）
	 */
	public static String getCurrentDate() {
		return dateFormater2.get().format(new Date());
	}

	/**
	 * 某日（月份从1开始）是星期几，如“星期一”
	 */
	public static String CaculateWeekDay(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		return "星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1);
	}

	/**
	 * 把图片缩放到指定宽高
	 */
	public static Bitmap zoomImg(Bitmap bm, float newWidth, float newHeight) {
		Matrix matrix = new Matrix();
		matrix.postScale(newWidth / bm.getWidth(), newHeight / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * 把图片切成圆角，pixels为圆角半径
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(rect, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * 两数相除，保留scale位小数（四舍五入）
	 */
	public static double divRoundUp(String dividend, String divisor, int scale) {
		return new BigDecimal(dividend).divide(new BigDecimal(divisor), scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 系统"允许模拟位置"是否已打开
	 */
	public static boolean getCanMockPosition(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
	}

	/**
	 * 屏幕宽度（像素）
	 */
	public static int getFormWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 建立与chatToUserId聊天用的图片、语音、视频缓存目录（按年/月）及头像缓存目录
	 */
	public static void initCacheFolder(Context context, String chatToUserId) {
		String root = getAppCacheDirectoryPath(context);
		String currentDate = getCurrentDate();
		String yearMonth = currentDate.substring(0, 4) + "/" + currentDate.substring(5, 7) + "/";
		for (String cache : new String[] { "ImageCache", "VoiceCache", "VideoCache" }) {
			new File(root + "/MicroMsg/" + cache + "/" + chatToUserId + "/" + yearMonth).mkdirs();
		}
		new File(root + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME).mkdirs();
	}

	/**
	 * 复制文件
	 */
	public static void copyFile(String fromFile, String toFile) throws IOException {
		InputStream in = new FileInputStream(fromFile);
		OutputStream out = null;
		try {
			out = new FileOutputStream(toFile);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			DownloadHelper.safeClose(in);
			DownloadHelper.safeClose(out);
		}
	}

	/**
	 * 读出流的全部字节并关闭流
	 */
	private static byte[] readAllBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			DownloadHelper.safeClose(in);
		}
	}

	/**
	 * 文件的全部字节
	 */
	public static byte[] getFileByteArray(String filePath) throws IOException {
		return readAllBytes(new FileInputStream(filePath));
	}

	/**
	 * assets中文件（如表情）的全部字节
	 */
	public static byte[] getAssetsFileByteArray(String fileName, Context context) throws IOException {
		return readAllBytes(context.getAssets().open(fileName));
	}

	/**
	 * 打开文件路径、file://或content://地址的输入流
	 */
	public static InputStream getInputStreamFromUriString(String uriString, Context context) throws IOException {
		if (uriString.startsWith("content:")) {
			return context.getContentResolver().openInputStream(Uri.parse(uriString));
		}
		if (uriString.startsWith("file:")) {
			return new FileInputStream(Uri.parse(uriString).getPath());
		}
		return new FileInputStream(uriString);
	}

	/**
	 * 由文件扩展名得出MIME类型，未知时为application/octet-stream
	 */
	public static String getMimeTypeFromPath(String path) {
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			mimeType = URLConnection.guessContentTypeFromName(path);
		}
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

	/**
	 * 文件路径或地址的MIME类型；content://地址由ContentResolver给出
	 */
	public static String getMimeType(String uriString, Context context) {
		if (uriString.startsWith("content:")) {
			String mimeType = context.getContentResolver().getType(Uri.parse(uriString));
			if (mimeType != null) {
				return mimeType;
			}
		}
		return getMimeTypeFromPath(uriString);
	}

	/**
	 * 用能打开该扩展名类型的应用打开文件（经FileProvider授权读取），没有这样的应用时提示
	 */
	public static void openFile(Context context, File file, String extension) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileProvider.getUriForFile(context, ConfigHelper.FILEPROVIDER_AUTHORITIES, file), getMimeTypeFromPath("." + extension));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// 非Activity（如Application）启动时需新任务
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开此文件的应用", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 按文件扩展名用能打开它的应用打开文件
	 */
	public static void openFile(Context context, File file) {
		openFile(context, file, file.getName().substring(file.getName().lastIndexOf('.') + 1));
	}

	/**
	 * 打开列表中已下载的附件（附件项只用来标明来源），按文件扩展名选择应用
	 */
	public static void openFile(Context context, File file, Object attachItem) {
		openFile(context, file);
	}

	/**
	 * 在最大宽高内保持比例的宽高
	 */
	public static int[] calculateAspectRatio(int width, int height, int maxWidth, int maxHeight) {
		if (width <= maxWidth && height <= maxHeight) {
			return new int[] { width, height };
		}
		double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
		return new int[] { Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale)) };
	}

	/**
	 * 读取图片并缩小到最大宽高内（保持比例），读不出图片时返回null
	 */
	public static Bitmap getScaledBitmap(String imageUrl, int maxWidth, int maxHeight, Context context) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = getInputStreamFromUriString(imageUrl, context);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			DownloadHelper.safeClose(in);
		}
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int[] size = calculateAspectRatio(options.outWidth, options.outHeight, maxWidth, maxHeight);
		options.inJustDecodeBounds = false;
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / size[0], options.outHeight / size[1]));
		Bitmap bitmap;
		in = getInputStreamFromUriString(imageUrl, context);
		try {
			bitmap = BitmapFactory.decodeStream(in, null, options);
		} finally {
			DownloadHelper.safeClose(in);
		}
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
	}

	/**
	 * 图片EXIF中记录的旋转角度（0、90、180、270）
	 */
	public static int getImageOrientation(Context context, Uri uri) {
		InputStream in = null;
		try {
			in = getInputStreamFromUriString(uri.toString(), context);
			switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		} finally {
			DownloadHelper.safeClose(in);
		}
	}

	/**
	 * 按角度旋转拍照的图片，并把EXIF中的方向改为正常
	 */
	public static Bitmap getRotatedBitmap(int rotate, Bitmap bitmap, ExifHelper exif) {
		Matrix matrix = new Matrix();
		matrix.setRotate(rotate, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
		try {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			exif.resetOrientation();
		} catch (OutOfMemoryError e) {
			// 内存不足时使用未旋转的图片
		}
		return bitmap;
	}

	/**
	 * 删除与chatUserId聊天中的消息msgId（delAll为"true"时删除全部）：服务器没有删除聊天记录的接口，
	 * 通知页面（消息18）删除本地记录
	 */
	public static void deleteUserChatHistory(Activity activity, String chatUserId, String delAll, String msgId, Handler handler) {
		handler.obtainMessage(18).sendToTarget();
	}

	/**
	 * 全屏浏览一组图片，从第index张开始
	 */
	public static void viewLargeImageList(Context context, String[] imageUrls, int index) {
		Intent intent = new Intent(context, ImageViewPagerActivity.class);
		intent.putExtra("imageUrls", imageUrls);
		intent.putExtra("position", index);
		context.startActivity(intent);
	}

	/**
	 * 全屏浏览一张图片
	 */
	public static void viewSingleLargeImage(Activity activity, String imageUrl) {
		viewLargeImageList(activity, new String[] { imageUrl }, 0);
	}
}
