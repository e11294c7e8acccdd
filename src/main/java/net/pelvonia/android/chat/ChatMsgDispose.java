/*
 * Builds outgoing chat messages (call or info records, text, and per-recipient copies of images
 * and videos) and sends them to the server by HTTP multipart POST on MainActivity's cached thread
 * pool. It also downloads images, audio, video thumbnails and head pictures into local files. The
 * network work runs on the pool, and results come back through Handlers created on the calling
 * thread. The download handler updates download states and restores or deletes the old head
 * picture. The upload handler saves history, broadcasts the entity and counts batch results, each
 * according to the FLAG_ bits the caller passed. The static counters allSend, hasSend and
 * sendSuccess are shared by every upload handler, so batchSend's summary counts completions from
 * every message in flight.
 */
package net.pelvonia.android.chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.oa.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. An entity is built by disposeInfo, batchSend or getTextMsgEntity, or by
 * the caller, and then passed to uploadResource, whose handler finishes the work when the network
 * step reports back.
 */
public class ChatMsgDispose {
    /**
     * Bit flags are combined with | and tested with & in uploadResource and the upload handler.
     * SAVE writes chat history, SEND does the upload and the send broadcast, UPDATE sends the
     * main-frame and per-conversation broadcasts, and SENDSMS forwards text by SMS.
     */
    public static int FLAG_SAVE = 0x01;
    public static int FLAG_SEND = 0x02;
    public static int FLAG_UPDATE = 0x04;
    public static int FLAG_SENDSMS = 0x08;
    /**
     * FLAG_DEFAULT is 3 (save and send) and FLAG_ALL is 7 (save, send and update); sendMessage
     * adds FLAG_SENDSMS to make 15 for warning sends.
     */
    public static int FLAG_DEFAULT = FLAG_SEND | FLAG_SAVE;
    public static int FLAG_ALL = FLAG_DEFAULT | FLAG_UPDATE;

    private static String TAG = "ChatMsgDispose";
    /**
     * Batch tally: allSend is the number of completions expected, hasSend counts finished uploads
     * whether they succeed or fail, and sendSuccess counts successes. The summary toast appears
     * when hasSend reaches allSend.
     */
    private static int allSend = 0;
    private static int hasSend = 0;
    private static int sendSuccess = 0;

    /**
     * With FLAG_SAVE alone, uploadResource skips the network and posts message 1 at once, so the
     * record is written to chat history but is neither uploaded nor broadcast.
     */
    public static void saveInfo(Context context, ChatMsgInfo info, int sendUserId, int sendToUserId) {
        disposeInfo(context, info, sendUserId, sendToUserId, FLAG_SAVE);
    }

    /**
     * The sender is the logged-in user. FLAG_DEFAULT saves and uploads but sends no main-frame or
     * conversation broadcast.
     */
    public static void saveAndSendInfo(Context context, ChatMsgInfo info, int sendToUserId) {
        disposeInfo(context, info, Integer.valueOf(CurrentUser.getUserId()), sendToUserId, FLAG_DEFAULT);
    }

    /**
     * Wraps a ChatMsgInfo into a content-type 7 entity whose text is a JSON object, then hands it
     * to uploadResource as a sent message; flags decide what follows the upload.
     */
    public static void disposeInfo(Context context, ChatMsgInfo info, int sendUserId, int sendToUserId, int flags) {
        // hasSend is not reset here, and the handler tests it only after incrementing it, so it is
        // at least 1 and never equals 0; no batch summary toast appears for this single message.
        allSend = 0;
        Context mContext = context.getApplicationContext();
        ChatMsgEntity chatMsgEntity = new ChatMsgEntity();
        String headCacheUrl = ToolHelper.getAppCacheDirectoryPath(mContext) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
        int chatMode = ToolHelper.getChatModeBySendToUserId(mContext, sendToUserId);
        // In chat mode 0 the notify id is the current user's id; any other mode uses the recipient
        // id. batchSend and getTextMsgEntity use the same rule.
        int notifyId = (chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : sendToUserId);
        chatMsgEntity.setMsgId(UUID.randomUUID().toString());
        chatMsgEntity.setUserId(String.valueOf(sendUserId));
        chatMsgEntity.setNotifyId(notifyId);
        chatMsgEntity.setSendToUserId(String.valueOf(sendToUserId));
        String currentTime = ToolHelper.getCurrentDateTime();
        chatMsgEntity.setSendDate(currentTime);
        chatMsgEntity.setDate(currentTime);
        chatMsgEntity.setName(CurrentUser.getUserRealName());
        chatMsgEntity.setHeadCacheUrl(headCacheUrl);
        // The local head path is the head cache folder, then the sender id, then the head
        // extension resource, matching the file that checkHeadPicAndDownload looks for.
        chatMsgEntity.setLocalHeadFile(chatMsgEntity.getHeadCacheUrl() + chatMsgEntity.getUserId()
                + mContext.getResources().getString(R.string.user_head_extension));
        chatMsgEntity.setHeadUrl(CurrentUser.getUserHeadPicUrl());
        chatMsgEntity.setChatMode(chatMode);
        chatMsgEntity.setMsgType(false);
        // The recipient id is parsed back from the string just stored, so the name lookup uses
        // exactly the id the entity carries.
        chatMsgEntity.setSendToUserName(ToolHelper.getNameById(mContext, Integer.parseInt(chatMsgEntity.getSendToUserId())));
        JSONObject infoJson = new JSONObject();
        try {
            infoJson.put("InfoType", info.getInfoType());
            infoJson.put("SendUserId", info.getSendUserId());
            infoJson.put("Type", info.getType());
            infoJson.put("InfoAbstract", info.getInfoAbstract());
            // Time is added only when Type is 0; entries of any other type are serialized without
            // it.
            if (info.getType() == 0) {
                infoJson.put("Time", info.getTime());
            }
        } catch (JSONException e) {
            // A JSONException leaves infoJson with the keys put before the failure, and that
            // partial JSON is still sent.
            e.printStackTrace();
        }
        chatMsgEntity.setText(infoJson.toString());
        // The entity is marked read and given content type 7, which uploadHttpResource posts as a
        // chatMessageContent form field and saveSendChatHistory stores as plain text.
        chatMsgEntity.setReadStatus(1);
        chatMsgEntity.setMsgContentType(7);
        uploadResource(mContext, chatMsgEntity, true, sendUserId, sendToUserId, flags);
    }

