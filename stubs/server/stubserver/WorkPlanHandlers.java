// Stand-in for the outside OA server: work plans (types, tab counts, lists, create and edit, detail, complete, reminders, read state,
// the discussion log with pinning, attachments).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Plans are rows of "workplans": {ID, TITLE, CONTENT, STARTDATE, ENDDATE, WORKTYPE, CHK1..CHK4, GROUPID, USERID (starter),
 * ASSISTANTS (comma ids), CREATETIME, COMPLETE (0/1), REMIND (pipe-list of the users who switched reminders on),
 * LASTUSER, LASTTIME, TODO (pipe-list of the users who have not read the last change, as HomeHandlers counts it)}.
 * Types come from "workPlanTypes" ({ValueID, V_Text}). The tabs' viewTypes: 2 in progress, 4 finished, 8 in progress
 * where I assist, 1 started by me, 16 all, each counting only plans I am involved in (starter or assistant).
 * Log entries are rows of "workplanLogs": {ID, PLANID, USERID, TIME, CONTENTTYPE (1 text, 2 image, 3 voice), CONTENT (the text,
 * or the /MobileUpload/WorkPlanCache/<planId>/ path the file is kept at), AUDIOTIME, ISTOP (0/1), TOPTIME (ms)}; attachments
 * rows of "workplanAttaches": {ID, PLANID, USERID, FILENAME, FILEURL, FILESIZE, FILETYPE, ADDTIME}.
 */
public class WorkPlanHandlers {
    static final int[] VIEW_TYPES = {2, 4, 8, 1, 16};
    static final String[] TAB_NAMES = {"进行中", "已办结", "我协助的", "我发起的", "全部"};
    static final int PAGE_SIZE = 15;

