// Stand-in for the outside OA server: company and chat-group announcements, their kinds, read states, favourites, attachments and replies.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Each announcement is a row of "announces" {ID, KIND (a V_Code of "announceKinds" {V_Code, V_Text}), TITLE, INFO (HTML),
 * USERID (publisher), TIME, SHAREMAN (comma ids, "" = everyone), GROUPID ("" = a company announcement), SMS, SMSPERSONS}.
 * A company announcement reaches its share list and its publisher, a group's the group's members (customGroupPeople).
 * Who has read one: rows of "announceReads" {ANNOUNCEID, USERID} (the publisher at once); favourites: "announceFavorites"
 * {ANNOUNCEID, USERID} (no call of the app adds one: seeded only); replies: "announceReplies" {ID, ANNOUNCEID, USERID, TIME, CONTENTTYPE (1 text, 2 image, 3 voice),
 * CONTENT (the text, or the path of the stored file), AUDIOTIME}; attachments: "announceFiles", rows in the form the app
 * reads, int_AnnounceID naming the announcement (no call uploads one: seeded only). Lists are newest first, 15 a page.
 */
public class AnnounceHandlers {
    static final int PAGE = 15;

    static void register(OaServer s) {
        s.handle("DownloadAnnounceOther", AnnounceHandlers::other);
        s.handle("DownloadAnnounceData", req -> list(req, false));
        s.handle("GetMsgGroupAnnounceList", req -> list(req, true));
        s.handle("GetAnnounceCount", req -> count(req, false));
        s.handle("GetMsgGroupAnnounceCount", req -> count(req, true));
        s.handle("DownloadAnnounceDetails", AnnounceHandlers::details);
        s.handle("DownAnnounceAttach", req -> {
            JsonArray files = new JsonArray();
            for (JsonElement file : req.server.table("announceFiles")) {
                if (file.getAsJsonObject().get("int_AnnounceID").getAsString().equals(req.query("aid"))) {
                    files.add(file);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("Files", files);
            return reply.toString();
        });
        s.handle("UpdateAnnounceReadState", AnnounceHandlers::markRead);
        s.handle("UpdateMsgGroupAnnounceReadstate", AnnounceHandlers::markRead);
        s.handle("GetAnnounceUserReadStateList", AnnounceHandlers::readStates);
        s.handle("GetMsgGroupAnnounceUserReadstateList", AnnounceHandlers::readStates);
        s.handle("AddAnnounceReply", AnnounceHandlers::addReply);
        s.handle("AddMsgGroupAnnounceReply", AnnounceHandlers::addReply);
        s.handle("GetAnnounceReplyList", AnnounceHandlers::replies);
        s.handle("GetMsgGroupAnnounceReplyList", AnnounceHandlers::replies);
    }

    /** The kinds of field AnnounceParam: TypeList, AddAnnounce, MyFavoritesList, AllReadState. */
    private static String other(Request req) {
        OaServer server = req.server;
        String uid = req.query("uid");
        boolean group = "2".equals(req.query("Ty"));
        String groupId = req.query("groupid") == null ? "" : req.query("groupid");
        JsonObject reply = OaServer.ok();
        switch (req.query("kind")) {
            case "TypeList":
                reply.add("AnnounceKindList", server.table("announceKinds"));
                break;
            case "AddAnnounce": {
                JsonObject p = JsonParser.parseString(req.field("AnnounceParam")).getAsJsonObject();
                JsonObject a = new JsonObject();
                a.addProperty("ID", nextId(server.table("announces")));
                if (p.has("groupid")) {
                    if (server.find("customGroups", "ID", p.get("groupid").getAsString()) == null) {
                        return OaServer.fail("群组不存在");
                    }
                    a.addProperty("KIND", 0);
                    a.addProperty("SHAREMAN", "");
                    a.addProperty("GROUPID", p.get("groupid").getAsString());
                } else {
                    // Type is the index of the chosen kind in AnnounceKindList
                    a.add("KIND", server.table("announceKinds").get(p.get("Type").getAsInt()).getAsJsonObject().get("V_Code"));
                    a.addProperty("SHAREMAN", p.get("ShareMan").getAsString().replaceAll(",$", ""));
                    a.addProperty("GROUPID", "");
                }
                a.add("TITLE", p.get("Title"));
                a.add("INFO", p.get("Info"));
                a.addProperty("USERID", uid);
                a.addProperty("TIME", now());
                a.add("SMS", p.get("sms"));
                a.addProperty("SMSPERSONS", p.has("smsPersons") ? p.get("smsPersons").getAsString() : "");
                server.table("announces").add(a);
                read(server, a, uid);
                reply.addProperty("AnnounceId", a.get("ID").getAsString());
                break;
            }
            case "MyFavoritesList": {
                JsonObject p = JsonParser.parseString(req.field("AnnounceParam")).getAsJsonObject();
                JsonArray items = new JsonArray();
                for (JsonObject a : select(server, req.query("iuid"), group, groupId, p.get("onlyShowUnRead").getAsBoolean(),
                        p.get("condition").getAsString(), true)) {
                    items.add(item(server, a, req.query("iuid")));
                }
                reply.add("AnnounceList", items);
                break;
            }
            case "AllReadState":
                for (JsonObject a : select(server, req.query("iuid"), group, groupId, true, "", false)) {
                    read(server, a, req.query("iuid"));
                }
                break;
            default:
                return OaServer.fail("未知操作");
        }
        return reply.toString();
    }

    /** A page (pgi) of the user's announcements, filtered by field downAnnounceParam; readstate=0 also means unread only. */
    private static String list(Request req, boolean group) {
        JsonObject p = JsonParser.parseString(req.field("downAnnounceParam")).getAsJsonObject();
        String uid = req.query("uid");
        boolean unread = p.get("onlyShowUnRead").getAsBoolean() || "0".equals(req.query("readstate"));
        boolean favorites = p.has("favoritesList") && p.get("favoritesList").getAsBoolean();
        String groupId = req.query("groupid") == null ? "" : req.query("groupid");
        List<JsonObject> rows = select(req.server, uid, group, groupId, unread, p.get("condition").getAsString(), favorites);
        JsonArray items = new JsonArray();
        int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE;
        for (int i = from; i >= 0 && i < Math.min(rows.size(), from + PAGE); i++) {
            items.add(item(req.server, rows.get(i), uid));
        }
        JsonObject reply = OaServer.ok();
        reply.add("AnnounceList", items);
        return reply.toString();
    }

    /** Title "&lt;name&gt;(unread/total)" of the user's (uid, else guid) company or group (groupid, else all) announcements. */
    private static String count(Request req, boolean group) {
        String uid = req.query("uid") != null ? req.query("uid") : req.query("guid");
        List<JsonObject> all = select(req.server, uid, group, req.query("groupid") == null ? "" : req.query("groupid"), false, "", false);
        List<JsonObject> unread = select(req.server, uid, group, req.query("groupid") == null ? "" : req.query("groupid"), true, "", false);
        JsonObject reply = OaServer.ok();
        reply.addProperty("Title", (group ? "群组通知" : "通知公告") + "(" + unread.size() + "/" + all.size() + ")");
        return reply.toString();
    }

    private static String details(Request req) {
        JsonObject a = req.server.find("announces", "ID", req.query("aid"));
        if (a == null) {
            return OaServer.fail("通知公告不存在");
        }
        JsonObject d = new JsonObject();
        d.add("ID", a.get("ID"));
        if (a.get("GROUPID").getAsString().isEmpty()) {
            d.add("int_DicID", a.get("KIND"));
            d.add("vc_Title", a.get("TITLE"));
            d.add("vc_Info", a.get("INFO"));
            d.addProperty("AddUserName", name(req.server, a.get("USERID").getAsString()));
            d.add("dt_AddTime", a.get("TIME"));
        } else {
            d.add("Title", a.get("TITLE"));
            d.add("AnnounceContent", a.get("INFO"));
            d.addProperty("AddUserRealName", name(req.server, a.get("USERID").getAsString()));
            d.add("PublishTime", a.get("TIME"));
            d.add("GroupName", req.server.find("customGroups", "ID", a.get("GROUPID").getAsString()).get("GROUPNAME"));
            d.add("GroupID", a.get("GROUPID"));
        }
        JsonObject reply = OaServer.ok();
        reply.add("Announce", d);
        return reply.toString();
    }

    private static String markRead(Request req) {
        JsonObject a = req.server.find("announces", "ID", req.query("aid"));
        if (a == null) {
            return OaServer.fail("通知公告不存在");
        }
        read(req.server, a, req.query("uid"));
        return OaServer.ok().toString();
    }

    /** Every reader of announcement articleid, and whether he has read it. */
    private static String readStates(Request req) {
        JsonObject a = req.server.find("announces", "ID", req.query("articleid"));
        if (a == null) {
            return OaServer.fail("通知公告不存在");
        }
        JsonArray states = new JsonArray();
        for (String uid : readers(req.server, a)) {
            JsonObject state = new JsonObject();
            state.addProperty("UserRealName", name(req.server, uid));
            state.addProperty("ReadState", isRead(req.server, a, uid));
            states.add(state);
        }
        JsonObject reply = OaServer.ok();
        reply.add("ReadStateList", states);
        return reply.toString();
    }

    /** Field uploadLogContent {planId, uploadHtmlContent, contentType, audioTime}; an image or voice comes as part file, kept at uploadHtmlContent. */
    private static String addReply(Request req) throws Exception {
        JsonObject p = JsonParser.parseString(req.field("uploadLogContent")).getAsJsonObject();
        if (req.server.find("announces", "ID", p.get("planId").getAsString()) == null) {
            return OaServer.fail("通知公告不存在");
        }
        String content = p.get("uploadHtmlContent").getAsString();
        Request.Upload file = req.file("file");
        if (file != null) {
            Path target = req.server.files().resolve(content.substring(1)).normalize();
            if (!content.startsWith("/MobileUpload/AnnounceCache/") || !target.startsWith(req.server.files())) {
                return OaServer.fail("文件路径不正确");
            }
            Files.createDirectories(target.getParent());
            Files.write(target, file.data);
        }
        JsonObject r = new JsonObject();
        r.addProperty("ID", nextId(req.server.table("announceReplies")));
        r.add("ANNOUNCEID", p.get("planId"));
        r.addProperty("USERID", req.query("uid"));
        r.addProperty("TIME", now());
        r.add("CONTENTTYPE", p.get("contentType"));
        r.addProperty("CONTENT", content);
        r.add("AUDIOTIME", p.get("audioTime"));
        req.server.table("announceReplies").add(r);
        JsonObject reply = OaServer.ok();
        reply.add("newLogId", r.get("ID"));
        return reply.toString();
    }

    /** A page (pgi) of the replies to announcement articleid, newest first, in the work-plan log form. */
    private static String replies(Request req) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : req.server.table("announceReplies")) {
            if (row.getAsJsonObject().get("ANNOUNCEID").getAsString().equals(req.query("articleid"))) {
                rows.add(0, row.getAsJsonObject());
            }
        }
        JsonArray logs = new JsonArray();
        int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE;
        for (int i = from; i >= 0 && i < Math.min(rows.size(), from + PAGE); i++) {
            JsonObject r = rows.get(i);
            int type = r.get("CONTENTTYPE").getAsInt();
            String content = r.get("CONTENT").getAsString();
            JsonObject file = new JsonObject();
            file.add("EventID", r.get("ID"));
            file.addProperty(type == 2 ? "ImgUrl" : "AudioUrl", content);
            file.addProperty("FileName", content.substring(content.lastIndexOf('/') + 1));
            JsonObject log = new JsonObject();
            log.add("id", r.get("ID"));
            log.add("userId", r.get("USERID"));
            log.addProperty("userName", name(req.server, r.get("USERID").getAsString()));
            log.add("opTime", r.get("TIME"));
            log.addProperty("contentType", type);
            log.addProperty("htmlContent", type == 1 ? content : type == 2 ? "<img src=\"" + content + "\" />" : "");
            JsonArray imgs = new JsonArray();
            if (type == 2) {
                imgs.add(file);
            }
            log.add("imgUrls", imgs);
            log.addProperty("audioUrl", type == 3 ? file.toString() : "null");
            log.add("audioTime", r.get("AUDIOTIME"));
            log.addProperty("IsTop", 0);
            log.addProperty("TopTime", 0);
            logs.add(log);
        }
        JsonObject reply = OaServer.ok();
        reply.add("MyWorkPlanLogList", logs);
        return reply.toString();
    }

