// Stand-in for the outside OA server: leave types and annual leave, leave applications, their audit and audit trail.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Leave types are the rows of "leaveTypes" {LEAVETYPE}. Each application is a row of "leaves" {ID, USERID,
 * APPLYUSERNAME, APPLYGROUPNAME, APPLYSUBMITTIME, LEAVEREASONS, LEAVETYPE, LEAVESTARTTIME, LEAVEENDTIME ("" = one day),
 * LEAVESTARTTIMEDAY, LEAVEENDTIMEDAY, LEAVESTARTTIMEWEEKDAY, LEAVEENDTIMEWEEKDAY, LEAVETIME (days), LEAVESTATE,
 * REFUSEREASON, ISASSIGNOUTWORK, APPROVALIDGROUP, APPROVALID (who acted), NOAUDIT (who has not)}, the id lists as
 * "|3|,|5|"; each decision a row of "leaveAudits" {LEAVEID, APPROVALID, APPROVALNAME, APPROVALTIME, ISPASS (0 passed),
 * OPINION}. An application passes once every approver has passed it and fails on the first refusal. A month is the
 * month of the leave's first day. The annual leave left is U_ANNUALLEAVE less the passed 年假 days of this year.
 */
public class LeaveHandlers {
    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过";

    static void register(OaServer s) {
        s.handle("LeavetypeList", req -> {
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            if (user == null) {
                return OaServer.fail("没有此用户");
            }
            String year = new SimpleDateFormat("yyyy").format(new Date());
            BigDecimal used = BigDecimal.ZERO, pending = BigDecimal.ZERO;
            for (JsonObject leave : leaves(req.server, "USERID", req.query("uid"), year)) {
                if (leave.get("LEAVETYPE").getAsString().equals("年假")) {
                    String state = leave.get("LEAVESTATE").getAsString();
                    BigDecimal days = new BigDecimal(leave.get("LEAVETIME").getAsString());
                    used = state.equals(PASSED) ? used.add(days) : used;
                    pending = state.equals(PENDING) ? pending.add(days) : pending;
                }
            }
            JsonObject reply = OaServer.ok();
            reply.addProperty("AnnualLeave", text(new BigDecimal(user.get("U_ANNUALLEAVE").getAsString()).subtract(used)));
            reply.addProperty("sumSpzssz", text(pending));
            reply.add("LeaveTypeList", req.server.table("leaveTypes"));
            return reply.toString();
        });
        s.handle("LeaveApply", req -> {
            JsonObject p = JsonParser.parseString(req.field("LeaveParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", p.get("userId").getAsString());
            String approvers = join(split(p.get("ApprovalIDGroup").getAsString()));
            if (user == null) {
                return OaServer.fail("没有此用户");
            } else if (approvers.isEmpty()) {
                return OaServer.fail("请选择审批人员");
            } else if (req.server.find("leaves", "ID", p.get("ID").getAsString()) != null) {
                return OaServer.fail("该请假申请已经提交");
            }
            JsonObject leave = new JsonObject();
            leave.add("ID", p.get("ID"));
            leave.add("USERID", user.get("USERID"));
            leave.add("APPLYUSERNAME", user.get("U_CNAME"));
            leave.add("APPLYGROUPNAME", user.get("G_CNAME"));
            leave.addProperty("APPLYSUBMITTIME", now());
            String[][] keys = {{"LEAVEREASONS", "leavereasons"}, {"LEAVETYPE", "leavetype"},
                    {"LEAVESTARTTIME", "leavestarttime"}, {"LEAVEENDTIME", "leaveendtime"},
                    {"LEAVESTARTTIMEDAY", "leavestarttimeday"}, {"LEAVEENDTIMEDAY", "leaveendtimeday"},
                    {"LEAVESTARTTIMEWEEKDAY", "leavestartweekday"}, {"LEAVEENDTIMEWEEKDAY", "leaveendweekday"},
                    {"LEAVETIME", "leavetime"}, {"ISASSIGNOUTWORK", "isAssignOutWork"}};
            for (String[] key : keys) {
                leave.addProperty(key[0], p.get(key[1]).getAsString());
            }
            leave.addProperty("LEAVESTATE", PENDING);
            leave.addProperty("REFUSEREASON", "");
            leave.addProperty("APPROVALIDGROUP", approvers);
            leave.addProperty("APPROVALID", "");
            leave.addProperty("NOAUDIT", approvers);
            req.server.table("leaves").add(leave);
            return OaServer.ok().toString();
        });
        s.handle("LeaveList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject leave : leaves(req.server, "USERID", req.query("uid"), month(req.query("nyear"), req.query("nmonth")))) {
                JsonObject row = new JsonObject();
                row.add("id", leave.get("ID"));
                row.add("tv_leavetype", leave.get("LEAVETYPE"));
                String end = leave.get("LEAVEENDTIME").getAsString();
                row.addProperty("tv_leavetime", leave.get("LEAVESTARTTIME").getAsString() + (end.isEmpty() ? "" : " 至 " + end)
                        + " 共" + leave.get("LEAVETIME").getAsString() + "天");
                row.add("tv_lapprovestate", leave.get("LEAVESTATE"));
                row.add("tv_reasons", leave.get("LEAVEREASONS"));
                row.add("approvalIDGroup", leave.get("APPROVALIDGROUP"));
                row.addProperty("tv_lmonthday", leave.get("APPLYSUBMITTIME").getAsString().substring(0, 10));
                rows.add(row);
            }
            return list(req, "nyear", "nmonth", "LeaveList", rows);
        });
        s.handle("LeaveMainInfo", req -> counts(leaves(req.server, "USERID", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))));
        s.handle("DownLeaveAuditList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject leave : leaves(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))) {
                rows.add(leave);
            }
            return list(req, "qyear", "qmonth", "MyLeaveApplicationList", rows);
        });
        s.handle("LeaveAuditMainInfo", req -> counts(leaves(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))));
        s.handle("LeaveInfo", req -> {
            JsonObject leave = req.server.find("leaves", "ID", req.query("id"));
            if (leave == null) {
                return OaServer.fail("没有此请假申请");
            }
            JsonArray trail = new JsonArray();
            for (JsonElement row : req.server.table("leaveAudits")) {
                if (row.getAsJsonObject().get("LEAVEID").getAsString().equals(leave.get("ID").getAsString())) {
                    trail.add(row);
                }
            }
            JsonArray info = new JsonArray();
            info.add(leave);
            JsonObject reply = OaServer.ok();
            reply.addProperty("IsAuditPass", leave.get("LEAVESTATE").getAsString().equals(PASSED) ? 1 : 0);
            reply.addProperty("AuditCount", trail.size());
            reply.addProperty("NeedAuditCount", split(leave.get("APPROVALIDGROUP").getAsString()).size());
            reply.add("NoAudit", leave.get("NOAUDIT"));
            reply.add("MyLeaveInfo", info);
            reply.add("AuditList", trail);
            return reply.toString();
        });
        s.handle("LeaveApplyAudit", LeaveHandlers::audit);
        s.handle("LeaveApplyAuditb", LeaveHandlers::audit);
    }

    /** Records one approver's decision; AuditProcessState 1 when the application no longer waits for him. */
    private static String audit(Request req) {
        JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
        JsonObject leave = req.server.find("leaves", "ID", p.get("Id").getAsString());
        String approver = p.get("approvalId").getAsString();
        JsonObject user = req.server.find("users", "USERID", approver);
        if (leave == null) {
            return OaServer.fail("没有此请假申请");
        } else if (user == null || !split(leave.get("APPROVALIDGROUP").getAsString()).contains(approver)) {
            return OaServer.fail("您不是该申请的审批人");
        }
        JsonObject reply = OaServer.ok();
        List<String> waiting = split(leave.get("NOAUDIT").getAsString());
        if (!leave.get("LEAVESTATE").getAsString().equals(PENDING) || !waiting.remove(approver)) {
            reply.addProperty("AuditProcessState", 1);
            return reply.toString();
        }
        boolean pass = p.get("isPass").getAsBoolean();
        String reason = p.get("reason").getAsString();
        JsonObject step = new JsonObject();
        step.add("LEAVEID", leave.get("ID"));
        step.add("APPROVALID", user.get("USERID"));
        step.add("APPROVALNAME", user.get("U_CNAME"));
        step.addProperty("APPROVALTIME", now());
        step.addProperty("ISPASS", pass ? 0 : 1);
        step.addProperty("OPINION", reason);
        req.server.table("leaveAudits").add(step);
        List<String> acted = split(leave.get("APPROVALID").getAsString());
        acted.add(approver);
        leave.addProperty("APPROVALID", join(acted));
        leave.addProperty("NOAUDIT", pass ? join(waiting) : "");
        if (!pass) {
            leave.addProperty("LEAVESTATE", REFUSED);
            leave.addProperty("REFUSEREASON", reason);
        } else if (waiting.isEmpty()) {
            leave.addProperty("LEAVESTATE", PASSED);
        }
        reply.addProperty("AuditProcessState", 0);
        return reply.toString();
    }

    /** The applications whose key holds the user (USERID equal, or APPROVALIDGROUP listing him), of a period, newest first. */
    private static List<JsonObject> leaves(OaServer server, String key, String uid, String period) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : server.table("leaves")) {
            JsonObject leave = row.getAsJsonObject();
            String value = leave.get(key).getAsString();
            if ((key.equals("USERID") ? value.equals(uid) : split(value).contains(uid))
                    && leave.get("LEAVESTARTTIME").getAsString().startsWith(period)) {
                found.add(0, leave);
            }
        }
        return found;
    }

    private static String list(Request req, String yearKey, String monthKey, String name, JsonArray rows) {
        JsonObject reply = OaServer.ok();
        reply.addProperty("qyear", Integer.parseInt(req.query(yearKey)));
        reply.addProperty("qmonth", Integer.parseInt(req.query(monthKey)));
        reply.addProperty("IsEmpty", rows.size() > 0 ? 1 : 0);
        reply.add(name, rows);
        return reply.toString();
    }

    private static String counts(List<JsonObject> leaves) {
        int pending = 0, passed = 0, refused = 0;
        for (JsonObject leave : leaves) {
            String state = leave.get("LEAVESTATE").getAsString();
            pending += state.equals(PENDING) ? 1 : 0;
            passed += state.equals(PASSED) ? 1 : 0;
            refused += state.equals(REFUSED) ? 1 : 0;
        }
        JsonObject reply = OaServer.ok();
        reply.addProperty("Pending", pending);
        reply.addProperty("SuccessPend", passed);
        reply.addProperty("FailurePend", refused);
        return reply.toString();
    }

    private static String month(String year, String month) {
        return String.format("%s-%02d", year, Integer.parseInt(month));
    }

    /** The user ids of a list, whatever its form ("|3|,|5|", "|3|,5,", "3,5"). */
    static List<String> split(String list) {
        List<String> ids = new ArrayList<>();
        for (Matcher m = Pattern.compile("\\d+").matcher(list); m.find(); ) {
            if (!ids.contains(m.group())) {
                ids.add(m.group());
            }
        }
        return ids;
    }

    private static String join(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            text.append(text.length() > 0 ? "," : "").append('|').append(id).append('|');
        }
        return text.toString();
    }

    private static String text(BigDecimal days) {
        return days.stripTrailingZeros().toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