    /**
     * Sends one message to every ColleagueListItem in toSendList. A fresh entity is built per
     * recipient, copies the source content and goes through sendMessage, so each copy uploads and
     * reports on its own handler.
     */
    public static void batchSend(Context context, Object[] toSendList, ChatMsgEntity chatMsgEntity, final boolean isWarningSend) {
        try {
            // Resets the shared tally for this batch. For example, with 3 recipients, two
            // successes and one failure, the toast appears at the third completion and shows 2
            // successes and 1 failure.
            allSend = toSendList.length;
            hasSend = 0;
            sendSuccess = 0;
            context = context.getApplicationContext();
            String currentTime = ToolHelper.getCurrentDateTime();
            for (Object item : toSendList) {
                ChatMsgEntity chatMsgItem = new ChatMsgEntity();
                // Every element must be a ColleagueListItem with a numeric user id. Otherwise the
                // cast or parse throws to the catch below and ends the loop, while copies already
                // passed to sendMessage still go out.
                int chatMode = ToolHelper.getChatModeBySendToUserId(context, Integer.parseInt(((ColleagueListItem) item).getUserId()));
                int notifyId = Integer.parseInt(chatMode == 0 ? CurrentUser.getUserId() : ((ColleagueListItem) item).getUserId());

                chatMsgItem.setUserId(CurrentUser.getUserId());
                chatMsgItem.setSendToUserName(((ColleagueListItem) item).getName());
                chatMsgItem.setSendDate(currentTime);
                chatMsgItem.setDate(currentTime);
                chatMsgItem.setName(CurrentUser.getUserRealName());
                chatMsgItem.setMsgType(false);
                chatMsgItem.setMsgId(UUID.randomUUID().toString());
                chatMsgItem.setNotifyId(notifyId);
                chatMsgItem.setSendToUserId(((ColleagueListItem) item).getUserId());
                chatMsgItem.setChatMode(chatMode);
                chatMsgItem.setHeadUrl(CurrentUser.getUserHeadPicUrl());
                // Only content types 0, 1 and 3 copy content. Any other type leaves the copy with
                // no text and the entity's default content type.
                switch (chatMsgEntity.getMsgContentType()) {
                    case 0:
                        chatMsgItem.setText(chatMsgEntity.getText());
                        chatMsgItem.setMsgContentType(0);
                        break;
                    case 1:
                        // When the source image has no http URL, the server URL is built from the
                        // web root, the year (characters 0–3) and month (characters 5–6) of the
                        // source's send date, the source message id and its extension. A non-null
                        // uploaded URL makes uploadHttpResource skip the file upload for this
                        // copy.
                        chatMsgItem.setUploadedResourceUrl(chatMsgEntity.getImgUrl() == null
                                || !chatMsgEntity.getImgUrl().contains("http") ?
                                String.format("%s/MobileUpload/ImgCache/%s/%s/%s%s",
                                        ConfigHelper.getServerWebRoot(context),
                                        chatMsgEntity.getSendDate().substring(0, 4), chatMsgEntity.getSendDate().substring(5, 7),
                                        chatMsgEntity.getMsgId(), chatMsgEntity.getImgExtension()) : chatMsgEntity.getImgUrl());
                        chatMsgItem.setImgUrl(chatMsgEntity.getImgUrl());
                        chatMsgItem.setMsgContentType(1);
                        chatMsgItem.setImgCacheUrl(chatMsgEntity.getImgCacheUrl());
                        // The extension runs from the last '.' in imgUrl; for example, an imgUrl
                        // ending in "/a1.png" gives ".png". Without an imgUrl, the source's stored
                        // extension is kept.
                        chatMsgItem.setImgExtension(chatMsgEntity.getImgUrl() == null ? chatMsgEntity.getImgExtension()
                                : chatMsgEntity.getImgUrl().substring(chatMsgEntity.getImgUrl().lastIndexOf('.')));
                        chatMsgItem.setLocalImgFile(chatMsgEntity.getLocalImgFile());
                        chatMsgItem.setTime(chatMsgEntity.getTime());
                        break;
                    case 3:
                        // The video URL follows the same year and month rule with a fixed mp4
                        // extension. It becomes both the uploaded URL and the video URL, so the
                        // upload step does not send the file again.
                        String uploadedResourceUrl = chatMsgEntity.getVideoUrl() == null || !chatMsgEntity.getVideoUrl().contains("http") ?
                                String.format("%s/MobileUpload/VideoCache/%s/%s/%s.%s",
                                        ConfigHelper.getServerWebRoot(context),
                                        chatMsgEntity.getSendDate().substring(0, 4), chatMsgEntity.getSendDate().substring(5, 7),
                                        chatMsgEntity.getMsgId(), "mp4") : chatMsgEntity.getVideoUrl();
                        chatMsgItem.setUploadedResourceUrl(uploadedResourceUrl);
                        chatMsgItem.setVideoUrl(uploadedResourceUrl);
                        chatMsgItem.setImgUrl(chatMsgEntity.getImgUrl());
                        chatMsgItem.setMsgContentType(3);
                        chatMsgItem.setVideoCacheUrl(chatMsgEntity.getVideoCacheUrl());
                        chatMsgItem.setTime(chatMsgEntity.getTime());
                        chatMsgItem.setLocalVideoFile(chatMsgEntity.getLocalVideoFile());
                        chatMsgItem.setLocalImgFile(chatMsgEntity.getLocalImgFile());
                        // The thumbnail extension is cut from the source's local image file, from
                        // its last '.' onward.
                        chatMsgItem.setImgExtension(chatMsgEntity.getLocalImgFile().substring(chatMsgEntity.getLocalImgFile().lastIndexOf('.')));
                        break;
                }
                // Each copy is sent on its own, so with isWarningSend every text copy also
                // triggers its own SMS forwarding after it uploads.
                sendMessage(context, chatMsgItem, isWarningSend);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a content-type 0 entity from the logged-in user to sendToUserId. For null or empty
     * content it returns an entity with none of these fields set.
     */
    public static ChatMsgEntity getTextMsgEntity(Context context, int sendToUserId, String content) {
        ChatMsgEntity msg = new ChatMsgEntity();
        if (content != null && content.length() > 0) {
            String headCacheUrl = ToolHelper.getAppCacheDirectoryPath(context) + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME;
            int chatMode = ToolHelper.getChatModeBySendToUserId(context, sendToUserId);
            int notifyId = (chatMode == 0 ? Integer.parseInt(CurrentUser.getUserId()) : sendToUserId);
            msg.setMsgId(UUID.randomUUID().toString());
            msg.setUserId(CurrentUser.getUserId());
            msg.setNotifyId(notifyId);
            msg.setSendToUserId(String.valueOf(sendToUserId));
            String currentTime = ToolHelper.getCurrentDateTime();
            msg.setSendDate(currentTime);
            msg.setDate(currentTime);
            msg.setName(CurrentUser.getUserRealName());
            msg.setHeadCacheUrl(headCacheUrl);
            msg.setLocalHeadFile(msg.getHeadCacheUrl() + msg.getUserId()
                    + context.getResources().getString(R.string.user_head_extension));
            msg.setHeadUrl(CurrentUser.getUserHeadPicUrl());
            msg.setChatMode(chatMode);
            msg.setMsgType(false);
            // The app_use_signalr resource is read as a boolean string; when it is true, every '#'
            // in the text is replaced with '*'.
            if (Boolean.parseBoolean(context.getString(R.string.app_use_signalr))) {
                msg.setText(content.replace("#", "*"));
            } else {
                msg.setText(content);
            }
            msg.setMsgContentType(0);
            msg.setSendToUserName(ToolHelper.getNameById(context, sendToUserId));
        }
        return msg;
    }

    /**
     * Warning sends add FLAG_SENDSMS to FLAG_ALL, so a text message is also forwarded by SMS once
     * its upload succeeds.
     */
    public static void sendMessage(Context context, ChatMsgEntity chatMsgEntity, boolean isWarningSend) {
        if (isWarningSend) {
            uploadResource(context, chatMsgEntity, FLAG_ALL | FLAG_SENDSMS);
        } else {
            uploadResource(context, chatMsgEntity, FLAG_ALL);
        }
    }

    /**
     * Collects phone numbers from the local database based on where the send-to id falls relative
     * to two id thresholds from resources, then sends the text as SMS. It is called on the thread
     * pool and returns without sending when no number qualifies.
     */
    private static void sendSmsToUser(Context context, ChatMsgEntity chatMsgEntity) {
        int notifyId = Integer.parseInt(chatMsgEntity.getSendToUserId());
        int publicId = Integer.parseInt(context.getString(R.string.app_public_message_id));
        ArrayList<String> cellPhones = new ArrayList<>();
        List<String> divideMsgs = null;
        // Ids below app_public_message_id are single colleagues. A missing colleague, or a number
        // that is not exactly 11 characters long, ends the method here.
        if (notifyId < publicId) {
            ColleagueInfo colleagueInfo = DBManager.getInstance(context).queryColleagueByUserId(notifyId);
            if (colleagueInfo == null) return;
            if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) return;
            cellPhones.add(colleagueInfo.cellPhone);
        } else if (notifyId == publicId) {
            ArrayList<ColleagueInfo> cellPhoneList = DBManager.getInstance(context).queryAllColleague();
            for (ColleagueInfo colleagueInfo : cellPhoneList) {
                if (String.valueOf(colleagueInfo.userId).equals(CurrentUser.getUserId())) continue;
                if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) continue;
                cellPhones.add(colleagueInfo.cellPhone);
            }
        } else if (notifyId < Integer.parseInt(context.getString(R.string.app_team_message_start_id))) {
            DepartmentInfo departmentInfo = DBManager.getInstance(context).queryDepartmentByNotifyId(notifyId);
            if (departmentInfo != null) {
                ArrayList<ColleagueInfo> cellPhoneList = DBManager.getInstance(context).queryColleagueByGroupId(departmentInfo.groupId);
                for (ColleagueInfo colleagueInfo : cellPhoneList) {
                    if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) continue;
                    cellPhones.add(colleagueInfo.cellPhone);
                }
            }
        } else {
            CustomGroupInfo customGroupInfo = DBManager.getInstance(context).queryCustomGroupByNotifyId(notifyId);
            if (customGroupInfo != null) {
                ArrayList<ColleagueInfo> cellPhoneList = DBManager.getInstance(context).queryColleagueByCustomGroupId(customGroupInfo.groupId);
                for (ColleagueInfo colleagueInfo : cellPhoneList) {
                    if (colleagueInfo.cellPhone.equals("") || colleagueInfo.cellPhone.length() != 11) continue;
                    cellPhones.add(colleagueInfo.cellPhone);
                }
            }
        }

        if (cellPhones.size() == 0) return;
        SmsManager smsManager = SmsManager.getDefault();
        // The prefix is added before the length check, so it counts toward the 70-character limit.
        String msg = "系统转发：" + chatMsgEntity.getText();
        // Text over 70 characters is split by SmsManager.divideMessage, and every part goes as its
        // own SMS to every number, so 2 numbers and 3 parts make 6 sends. No sent or delivery
        // intents are supplied.
        if (msg.length() > 70) {
            divideMsgs = smsManager.divideMessage(msg);
            for (String cellPhone : cellPhones) {
                for (String msgPart : divideMsgs) {
                    smsManager.sendTextMessage(cellPhone, null, msgPart, null, null);
                }
            }
        } else {
            for (String cellPhone : cellPhones) {
                smsManager.sendTextMessage(cellPhone, null, msg, null, null);
            }
        }
    }

