/*
 * Carries one chat message as a Serializable bean, so a whole message can travel inside an Intent
 * extra, as the popup menu does. Fields cover sender and recipient, remote URLs and local paths
 * for avatar, image, audio and video, progress and state flags, and display values. The int state
 * getters normalise out-of-range values to a fallback: FAILED for download and upload states,
 * GROUP for chat mode and IMCT_LOCATION for content type. The class also keeps broadcast action
 * strings and a Context in static fields, which are shared process-wide and are not part of any
 * serialized instance.
 */
package net.pelvonia.android.chat;

import android.content.Context;

import java.io.Serializable;

import net.pelvonia.android.utilities.ToolHelper;

/**
 * Default Java serialization writes every instance field; all of them here are Strings, ints or
 * booleans, and a new field must also be Serializable or transient, or writing the entity throws
 * NotSerializableException.
 */
public class ChatMsgEntity implements Serializable {
    private static final String TAG = ChatMsgEntity.class.getSimpleName();

    /**
     * Static, so it is one flag for the whole process and is not written when an entity is
     * serialized.
     */
    public static boolean ifRelease = true;

    /**
     * Fields start at their Java defaults or initializers: ints 0, Strings null,
     * uploadedImgPercent "0%", isComMeg true.
     */
    public ChatMsgEntity() {
    }