    static void register(OaServer s) {
        s.handle("DownWorkAddType", req -> {
            JsonObject reply = OaServer.ok();
            reply.add("lstWorkType", req.server.table("workPlanTypes"));
            return reply.toString();
        });
        s.handle("GetWorkPlanTypeCount", req -> {
            String uid = req.query("uid");
            JsonObject reply = OaServer.ok();
            for (int i = 0; i < VIEW_TYPES.length; i++) {
                int total = 0, unread = 0;
                for (JsonObject plan : plans(req.server)) {
                    if (inView(plan, uid, VIEW_TYPES[i])) {
                        total++;
                        unread += isUnread(plan, uid) ? 1 : 0;
                    }
                }
                reply.addProperty("Tab" + (i + 1), TAB_NAMES[i] + "#" + total + "#" + unread);
            }
            return reply.toString();
        });
        s.handle("DownloadWorkPlanData", req -> {
            String uid = req.query("uid");
            int viewType = Integer.parseInt(req.query("viewType"));
            boolean onlyUnread = false;
            String condition = "";
            for (JsonElement e : JsonParser.parseString(req.field("downWorkPlanDataParam")).getAsJsonArray()) {
                JsonObject filter = e.getAsJsonObject();
                if (filter.get("viewType").getAsInt() == viewType) {
                    onlyUnread = filter.get("onlyShowUnRead").getAsBoolean();
                    condition = filter.get("condition").getAsString();
                }
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject plan : plans(req.server)) {
                if (inView(plan, uid, viewType) && (!onlyUnread || isUnread(plan, uid))
                        && plan.get("TITLE").getAsString().contains(condition)) {
                    found.add(plan);
                }
            }
            // newest change first
            found.sort((a, b) -> {
                int c = b.get("LASTTIME").getAsString().compareTo(a.get("LASTTIME").getAsString());
                return c != 0 ? c : Integer.compare(b.get("ID").getAsInt(), a.get("ID").getAsInt());
            });
            int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE_SIZE;
            JsonArray list = new JsonArray();
            for (JsonObject plan : found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))) {
                JsonObject item = new JsonObject();
                item.add("ID", plan.get("ID"));
                item.add("Title", plan.get("TITLE"));
                item.add("LastUser", plan.get("LASTUSER"));
                item.add("LastTimeMobile", plan.get("LASTTIME"));
                item.addProperty("ColorType", isUnread(plan, uid) ? 0 : 1);
                list.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.add("MyWorkPlanList", list);
            return reply.toString();
        });
        s.handle("AddWorkPlan", req -> {
            String uid = req.query("uid");
            JsonObject param = JsonParser.parseString(req.field("addWorkPlanParam")).getAsJsonObject();
            if (param.get("WorkName").getAsString().trim().isEmpty()) {
                return OaServer.fail("请输入任务名称");
            }
            String editId = param.get("EditPlanId").getAsString();
            JsonObject plan;
            if (editId.equals("0") || editId.isEmpty()) {
                plan = new JsonObject();
                int id = 0;
                for (JsonObject other : plans(req.server)) {
                    id = Math.max(id, other.get("ID").getAsInt());
                }
                plan.addProperty("ID", id + 1);
                plan.addProperty("USERID", Integer.parseInt(uid));
                plan.addProperty("CREATETIME", now());
                plan.addProperty("COMPLETE", 0);
                plan.addProperty("REMIND", "");
                req.server.table("workplans").add(plan);
            } else {
                plan = req.server.find("workplans", "ID", editId);
                if (plan == null) {
                    return OaServer.fail("该任务计划在电脑端已被删除");
                }
            }
            plan.add("TITLE", param.get("WorkName"));
            plan.add("CONTENT", param.get("WorkContent"));
            plan.add("STARTDATE", param.get("WorkStart"));
            plan.add("ENDDATE", param.get("WorkEnd"));
            plan.add("WORKTYPE", param.get("WorkType"));
            for (int i = 1; i <= 4; i++) {
                plan.add("CHK" + i, param.get("Chk" + i));
            }
            plan.add("GROUPID", param.get("GroupId"));
            plan.add("ASSISTANTS", param.get("SendToUserIds"));
            storeAttaches(req, plan);
            changed(req.server, plan, uid);
            JsonObject reply = OaServer.ok();
            reply.add("NewPlanId", plan.get("ID"));
            return reply.toString();
        });
        s.handle("GetWorkPlanEditValue", req -> {
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            JsonObject reply = OaServer.ok();
            for (int i = 1; i <= 4; i++) {
                reply.add("Chk" + i, plan.get("CHK" + i));
            }
            reply.add("Title", plan.get("TITLE"));
            reply.add("ContentInfo", plan.get("CONTENT"));
            reply.add("StartDate", plan.get("STARTDATE"));
            reply.add("EndDate", plan.get("ENDDATE"));
            String assistants = plan.get("ASSISTANTS").getAsString();
            reply.addProperty("SendToUserId", assistants.isEmpty() ? "" : assistants + ",");
            reply.add("WorkType", plan.get("WORKTYPE"));
            return reply.toString();
        });
        s.handle("DownWorkPlanInfo", req -> {
            String uid = req.query("uid");
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            StringBuilder names = new StringBuilder();
            for (String id : ids(plan.get("ASSISTANTS").getAsString())) {
                names.append(names.length() > 0 ? "、" : "").append(userName(req.server, id));
            }
            JsonObject entity = new JsonObject();
            entity.add("planId", plan.get("ID"));
            entity.add("title", plan.get("TITLE"));
            entity.add("startUserId", plan.get("USERID"));
            entity.addProperty("startUser", userName(req.server, plan.get("USERID").getAsString()));
            entity.addProperty("assisstantUser", names.toString());
            entity.add("assisstantUserIds", plan.get("ASSISTANTS"));
            entity.addProperty("assisstantGroupIds", "");
            entity.add("createTime", plan.get("CREATETIME"));
            entity.add("startDate", plan.get("STARTDATE"));
            entity.add("endDate", plan.get("ENDDATE"));
            // the content is plain text: shown as HTML with its line breaks kept
            entity.addProperty("htmlContent", plan.get("CONTENT").getAsString().replace("&", "&amp;")
                    .replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>"));
            entity.addProperty("contentType", 1);
            entity.add("completeWork", plan.get("COMPLETE"));
            entity.addProperty("msgRemindWork", has(plan, "REMIND", uid) ? 1 : 0);
            entity.add("imgUrls", new JsonArray());
            entity.addProperty("canEdit", plan.get("USERID").getAsString().equals(uid) ? 1 : 0);
            JsonObject reply = OaServer.ok();
            reply.add("WorkPlanEntity", entity);
            return reply.toString();
        });
        s.handle("CompleteWorkPlan", req -> {
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            plan.addProperty("COMPLETE", 1);
            changed(req.server, plan, req.query("uid"));
            return OaServer.ok().toString();
        });
        s.handle("RemindWorkPlan", req -> {
            String uid = req.query("uid");
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            Set<String> users = pipeIds(plan.get("REMIND").getAsString());
            if (!users.remove(uid)) {
                users.add(uid);
            }
            plan.addProperty("REMIND", pipes(users));
            return OaServer.ok().toString();
        });
        s.handle("UpdateWorkPlanReadState", req -> {
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            read(plan, req.query("uid"));
            return OaServer.ok().toString();
        });
        s.handle("UpdateWorkPlanReadStateBatch", req -> {
            for (JsonObject plan : plans(req.server)) {
                read(plan, req.query("uid"));
            }
            return OaServer.ok().toString();
        });
        s.handle("UploadWorkPlanLog", req -> {
            String uid = req.query("uid");
            JsonObject p = JsonParser.parseString(req.field("uploadLogContent")).getAsJsonObject();
            JsonObject plan = req.server.find("workplans", "ID", p.get("planId").getAsString());
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            String content = p.get("uploadHtmlContent").getAsString();
            Request.Upload file = req.file("file");
            if (file != null) {
                Path target = req.server.files().resolve(content.substring(1)).normalize();
                if (!content.startsWith("/MobileUpload/WorkPlanCache/" + plan.get("ID").getAsString() + "/")
                        || !target.startsWith(req.server.files())) {
                    return OaServer.fail("文件路径不正确");
                }
                Files.createDirectories(target.getParent());
                Files.write(target, file.data);
            }
            JsonObject log = new JsonObject();
            log.addProperty("ID", nextId(req.server.table("workplanLogs")));
            log.add("PLANID", plan.get("ID"));
            log.addProperty("USERID", uid);
            log.addProperty("TIME", now());
            log.add("CONTENTTYPE", p.get("contentType"));
            log.addProperty("CONTENT", content);
            log.add("AUDIOTIME", p.get("audioTime"));
            log.addProperty("ISTOP", 0);
            log.addProperty("TOPTIME", 0);
            req.server.table("workplanLogs").add(log);
            changed(req.server, plan, uid);
            JsonObject reply = OaServer.ok();
            reply.add("newLogId", log.get("ID"));
            return reply.toString();
        });
        s.handle("DownWorkPlanLogInfo", req -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : req.server.table("workplanLogs")) {
                if (e.getAsJsonObject().get("PLANID").getAsString().equals(req.query("pid"))) {
                    rows.add(e.getAsJsonObject());
                }
            }
            // pinned entries first, the latest pinned on top; then the newest first
            rows.sort((a, b) -> {
                int c = Integer.compare(b.get("ISTOP").getAsInt(), a.get("ISTOP").getAsInt());
                c = c != 0 ? c : Long.compare(b.get("TOPTIME").getAsLong(), a.get("TOPTIME").getAsLong());
                return c != 0 ? c : Integer.compare(b.get("ID").getAsInt(), a.get("ID").getAsInt());
            });
            int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE_SIZE;
            JsonArray logs = new JsonArray();
            for (JsonObject r : rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size()))) {
                int type = r.get("CONTENTTYPE").getAsInt();
                String content = r.get("CONTENT").getAsString();
                JsonObject file = new JsonObject();
                file.add("EventID", r.get("ID"));
                file.addProperty(type == 2 ? "ImgUrl" : "AudioUrl", content);
                file.addProperty("FileName", content.substring(content.lastIndexOf('/') + 1));
                JsonArray imgs = new JsonArray();
                if (type == 2) {
                    imgs.add(file);
                }
                JsonObject log = new JsonObject();
                log.add("id", r.get("ID"));
                log.add("userId", r.get("USERID"));
                log.addProperty("userName", userName(req.server, r.get("USERID").getAsString()));
                log.add("opTime", r.get("TIME"));
                log.addProperty("contentType", type);
                log.addProperty("htmlContent", type == 1 ? content : type == 2 ? "<img src=\"" + content + "\" />" : "");
                log.add("imgUrls", imgs);
                log.addProperty("audioUrl", type == 3 ? file.toString() : "null");
                log.add("audioTime", r.get("AUDIOTIME"));
                log.add("IsTop", r.get("ISTOP"));
                log.add("TopTime", r.get("TOPTIME"));
                logs.add(log);
            }
            JsonObject reply = OaServer.ok();
            reply.add("MyWorkPlanLogList", logs);
            return reply.toString();
        });
        s.handle("SetWorkPlanLogTop", req -> {
            JsonObject log = req.server.find("workplanLogs", "ID", req.query("logid"));
            if (log == null) {
                return OaServer.fail("执行情况不存在");
            }
            boolean pin = log.get("ISTOP").getAsInt() == 0;
            log.addProperty("ISTOP", pin ? 1 : 0);
            log.addProperty("TOPTIME", pin ? Long.parseLong(req.field("setTopParam")) : 0);
            return OaServer.ok().toString();
        });
        s.handle("UploadFileToWorkplan", req -> {
            JsonObject p = JsonParser.parseString(req.field("addWorkPlanParam")).getAsJsonObject();
            JsonObject plan = req.server.find("workplans", "ID", p.get("EditPlanId").getAsString());
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            storeAttaches(req, plan);
            JsonObject reply = OaServer.ok();
            reply.add("NewPlanId", plan.get("ID"));
            return reply.toString();
        });
        s.handle("DownWorkPlanAttach", req -> {
            String uid = req.query("uid");
            JsonObject plan = req.server.find("workplans", "ID", req.query("pid"));
            if (plan == null) {
                return OaServer.fail("任务计划不存在");
            }
            String condition = JsonParser.parseString(req.field("downWorkPlanAttachParam")).getAsJsonObject()
                    .get("searchCondition").getAsString();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : req.server.table("workplanAttaches")) {
                JsonObject a = e.getAsJsonObject();
                if (a.get("PLANID").getAsString().equals(req.query("pid")) && a.get("FILENAME").getAsString().contains(condition)) {
                    rows.add(0, a);
                }
            }
            int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE_SIZE;
            JsonArray list = new JsonArray();
            for (JsonObject a : rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size()))) {
                JsonObject item = new JsonObject();
                item.add("id", a.get("ID"));
                item.add("userId", a.get("USERID"));
                item.addProperty("userName", userName(req.server, a.get("USERID").getAsString()));
                item.add("fileName", a.get("FILENAME"));
                item.add("fileUrl", a.get("FILEURL"));
                item.add("fileSize", a.get("FILESIZE"));
                item.add("fileType", a.get("FILETYPE"));
                item.add("addTime", a.get("ADDTIME"));
                list.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.addProperty("totalCount", rows.size());
            // the plan's own people may add attachments
            reply.addProperty("canPass", inView(plan, uid, 16));
            reply.add("MyWorkPlanAttach", list);
            return reply.toString();
        });
    }

    /** The call's file parts become attachments of the plan (a plan made from a note sends its attachments so). */
    static void storeAttaches(Request req, JsonObject plan) throws IOException {
        for (Request.Upload file : req.files()) {
            // the part's header is read byte for byte; the name was sent as UTF-8
            String name = new String(file.filename.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            String type = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            int id = nextId(req.server.table("workplanAttaches"));
            String url = "/MobileUpload/WorkPlanCache/" + plan.get("ID").getAsString() + "/attach_" + id
                    + (type.isEmpty() ? "" : "." + type);
            Path target = req.server.files().resolve(url.substring(1));
            Files.createDirectories(target.getParent());
            Files.write(target, file.data);
            JsonObject attach = new JsonObject();
            attach.addProperty("ID", id);
            attach.add("PLANID", plan.get("ID"));
            attach.addProperty("USERID", req.query("uid"));
            attach.addProperty("FILENAME", name);
            attach.addProperty("FILEURL", url);
            attach.addProperty("FILESIZE", file.data.length);
            attach.addProperty("FILETYPE", type);
            attach.addProperty("ADDTIME", now());
            req.server.table("workplanAttaches").add(attach);
        }
    }

    static List<JsonObject> plans(OaServer server) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.table("workplans")) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    static boolean inView(JsonObject plan, String uid, int viewType) {
        boolean starter = plan.get("USERID").getAsString().equals(uid);
        boolean assistant = ids(plan.get("ASSISTANTS").getAsString()).contains(uid);
        boolean done = plan.get("COMPLETE").getAsInt() == 1;
        switch (viewType) {
            case 2: return (starter || assistant) && !done;
            case 4: return (starter || assistant) && done;
            case 8: return assistant && !starter && !done;
            case 1: return starter;
            default: return starter || assistant;
        }
    }

    static boolean isUnread(JsonObject plan, String uid) {
        return has(plan, "TODO", uid);
    }

    /** After a change by uid: the other people of the plan have it unread, uid is the last actor. */
    static void changed(OaServer server, JsonObject plan, String uid) {
        Set<String> others = ids(plan.get("USERID").getAsString() + "," + plan.get("ASSISTANTS").getAsString());
        others.remove(uid);
        plan.addProperty("TODO", pipes(others));
        plan.addProperty("LASTUSER", userName(server, uid));
        plan.addProperty("LASTTIME", now());
    }

    static void read(JsonObject plan, String uid) {
        Set<String> users = pipeIds(plan.get("TODO").getAsString());
        users.remove(uid);
        plan.addProperty("TODO", pipes(users));
    }

    static boolean has(JsonObject plan, String key, String uid) {
        return plan.has(key) && plan.get(key).getAsString().contains("|" + uid + "|");
    }

    /** The ids of a comma list such as "3,14". */
    static Set<String> ids(String list) {
        Set<String> ids = new LinkedHashSet<>();
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    static Set<String> pipeIds(String pipeList) {
        return ids(pipeList.replace("|", ""));
    }

    static String pipes(Set<String> ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids) {
            list.append(list.length() > 0 ? "," : "").append("|").append(id).append("|");
        }
        return list.toString();
    }

    static String userName(OaServer server, String uid) {
        JsonObject user = server.find("users", "USERID", uid);
        return user == null ? "" : user.get("U_CNAME").getAsString();
    }

    static int nextId(JsonArray table) {
        int id = 0;
        for (JsonElement e : table) {
            id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
        }
        return id + 1;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
