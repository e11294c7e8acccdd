// Stand-in for the outside OA server: out-of-office applications ("overseas"), their audit and audit trail, and their finish.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each application is a row of "overseas" holding the keys the app reads (ID, USERID, APPLYUSERNAME, APPLYGROUPNAME,
 * SUBMITAPPLYTIME, OVERSEASREASONS, OVERSEASSTARTTIME, OVERSEASEXPECTENDTIME, OVERSEASADDRESS, OVERSEASSUBSIDIES(INDEX),
 * OVERSEASSUBMITINLAT/INLNG/COORDINATE (the position at applying), ISOFFDUTYDAY, OVERSEASSTATE, REFUSEREASON,
 * APPROVALIDGROUP, APPROVALID (who acted), NOAUDIT (who has not), ISOVER, and once finished OVERSEASINLAT/INLNG/COORDINATE
 * (the return position), OVERSEASENDTIME and OVERSEASTIME (hours out)), the id lists as "|3|,|5|"; each decision a row
 * of "overseasAudits" {OVERSEASID, APPROVALID, APPROVALNAME, APPROVALTIME, ISPASS (0 passed), OPINION}. An application
 * passes once every approver has passed it, fails on the first refusal, and only a passed one can be finished: it keeps
 * the state 审批通过 with ISOVER 1 (the detail pages ask for both), my list shows it as 已完结. A month is the month of
 * the start time; a day is off duty as "offDutyDays" says, else on Saturday and Sunday. TODO (the home badges): the
 * approvers who still have to decide, then the applicant until he finishes it.
 */
public class OverseasHandlers {
    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过", OVER = "已完结";

