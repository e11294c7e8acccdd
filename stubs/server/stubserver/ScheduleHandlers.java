// Stand-in for the outside OA server: schedules (own, shared with colleagues, or added for a leave, trip or outing), replies and reminders.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Kinds are the rows of "scheduleKinds" {V_Text}. Each schedule is a row of "schedules" {ID (int), USERID (who added
 * it), TITLE, DATE (yyyy-MM-dd), TIME (HH:mm), ENDTIME (yyyy-MM-dd HH:mm or ""), ADDRESS, KIND, INFO, OTHER,
 * AHEADTIME (hours before), ISREMIND (1 remind), MODIFIABLE, ATTENDANCEID (the leave, trip or outing it was added
 * for), SHAREPERSON ("5,8"), ADDTIME, TODO (pipe-list of the shared persons who have not answered yet)}; each answer of
 * a shared person a row of "scheduleChecks" {SCHEDULEID, EMPLOYEEID, CHECKINFO, DICID, CHECKSTATUS (1 accepted),
 * ADDTIME}. A user sees the schedules he added and those shared with him.
 */
public class ScheduleHandlers {
    static final int PAGE_SIZE = 15;

    static void register(OaServer s) {
        s.handle("DownScheduleKindList", req -> {
            JsonObject reply = OaServer.ok();
            reply.add("ScheduleKindList", req.server.table("scheduleKinds"));
            return reply.toString();
        });
        s.handle("AddSchedule", req -> {
            JsonObject p = JsonParser.parseString(req.field("AddScheduleParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            JsonObject row = req.server.find("schedules", "ID", p.get("ID").getAsString());
            if (user == null) {
                return OaServer.fail("没有此用户");
            } else if (text(p, "name").isEmpty() || text(p, "date").isEmpty()) {
                return OaServer.fail("请填写日程名称和时间");
            } else if (!p.get("ID").getAsString().equals("0")) {
                if (row == null) {
                    return OaServer.fail("没有此日程");
                } else if (!row.get("USERID").getAsString().equals(req.query("uid"))) {
                    return OaServer.fail("共享日程只允许发起人修改");
                } else if (row.get("MODIFIABLE").getAsInt() == 0) {
                    return OaServer.fail("此类型日程不允许修改");
                }
            } else {
                row = new JsonObject();
                int id = 0;
                for (JsonElement e : req.server.table("schedules")) {
                    id = Math.max(id, e.getAsJsonObject().get("ID").getAsInt());
                }
                row.addProperty("ID", id + 1);
                row.add("USERID", user.get("USERID"));
                row.addProperty("ADDTIME", now());
                row.addProperty("ATTENDANCEID", text(p, "attendanceID"));
                row.addProperty("MODIFIABLE", p.has("modifiable") ? p.get("modifiable").getAsInt() : 1);
                req.server.table("schedules").add(row);
            }
            String[][] keys = {{"TITLE", "name"}, {"DATE", "date"}, {"TIME", "time"}, {"ENDTIME", "endTime"},
                    {"ADDRESS", "address"}, {"KIND", "kind"}, {"INFO", "info"}, {"OTHER", "other"}};
            for (String[] key : keys) {
                row.addProperty(key[0], text(p, key[1]));
            }
            row.addProperty("AHEADTIME", p.has("aheadTime") ? p.get("aheadTime").getAsInt() : 0);
            row.addProperty("ISREMIND", p.has("isRemind") ? p.get("isRemind").getAsInt() : 0);
            List<String> shared = LeaveHandlers.split(text(p, "sharePerson"));
            shared.remove(user.get("USERID").getAsString());
            row.addProperty("SHAREPERSON", String.join(",", shared));
            StringBuilder todo = new StringBuilder();
            for (String id : shared) {
                if (check(req.server, row, id) == null) {
                    todo.append(todo.length() > 0 ? "," : "").append('|').append(id).append('|');
                }
            }
            row.addProperty("TODO", todo.toString());
            return OaServer.ok().toString();
        });
        s.handle("DownScheduleList", req -> {
            String condition = JsonParser.parseString(req.field("downScheduleList")).getAsJsonObject().get("condition").getAsString();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject row : visible(req.server, req.query("uid"))) {
                if (row.get("TITLE").getAsString().contains(condition) || row.get("ADDRESS").getAsString().contains(condition)) {
                    found.add(row);
                }
            }
            found.sort((a, b) -> start(b).compareTo(start(a))); // the latest first
            int page = Integer.parseInt(req.query("pgi"));
            JsonArray list = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                JsonObject row = found.get(i), item = new JsonObject();
                JsonObject starter = req.server.find("users", "USERID", row.get("USERID").getAsString());
                item.add("ID", row.get("ID"));
                item.add("Title", row.get("TITLE"));
                item.addProperty("StartUserId", row.get("USERID").getAsString());
                item.add("StartUser", starter.get("U_CNAME"));
                item.addProperty("ScheduleDate", row.get("DATE").getAsString() + "T00:00:00");
                item.add("Address", row.get("ADDRESS"));
                item.add("ScheduleTime", row.get("TIME"));
                item.addProperty("ScheduleDateTime", start(row));
                item.addProperty("RemindTime", row.get("AHEADTIME").getAsString());
                item.addProperty("ScheduleDay", Integer.parseInt(row.get("DATE").getAsString().substring(8, 10)));
                item.add("ScheduleKind", row.get("KIND"));
                item.addProperty("dt_EndTime", end(row));
                list.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.add("ScheduleList", list);
            return reply.toString();
        });
        s.handle("DownScheduleDetail", req -> {
            String uid = req.query("uid");
            String id = JsonParser.parseString(req.field("downScheduleDetail")).getAsJsonObject().get("ScheduleID").getAsString();
            JsonObject row = req.server.find("schedules", "ID", id);
            if (row == null || !visible(req.server, uid).contains(row)) {
                return OaServer.fail("没有此日程");
            }
            JsonObject starter = req.server.find("users", "USERID", row.get("USERID").getAsString());
            List<String> names = new ArrayList<>();
            for (String person : LeaveHandlers.split(row.get("SHAREPERSON").getAsString())) {
                JsonObject user = req.server.find("users", "USERID", person);
                names.add(user == null ? person : user.get("U_CNAME").getAsString());
            }
            JsonObject mine = check(req.server, row, uid);
            int ahead = row.get("AHEADTIME").getAsInt();
            JsonObject detail = new JsonObject();
            detail.add("ID", row.get("ID"));
            detail.addProperty("AddUserId", row.get("USERID").getAsString());
            detail.addProperty("CheckStatus", mine == null ? 0 : mine.get("CHECKSTATUS").getAsInt());
            detail.add("vc_Title", row.get("TITLE"));
            detail.addProperty("dt_Date", row.get("DATE").getAsString() + " 00:00:00");
            detail.add("int_DicID", row.get("KIND"));
            detail.add("vc_Address", row.get("ADDRESS"));
            detail.add("vc_ScheduleTime", row.get("TIME"));
            detail.addProperty("vc_RemindTime", ahead / 24 + "天&nbsp;" + ahead % 24 + "小时");
            detail.add("int_IsRemind", row.get("ISREMIND"));
            detail.add("int_MobileRemind", row.get("ISREMIND"));
            detail.add("vc_Info", row.get("INFO"));
            detail.addProperty("int_CompanyID", "");
            detail.addProperty("int_DepartmentID", starter.get("U_GROUPID").getAsString());
            detail.add("int_EmployeeID", starter.get("U_CNAME"));
            detail.add("dt_AddTime", row.get("ADDTIME"));
            detail.addProperty("int_ScheduleType", 0);
            detail.addProperty("int_MeetingID", 0);
            detail.addProperty("SharedPersons", String.join(",", names));
            detail.add("SharedPersonIds", row.get("SHAREPERSON"));
            detail.add("vc_AttendanceID", row.get("ATTENDANCEID"));
            detail.add("int_Modifiable", row.get("MODIFIABLE"));
            detail.addProperty("dt_EndTime", end(row));
            JsonObject reply = OaServer.ok();
            reply.add("ScheduleDetail", detail);
            return reply.toString();
        });
        s.handle("DownScheduleOther", ScheduleHandlers::other);
        s.handle("DownScheduleRemindList", req -> {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            JsonArray list = new JsonArray();
            for (JsonObject row : visible(req.server, req.query("uid"))) {
                if (row.get("ISREMIND").getAsInt() == 1 && start(row).compareTo(now) > 0) {
                    JsonObject item = new JsonObject();
                    item.add("ID", row.get("ID"));
                    item.add("Title", row.get("TITLE"));
                    item.addProperty("RemindTime", row.get("AHEADTIME").getAsString());
                    item.addProperty("ScheduleDateTime", start(row));
                    list.add(item);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("ScheduleRemindList", list);
            return reply.toString();
        });
    }

    /** Deletes a schedule, or those of an application, answers a shared one, or lists the answers ("quarry"). */
    private static String other(Request req) {
        JsonObject p = JsonParser.parseString(req.field("ScheduleParam")).getAsJsonObject();
        String uid = req.query("uid"), type = p.get("type").getAsString();
        JsonArray schedules = req.server.table("schedules");
        if (type.equals("deleteByAttendanceID") || type.equals("delete")) {
            String key = type.equals("delete") ? "ID" : "ATTENDANCEID", id = p.get("id").getAsString();
            boolean deleted = false;
            for (Iterator<JsonElement> it = schedules.iterator(); it.hasNext(); ) {
                JsonObject row = it.next().getAsJsonObject();
                if (row.get(key).getAsString().equals(id) && !id.isEmpty()) {
                    if (type.equals("delete") && !row.get("USERID").getAsString().equals(uid)) {
                        return OaServer.fail("共享日程请联系发起人删除");
                    }
                    it.remove();
                    deleted = true;
                    req.server.table("scheduleChecks").asList().removeIf(c -> c.getAsJsonObject().get("SCHEDULEID").equals(row.get("ID")));
                }
            }
            return deleted ? OaServer.ok().toString() : OaServer.fail("没有此日程");
        }
        String id = p.get(type.equals("AddSPYJ") ? "scheduleID" : "id").getAsString();
        JsonObject row = req.server.find("schedules", "ID", id);
        if (row == null || !visible(req.server, uid).contains(row)) {
            return OaServer.fail("没有此日程");
        } else if (type.equals("AddSPYJ")) {
            String employee = p.get("employeeID").getAsString();
            if (!employee.equals(uid) || !LeaveHandlers.split(row.get("SHAREPERSON").getAsString()).contains(uid)) {
                return OaServer.fail("该日程未共享给您");
            }
            JsonObject answer = check(req.server, row, uid);
            if (answer == null) {
                answer = new JsonObject();
                answer.add("SCHEDULEID", row.get("ID"));
                answer.addProperty("EMPLOYEEID", Integer.parseInt(uid));
                req.server.table("scheduleChecks").add(answer);
            }
            answer.addProperty("CHECKINFO", p.get("checkInfo").getAsString());
            answer.addProperty("DICID", p.get("dicID").getAsString());
            answer.addProperty("CHECKSTATUS", p.get("checkStatus").getAsInt());
            answer.addProperty("ADDTIME", now());
            List<String> todo = LeaveHandlers.split(row.get("TODO").getAsString());
            todo.remove(uid);
            row.addProperty("TODO", todo.isEmpty() ? "" : "|" + String.join("|,|", todo) + "|");
            return OaServer.ok().toString();
        } else if (type.equals("quarry")) {
            JsonArray list = new JsonArray();
            for (JsonElement e : req.server.table("scheduleChecks")) {
                JsonObject answer = e.getAsJsonObject(), item = new JsonObject();
                if (answer.get("SCHEDULEID").equals(row.get("ID"))) {
                    item.add("int_ScheduleID", answer.get("SCHEDULEID"));
                    item.add("int_EmployeeID", answer.get("EMPLOYEEID"));
                    item.add("vc_CheckInfo", answer.get("CHECKINFO"));
                    item.add("int_DicID", answer.get("DICID"));
                    item.add("CheckStatus", answer.get("CHECKSTATUS"));
                    item.addProperty("dt_AddTime", answer.get("ADDTIME").getAsString().replace(' ', 'T'));
                    item.add("EmployeeName", req.server.find("users", "USERID", answer.get("EMPLOYEEID").getAsString()).get("U_CNAME"));
                    list.add(item);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("ScheduleCheckEntityList", list);
            return reply.toString();
        }
        return OaServer.fail("未知的操作");
    }

    /** The schedules the user added or that are shared with him. */
    private static List<JsonObject> visible(OaServer server, String uid) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.table("schedules")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("USERID").getAsString().equals(uid) || LeaveHandlers.split(row.get("SHAREPERSON").getAsString()).contains(uid)) {
                found.add(row);
            }
        }
        return found;
    }

    private static JsonObject check(OaServer server, JsonObject row, String uid) {
        for (JsonElement e : server.table("scheduleChecks")) {
            JsonObject answer = e.getAsJsonObject();
            if (answer.get("SCHEDULEID").equals(row.get("ID")) && answer.get("EMPLOYEEID").getAsString().equals(uid)) {
                return answer;
            }
        }
        return null;
    }

    private static String start(JsonObject row) {
        return row.get("DATE").getAsString() + " " + row.get("TIME").getAsString() + ":00";
    }

    private static String end(JsonObject row) {
        String end = row.get("ENDTIME").getAsString();
        return end.isEmpty() ? "" : end + ":00";
    }

    private static String text(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
