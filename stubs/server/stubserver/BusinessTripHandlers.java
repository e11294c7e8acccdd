// Stand-in for the outside OA server: business trip applications, their audit and audit trail, and the end of a trip.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Each application is a row of "businesstrips" holding the keys the app reads (ID, USERID, USERNAME, USERPOSITION,
 * USERGROUP, BUSINESSTRIPSTATE, BUSINESSTRIPADDRESS, ..., APPROVALIDGROUP, APPROVALID (who acted), NOAUDIT (who has
 * not), ISOVER, and once ended BUSINESSTRIPINLAT/INLNG/COORDINATE, BUSINESSTRIPENDTIME, ADVANCETIME,
 * ADVANCEEXPECTENDTIME), the id lists as "|3|,|5|"; each decision a row of "businesstripAudits" {TRIPID, APPROVALID,
 * APPROVALNAME, APPROVALTIME, ISPASS (0 passed), OPINION}. A trip passes once every approver has passed it, fails on
 * the first refusal, and only a passed trip can be ended (state 已完结, ISOVER 1). A month is the month of the trip's
 * first day. TODO (the home badges): the approvers who still have to decide, then the applicant until he ends it.
 */
public class BusinessTripHandlers {
    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过", OVER = "已完结";

    static void register(OaServer s) {
        s.handle("MybusinesstripApply", req -> {
            JsonObject p = JsonParser.parseString(req.field("BusinessTripParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", text(p, "userId"));
            String approvers = join(LeaveHandlers.split(text(p, "ApprovalIDGroup")));
            if (user == null) {
                return OaServer.fail("没有此用户");
            } else if (approvers.isEmpty()) {
                return OaServer.fail("请选择审批人员");
            } else if (req.server.find("businesstrips", "ID", text(p, "ID")) != null) {
                return OaServer.fail("该出差申请已经提交");
            }
            JsonObject trip = new JsonObject();
            trip.addProperty("ID", text(p, "ID"));
            trip.add("USERID", user.get("USERID"));
            trip.add("USERNAME", user.get("U_CNAME"));
            trip.addProperty("USERPOSITION", text(p, "UserPosition"));
            trip.add("USERGROUP", user.get("G_CNAME"));
            String[][] keys = {{"BUSINESSTRIPADDRESS", "BusinessTripAddress"}, {"BUSINESSTRIPREASONS", "BusinessTripReasons"},
                    {"BUSINESSTRIPDISTANCETYPE", "BusinessTripDistanceType"}, {"TRIPMODE", "TripMode"},
                    {"BUSINESSTRIPSTARTTIME", "BusinessTripStartTime"}, {"BUSINESSTRIPSTARTTIMEDAY", "BusinessTripStartTimeDay"},
                    {"BUSINESSTRIPSTARTTIMEWEEKDAY", "BusinessTripStartTimeWeekDay"}, {"EXPECTENDTIME", "ExpectEndTime"},
                    {"EXPECTENDTIMEDAY", "ExpectEndTimeDay"}, {"EXPECTENDTIMEWEEKDAY", "ExpectEndTimeWeekDay"},
                    {"BUSINESSTRIPTIME", "BusinessTripTime"}, {"SUBMITINLAT", "SubmitInLat"}, {"SUBMITINLNG", "SubmitInLng"},
                    {"SUBMITCOORDINATE", "SubmitCoordinate"}, {"ISASSIGNOUTWORK", "isAssignOutWork"}};
            for (String[] key : keys) {
                trip.addProperty(key[0], text(p, key[1]));
            }
            String[] start = text(p, "BusinessTripStartTime").split("-");
            trip.addProperty("BUSINESSTRIPMONTH", Integer.parseInt(start[1]));
            trip.addProperty("BUSINESSTRIPDAY", Integer.parseInt(start[2]));
            trip.addProperty("APPLYSUBMITTIME", now());
            trip.addProperty("BUSINESSTRIPSTATE", PENDING);
            trip.addProperty("REFUSEREASON", "");
            trip.addProperty("APPROVALIDGROUP", approvers);
            trip.addProperty("APPROVALID", "");
            trip.addProperty("NOAUDIT", approvers);
            trip.addProperty("TODO", approvers);
            trip.addProperty("ISOVER", 0);
            req.server.table("businesstrips").add(trip);
            return OaServer.ok().toString();
        });
        s.handle("MybusinesstripList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject trip : trips(req.server, "USERID", req.query("uid"), month(req.query("nyear"), req.query("nmonth")))) {
                JsonObject row = new JsonObject();
                row.add("id", trip.get("ID"));
                String end = trip.get("EXPECTENDTIME").getAsString();
                row.addProperty("tv_BusinessTripTime", trip.get("BUSINESSTRIPSTARTTIME").getAsString() + (end.isEmpty() ? "" : " 至 " + end)
                        + " 共" + trip.get("BUSINESSTRIPTIME").getAsString() + "天");
                row.add("tv_BusinessTripState", trip.get("BUSINESSTRIPSTATE"));
                row.add("tv_BusinessTripAddress", trip.get("BUSINESSTRIPADDRESS"));
                row.add("tv_BusinessTripReasons", trip.get("BUSINESSTRIPREASONS"));
                row.add("tv_TripMode", trip.get("TRIPMODE"));
                row.addProperty("tv_MonthDay", trip.get("APPLYSUBMITTIME").getAsString().substring(0, 10));
                row.add("ISOVER", trip.get("ISOVER"));
                rows.add(row);
            }
            return list(req, "nyear", "nmonth", "BusinessTripList", rows);
        });
        s.handle("MybusinesstripListCount", req -> counts(trips(req.server, "USERID", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))));
        s.handle("MybusinesstripAuditList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject trip : trips(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))) {
                rows.add(trip);
            }
            return list(req, "qyear", "qmonth", "MyBusinessTripApplicationList", rows);
        });
        s.handle("MybusinesstripAuditListCount", req -> counts(trips(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))));
        s.handle("MybusinesstripInfo", req -> {
            JsonObject trip = req.server.find("businesstrips", "ID", req.query("id"));
            if (trip == null) {
                return OaServer.fail("没有此出差申请");
            }
            JsonArray trail = new JsonArray();
            for (JsonElement row : req.server.table("businesstripAudits")) {
                if (row.getAsJsonObject().get("TRIPID").getAsString().equals(trip.get("ID").getAsString())) {
                    trail.add(row);
                }
            }
            JsonArray info = new JsonArray();
            info.add(trip);
            JsonObject reply = OaServer.ok();
            String state = trip.get("BUSINESSTRIPSTATE").getAsString();
            reply.addProperty("IsAuditPass", state.equals(PASSED) || state.equals(OVER) ? 1 : 0);
            reply.addProperty("AuditCount", trail.size());
            reply.addProperty("NeedAuditCount", LeaveHandlers.split(trip.get("APPROVALIDGROUP").getAsString()).size());
            reply.add("NoAudit", trip.get("NOAUDIT"));
            reply.add("MyBusinessTripInfo", info);
            reply.add("AuditList", trail);
            return reply.toString();
        });
        s.handle("MybusinesstripAudit", BusinessTripHandlers::audit);
        s.handle("MybusinesstripEnd", req -> {
            JsonObject p = JsonParser.parseString(req.field("bsinessTripParam")).getAsJsonObject();
            JsonObject trip = req.server.find("businesstrips", "ID", text(p, "id"));
            if (trip == null) {
                return OaServer.fail("没有此出差申请");
            } else if (!trip.get("BUSINESSTRIPSTATE").getAsString().equals(PASSED)) {
                return OaServer.fail("只能完结已通过审批的出差");
            }
            trip.addProperty("BUSINESSTRIPINLAT", text(p, "inlat"));
            trip.addProperty("BUSINESSTRIPINLNG", text(p, "inlng"));
            trip.addProperty("BUSINESSTRIPCOORDINATE", text(p, "coordinate"));
            trip.addProperty("ADVANCETIME", text(p, "AdvanceTime"));
            trip.addProperty("ADVANCEEXPECTENDTIME", text(p, "AdvanceExpectEndTime"));
            trip.addProperty("BUSINESSTRIPENDTIME", now());
            trip.addProperty("BUSINESSTRIPSTATE", OVER);
            trip.addProperty("ISOVER", 1);
            trip.addProperty("TODO", "");
            return OaServer.ok().toString();
        });
    }

    /** Records one approver's decision; AuditProcessState 1 when the trip no longer waits for him. */
    private static String audit(Request req) {
        JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
        JsonObject trip = req.server.find("businesstrips", "ID", text(p, "ID"));
        String approver = text(p, "approveUserId");
        JsonObject user = req.server.find("users", "USERID", approver);
        if (trip == null) {
            return OaServer.fail("没有此出差申请");
        } else if (user == null || !LeaveHandlers.split(trip.get("APPROVALIDGROUP").getAsString()).contains(approver)) {
            return OaServer.fail("您不是该申请的审批人");
        }
        JsonObject reply = OaServer.ok();
        List<String> waiting = LeaveHandlers.split(trip.get("NOAUDIT").getAsString());
        if (!trip.get("BUSINESSTRIPSTATE").getAsString().equals(PENDING) || !waiting.remove(approver)) {
            reply.addProperty("AuditProcessState", 1);
            return reply.toString();
        }
        boolean pass = p.get("isPass").getAsBoolean();
        String reason = text(p, "reason");
        JsonObject step = new JsonObject();
        step.add("TRIPID", trip.get("ID"));
        step.add("APPROVALID", user.get("USERID"));
        step.add("APPROVALNAME", user.get("U_CNAME"));
        step.addProperty("APPROVALTIME", now());
        step.addProperty("ISPASS", pass ? 0 : 1);
        step.addProperty("OPINION", reason);
        req.server.table("businesstripAudits").add(step);
        List<String> acted = LeaveHandlers.split(trip.get("APPROVALID").getAsString());
        acted.add(approver);
        trip.addProperty("APPROVALID", join(acted));
        trip.addProperty("NOAUDIT", pass ? join(waiting) : "");
        trip.addProperty("TODO", pass ? join(waiting) : "");
        if (!pass) {
            trip.addProperty("BUSINESSTRIPSTATE", REFUSED);
            trip.addProperty("REFUSEREASON", reason);
        } else if (waiting.isEmpty()) {
            trip.addProperty("BUSINESSTRIPSTATE", PASSED);
            trip.addProperty("TODO", "|" + trip.get("USERID").getAsString() + "|");
        }
        reply.addProperty("AuditProcessState", 0);
        return reply.toString();
    }

    /** The trips whose key holds the user (USERID equal, or APPROVALIDGROUP listing him), of a month, newest first. */
    private static List<JsonObject> trips(OaServer server, String key, String uid, String month) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : server.table("businesstrips")) {
            JsonObject trip = row.getAsJsonObject();
            String value = trip.get(key).getAsString();
            if ((key.equals("USERID") ? value.equals(uid) : LeaveHandlers.split(value).contains(uid))
                    && trip.get("BUSINESSTRIPSTARTTIME").getAsString().startsWith(month)) {
                found.add(0, trip);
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

    private static String counts(List<JsonObject> trips) {
        int[] n = new int[4];
        List<String> states = Arrays.asList(PENDING, PASSED, REFUSED, OVER);
        for (JsonObject trip : trips) {
            n[states.indexOf(trip.get("BUSINESSTRIPSTATE").getAsString())]++;
        }
        JsonObject reply = OaServer.ok();
        reply.addProperty("Pending", n[0]);
        reply.addProperty("SuccessPend", n[1]);
        reply.addProperty("FailurePend", n[2]);
        reply.addProperty("IsOver", n[3]);
        return reply.toString();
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
