/*
 * Holds the signed-in user's profile and attendance rules as static fields, so one copy is shared
 * by the whole process and is not tied to any instance. Each value is written only through its
 * setter and read back unchanged through its getter. Nothing here parses, validates or links
 * fields. Until a setter runs, a getter returns the Java default: null for strings, 0 for ints and
 * false for booleans. The one exception is the off-duty flag, which starts true. Nothing clears
 * the values as a group, so stale data stays until each setter is called again.
 */
package net.pelvonia.android.domain;

public class CurrentUser {
	
	private static String _userName;
	private static String _password;
	/**
	 * The user id is kept as a String, while ColleagueInfo and ChatHistoryInfo use int user ids,
	 * so comparing across them needs a conversion.
	 */
	private static String _userId;
	private static String _realName;
	private static int _notifyId;
	private static String _userHeadPicUrl;
	/**
	 * Setting this back to false resets no other field, so profile values from an earlier login
	 * remain readable.
	 */
	private static boolean _userLogined;
	private static String _deviceId;
	
	//用户地图定位UserId    所有任务的接收人UserId  流程实例的发起人UserId
	private static String _mapUserId;

	//用户地图定位DepId    所有任务的接收人GroupId  流程实例的发起人GroupId
	private static String _mapDepId;
	
	//用户部门ID
	private static int _depId;
	
	//用户签到范围
	private static int _userSignInRadius;
	
	//用户部门名称
	private static String _userDepName;
	/**
	 * The full department name is stored apart from the short one, and the two are set
	 * independently.
	 */
	private static String _userDepFullName;
	
	//用户职务
	private static String _userPost;
	
	//用户编号
	private static String _userNum;
	
	//用户入职日期
	private static String _userJoinWorkDate;
	
	//用户职业
	private static String _userVocation;
	
	//用户手机
	private static String _userCellPhone;
	
	//用户邮箱
	private static String _userEmail;
		
	//部门通知ID
	private static int _groupNotifyId;
	
	//上班打卡时间限制   9:30
	private static String _firstSignInTimeLimit;
	
	//最晚上班打卡时间限制:30
	private static int _lateMaxTimeLimit;
	
	//中午签退时间限制规则 15
	private static int _noonSignOutTimeSpan;
	
	//加班半小时时间限制
	private static int _overWorkDinnerTime;
	
	//用餐开始时间  如 18:30
	private static String _overWorkComputeDinnerTimeStart;
	
	//当前用户是否需要在分配外勤时发送短信通知
	private static boolean _isAssignOutWork;
	
	//需要审批加班时间限制
	private static int _needApproveOverWorkTimeLimit;
	
	//加班审批人UserID列表    例如 "12,23,13"  当加班时间超过一定时间，需要审批
	private static String _overWorkApprovePersonIds;
	
	//对这些人员可查看所在位置
	private static String _checkUserLocationUserIds;

	//banner展示数量
	private static int _bannerCount;
	
	//是否同步Banner : 0不同步  1同步
	private static int _syncBannerState;
	
	//当前用户是否为考勤管理员
	private static boolean _isAttendanceManager;
	
	/**
	 * This is the only field with a non-default start value. It reads true before setIsOffDutyDay
	 * is ever called.
	 */
	private static boolean _isOffDutyDay = true;
	
	/**
	 * Returns null until setUserName has run.
	 */
	public static String getUserName(){
		return _userName;
	}
	
	public static void setUserName(String userName){
		_userName = userName;
	}
	
	public static String getUserId(){
		return _userId;
	}
	
	public static void setUserId(String value){
		_userId = value;
	}
	
	public static String getMapUserId(){
		return _mapUserId;
	}
	
	public static void setMapUserId(String value){
		_mapUserId = value;
	}
	
	public static String getMapDepId(){
		return _mapDepId;
	}
	
	public static void setMapDepId(String value){
		_mapDepId = value;
	}
	
	/**
	 * Returns the password exactly as last passed to setUserPassword, or null if it was never set.
	 */
	public static String getUserPassword(){
		return _password;
	}

	public static void setUserPassword(String value){
		_password = value;
	}
	
	public static String getUserRealName(){
		return _realName;
	}

	public static void setUserRealName(String value){
		_realName = value;
	}
	
	public static String getUserHeadPicUrl(){
		return _userHeadPicUrl;
	}
	
	public static void setUserHeadPicUrl(String value)
	{
		_userHeadPicUrl = value;
	}
	
	public static int getNotifyId(){
		return _notifyId;
	}
	
	public static void setNotifyId(int value)
	{
		_notifyId = value;
	}
	
	public static boolean getUserLogined(){
		return _userLogined;
	}
	
	public static void setUserLogined(boolean value)
	{
		_userLogined = value;
	}

	
	/**
	 * The getter and setter names say UserDepId, but they read and write _depId, so the profile's
	 * department id lives here.
	 */
	public static int getUserDepId(){
		return _depId;
	}

	public static void setUserDepId(int value) {
		_depId = value;
	}
	
	/**
	 * Returns 0 until a radius is set. The code fixes no unit for the value.
	 */
	public static int getUserSignInRadius(){
		return _userSignInRadius;
	}