    /**
     * Public like readStatus and imageIndex, so it can be set directly as well as through the
     * setter; the class puts no format on it.
     */
    public String extra;
    public String getExtra() {
        // 自定义数据

        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    // 扩展属性
    public int readStatus;

    // 图片在聊天图片列表中的索引，查看大图时定位
    public int imageIndex;

    public int getReadStatus() {

        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    //////////////////////消息相关属性/////////////////
    //消息是否是完成状态
    private boolean uploadedConnected = false;
    /**
     * The getter and setter are named getUploadConnected and setUploadConnected, without the -ed
     * of the field.
     */
    public boolean getUploadConnected() {
        return uploadedConnected;
    }
    public void setUploadConnected(boolean uploadConnected) {
        uploadedConnected = uploadConnected;
    }

    //列表中定位到的索引位置
    private int listViewPosition;

    /**
     * Only stored here; the class itself never updates it when the list changes.
     */
    public int getListViewPosition() {
        return listViewPosition;
    }

    public void setListViewPosition(int position) {
        listViewPosition = position;
    }

    //消息id
    private String msgId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    //消息来源用户id
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    //消息来源者id
    private int notifyId;

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    //消息接收者用户id
    private String sendToUserId;

    public String getSendToUserId() {
        return sendToUserId;
    }

    public void setSendToUserId(String sendToUserId) {
        this.sendToUserId = sendToUserId;
    }

    //消息接收者姓名
    private String sendToUserName;

    public String getSendToUserName() {
        return sendToUserName;
    }

    public void setSendToUserName(String sendToUserName) {
        this.sendToUserName = sendToUserName;
    }

    //消息头像
    private String headUrl;
    public String getHeadUrl() {

        return headUrl;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    //消息头像本地绝对路径
    private String localHeadFile;

    /**
     * The getter is spelled getLocaHeadFile, unlike the setter setLocalHeadFile, and callers must
     * use it as is.
     */
    public String getLocaHeadFile() {
        return localHeadFile;
    }

    public void setLocalHeadFile(String localHeadFile) {
        this.localHeadFile = localHeadFile;
    }

    //消息头像cache标识
    private String headCacheUrl;
    public String getHeadCacheUrl() {

        return headCacheUrl;
    }

    public void setHeadCacheUrl(String headCacheUrl) {
        this.headCacheUrl = headCacheUrl;
    }

    //消息图片
    private String imgUrl;
    public String getImgUrl() {

        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {

        this.imgUrl = imgUrl;
    }

    //上传文件的后缀
    private String imgExtension;
    public String getImgExtension() {

        return imgExtension;
    }

    public void setImgExtension(String imgExtension) {

        this.imgExtension = imgExtension;
    }

    //本地图片绝对路径
    private String localImgFile;
    /**
     * ChatItemPopMenu calls contains() and new File() on this path, so an image entity passed to
     * that menu needs it non-null; a path containing emotion/ there means no resend.
     */
    public String getLocalImgFile() {

        return localImgFile;
    }

    public void setLocalImgFile(String localImgFile) {

        this.localImgFile = localImgFile;
    }

    //消息图片cache标识
    private String imgCacheUrl;
    public String getImgCacheUrl() {

        return imgCacheUrl;
    }

    public void setImgCacheUrl(String imgCacheUrl) {

        this.imgCacheUrl = imgCacheUrl;
    }

    //消息发送时候起来的上传任务标识
    private String uploadedResourceUrl;
    public String getUploadedResourceUrl() {

        return uploadedResourceUrl;
    }

    public void setUploadedResourceUrl(String uploadedResourceUrl) {

        this.uploadedResourceUrl = uploadedResourceUrl;
    }

    //录音
    private String audioUrl;
    public String getAudioUrl() {

        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {

        this.audioUrl = audioUrl;
    }

    //本地录音绝对路径
    private String  localAudioFile;
    public String getLocalAudioFile() {

        return localAudioFile;
    }

    public void setLocalAudioFile(String localAudioFile) {

        this.localAudioFile = localAudioFile;
    }

    //录音文件标识
    private String audioCacheUrl;
    public String getAudioCacheUrl() {

        return audioCacheUrl;
    }

    public void setAudioCacheUrl(String audioCacheUrl) {

        this.audioCacheUrl = audioCacheUrl;
    }


    //视频
    private String videoUrl;
    public String getVideoUrl() {

        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {

        this.videoUrl = videoUrl;
    }

    //本地视频绝对路径
    private String  localVideoFile;
    /**
     * The popup menu offers resend and save for video only when this path names an existing file.
     */
    public String getLocalVideoFile() {

        return localVideoFile;
    }

    public void setLocalVideoFile(String localVideoFile) {

        this.localVideoFile = localVideoFile;
    }

    //视频文件标识
    private String videoCacheUrl;
    public String getVideoCacheUrl() {

        return videoCacheUrl;
    }

    public void setVideoCacheUrl(String videoCacheUrl) {

        this.videoCacheUrl = videoCacheUrl;
    }

    //消息的发送时间
    private String time;
    public String getTime() {
        return time;
    }
    public void setTime(String time) {
        this.time = time;
    }

    //消息的发送名字
    private String name;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    //消息的发送时间
    private String date;

    /**
     * Unlike date, which setDate converts to display text, sendDate stores its setter's argument
     * unchanged.
     */
    private String sendDate;
    public String getDate() {
        return date;
    }
    /**
     * Non-empty input is reformatted by ToolHelper.friendly_time(date, true) and the original
     * string is not kept; an empty string is stored as empty. A null argument throws
     * NullPointerException at date.equals.
     */
    public void setDate(String date) {
        if(!date.equals("")){
            this.date = ToolHelper.friendly_time(date,true);
            return;
        }

        this.date = "";
    }

    public String getSendDate() {
        return sendDate;
    }
    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    //消息内容
    private String text;
    public String getText() {
        return text;
    }
    public void setText(String text) {
        this.text = text;
    }

    //上传文件的百分比
    private String uploadedImgPercent = "0%";
    /**
     * The percentage is kept as text including the percent sign, starting at "0%", not as a
     * number.
     */
    public String getUploadedImgPercent() {
        return uploadedImgPercent;
    }
    public void setUploadedImgPercent(String uploadedImgPercent) {
        this.uploadedImgPercent = uploadedImgPercent;
    }

    //消息类型，true代表别人的信息
    private boolean isComMeg = true;
    /**
     * getMsgType returns the isComMeg flag, not the content type; it is true by default, so a new
     * entity counts as someone else's message until setMsgType(false) is called.
     */
    public boolean getMsgType() {
        return isComMeg;
    }
    public void setMsgType(boolean isComMsg) {
        isComMeg = isComMsg;
    }

    //是否是消息中心menu消息
    private boolean isNotifiedItem = false;
    public boolean getIsNotifiedItem() {
        return isNotifiedItem;
    }
    public void setIsNotifiedItem(boolean isNotifiedItem) {
        this.isNotifiedItem = isNotifiedItem;
    }


    //语音是否已经播放过
    private boolean isVoicePlayed = false;
    public boolean getIsVoicePlayed() {
        return isVoicePlayed;
    }
    public void setIsVoicePlayed(boolean isVoicePlayed) {
        this.isVoicePlayed = isVoicePlayed;
    }

    //语音播放按钮是否自动播放
    private boolean audioIsAutoPlay = false;
    /**
     * Defaults to false, as does isVoicePlayed; the two flags are independent and change only
     * through their setters.
     */
    public boolean getAudioIsAutoPlay() {
        return audioIsAutoPlay;
    }
    public void setAudioIsAutoPlay(boolean isAutoPlay) {
        audioIsAutoPlay = isAutoPlay;
    }

    //资源下载状态
    private int resourceDownloadState;
    /**
     * Download, head-download and upload states share the values 0, 1 and 2; since ints default to
     * 0, a fresh entity reports DOWNLOADING and UPLOADING.
     */
    public interface IDownloadState{
        int DOWNLOADING = 0;
        int DOWNLOADED = 1;
        int FAILED = 2;
    }
    /**
     * Any stored value other than 0 or 1, e.g. -1 or 5, reads back as FAILED; the setter stores it
     * unchanged.
     */
    public int getResourceDownloadState() {
        switch (resourceDownloadState){
            case IDownloadState.DOWNLOADING:
                return IDownloadState.DOWNLOADING;
            case IDownloadState.DOWNLOADED:
                return IDownloadState.DOWNLOADED;
            default:
                return IDownloadState.FAILED;
        }
    }
    public void setResourceDownloadState(int downloadState) {
        resourceDownloadState = downloadState;
    }

    //头像下载状态
    private int headDownloadState;
    public interface IDownloadHeadState{
        int DOWNLOADING = 0;
        int DOWNLOADED = 1;
        int FAILED = 2;
    }
    /**
     * Same mapping as getResourceDownloadState: 0 and 1 pass through, everything else becomes
     * FAILED.
     */
    public int getHeadDownloadState() {
        switch (headDownloadState){
            case IDownloadHeadState.DOWNLOADING:
                return IDownloadHeadState.DOWNLOADING;
            case IDownloadHeadState.DOWNLOADED:
                return IDownloadHeadState.DOWNLOADED;
            default:
                return IDownloadHeadState.FAILED;
        }
    }
    public void setHeadDownloadState(int downloadHeadState) {
        headDownloadState = downloadHeadState;
    }

    //资源上传状态
    private int resourceUploadState;
    public interface IUploadState{
        int UPLOADING = 0;
        int UPLOADED = 1;
        int FAILED = 2;
    }
    /**
     * 0 and 1 pass through; any other value, e.g. 3, is reported as FAILED.
     */
    public int getResourceUploadState() {
        switch (resourceUploadState){
            case IUploadState.UPLOADING:
                return IUploadState.UPLOADING;
            case IUploadState.UPLOADED:
                return IUploadState.UPLOADED;
            default:
                return IUploadState.FAILED;
        }
    }
    public void setResourceUploadState(int uploadState) {
        resourceUploadState = uploadState;
    }

    //消息模式
    private int chatMode;
    /**
     * chatMode defaults to 0, so a fresh entity is SINGLE.
     */
    public interface IChatMode{
        int SINGLE = 0;
        int PUBLIC = 1;
        int TEAM = 2;
        int GROUP = 3;
    }
    /**
     * result starts as GROUP, so any value outside 0..3, e.g. 7, reads back as GROUP; the four
     * cases only pass known values through.
     */
    public int getChatMode() {
        int result = IChatMode.GROUP;
        switch (chatMode){
            case IChatMode.SINGLE:
                result = IChatMode.SINGLE;
                break;
            case IChatMode.PUBLIC:
                result = IChatMode.PUBLIC;
                break;
            case IChatMode.TEAM:
                result = IChatMode.TEAM;
                break;
            case IChatMode.GROUP:
                result = IChatMode.GROUP;
                break;
        }

        return result;
    }
    /**
     * Stores any int without checking; the fallback is applied only on read.
     */
    public void setChatMode(int mode) {
        chatMode = mode;
    }

    //消息类型
    private int msgContentType;
    //接收消息
    public static String RECEIVE_MESSAGE_ACTION = "net.pelvonia.intent.action.RECEIVE_MESSAGE_";
    //保存消息到主框架
    public static String RECEIVE_MESSAGE_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.RECEIVE_MESSAGE_ONMAINFRAME";
    //首页消息处理
    public static String RECEIVE_MESSAGE_ONHOMEPAGE_ACTION = "net.pelvonia.intent.action.RECEIVE_MESSAGE_ONHOMEPAGE";

    //退出登陆
    public static String LOGOUT_ACTION = "net.pelvonia.intent.action.LOGOUT";
    //人脸识别登陆
    public static String FACE_LOGIN_ACTION = "net.pelvonia.intent.action.FACELOGIN";
    //更新消息未读状态到主框架
    public static String UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.UPDATE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
    //保存消息到主框架
    public static String SEND_MESSAGE_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_ONMAINFRAME";
    /**
     * Like the action strings above, these are public static and not final, so any code can
     * reassign them and the change is seen process-wide.
     */
    public static String ADD_NEW_CUSTOM_GROUP_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.ADD_NEW_CUSTOM_GROUP_ONMAINFRAME";
    public static String DEL_CUSTOM_GROUP_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.DEL_CUSTOM_GROUP_ONMAINFRAME";
    public static String UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.UPDATE_CUSTOM_GROUP_NAME_ONMAINFRAME";
    //更新工作消息未读状态到主框架
    public static String UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.UPDATE_WORK_MESSAGE_UNREAD_STATUS_ONMAINFRAME";
    //更新考勤消息未读状态到主框架
    public static String UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.UPDATE_ATTANDENCE_MESSAGE_UNREAD_STATUS_ONMAINFRAME";

    //请求当前位置
    public static String REQUEST_MY_CURRENT_LOCATION_ACTION = "net.pelvonia.intent.action.REQUEST_MY_CURRENT_LOCATION";
    //下载新版本
    public static String DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION = "net.pelvonia.rescue.intent.action.DOWNLOAD_NEWVERSION_ONMAINFRAME_ACTION";
    //发送消息
    public static String SEND_MESSAGE_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE";
    //首页检查更新
    public static String CHECK_UPDATE_ONHOMEPAGE_ACTION = "net.pelvonia.intent.action.CHECK_UPDATE_ONHOMEPAGE";
    //主框架检查更新
    public static String CHECK_UPDATE_ONMAINFRAME_ACTION = "net.pelvonia.intent.action.CHECK_UPDATE_ONMAINFRAME";
    //加入队
    public static String SEND_MESSAGE_JOIN_TEAM_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_JOIN_TEAM";
    //离开队
    public static String SEND_MESSAGE_LEAVE_TEAM_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_LEAVE_TEAM";
    //查询在线好友
    public static String SEND_MESSAGE_QUERY_ONLINEUSER_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_QUERY_ONLINEUSER";
    public static String SEND_MESSAGE_ONLINEUSER_RESULT_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_ONLINEUSER_RESULT";
    public static String SEND_MESSAGE_COMMAND_ACTION = "net.pelvonia.intent.action.SEND_MESSAGE_COMMAND";

    /**
     * A static Context: one slot shared by all code in the process, never serialized with an
     * entity, and null until something assigns it.
     */
    public static Context ChatTakePictureParentActivity;
    //消息内容类型
    public interface IMsgContentType{
        //文本消息
        int IMCT_TEXT = 0;
        //图片消息
        int IMCT_IMG = 1;
        //语音消息
        int IMCT_AUDIO = 2;
        //视频消息
        int IMCT_VIDEO = 3;
        //命令消息
        int IMCT_COMMAND = 4;
        //位置消息
        int IMCT_LOCATION = 5;
        //文章消息
        int IMCT_ARTICLE = 6;
        //信息消息
        int IMCT_INFO = 7;
    }
    /**
     * Values 0 through 7 pass through; anything else, e.g. 12, becomes IMCT_LOCATION (5), which
     * the popup menu handles by showing only delete.
     */
    public int getMsgContentType() {
        int result = IMsgContentType.IMCT_LOCATION;
        switch (msgContentType){
            case IMsgContentType.IMCT_TEXT:
                result = IMsgContentType.IMCT_TEXT;
                break;
            case IMsgContentType.IMCT_IMG:
                result = IMsgContentType.IMCT_IMG;
                break;
            case IMsgContentType.IMCT_AUDIO:
                result = IMsgContentType.IMCT_AUDIO;
                break;
            case IMsgContentType.IMCT_VIDEO:
                result = IMsgContentType.IMCT_VIDEO;
                break;
            case IMsgContentType.IMCT_COMMAND:
                result = IMsgContentType.IMCT_COMMAND;
                break;
            case IMsgContentType.IMCT_LOCATION:
                result = IMsgContentType.IMCT_LOCATION;
                break;
            case IMsgContentType.IMCT_ARTICLE:
                result = IMsgContentType.IMCT_ARTICLE;
                break;
            case IMsgContentType.IMCT_INFO:
                result = IMsgContentType.IMCT_INFO;
                break;
        }

        return result;
    }
    /**
     * Stores the raw int; getMsgContentType applies the fallback.
     */
    public void setMsgContentType(int contentType) {
        msgContentType = contentType;
    }
}