    /**
     * Maps an info type and direction to a display line. isMsgFrom selects the wording, type 0
     * shows the given duration, and any type outside 0–3 yields an empty string.
     */
    public static String getInfoContent(boolean isMsgFrom, int infoType, String time) {
        String title = "";
        switch (infoType) {
            case 0:
                title = "聊天时长 " + time;
                break;
            case 1:
                title = isMsgFrom ? "对方已取消" : "对方无应答";
                break;
            case 2:
                title = isMsgFrom ? "对方已取消" : "已取消";
                break;
            case 3:
                title = isMsgFrom ? "已拒绝" : "对方已拒绝";
                break;
        }
        return title;
    }

    /**
     * Formats seconds as zero-padded minutes and seconds, with minutes not capped: 125 gives
     * "02:05" and 6000 gives "100:00". Negative input gives an empty string.
     */
    private static String getLengthStr(int length) {
        String resultStr = "";
        if (length >= 0) {
            int min = length / 60;
            int sec = length % 60;
            resultStr = String.format(Locale.CHINA, "%02d:%02d", min, sec);
        }
        return resultStr;
    }

    /**
     * Starts a head download only when no cached file exists and the head URL is non-empty. The
     * state is set to 0 before the background task starts, so the entity already reads as in
     * progress.
     */
    private static void checkHeadPicAndDownload(final Context context, final ChatMsgEntity chatMsgEntity) {
        File oldFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId()
                + context.getResources().getString(R.string.user_head_extension));
        if (!oldFile.exists() && !chatMsgEntity.getHeadUrl().equals("")) {
            chatMsgEntity.setHeadDownloadState(0);
            downloadResource(context, chatMsgEntity, true);
        }
    }

    // Messages 0-2 report resource download progress, 3-5 head picture download progress
    private static Handler getResourceDownloadHandler(final Context context, final ChatMsgEntity chatMsgEntity) {
        // The no-argument Handler binds to the Looper of the thread calling this method, so the
        // state changes below run on that thread. The caller's thread must therefore have a
        // Looper.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages are ignored while the handler's thread is interrupted;
                // super.handleMessage still runs.
                if (!Thread.currentThread().isInterrupted()) {
                    File oldFile, newFile;
                    switch (msg.what) {
                        case 0:
                            Log.v(TAG, "资源下载中...");
                            break;
                        case 1:
                            Log.v(TAG, "资源下载完成");
                            // Resource state 1 means done and 2 means failed; in both cases the
                            // entity is also marked notified, a flag the upload handler's message
                            // 0 also checks.
                            chatMsgEntity.setResourceDownloadState(1);
                            if (!chatMsgEntity.getIsNotifiedItem()) {
                                chatMsgEntity.setIsNotifiedItem(true);
                            }
                            break;
                        case 2:
                            Log.v(TAG, "资源下载失败");
                            chatMsgEntity.setResourceDownloadState(2);
                            if (!chatMsgEntity.getIsNotifiedItem()) {
                                chatMsgEntity.setIsNotifiedItem(true);
                            }
                            break;

                        case 3:
                            Log.v(TAG, "正在下载头像");
                            chatMsgEntity.setHeadDownloadState(0);
                            break;
                        case 4:
                            Log.v(TAG, "头像下载失败");
                            // On head failure, an older head kept under the _waitToDelete name is
                            // renamed back into place and counts as downloaded (state 1); without
                            // one, the state is 2.
                            oldFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId()
                                    + "_waitToDelete" + context.getResources().getString(R.string.user_head_extension));
                            newFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId()
                                    + context.getResources().getString(R.string.user_head_extension));
                            if (oldFile.exists()) {
                                oldFile.renameTo(newFile);
                                chatMsgEntity.setHeadDownloadState(1);
                            } else {
                                chatMsgEntity.setHeadDownloadState(2);
                            }
                            break;
                        case 5:
                            Log.v(TAG, "头像下载成功");
                            // On head success, the kept older head is deleted if present.
                            oldFile = new File(chatMsgEntity.getHeadCacheUrl(), chatMsgEntity.getUserId()
                                    + "_waitToDelete" + context.getResources().getString(R.string.user_head_extension));
                            if (oldFile.exists()) {
                                Log.v(TAG, "删除了原来头像");
                                oldFile.delete();
                            }
                            chatMsgEntity.setHeadDownloadState(1);
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    public static void downloadResource(final Context context, final ChatMsgEntity chatMsgEntity, final boolean isDownloadHead) {
        // Passing null selects the default download handler built for this entity.
        downloadResource(context, chatMsgEntity, isDownloadHead, null);
    }

    public static void downloadResource(final Context context, final ChatMsgEntity chatMsgEntity,
                                        final boolean isDownloadHead, Handler handler) {
        final Handler finalHandler;
        // The default handler is created here on the caller's thread, before the work moves to the
        // pool, so its messages are handled back on that thread.
        finalHandler = handler == null ? getResourceDownloadHandler(context, chatMsgEntity) : handler;
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // For resources, the content type picks the URL and target file. Types other than
                // 1, 2 and 3 download nothing and send no message.
                if (!isDownloadHead) {
                    switch (chatMsgEntity.getMsgContentType()) {
                        case 1:
                            downloadHttpResource(chatMsgEntity.getImgUrl(), chatMsgEntity.getLocalImgFile(), finalHandler, isDownloadHead);
                            break;
                        case 2:
                            downloadHttpResource(chatMsgEntity.getAudioUrl(), chatMsgEntity.getLocalAudioFile(), finalHandler, isDownloadHead);
                            break;
                        case 3:
                            // A video whose resource state is already 1 sends message 6 instead of
                            // downloading; the default handler has no case for 6, so only a
                            // supplied handler reacts to it. Otherwise the thumbnail at imgUrl is
                            // fetched, not the video.
                            if (chatMsgEntity.getResourceDownloadState() == 1) {
                                finalHandler.sendEmptyMessage(6);
                            } else {
                                downloadHttpResource(chatMsgEntity.getImgUrl(), chatMsgEntity.getLocalImgFile(), finalHandler, isDownloadHead);
                            }
                            break;
                    }
                } else {
                    // Head pictures are written to the entity's local head file path.
                    downloadHttpResource(chatMsgEntity.getHeadUrl(), chatMsgEntity.getLocaHeadFile(), finalHandler, isDownloadHead);
                }
            }
        });
    }

    /**
     * Fetches resourceUrl into localFileUrl in 1024-byte reads and reports through the handler.
     * Resources use 0 for start and progress, 1 for success and 2 for failure; heads use 3, 5 and
     * 4 for the same. Returns true when the file ends up present.
     */
    private static boolean downloadHttpResource(String resourceUrl, String localFileUrl, Handler handler, boolean isDownloadHead) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean success = false;

        try {
            if (!isDownloadHead) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(3);
            }
            File resourceFile = new File(localFileUrl);
            // An existing local file counts as already downloaded: nothing is fetched and the
            // result is success.
            if (!resourceFile.exists()) {
                inputStream = (new URL(resourceUrl)).openStream();
                outputStream = new FileOutputStream(resourceFile);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                    // A progress message with no data follows every read; for example, a 10 KB
                    // file produces about ten of them.
                    if (!isDownloadHead) {
                        handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }
                inputStream.close();
                outputStream.close();
            }
            success = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DownloadHelper.safeClose(inputStream);
            DownloadHelper.safeClose(outputStream);
            // A failed transfer deletes the partial file, but only if the output stream was
            // opened; a failure before that point leaves the path untouched.
            if (!success && outputStream != null) {
                new File(localFileUrl).delete();
            }
        }

        // The result message is sent after both streams are closed, so a handler that opens the
        // file on success sees the complete data.
        if (success) {
            if (!isDownloadHead) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(5);
            }
        } else {
            if (!isDownloadHead) {
                handler.sendEmptyMessage(2);
            } else {
                handler.sendEmptyMessage(4);
            }
        }
        return success;
    }

    // Messages: 0 uploading, 1 upload finished, 2 upload failed, 3 upload progress
    private static Handler getResourceUploadHandler(final Context context, final ChatMsgEntity chatMsgEntity, final int flags) {
        // The recipient id is parsed once here, on the caller's thread, for the per-conversation
        // broadcast action. A non-numeric send-to id throws before any upload starts.
        final int sendToUserId = Integer.parseInt(chatMsgEntity.getSendToUserId());
        final ChatMsgEntity uploadEntity = chatMsgEntity;
        // Created on the caller's thread, so the history writes, broadcasts and toasts below run
        // there rather than on the pool.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                            // Message 0 marks the entity as uploading only if it has not been
                            // marked notified.
                            if (!uploadEntity.getIsNotifiedItem()) {
                                uploadEntity.setResourceUploadState(0);
                            }
                            break;
                        case 3:
                            // Message 3 reports progress. Without an uploadedSize string, as with
                            // the three-second connection check, the entity shows "0%".
                            uploadEntity.setResourceUploadState(0);
                            String uploadedSizeStr = msg.getData().getString("uploadedSize");
                            if (uploadedSizeStr == null) {
                                uploadedSizeStr = "0%";
                            }
                            uploadEntity.setUploadedImgPercent(uploadedSizeStr);
                            break;
                        case 1:
                            Log.v(TAG, "上传完成");
                            // On success the order is: save history, set state 1, then broadcast.
                            // Receivers therefore get an entity already marked uploaded and, with
                            // FLAG_SAVE, already stored.
                            if ((flags & FLAG_SAVE) != 0) {
                                saveSendChatHistory(context, uploadEntity);
                            }
                            uploadEntity.setResourceUploadState(1);
                            if ((flags & FLAG_SEND) != 0) {
                                // With FLAG_SEND, the whole entity goes as a serializable extra
                                // under sendMessageEntity.
                                Intent sendMessageBoardcast = new Intent(ChatMsgEntity.SEND_MESSAGE_ACTION);
                                Bundle sendMessageBundle = new Bundle();
                                sendMessageBundle.putSerializable("sendMessageEntity", uploadEntity);
                                sendMessageBoardcast.putExtras(sendMessageBundle);
                                context.sendBroadcast(sendMessageBoardcast);
                            }
                            if ((flags & FLAG_UPDATE) != 0) {
                                Bundle uploadMessageBundle = new Bundle();
                                uploadMessageBundle.putSerializable("sendMessageEntity", uploadEntity);
                                Intent uploadMessageBroadcast = new Intent(ChatMsgEntity.SEND_MESSAGE_ONMAINFRAME_ACTION);
                                uploadMessageBroadcast.putExtras(uploadMessageBundle);
                                context.sendBroadcast(uploadMessageBroadcast);

                                // The receive action is suffixed with the recipient id, so only
                                // listeners registered for that conversation's action get the
                                // entity under receiveMessageEntity.
                                Intent chatMessageBoardcast = new Intent(ChatMsgEntity.RECEIVE_MESSAGE_ACTION + sendToUserId);
                                Bundle chatMessageBundle = new Bundle();
                                chatMessageBundle.putSerializable("receiveMessageEntity", uploadEntity);
                                chatMessageBoardcast.putExtras(chatMessageBundle);
                                context.sendBroadcast(chatMessageBoardcast);
                            }
                            // The counters are static, so a success from any upload in flight
                            // counts toward the current batch.
                            hasSend++;
                            sendSuccess++;
                            if (hasSend == allSend) {
                                Toast.makeText(context, String.format("发送完成，成功%s条，失败%s条。",
                                        sendSuccess, hasSend - sendSuccess), Toast.LENGTH_SHORT).show();
                            }
                            // SMS forwarding runs only for text (type 0) with FLAG_SENDSMS, on the
                            // pool. An exception there is reported by a toast posted to the main
                            // Looper.
                            if (uploadEntity.getMsgContentType() == 0 &&
                                    (flags & FLAG_SENDSMS) != 0) {
                                MainActivity.cachedThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            sendSmsToUser(context, uploadEntity);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(context, "短信转发失败", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            Log.v(TAG, "发送了广播");
                            break;
                        case 2:
                            Log.v(TAG, "上传失败");
                            // A failure is counted as finished but not successful, so it appears
                            // in the toast's failure count.
                            hasSend++;
                            if (hasSend == allSend) {
                                Toast.makeText(context, String.format("发送完成，成功%s条，失败%s条。",
                                        sendSuccess, hasSend - sendSuccess), Toast.LENGTH_SHORT).show();
                            }
                            uploadEntity.setResourceUploadState(2);
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Sender and recipient ids are parsed from the entity's string fields, and isSendMessage is
     * true.
     */
    public static void uploadResource(final Context context, final ChatMsgEntity chatMsgEntity, final int flags) {
        uploadResource(context, chatMsgEntity, true, Integer.parseInt(chatMsgEntity.getUserId()),
                Integer.parseInt(chatMsgEntity.getSendToUserId()), flags);
    }

    /**
     * Decides on the pool whether to upload. Without FLAG_SEND it reports success at once.
     * Otherwise it checks the SignalR status and the active network, reports failure one second
     * later if either is missing, and calls uploadHttpResource when the network is usable.
     */
    public static void uploadResource(final Context context,
                                      final ChatMsgEntity chatMsgEntity,
                                      final boolean isSendMessage,
                                      final int sendUserId,
                                      final int sendToUserId,
                                      final int flags) {
        final Handler finalHandler;
        // The handler is made here on the caller's thread, and everything the pool task posts to
        // it runs back on that thread.
        finalHandler = getResourceUploadHandler(context, chatMsgEntity, flags);
        MainActivity.cachedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Skipping the network still goes through message 1, so saving and broadcasts
                // follow the flags exactly as after a real upload.
                if ((flags & FLAG_SEND) == 0) {
                    finalHandler.sendEmptyMessage(1);
                    return;
                }
                // When SignalR is configured but not connected, the send fails. When the app does
                // not use SignalR, a leave-team broadcast carrying a restart notice in
                // quitCustomGroupId is sent, and the upload continues.
                if (!ConfigHelper.getSignalRStatus(context)) {
                    if (Boolean.parseBoolean(context.getString(R.string.app_use_signalr))) {
                        if (isSendMessage) {
                            // Message 0 first marks the entity as uploading; message 2 then marks
                            // it failed one second later. The delayed runnable and its toast run
                            // on the handler's thread.
                            finalHandler.sendEmptyMessage(0);
                        }
                        finalHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalHandler.sendEmptyMessage(2);
                                Toast.makeText(context, "即时通讯服务异常，请稍后再试", Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);
                        return;
                    } else {
                        Intent intent = new Intent(ChatMsgEntity.SEND_MESSAGE_LEAVE_TEAM_ACTION);
                        intent.putExtra("quitCustomGroupId", "及时通讯服务异常，尝试重启");
                        context.sendBroadcast(intent);
                    }
                }
                final ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null) {
                    if (isSendMessage) {
                        finalHandler.sendEmptyMessage(0);
                    }
                    finalHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finalHandler.sendEmptyMessage(2);
                            Toast.makeText(context, "没有网络连接，请稍后再试！", Toast.LENGTH_SHORT).show();
                        }
                    }, 1000);

                } else {
                    String name = info.getTypeName();
                    // Only a connected network whose type name, ignoring case, is wifi, mobile or
                    // cellular is used. Any other network type fails the same way as having no
                    // network.
                    if (info.isConnected() && (name.toLowerCase().equals("wifi")
                            || name.toLowerCase().equals("mobile")
                            || name.toLowerCase().equals("cellular"))) {
                        uploadHttpResource(context, chatMsgEntity, finalHandler, isSendMessage);
                    } else {
                        if (isSendMessage) {
                            finalHandler.sendEmptyMessage(0);
                        }
                        finalHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finalHandler.sendEmptyMessage(2);
                                Toast.makeText(context, "网络连接失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Posts the entity to the upload endpoint as multipart/form-data, either as a text form field
     * or as a local file part, then reads the server's '#'-separated reply into the entity. Sends
     * 2 on any failure, and 1 on success only when isSendMessage is true.
     */
    private static void uploadHttpResource(final Context context, final ChatMsgEntity chatMsgEntity,
                                           final Handler handler, boolean isSendMessage) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            if (isSendMessage) {
                handler.sendEmptyMessage(0);
            }
            String webUrl = ConfigHelper.getServerWebRoot(context) +
                    context.getResources().getString(R.string.server_upload_file_handler);
            // The query string carries the client access key, the sender id, the recipient id and
            // sms=false.
            String webApiAddr = webUrl + "?key=" + ConfigHelper.getAppClientAccessServerKey() +
                    "&uid=" + CurrentUser.getUserId() + "&stuid=" + chatMsgEntity.getSendToUserId() + "&sms=false";
            URL url = new URL(webApiAddr);
            String mimeType = "text/plain";
            String fileName = "";
            Uri fileUri;
            // The content type selects the file, its upload name (message id plus extension) and
            // its MIME type. Text types fall to default with an empty Uri, which the text branch
            // never reads.
            switch (chatMsgEntity.getMsgContentType()) {
                case 1:
                    fileUri = Uri.parse(chatMsgEntity.getLocalImgFile());
                    fileName = chatMsgEntity.getMsgId() + chatMsgEntity.getImgExtension();
                    mimeType = chatMsgEntity.getImgExtension().equals(".gif") ? "image/gif" : "image/jpeg";
                    break;
                case 2:
                    fileUri = Uri.parse(chatMsgEntity.getLocalAudioFile());
                    fileName = chatMsgEntity.getMsgId() + ".ogg";
                    mimeType = "application/ogg";
                    break;
                case 3:
                    // Videos are uploaded when sending, otherwise only their thumbnail
                    if (isSendMessage) {
                        fileUri = Uri.parse(chatMsgEntity.getLocalVideoFile());
                        fileName = chatMsgEntity.getMsgId() + ".mp4";
                        mimeType = "video/mp4";
                    } else {
                        fileUri = Uri.parse(chatMsgEntity.getLocalImgFile());
                        fileName = chatMsgEntity.getMsgId() + chatMsgEntity.getImgExtension();
                        mimeType = chatMsgEntity.getImgExtension().equals(".gif") ? "image/gif" : "image/jpeg";
                    }
                    break;
                default:
                    fileUri = Uri.parse("");
                    break;
            }
            HttpURLConnection urlConnection = null;
            // getUseHttps chooses plain HTTP or HttpsURLConnection. When server_real_https is
            // false, ToolHelper.trustAllHosts runs and the hostname check is replaced with
            // DO_NOT_VERIFY.
            if (!ConfigHelper.getUseHttps(context)) {
                urlConnection = (HttpURLConnection) url.openConnection();
            } else {
                if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ToolHelper.trustAllHosts();
                }
                urlConnection = (HttpsURLConnection) url.openConnection();
                if (!Boolean.parseBoolean(context.getString(R.string.server_real_https))) {
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(ToolHelper.DO_NOT_VERIFY);
                }
            }
            // Timeouts are stored in resources as seconds; for example, a value of 30 becomes
            // 30000 ms.
            urlConnection.setConnectTimeout(Integer.parseInt(context.getString(R.string.chat_upload_connection_timeout)) * 1000);
            urlConnection.setReadTimeout(Integer.parseInt(context.getString(R.string.chat_upload_read_timeout)) * 1000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            // Every part and the closing line use this boundary, and it must match the one in the
            // Content-Type header.
            String boundary = "+++++";
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            StringBuilder beginMsg = new StringBuilder();
            beginMsg.append("--").append(boundary).append("\r\n");
            int msgContentType = chatMsgEntity.getMsgContentType();
            // Content types 6, 0 and 7 are posted as text; every other type takes the file branch.
            if (msgContentType == 6 || msgContentType == 0 || msgContentType == 7) {
                // Text content is posted as a plain form field
                byte[] bob = beginMsg.append("Content-Disposition: form-data; name=\"").append("chatMessageContent")
                        .append("\";").append("\r\n").append("\r\n").append(chatMsgEntity.getText())
                        .toString().getBytes("UTF-8");
                // The closing delimiter is CRLF, "--", the boundary, "--", CRLF: 13 bytes in all.
                byte[] eob = new StringBuilder().append("\r\n").append("--").append(boundary).append("--")
                        .append("\r\n").toString().getBytes("UTF-8");
                // Three seconds later, if connect has not yet returned and the upload has not
                // failed, message 3 is sent, so the entity shows as uploading at 0%.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!chatMsgEntity.getUploadConnected() &&
                                chatMsgEntity.getResourceUploadState() != 2) {
                            handler.sendEmptyMessage(3);
                        }
                    }
                }, 3000);
                urlConnection.connect();
                // Set as soon as connect returns, so the delayed check above sends nothing.
                chatMsgEntity.setUploadConnected(true);
                try {
                    outputStream = urlConnection.getOutputStream();
                    outputStream.write(bob);
                    outputStream.write(eob);
                    outputStream.flush();
                } finally {
                    DownloadHelper.safeClose(outputStream);
                }
            } else {
                // Emoticons are not uploaded, they already have an image url
                if (msgContentType == 1 && chatMsgEntity.getTime() != null) {
                    // The emoticon's image URL becomes the uploaded URL, and message 1 is sent
                    // even when isSendMessage is false; the method returns before any request or
                    // response.
                    chatMsgEntity.setUploadedResourceUrl(chatMsgEntity.getImgUrl());
                    handler.sendEmptyMessage(1);
                    return;
                }
                // Resources uploaded before (e.g. forwarded) are not uploaded again
                if ((msgContentType == 1 || msgContentType == 3) && chatMsgEntity.getUploadedResourceUrl() != null) {
                    // Like the emoticon case, this sends message 1 whatever isSendMessage is.
                    handler.sendEmptyMessage(1);
                    return;
                }
                // File part header: the disposition with the file name, then the MIME type and a
                // blank line before the bytes.
                beginMsg.append("Content-Disposition: form-data; name=\"").append("file").append("\";")
                        .append(" filename=\"").append(fileName).append('"').append("\r\n");
                beginMsg.append("Content-Type: ").append(mimeType).append("\r\n").append("\r\n");
                byte[] bob = beginMsg.toString().getBytes("UTF-8");
                byte[] eob = new StringBuilder().append("\r\n").append("--").append(boundary).append("--")
                        .append("\r\n").toString().getBytes("UTF-8");
                // The path comes from the Uri chosen above. A missing file throws
                // FileNotFoundException, which the outer catch turns into a failure.
                FileInputStream fileInputStream = new FileInputStream(fileUri.getPath());
                inputStream = fileInputStream;
                ChatMainActivity.OpenForReadResult openResult = new ChatMainActivity.OpenForReadResult(fileUri,
                        fileInputStream, ToolHelper.getMimeTypeFromPath(fileUri.getPath()),
                        fileInputStream.getChannel().size());
                // Body length is the file size plus header and trailer; for example, a 100000-byte
                // file with a 180-byte header and the 13-byte trailer gives 100193.
                int totalSize = -1;
                if (openResult.length >= 0) {
                    totalSize = (int) openResult.length + bob.length + eob.length;
                }
                Log.v(TAG, "需上传文件大小: " + totalSize);
                boolean isBeforeFroyo = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
                boolean isUnknownSize = totalSize == -1;
                // Fixed-length streaming is used when the size is known and the SDK is FROYO or
                // later; otherwise the body goes in 16 KB chunks.
                if (isBeforeFroyo || isUnknownSize) {
                    urlConnection.setChunkedStreamingMode(16 * 1024);
                    urlConnection.setRequestProperty("Transfer-Encoding", "chunked");
                } else {
                    urlConnection.setFixedLengthStreamingMode(totalSize);
                }
                // This is the same three-second connection check as in the text branch.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!chatMsgEntity.getUploadConnected() &&
                                chatMsgEntity.getResourceUploadState() != 2) {
                            handler.sendEmptyMessage(3);
                        }
                    }
                }, 3000);
                urlConnection.connect();
                chatMsgEntity.setUploadConnected(true);
                final int totalLength = totalSize;
                int bytesWritten = 0;
                int bufferSize = 0;
                byte[] buffer = null;
                int maxBufferSize = 16 * 1024;
                int bytesRead = 0;
                long lastUploadMsg = 0;
                int currentProgress = 0;
                try {
                    outputStream = urlConnection.getOutputStream();
                    outputStream.write(bob);
                    bytesWritten += bob.length;
                    // Each read takes at most 16 KB, bounded by available(), and the loop
                    // continues while read returns a positive count.
                    bufferSize = Math.min(openResult.inputStream.available(), maxBufferSize);
                    buffer = new byte[bufferSize];
                    bytesRead = openResult.inputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesWritten += bytesRead;
                        // A byte count is logged whenever more than 100 KB have been written since
                        // the last log.
                        if (bytesWritten > lastUploadMsg + 100 * 1024) {
                            lastUploadMsg = bytesWritten;
                            Log.d(TAG, new StringBuilder().append("已上传 ").append(bytesWritten)
                                    .append(" of ").append(totalLength).append(" bytes")
                                    .toString());
                        }
                        bufferSize = Math.min(openResult.inputStream.available(), maxBufferSize);
                        bytesRead = openResult.inputStream.read(buffer, 0, bufferSize);
                        if (isSendMessage) {
                            Message msg = handler.obtainMessage();
                            msg.what = 3;
                            Bundle bundle = new Bundle();
                            // The product is computed as a long, so bytesWritten * 100 cannot
                            // overflow int on large files; for example, 50000 of 100193 gives 49%.
                            // One progress message follows every read when isSendMessage is true.
                            currentProgress = (int) ((bytesWritten * 100L) / totalLength);
                            bundle.putString("uploadedSize", currentProgress + "%");
                            msg.setData(bundle);
                            msg.sendToTarget();
                            Log.d(TAG, "当前进度 " + currentProgress + "%");
                        }
                    }
                    // After the trailer, bytesWritten equals totalSize once the whole file has
                    // been read, so the final progress message shows 100%.
                    outputStream.write(eob);
                    bytesWritten += eob.length;
                    outputStream.flush();
                    if (isSendMessage) {
                        Message msg = handler.obtainMessage();
                        msg.what = 3;
                        Bundle bundle = new Bundle();
                        currentProgress = (int) ((bytesWritten * 100L) / totalLength);
                        bundle.putString("uploadedSize", currentProgress + "%");
                        msg.setData(bundle);
                        msg.sendToTarget();
                        Log.d(TAG, "当前进度 " + currentProgress + "%");
                    }
                } finally {
                    // Both the file stream and the request stream are closed even if writing
                    // throws.
                    DownloadHelper.safeClose(openResult.inputStream);
                    DownloadHelper.safeClose(outputStream);
                }
                Log.d(TAG, "已上传 " + bytesWritten + " of " + totalLength);
            }
            ByteArrayOutputStream bos = null;
            // getResponseCode waits for the reply. For 4xx or 5xx codes, getInputStream throws and
            // the outer catch reports failure.
            int responseCode = urlConnection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);
            Log.d(TAG, "response headers: " + urlConnection.getHeaderFields());
            try {
                inputStream = urlConnection.getInputStream();
                int maxBufferSize = 1024;
                // The initial capacity is the Content-Length when that exceeds 1024; an unknown
                // length (-1) gives 1024.
                bos = new ByteArrayOutputStream(Math.max(maxBufferSize, urlConnection.getContentLength()));
                byte[] buf = new byte[maxBufferSize];
                int bytesRead;
                for (; ; ) {
                    bytesRead = inputStream.read(buf);
                    if (bytesRead <= 0) break;
                    bos.write(buf, 0, bytesRead);
                }
            } finally {
                DownloadHelper.safeClose(inputStream);
            }
            final String response = bos.toString("UTF-8");
            Log.d(TAG, "got response from server");
            Log.d(TAG, response.substring(0, Math.min(256, response.length())));
            // The reply is split on '#': field 0 is a boolean, field 1 the stored resource URL and
            // field 2 the server's date. A successful reply with too few fields throws on the
            // index and counts as failure.
            String[] resultArr = response.split("#");
            // Success needs both HTTP 200 and a first field that Boolean.parseBoolean reads as
            // true, ignoring case.
            if (responseCode == HttpURLConnection.HTTP_OK && Boolean.parseBoolean(resultArr[0])) {
                success = true;
                // Text types 0, 6 and 7 take no resource URL from the reply.
                if (chatMsgEntity.getMsgContentType() != 7 && chatMsgEntity.getMsgContentType() != 0 &&
                        chatMsgEntity.getMsgContentType() != 6) {
                    chatMsgEntity.setUploadedResourceUrl(resultArr[1]);
                }
                // Both date fields take the server's time, which saveSendChatHistory later splits
                // into date and time.
                chatMsgEntity.setDate(resultArr[2]);
                chatMsgEntity.setSendDate(resultArr[2]);
            }
        } catch (Exception e) {
            // Any exception, including a bad URL, a timeout or a short reply, ends here with
            // success still false.
            e.printStackTrace();
            DownloadHelper.safeClose(inputStream);
        }

        // With isSendMessage false, a successful upload sends no message, and the entity's upload
        // state stays as it was.
        if (!success) {
            handler.sendEmptyMessage(2);
        } else {
            if (isSendMessage) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Copies a sent entity into a ChatHistoryInfo and stores it through DBManager. The upload
     * handler calls it on success when FLAG_SAVE is set.
     */
    private static void saveSendChatHistory(Context context, ChatMsgEntity chatMsgEntity) {
        ChatHistoryInfo chatHistoryInfo = new ChatHistoryInfo();
        chatHistoryInfo.msgId = chatMsgEntity.getMsgId();
        chatHistoryInfo.userId = Integer.parseInt(chatMsgEntity.getUserId());
        chatHistoryInfo.userName = chatMsgEntity.getName();
        chatHistoryInfo.sendToUserId = Integer.parseInt(chatMsgEntity.getSendToUserId());
        chatHistoryInfo.sendToUserName = chatMsgEntity.getSendToUserName();
        // A null or empty recipient name is looked up by the recipient id.
        if (chatHistoryInfo.sendToUserName == null ||
                chatHistoryInfo.sendToUserName.length() == 0) {
            chatHistoryInfo.sendToUserName = ToolHelper.getNameById(context, chatHistoryInfo.sendToUserId);
        }
        chatHistoryInfo.headUrl = chatMsgEntity.getHeadUrl();
        switch (chatMsgEntity.getMsgContentType()) {
            case 0:
                chatHistoryInfo.msgContent = chatMsgEntity.getText();
                break;
            case 1:
                chatHistoryInfo.localImgFile = chatMsgEntity.getLocalImgFile();
                chatHistoryInfo.imgUrl = chatMsgEntity.getImgUrl();
                // An image with a time value is an emoticon and is stored with timeDuration
                // "Emotions".
                if (chatMsgEntity.getTime() != null) {
                    chatHistoryInfo.timeDuration = "Emotions";
                }
                break;
            case 2:
                chatHistoryInfo.localAudioFile = chatMsgEntity.getLocalAudioFile();
                chatHistoryInfo.audioUrl = chatMsgEntity.getAudioUrl();
                chatHistoryInfo.timeDuration = chatMsgEntity.getTime();
                break;
            case 3:
                chatHistoryInfo.localVideoFile = chatMsgEntity.getLocalVideoFile();
                chatHistoryInfo.videoUrl = chatMsgEntity.getVideoUrl();
                chatHistoryInfo.localImgFile = chatMsgEntity.getLocalImgFile();
                chatHistoryInfo.timeDuration = chatMsgEntity.getTime();
                break;
            // Article messages keep the full text and store in timeDuration the announce id that
            // ChatMsgArticle parses from that text.
            case 6:
                chatHistoryInfo.msgContent = chatMsgEntity.getText();
                ChatMsgArticle article = new ChatMsgArticle(chatMsgEntity.getText());
                chatHistoryInfo.timeDuration = article.getAnnounceId();
                break;
            case 7:
                chatHistoryInfo.msgContent = chatMsgEntity.getText();
                break;
            default:
                chatHistoryInfo.msgContent = chatMsgEntity.getText();
                break;
        }
        // The date is rebuilt from fixed positions in sendDate: characters 0–3, 5–6 and 8–9,
        // joined with '-'. The time is everything from index 12, so sendDate must follow that
        // layout and be at least 12 characters long.
        chatHistoryInfo.sendDate = chatMsgEntity.getSendDate().substring(0, 4) + "-" +
                chatMsgEntity.getSendDate().substring(5, 7) + "-" + chatMsgEntity.getSendDate().substring(8, 10);
        chatHistoryInfo.sendTime = chatMsgEntity.getSendDate().substring(12);
        chatHistoryInfo.chatMode = chatMsgEntity.getChatMode();
        chatHistoryInfo.msgType = String.valueOf(chatMsgEntity.getMsgType());
        chatHistoryInfo.msgContentType = chatMsgEntity.getMsgContentType();
        // Sent messages are stored as read.
        chatHistoryInfo.readStatus = 1;
        chatHistoryInfo.extra = chatMsgEntity.extra;
        DBManager.getInstance(context).addChatHistory(chatHistoryInfo);
    }

}
