// Stand-in for the outside OA server: chat messages (upload, offline store and pull), custom groups download, off-duty days, ICE servers.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Chat ids as the app's strings set them: below app_public_message_id a user, equal the public channel, below
 * app_team_message_start_id a department (its NOTIFYID), above a custom group (its NOTIFYID). Every message
 * is queued in "offlineMessages" once per recipient (TOUSERID) until the recipient reports it received.
 */
public class MessageHandlers {
    static final int PUBLIC_ID = 100000;
    static final int TEAM_START_ID = 200000;

    static void register(OaServer s) {
        s.handle("UploadFile", MessageHandlers::uploadFile);
        s.handle("GetOfflineMessage", req -> {
            JsonArray mine = new JsonArray();
            for (JsonElement row : req.server.table("offlineMessages")) {
                if (row.getAsJsonObject().get("TOUSERID").getAsString().equals(req.query("uid"))) {
                    mine.add(row);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("OfflineMessages", mine);
            return reply.toString();
        });
        s.handle("OfflineMessageReceived", req -> {
            List<String> ids = Arrays.asList(req.field("offlineMessageReceived").split(","));
            for (Iterator<JsonElement> it = req.server.table("offlineMessages").iterator(); it.hasNext(); ) {
                JsonObject row = it.next().getAsJsonObject();
                if (row.get("TOUSERID").getAsString().equals(req.query("uid")) && ids.contains(row.get("MsgId").getAsString())) {
                    it.remove();
                }
            }
            return OaServer.ok().toString();
        });
        s.handle("QueryIsOffDutyDay", req -> OaServer.hash("有",
                !AttendanceHandlers.workingDay(req.server, new SimpleDateFormat("yyyy-MM-dd").format(new Date()))));
        s.handle("GetIceServer", req -> {
            JsonObject reply = OaServer.ok();
            reply.add("IceServers", req.server.table("iceServers"));
            return reply.toString();
        });
        s.handle("DownloadCustomgroupAndPeopleInfo", req -> {
            JsonArray groups = new JsonArray();
            JsonArray people = new JsonArray();
            for (JsonElement group : req.server.table("customGroups")) {
                String groupId = group.getAsJsonObject().get("ID").getAsString();
                if (members(req.server, groupId).contains(req.query("uid"))) {
                    groups.add(group);
                    for (JsonElement person : req.server.table("customGroupPeople")) {
                        if (person.getAsJsonObject().get("GROUPID").getAsString().equals(groupId)) {
                            people.add(person);
                        }
                    }
                }
            }
            return OaServer.hash(true, groups.size() == 0 ? "没有数据" : groups, people.size() == 0 ? "没有数据" : people);
        });
    }

    /**
     * Stores a message sent to chat id stuid: text (field chatMessageContent) or a resource (part file, named
     * msgId + extension, kept under /MobileUpload/...Cache/yyyy/MM/); a video's .mp4 turns the message of its
     * thumbnail into a video message. Replies true#resourceUrl#sendDate.
     */
    private static String uploadFile(Request req) throws Exception {
        OaServer server = req.server;
        Date now = new Date();
        String sendDate = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).format(now);
        String uid = req.query("uid");
        JsonObject msg = new JsonObject();
        String url = "";
        Request.Upload file = req.file("file");
        if (file == null) {
            String text = req.field("chatMessageContent");
            if (text == null) {
                return OaServer.hash(false, "没有消息内容");
            }
            msg.addProperty("MsgId", UUID.randomUUID().toString());
            msg.addProperty("MsgContentType", text.contains("\"InfoType\"") ? "IMCT_INFO"
                    : text.contains("\"ArticleType\"") ? "IMCT_ARTICLE" : "IMCT_TEXT");
            msg.addProperty("MsgContent", text);
        } else {
            String ext = file.filename.substring(file.filename.lastIndexOf('.')).toLowerCase(Locale.ROOT);
            String type = ext.equals(".ogg") ? "IMCT_AUDIO" : ext.equals(".mp4") ? "IMCT_VIDEO" : "IMCT_IMG";
            String folder = type.equals("IMCT_AUDIO") ? "AudioCache" : type.equals("IMCT_VIDEO") ? "VideoCache" : "ImgCache";
            String path = "MobileUpload/" + folder + "/" + new SimpleDateFormat("yyyy/MM").format(now) + "/" + file.filename;
            Path target = server.files().resolve(path);
            Files.createDirectories(target.getParent());
            Files.write(target, file.data);
            url = server.root() + "/" + path;
            String msgId = file.filename.substring(0, file.filename.lastIndexOf('.'));
            boolean queued = false;
            for (JsonElement row : server.table("offlineMessages")) {
                JsonObject queuedMsg = row.getAsJsonObject();
                if (queuedMsg.get("MsgId").getAsString().equals(msgId) && queuedMsg.get("UserId").getAsString().equals(uid)) {
                    queued = true;
                    if (type.equals("IMCT_VIDEO")) {
                        queuedMsg.addProperty("MsgContentType", type);
                        queuedMsg.addProperty("ResourceUrl", url);
                    }
                }
            }
            if (queued) {
                return OaServer.hash(true, url, sendDate);
            }
            msg.addProperty("MsgId", msgId);
            msg.addProperty("MsgContentType", type);
            msg.addProperty("ResourceUrl", url);
        }
        JsonObject sender = server.find("users", "USERID", uid);
        msg.addProperty("UserId", uid);
        msg.addProperty("RealName", sender == null ? "" : sender.get("U_CNAME").getAsString());
        msg.addProperty("HeadUrl", server.root() + OaServer.HEAD_PATH + uid + ".jpg");
        msg.addProperty("SendDate", sendDate);
        deliver(server, msg, req.query("stuid"));
        if ("true".equals(req.query("sms"))) {
            server.table("smsMessages").add(msg); // also sent as SMS: counted by SmsCount
        }
        return OaServer.hash(true, url, sendDate);
    }

    /**
     * Queues msg (MsgId, UserId, MsgContentType, ... as the app's realtime messages carry them) for everyone in
     * chat id toChatId except its sender, or, for a comma list of user ids (command messages), for each of them.
     */
    public static void deliver(OaServer server, JsonObject msg, String toChatId) {
        String uid = msg.get("UserId").getAsString();
        List<String> to = recipients(server, toChatId);
        int chatId = toChatId.contains(",") ? 0 : Integer.parseInt(toChatId);
        msg.addProperty("SendToUserId", toChatId);
        // a command's NotifyId is 0, a single chat's the sender, any other chat's its id
        boolean command = msg.get("MsgContentType").getAsString().equals("4");
        msg.addProperty("NotifyId", command ? 0 : chatId < PUBLIC_ID ? Integer.parseInt(uid) : chatId);
        for (String toUid : to) {
            if (!toUid.equals(uid)) {
                JsonObject copy = msg.deepCopy();
                copy.addProperty("TOUSERID", toUid);
                server.table("offlineMessages").add(copy);
            }
        }
    }

    /** The user ids that chat id toChatId (or a comma list of user ids) reaches, its sender included. */
    static List<String> recipients(OaServer server, String toChatId) {
        List<String> to = new ArrayList<>();
        int chatId = toChatId.contains(",") ? 0 : Integer.parseInt(toChatId);
        if (chatId < PUBLIC_ID) {
            to.addAll(Arrays.asList(toChatId.split(",")));
        } else if (chatId == PUBLIC_ID) {
            for (JsonElement user : server.table("users")) {
                to.add(user.getAsJsonObject().get("USERID").getAsString());
            }
        } else if (chatId < TEAM_START_ID) {
            JsonObject dep = server.find("departments", "NOTIFYID", chatId);
            for (JsonElement user : server.table("users")) {
                if (dep != null && user.getAsJsonObject().get("U_GROUPID").getAsString().equals(dep.get("GROUPID").getAsString())) {
                    to.add(user.getAsJsonObject().get("USERID").getAsString());
                }
            }
        } else {
            JsonObject group = server.find("customGroups", "NOTIFYID", chatId);
            if (group != null) {
                to.addAll(members(server, group.get("ID").getAsString()));
            }
        }
        return to;
    }

    private static List<String> members(OaServer server, String groupId) {
        List<String> ids = new ArrayList<>();
        for (JsonElement person : server.table("customGroupPeople")) {
            if (person.getAsJsonObject().get("GROUPID").getAsString().equals(groupId)) {
                ids.add(person.getAsJsonObject().get("USERID").getAsString());
            }
        }
        return ids;
    }
}
