package net.pelvonia.android.domain;

/**
 * 当前正在聊天的对象，静态保存，进程内只有一份
 */
public class CurrentChatToUser {

	private static String _userId;
	private static String _userRealName;
	private static String _userHeadPicUrl;
	private static String _localHeadFile;
	private static int _notifyId;

	public static String getUserId() {
		return _userId;
	}

	public static void setUserId(String userId) {
		_userId = userId;
	}

	public static String getUserRealName() {
		return _userRealName;
	}

	public static void setUserRealName(String userRealName) {
		_userRealName = userRealName;
	}

	public static String getUserHeadPicUrl() {
		return _userHeadPicUrl;
	}

	public static void setUserHeadPicUrl(String userHeadPicUrl) {
		_userHeadPicUrl = userHeadPicUrl;
	}

	public static void setLocalHeadFile(String localHeadFile) {
		_localHeadFile = localHeadFile;
	}

	public static int getNotifyId() {
		return _notifyId;
	}

	public static void setNotifyId(int notifyId) {
		_notifyId = notifyId;
	}
}