    static void register(OaServer s) {
        s.handle("OverseasApplyAdd", req -> {
            JsonObject p = JsonParser.parseString(req.field("overSeasParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", text(p, "userId"));
            String approvers = join(LeaveHandlers.split(text(p, "approvalIDGroup")));
            if (user == null) {
                return OaServer.fail("没有此用户");
            } else if (approvers.isEmpty()) {
                return OaServer.fail("请选择审批人员");
            } else if (req.server.find("overseas", "ID", text(p, "ID")) != null) {
                return OaServer.fail("该外出申请已经提交");
            }
            JsonObject out = new JsonObject();
            out.addProperty("ID", text(p, "ID"));
            out.add("USERID", user.get("USERID"));
            out.add("APPLYUSERNAME", user.get("U_CNAME"));
            out.add("APPLYGROUPNAME", user.get("G_CNAME"));
            out.addProperty("SUBMITAPPLYTIME", now());
            String[][] keys = {{"OVERSEASSTARTTIME", "overseasstarttime"}, {"OVERSEASEXPECTENDTIME", "overSeasExpectEndTime"},
                    {"OVERSEASREASONS", "overseasreasons"}, {"OVERSEASADDRESS", "overseasaddress"},
                    {"OVERSEASSUBSIDIESINDEX", "overseassubsidiesindex"}, {"OVERSEASSUBSIDIES", "overseassubsidies"},
                    {"OVERSEASSUBMITINLAT", "overseassubmitinlat"}, {"OVERSEASSUBMITINLNG", "overseassubmitinLng"},
                    {"OVERSEASSUBMITCOORDINATE", "overseassubmitcoordinate"}, {"ISASSIGNOUTWORK", "isAssignOutWork"}};
            for (String[] key : keys) {
                out.addProperty(key[0], text(p, key[1]));
            }
            out.addProperty("ISOFFDUTYDAY", offDuty(req.server, text(p, "overseasstarttime")) ? "1" : "0");
            for (String key : new String[] {"OVERSEASENDTIME", "OVERSEASINLAT", "OVERSEASINLNG", "OVERSEASCOORDINATE", "REFUSEREASON", "APPROVALID"}) {
                out.addProperty(key, "");
            }
            out.addProperty("OVERSEASTIME", "0");
            out.addProperty("OVERSEASSTATE", PENDING);
            out.addProperty("APPROVALIDGROUP", approvers);
            out.addProperty("NOAUDIT", approvers);
            out.addProperty("TODO", approvers);
            out.addProperty("ISOVER", 0);
            req.server.table("overseas").add(out);
            return OaServer.ok().toString();
        });
        s.handle("OverseasList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject out : outings(req.server, "USERID", req.query("uid"), month(req.query("nyear"), req.query("nmonth")))) {
                JsonObject row = new JsonObject();
                row.add("id", out.get("ID"));
                row.addProperty("tv_smonthday", out.get("OVERSEASSTARTTIME").getAsString() + " 至 " + out.get("OVERSEASEXPECTENDTIME").getAsString());
                row.addProperty("tv_sapprovestate", myState(out));
                row.add("tv_overseasaddress", out.get("OVERSEASADDRESS"));
                row.add("tv_reasons", out.get("OVERSEASREASONS"));
                row.addProperty("tv_submitDate", out.get("SUBMITAPPLYTIME").getAsString().substring(0, 10));
                row.add("ISOVER", out.get("ISOVER"));
                rows.add(row);
            }
            return list(req, "nyear", "nmonth", "OverSeasList", rows);
        });
        s.handle("OverseasMainInfo", req -> counts(outings(req.server, "USERID", req.query("uid"), month(req.query("qyear"), req.query("qmonth"))), true));
        s.handle("DownOverSeasAuditList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject out : outings(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))) {
                rows.add(out);
            }
            return list(req, "qyear", "qmonth", "MyOverSeasApplicationList", rows);
        });
        s.handle("OverseasAuditMainInfo", req -> counts(outings(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth"))), false));
        s.handle("OverseasInfo", req -> {
            JsonObject out = req.server.find("overseas", "ID", req.query("id") != null ? req.query("id") : req.query("osid"));
            if (out == null) {
                return OaServer.fail("没有此外出申请");
            }
            JsonArray trail = new JsonArray();
            for (JsonElement row : req.server.table("overseasAudits")) {
                if (row.getAsJsonObject().get("OVERSEASID").getAsString().equals(out.get("ID").getAsString())) {
                    trail.add(row);
                }
            }
            JsonArray info = new JsonArray();
            info.add(out);
            JsonObject reply = OaServer.ok();
            reply.addProperty("IsAuditPass", out.get("OVERSEASSTATE").getAsString().equals(PASSED) ? 1 : 0);
            reply.addProperty("AuditCount", trail.size());
            reply.addProperty("NeedAuditCount", LeaveHandlers.split(out.get("APPROVALIDGROUP").getAsString()).size());
            reply.add("NoAudit", out.get("NOAUDIT"));
            reply.add("MyOverSeasInfo", info);
            reply.add("AuditList", trail);
            return reply.toString();
        });
        s.handle("OverSeasApplyAudit", OverseasHandlers::audit);
        s.handle("OverseasApplySubmit", req -> {
            JsonObject p = JsonParser.parseString(req.field("overSeasParam")).getAsJsonObject();
            JsonObject out = req.server.find("overseas", "ID", text(p, "id"));
            if (out == null) {
                return OaServer.fail("没有此外出申请");
            } else if (!out.get("OVERSEASSTATE").getAsString().equals(PASSED) || out.get("ISOVER").getAsInt() == 1) {
                return OaServer.fail("只能完结已通过审批的外出");
            }
            Date end = new Date();
            long minutes = (end.getTime() - parse(out.get("OVERSEASSTARTTIME").getAsString()).getTime()) / 60000;
            out.addProperty("OVERSEASINLAT", text(p, "overseasinlat"));
            out.addProperty("OVERSEASINLNG", text(p, "overseasinlng"));
            out.addProperty("OVERSEASCOORDINATE", text(p, "overseascoordinate"));
            out.addProperty("OVERSEASENDTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
            out.addProperty("OVERSEASTIME", BigDecimal.valueOf(Math.max(minutes, 0)).divide(BigDecimal.valueOf(60), 1, RoundingMode.HALF_UP).toPlainString());
            out.addProperty("ISOVER", 1);
            out.addProperty("TODO", "");
            return OaServer.ok().toString();
        });
    }

    /** Records one approver's decision; AuditProcessState 1 when the application no longer waits for him. */
    private static String audit(Request req) {
        JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
        JsonObject out = req.server.find("overseas", "ID", text(p, "Id"));
        String approver = text(p, "approveUserId");
        JsonObject user = req.server.find("users", "USERID", approver);
        if (out == null) {
            return OaServer.fail("没有此外出申请");
        } else if (user == null || !LeaveHandlers.split(out.get("APPROVALIDGROUP").getAsString()).contains(approver)) {
            return OaServer.fail("您不是该申请的审批人");
        }
        JsonObject reply = OaServer.ok();
        List<String> waiting = LeaveHandlers.split(out.get("NOAUDIT").getAsString());
        if (!out.get("OVERSEASSTATE").getAsString().equals(PENDING) || !waiting.remove(approver)) {
            reply.addProperty("AuditProcessState", 1);
            return reply.toString();
        }
        boolean pass = p.get("isPass").getAsBoolean();
        String reason = text(p, "reason");
        JsonObject step = new JsonObject();
        step.add("OVERSEASID", out.get("ID"));
        step.add("APPROVALID", user.get("USERID"));
        step.add("APPROVALNAME", user.get("U_CNAME"));
        step.addProperty("APPROVALTIME", now());
        step.addProperty("ISPASS", pass ? 0 : 1);
        step.addProperty("OPINION", reason);
        req.server.table("overseasAudits").add(step);
        List<String> acted = LeaveHandlers.split(out.get("APPROVALID").getAsString());
        acted.add(approver);
        out.addProperty("APPROVALID", join(acted));
        out.addProperty("NOAUDIT", pass ? join(waiting) : "");
        out.addProperty("TODO", pass ? join(waiting) : "");
        if (!pass) {
            out.addProperty("OVERSEASSTATE", REFUSED);
            out.addProperty("REFUSEREASON", reason);
        } else if (waiting.isEmpty()) {
            out.addProperty("OVERSEASSTATE", PASSED);
            out.addProperty("TODO", "|" + out.get("USERID").getAsString() + "|");
        }
        reply.addProperty("AuditProcessState", 0);
        return reply.toString();
    }

    /** The applications whose key holds the user (USERID equal, or APPROVALIDGROUP listing him), of a month, newest first. */
    private static List<JsonObject> outings(OaServer server, String key, String uid, String month) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : server.table("overseas")) {
            JsonObject out = row.getAsJsonObject();
            String value = out.get(key).getAsString();
            if ((key.equals("USERID") ? value.equals(uid) : LeaveHandlers.split(value).contains(uid))
                    && out.get("OVERSEASSTARTTIME").getAsString().startsWith(month)) {
                found.add(0, out);
            }
        }
        return found;
    }

    private static String myState(JsonObject out) {
        return out.get("ISOVER").getAsInt() == 1 ? OVER : out.get("OVERSEASSTATE").getAsString();
    }

    private static String list(Request req, String yearKey, String monthKey, String name, JsonArray rows) {
        JsonObject reply = OaServer.ok();
        reply.addProperty("qyear", Integer.parseInt(req.query(yearKey)));
        reply.addProperty("qmonth", Integer.parseInt(req.query(monthKey)));
        reply.addProperty("IsEmpty", rows.size() > 0 ? 1 : 0);
        reply.add(name, rows);
        return reply.toString();
    }

    /**
     * Counts by state: mine as my list shows them (Apply = finished); the approver's by OVERSEASSTATE, where Apply stays 0
     * and the app adds the ones he passed that still wait for others (我已审批).
     */
    private static String counts(List<JsonObject> outings, boolean mine) {
        int[] n = new int[4];
        List<String> states = Arrays.asList(PENDING, PASSED, REFUSED, OVER);
        for (JsonObject out : outings) {
            n[states.indexOf(mine ? myState(out) : out.get("OVERSEASSTATE").getAsString())]++;
        }
        JsonObject reply = OaServer.ok();
        reply.addProperty("Pending", n[0]);
        reply.addProperty("SuccessPend", n[1]);
        reply.addProperty("FailurePend", n[2]);
        reply.addProperty("Apply", n[3]);
        return reply.toString();
    }

    private static boolean offDuty(OaServer server, String start) {
        JsonObject day = server.find("offDutyDays", "DATE", start.length() >= 10 ? start.substring(0, 10) : start);
        if (day != null) {
            return day.get("ISOFFDUTYDAY").getAsBoolean();
        }
        Calendar c = Calendar.getInstance();
        c.setTime(parse(start));
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** A start time the app sent ("yyyy-MM-dd HH:mm"), now where it is not one. */
    private static Date parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
        } catch (java.text.ParseException e) {
            return new Date();
        }
    }

    private static String month(String year, String month) {
        return String.format("%s-%02d", year, Integer.parseInt(month));
    }

    /** A value the app sent, "" where it left the key out (org.json drops keys put with null). */
    private static String text(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }

    private static String join(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            text.append(text.length() > 0 ? "," : "").append('|').append(id).append('|');
        }
        return text.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