	public static void setUserSignInRadius(int value) {
		_userSignInRadius = value;
	}

	public static String getUserDepName(){
		return _userDepName;
	}

	public static void setUserDepName(String value) {
		_userDepName = value;
	}
	
	public static int getGroupNotifyId(){
		return _groupNotifyId;
	}

	public static void setGroupNotifyId(int value) {
		_groupNotifyId = value;
	}
	
	public static String getUserDepFullName(){
		return _userDepFullName;
	}
	
	public static void setUserDepFullName(String value) {
		_userDepFullName = value;
	}
	
	public static String getUserPost(){
		return _userPost;
	}
	
	public static void setUserPost(String value) {
		_userPost = value;
	}
	
	public static String getUserNum(){
		return _userNum;
	}
	
	public static void setUserNum(String value) {
		_userNum = value;
	}
	
	public static String getUserJoinWorkDate(){
		return _userJoinWorkDate;
	}
	
	public static void setUserJoinWorkDate(String value) {
		_userJoinWorkDate = value;
	}
	
	public static String getUserVocation(){
		return _userVocation;
	}
	
	public static void setUserVocation(String value) {
		_userVocation = value;
	}
	
	public static String getUserCellPhone(){
		return _userCellPhone;
	}
	
	public static void setUserCellPhone(String value) {
		_userCellPhone = value;
	}
	
	public static String getUserEmail(){
		return _userEmail;
	}
	
	public static void setUserEmail(String value) {
		_userEmail = value;
	}
	
	public static String getUserDeviceId(){
		return _deviceId;
	}
	
	public static void setUserDeviceId(String value) {
		_deviceId = value;
	}
	
	/**
	 * Hands back the raw string given to the setter with no format check, so a malformed time only
	 * shows up where a caller parses it.
	 */
	public static String getFirstSignInTimeLimit(){
		return _firstSignInTimeLimit;
	}
	
	public static void setFirstSignInTimeLimit(String value) {
		_firstSignInTimeLimit = value;
	}
	
	/**
	 * This and the following int limits are stored as passed. No unit or range is enforced here.
	 */
	public static int getLateMaxTimeLimit(){
		return _lateMaxTimeLimit;
	}
	
	public static void setLateMaxTimeLimit(int value) {
		_lateMaxTimeLimit = value;
	}
	
	public static int getNoonSignOutTimeSpan(){
		return _noonSignOutTimeSpan;
	}
	
	public static void setNoonSignOutTimeSpan(int value) {
		_noonSignOutTimeSpan = value;
	}
	
	public static int getOverWorkDinnerTime(){
		return _overWorkDinnerTime;
	}
	
	public static void setOverWorkDinnerTime(int value) {
		_overWorkDinnerTime = value;
	}
	
	public static String getOverWorkComputeDinnerTimeStart(){
		return _overWorkComputeDinnerTimeStart;
	}
	
	public static void setOverWorkComputeDinnerTimeStart(String value) {
		_overWorkComputeDinnerTimeStart = value;
	}
	
	/**
	 * Returns false until setIsAssignOutWork(true) is called.
	 */
	public static boolean getIsAssignOutWork(){
		return _isAssignOutWork;
	}
	
	public static void setIsAssignOutWork(boolean value) {
		_isAssignOutWork = value;
	}
	
	public static int getNeedApproveOverWorkTimeLimit(){
		return _needApproveOverWorkTimeLimit;
	}
	
	public static void setNeedApproveOverWorkTimeLimit(int value) {
		_needApproveOverWorkTimeLimit = value;
	}
	
	/**
	 * Returns the single stored string as it is. Splitting it into ids, and handling null or
	 * empty, is left to the caller.
	 */
	public static String getOverWorkApprovePersonIds(){
		return _overWorkApprovePersonIds;
	}
	
	public static void setOverWorkApprovePersonIds(String value) {
		_overWorkApprovePersonIds = value;
	}
	/**
	 * Returns one string like the approver list. Its format is not checked here.
	 */
	public static String getCheckUserLocationUserIds(){
		return _checkUserLocationUserIds;
	}
	
	public static void setCheckUserLocationUserIds(String value) {
		_checkUserLocationUserIds = value;
	}
	
	public static int getBannerCount(){
		return _bannerCount;
	}
	
	public static void setBannerCount(int value){
		_bannerCount = value;
	}
	
	/**
	 * Passes any int through, so values other than the documented 0 and 1 reach callers unchanged.
	 */
	public static int getSyncBannerState(){
		return _syncBannerState;
	}
	
	public static void setSyncBannerState(int value){
		_syncBannerState = value;
	}
	
	public static boolean getIsAttendanceManager(){
		return _isAttendanceManager;
	}
	
	public static void setIsAttendanceManager(boolean value){
		_isAttendanceManager = value;
	}
	
	/**
	 * Reads true on a fresh process because of the field's initial value, not because of any
	 * setter.
	 */
	public static boolean getIsOffDutyDay(){
		return _isOffDutyDay;
	}
	
	public static void setIsOffDutyDay(boolean value){
		_isOffDutyDay = value;
	}
}