    /** The user's company or group announcements (of groupId, unless ""), newest first, filtered. */
    private static List<JsonObject> select(OaServer server, String uid, boolean group, String groupId, boolean unreadOnly,
            String condition, boolean favoritesOnly) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("announces")) {
            JsonObject a = row.getAsJsonObject();
            String aGroup = a.get("GROUPID").getAsString();
            if (group != aGroup.isEmpty() && (groupId.isEmpty() || groupId.equals(aGroup)) && readers(server, a).contains(uid)
                    && !(unreadOnly && isRead(server, a, uid)) && a.get("TITLE").getAsString().contains(condition)
                    && !(favoritesOnly && !isFavorite(server, a, uid))) {
                rows.add(0, a);
            }
        }
        return rows;
    }

    /** One row of AnnounceList, with the keys of both the company and the group form. */
    private static JsonObject item(OaServer server, JsonObject a, String uid) {
        JsonObject item = new JsonObject();
        String publisher = name(server, a.get("USERID").getAsString());
        JsonObject kind = server.find("announceKinds", "V_Code", a.get("KIND").getAsString());
        JsonObject group = server.find("customGroups", "ID", a.get("GROUPID").getAsString());
        item.add("ID", a.get("ID"));
        item.add("Title", a.get("TITLE"));
        item.addProperty("Color", isRead(server, a, uid) ? "BLACK" : "RED");
        item.add("StartTime", a.get("TIME"));
        item.addProperty("StartUser", publisher);
        item.addProperty("CatName", kind == null ? "" : kind.get("V_Text").getAsString());
        item.addProperty("IsAdd2Favorites", isFavorite(server, a, uid));
        item.add("PublishTime", a.get("TIME"));
        item.addProperty("AddUserRealName", publisher);
        item.addProperty("GroupName", group == null ? "" : group.get("GROUPNAME").getAsString());
        return item;
    }

    private static List<String> readers(OaServer server, JsonObject a) {
        Set<String> ids = new LinkedHashSet<>();
        String groupId = a.get("GROUPID").getAsString();
        String share = a.get("SHAREMAN").getAsString();
        for (JsonElement row : server.table(groupId.isEmpty() ? "users" : "customGroupPeople")) {
            JsonObject person = row.getAsJsonObject();
            if (groupId.isEmpty() ? share.isEmpty() : person.get("GROUPID").getAsString().equals(groupId)) {
                ids.add(person.get("USERID").getAsString());
            }
        }
        if (groupId.isEmpty() && !share.isEmpty()) {
            ids.add(a.get("USERID").getAsString());
            ids.addAll(Arrays.asList(share.split(",")));
        }
        return new ArrayList<>(ids);
    }

    private static boolean isRead(OaServer server, JsonObject a, String uid) {
        return has(server.table("announceReads"), a, uid);
    }

    private static boolean isFavorite(OaServer server, JsonObject a, String uid) {
        return has(server.table("announceFavorites"), a, uid);
    }

    private static boolean has(JsonArray table, JsonObject a, String uid) {
        for (JsonElement row : table) {
            if (row.getAsJsonObject().get("ANNOUNCEID").getAsString().equals(a.get("ID").getAsString())
                    && row.getAsJsonObject().get("USERID").getAsString().equals(uid)) {
                return true;
            }
        }
        return false;
    }

    private static void read(OaServer server, JsonObject a, String uid) {
        if (!isRead(server, a, uid)) {
            JsonObject row = new JsonObject();
            row.add("ANNOUNCEID", a.get("ID"));
            row.addProperty("USERID", uid);
            server.table("announceReads").add(row);
        }
    }

    private static String name(OaServer server, String uid) {
        JsonObject user = server.find("users", "USERID", uid);
        return user == null ? "" : user.get("U_CNAME").getAsString();
    }

    private static int nextId(JsonArray table) {
        int id = 0;
        for (JsonElement row : table) {
            id = Math.max(id, row.getAsJsonObject().get("ID").getAsInt());
        }
        return id + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
