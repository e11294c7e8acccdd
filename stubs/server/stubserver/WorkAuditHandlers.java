// Stand-in for the outside OA server: work audits (tab counts, paged lists, the saves of the web form).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Audits are rows of "workaudits": {ID (made by the web form), WORKNAME, CONTENT, USERID (starter), ADDUSERNAME, ADDTIME,
 * STEPNAME, STATE, TODO (pipe-list of the users who have to act now, as HomeHandlers counts it), DONE (pipe-list of the
 * users who have acted), OPINIONS [{UserName, Time, Opinion}], ATTACHS [{Name, Url}] (files under /MobileUpload/)}.
 * The tabs' viewTypes: 2 to do (TODO holds me), 3 done (DONE holds me), 1 mine (I started it), 4 all of these.
 * The pages workAuditNew.html / workAuditDetails.html save with saveWorkFormParam = {WorkId, Action, ...}:
 * "new" {WorkName, Content}: a draft in the starter's to-do; "send" {Opinion, NextUserIds "5,7"}: from a current
 * handler to the next ones; "finish" {Opinion}: a current handler ends it.
 */
public class WorkAuditHandlers {
    static final String[] VIEW_TYPES = {"2", "3", "1", "4"};
    static final String[] TAB_NAMES = {"待办工作", "已办工作", "我的工作", "全部工作"};
    static final int PAGE_SIZE = 15;

    static void register(OaServer s) {
        s.handle("GetWorkAuditTypeCount", req -> {
            JsonObject reply = OaServer.ok();
            for (int i = 0; i < VIEW_TYPES.length; i++) {
                int n = 0;
                for (JsonElement e : req.server.table("workaudits")) {
                    n += inView(e.getAsJsonObject(), req.query("uid"), VIEW_TYPES[i]) ? 1 : 0;
                }
                reply.addProperty("Tab" + (i + 1), TAB_NAMES[i] + "#" + n);
            }
            return reply.toString();
        });
        // the list's pages; the details page asks for its one audit with workId
        s.handle("DownloadWorkAuditData", req -> {
            String uid = req.query("uid"), viewType = req.query("viewType"), workId = req.query("workId");
            String condition = "";
            for (JsonElement e : JsonParser.parseString(req.field("downWorkAuditDataParam")).getAsJsonArray()) {
                JsonObject filter = e.getAsJsonObject();
                if (filter.get("viewType").getAsString().equals(viewType)) {
                    condition = filter.get("condition").getAsString();
                }
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : req.server.table("workaudits")) {
                JsonObject work = e.getAsJsonObject();
                if (inView(work, uid, viewType) && work.get("WORKNAME").getAsString().contains(condition)
                        && (workId == null || work.get("ID").getAsString().equals(workId))) {
                    found.add(work);
                }
            }
            found.sort((a, b) -> b.get("ADDTIME").getAsString().compareTo(a.get("ADDTIME").getAsString()));
            int from = (Integer.parseInt(req.query("pgi")) - 1) * PAGE_SIZE;
            JsonArray list = new JsonArray();
            for (JsonObject work : found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()))) {
                JsonObject item = new JsonObject();
                item.add("ID", work.get("ID"));
                item.add("WorkName", work.get("WORKNAME"));
                item.add("StepName", work.get("STEPNAME"));
                item.add("WorkStateName", work.get("STATE"));
                item.add("AddUserName", work.get("ADDUSERNAME"));
                item.add("AddUserId", work.get("USERID"));
                item.add("AddTime", work.get("ADDTIME"));
                item.add("Content", work.get("CONTENT"));
                item.add("Opinions", work.get("OPINIONS"));
                item.add("Attachs", work.get("ATTACHS"));
                item.addProperty("CanHandle", has(work, "TODO", uid));
                list.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.add("MyWorkAuditList", list);
            return reply.toString();
        });
        s.handle("SaveWorkFormData", req -> {
            String uid = req.query("uid");
            JsonObject form = JsonParser.parseString(req.field("saveWorkFormParam")).getAsJsonObject();
            String action = form.get("Action").getAsString();
            JsonObject user = req.server.find("users", "USERID", uid);
            JsonObject work = req.server.find("workaudits", "ID", form.get("WorkId").getAsString());
            if (action.equals("new")) {
                if (work != null) {
                    return OaServer.fail("工作审批已存在");
                }
                if (form.get("WorkName").getAsString().trim().isEmpty()) {
                    return OaServer.fail("请输入标题");
                }
                work = new JsonObject();
                work.add("ID", form.get("WorkId"));
                work.add("WORKNAME", form.get("WorkName"));
                work.add("CONTENT", form.get("Content"));
                work.addProperty("USERID", Integer.parseInt(uid));
                work.add("ADDUSERNAME", user.get("U_CNAME"));
                work.addProperty("ADDTIME", now());
                work.addProperty("STEPNAME", "拟稿");
                work.addProperty("STATE", "草稿");
                work.addProperty("TODO", "|" + uid + "|");
                work.addProperty("DONE", "");
                work.add("OPINIONS", new JsonArray());
                work.add("ATTACHS", new JsonArray());
                req.server.table("workaudits").add(work);
                return OaServer.ok().toString();
            }
            if (work == null) {
                return OaServer.fail("工作审批不存在");
            }
            if (!has(work, "TODO", uid)) {
                return OaServer.fail("您不是当前处理人");
            }
            if (action.equals("send")) {
                String next = form.get("NextUserIds").getAsString().trim();
                if (next.isEmpty()) {
                    return OaServer.fail("请选择下一步处理人");
                }
                work.addProperty("TODO", "|" + String.join("|,|", next.split(",")) + "|");
                work.addProperty("STEPNAME", "审批");
                work.addProperty("STATE", "审批中");
            } else if (action.equals("finish")) {
                work.addProperty("TODO", "");
                work.addProperty("STEPNAME", "办结");
                work.addProperty("STATE", "已办结");
            } else {
                return OaServer.fail("未知的操作");
            }
            JsonObject opinion = new JsonObject();
            opinion.add("UserName", user.get("U_CNAME"));
            opinion.addProperty("Time", now());
            opinion.add("Opinion", form.get("Opinion"));
            work.getAsJsonArray("OPINIONS").add(opinion);
            if (!has(work, "DONE", uid)) {
                String done = work.get("DONE").getAsString();
                work.addProperty("DONE", done + (done.isEmpty() ? "" : ",") + "|" + uid + "|");
            }
            return OaServer.ok().toString();
        });
    }

    static boolean has(JsonObject work, String list, String uid) {
        return work.get(list).getAsString().contains("|" + uid + "|");
    }

    static boolean inView(JsonObject work, String uid, String viewType) {
        boolean todo = has(work, "TODO", uid), done = has(work, "DONE", uid), mine = work.get("USERID").getAsString().equals(uid);
        switch (viewType) {
            case "2":
                return todo;
            case "3":
                return done;
            case "1":
                return mine;
            default:
                return todo || done || mine;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
