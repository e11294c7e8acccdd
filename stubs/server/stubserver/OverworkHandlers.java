// Stand-in for the outside OA server: overwork sessions (clock in and out), their approval, temporary overwork, my records and the audit.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each session is a row of "overworks": the keys of the app's start punch, upper-cased (PAIRID, USERID, SIGNINPLACE,
 * SIGNINDATE, SIGNINSTATE, SIGNINLAT, SIGNINLNG, REMARK, APPROVESTATE 加班中, ...), SIGNOUTDATE "" while it is open;
 * its end sets SIGNOUTDATE, SIGNOUTPLACE, SIGNOUTLAT, SIGNOUTLNG, OVERWORKTIME (hours) and APPROVESTATE (无需审批, or
 * 审批中 until the approver decides). An application adds ID, APPLYUSERREALNAME, APPLYEXPLAIN, APPROVALIDGROUP
 * ("|3|"), APPROVENAME, REFUSEREASON and TODO. A temporary overwork is a closed session as applied for (SIGNINSTATE
 * 临时, its address in APPLYEXPLAIN). Places, valid points and rules are those of the normal sign-in. A month is the
 * month of the start. TODO (the home badges): the approver until he decides, then the applicant until he opens the
 * session's details.
 */
public class OverworkHandlers {
    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过", NO_APPROVAL = "无需审批";

    static void register(OaServer s) {
        s.handle("DownOverworkSigninData", req -> {
            JsonArray open = new JsonArray();
            for (JsonObject work : sessions(req.server, "USERID", req.query("uid"), "")) {
                if (text(work, "SIGNOUTDATE").isEmpty()) {
                    JsonObject record = new JsonObject();
                    for (String key : new String[] {"SIGNINPLACE", "SIGNINDATE", "SIGNININDEX", "SIGNINSTATE", "PAIRID"}) {
                        record.add(key, work.get(key));
                    }
                    open.add(record);
                }
            }
            Date now = new Date();
            JsonObject day = req.server.find("offDutyDays", "DATE", new SimpleDateFormat("yyyy-MM-dd").format(now));
            Calendar c = Calendar.getInstance();
            boolean offDuty = day != null ? day.get("ISOFFDUTYDAY").getAsBoolean()
                    : c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            JsonObject reply = OaServer.ok();
            reply.add("WorkSignInPlace", req.server.table("signInPlaces"));
            reply.add("WorkSignInValidPoint", req.server.table("signInValidPoints"));
            reply.add("WorkSignInRules", req.server.table("signInRules"));
            if (open.size() == 0) {
                reply.addProperty("OverWorkSignInRecordData", "none");
            } else {
                reply.add("OverWorkSignInRecordData", open);
            }
            reply.addProperty("ServerTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now));
            reply.addProperty("IsOffDutyDay", offDuty);
            return reply.toString();
        });
        s.handle("OverworkSignIn", req -> {
            JsonArray punches = JsonParser.parseString(req.field("signInParam")).getAsJsonArray();
            for (JsonElement punch : punches) {
                String refused = refuse(req.server, punch.getAsJsonObject());
                if (refused != null) {
                    return OaServer.fail(refused);
                }
            }
            for (JsonElement punch : punches) {
                punch(req.server, punch.getAsJsonObject());
            }
            return OaServer.ok().toString();
        });
        // the end of a session that needs approval, and the application
        s.handle("OverworkApply", req -> {
            JsonObject end = JsonParser.parseString(req.field("signInParam")).getAsJsonObject();
            JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", text(p, "applyUserId"));
            JsonObject approver = req.server.find("users", "USERID", text(p, "sendToUserId"));
            String refused = user == null ? "没有此用户" : approver == null ? "请选择审批人员" : refuse(req.server, end);
            if (refused != null) {
                return OaServer.fail(refused);
            }
            JsonObject work = punch(req.server, end);
            work.addProperty("ID", text(p, "Id"));
            work.addProperty("APPLYEXPLAIN", text(p, "applyExplain"));
            return apply(work, user, approver);
        });
        s.handle("OverworkTemporaryApply", req -> {
            JsonObject p = JsonParser.parseString(req.field("OverWorkParam")).getAsJsonObject();
            JsonObject user = req.server.find("users", "USERID", text(p, "userId"));
            JsonObject approver = req.server.find("users", "USERID", text(p, "sendToUserId"));
            if (user == null) {
                return OaServer.fail("没有此用户");
            } else if (approver == null) {
                return OaServer.fail("请选择审批人员");
            }
            JsonObject work = upper(p);
            work.addProperty("ID", text(p, "OverWorkId"));
            work.addProperty("PAIRID", text(p, "OverWorkId"));
            work.addProperty("SIGNOUTDATE", text(p, "signInDateEnd"));
            work.addProperty("SIGNOUTPLACE", text(p, "signInPlace"));
            req.server.table("overworks").add(work);
            return apply(work, user, approver);
        });
        s.handle("OverworkList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject work : ended(req.server, "USERID", req.query("uid"), month(req.query("nyear"), req.query("nmonth")))) {
                JsonObject row = new JsonObject();
                row.add("pairid", work.get("PAIRID"));
                row.addProperty("tv_owpending", hours(work).toPlainString() + "小时");
                row.add("tv_sapprovestate", work.get("APPROVESTATE"));
                row.addProperty("tv_address", place(req.server, work, "SIGNINPLACE"));
                row.addProperty("tv_remark", text(work, "REMARK"));
                row.add("tv_smonthday", work.get("SIGNINDATE"));
                row.add("SignInState", work.get("SIGNINSTATE"));
                rows.add(row);
            }
            return list(req, "nyear", "nmonth", "OverWorkListDate", rows);
        });
        s.handle("OverworkMainInfo", req -> {
            List<JsonObject> works = ended(req.server, "USERID", req.query("uid"), month(req.query("qyear"), req.query("qmonth")));
            BigDecimal valid = BigDecimal.ZERO;
            for (JsonObject work : works) {
                String state = text(work, "APPROVESTATE");
                valid = state.equals(NO_APPROVAL) || state.equals(PASSED) ? valid.add(hours(work)) : valid;
            }
            JsonObject reply = counts(works);
            reply.addProperty("NoPend", count(works, NO_APPROVAL));
            reply.addProperty("SumValidOverWorkTime", valid);
            return reply.toString();
        });
        s.handle("OverworkInfo", req -> {
            JsonObject work = req.server.find("overworks", "PAIRID", req.query("pairid"));
            if (work == null) {
                return OaServer.fail("没有此加班记录");
            }
            JsonObject user = req.server.find("users", "USERID", text(work, "USERID"));
            JsonObject info = new JsonObject();
            info.addProperty("ApplyUserName", user != null ? text(user, "U_CNAME") : "");
            info.addProperty("UnitName", place(req.server, work, "SIGNINPLACE"));
            info.addProperty("OverWorkTime", hours(work));
            info.addProperty("OWEndDateTime", text(work, "SIGNOUTDATE"));
            String[][] keys = {{"ApproveState", "APPROVESTATE"}, {"ApproveName", "APPROVENAME"}, {"RefuseReason", "REFUSEREASON"},
                    {"Remark", "REMARK"}, {"SignInState", "SIGNINSTATE"}, {"ApplyExplain", "APPLYEXPLAIN"}};
            for (String[] key : keys) {
                info.addProperty(key[0], text(work, key[1]));
            }
            // the applicant has read the decision
            if (text(work, "TODO").equals("|" + req.query("uid") + "|") && text(work, "USERID").equals(req.query("uid"))) {
                work.addProperty("TODO", "");
            }
            JsonArray list = new JsonArray();
            list.add(info);
            JsonObject reply = OaServer.ok();
            reply.add("OWStartDateTime", work.get("SIGNINDATE"));
            reply.add("OverWorkListDate", list);
            return reply.toString();
        });
        s.handle("DownOverWorkAuditList", req -> {
            JsonArray rows = new JsonArray();
            for (JsonObject work : ended(req.server, "APPROVALIDGROUP", req.query("uid"), month(req.query("qyear"), req.query("qmonth")))) {
                JsonObject row = new JsonObject();
                for (String key : new String[] {"ID", "USERID", "APPLYUSERREALNAME", "SIGNINDATE", "SIGNINSTATE", "APPLYEXPLAIN",
                        "SIGNOUTDATE", "PAIRID", "APPROVESTATE", "REMARK"}) {
                    row.add(key, work.get(key));
                }
                row.addProperty("SIGNINPLACE", place(req.server, work, "SIGNINPLACE"));
                row.addProperty("SIGNOUTPLACE", place(req.server, work, "SIGNOUTPLACE"));
                row.addProperty("OVERWORKTIME", hours(work).toPlainString() + "小时");
                rows.add(row);
            }
            return list(req, "qyear", "qmonth", "MyApplicationList", rows);
        });
        s.handle("DownOverWorkAuditListCount", req -> counts(ended(req.server, "APPROVALIDGROUP", req.query("uid"),
                month(req.query("qyear"), req.query("qmonth")))).toString());
        // the approver's decision, with the sign-out time and hours as he may have changed them
        s.handle("OverWorkApplyAudit", req -> {
            JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
            JsonObject work = req.server.find("overworks", "ID", text(p, "Id"));
            JsonObject approver = req.server.find("users", "USERID", req.query("uid"));
            if (work == null) {
                return OaServer.fail("没有此加班申请");
            } else if (approver == null || !LeaveHandlers.split(text(work, "APPROVALIDGROUP")).contains(req.query("uid"))) {
                return OaServer.fail("您不是该申请的审批人");
            } else if (!text(work, "APPROVESTATE").equals(PENDING)) {
                return OaServer.fail("该加班申请已经审批");
            }
            String signOut = text(p, "signOutDate");
            work.addProperty("APPROVESTATE", p.get("isPass").getAsBoolean() ? PASSED : REFUSED);
            work.addProperty("APPROVENAME", text(approver, "U_CNAME"));
            work.addProperty("REFUSEREASON", text(p, "reason"));
            work.addProperty("OVERWORKTIME", new BigDecimal(text(p, "overWorkTime").replaceAll("[^0-9.]", "")));
            if (!text(work, "SIGNOUTDATE").startsWith(signOut)) {
                work.addProperty("SIGNOUTDATE", signOut + ":00");
            }
            work.addProperty("TODO", "|" + text(work, "USERID") + "|");
            JsonObject reply = OaServer.ok();
            reply.addProperty("LeftCount", count(ended(req.server, "APPROVALIDGROUP", req.query("uid"), ""), PENDING));
            return reply.toString();
        });
    }

    /** Why a punch can't be stored: a start while a session is open, an end without its open session. */
    private static String refuse(OaServer server, JsonObject punch) {
        JsonObject work = server.find("overworks", "PAIRID", text(punch, "pairId"));
        if (punch.get("signInIndex").getAsInt() == 1) {
            for (JsonObject open : sessions(server, "USERID", text(punch, "userId"), "")) {
                if (text(open, "SIGNOUTDATE").isEmpty()) {
                    return "您还有未签退的加班记录";
                }
            }
            return null;
        } else if (work == null || !text(work, "USERID").equals(text(punch, "userId"))) {
            return "没有此次加班的签到记录";
        }
        return text(work, "SIGNOUTDATE").isEmpty() ? null : "此次加班已经签退";
    }

    /** Stores a start as a new session, or an end on its session; returns the session. */
    private static JsonObject punch(OaServer server, JsonObject punch) {
        if (punch.get("signInIndex").getAsInt() == 1) {
            JsonObject work = upper(punch);
            work.addProperty("SIGNOUTDATE", "");
            server.table("overworks").add(work);
            return work;
        }
        JsonObject work = server.find("overworks", "PAIRID", text(punch, "pairId"));
        String[][] keys = {{"SIGNOUTDATE", "signInDate"}, {"SIGNOUTPLACE", "signInPlace"}, {"SIGNOUTLAT", "signInLat"},
                {"SIGNOUTLNG", "signInLng"}, {"OVERWORKTIME", "overWorkTime"}, {"APPROVESTATE", "approveState"}};
        for (String[] key : keys) {
            work.add(key[0], punch.get(key[1]));
        }
        if (!text(punch, "remark").isEmpty()) {
            work.add("REMARK", punch.get("remark"));
        }
        return work;
    }

    private static JsonObject upper(JsonObject punch) {
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> e : punch.entrySet()) {
            row.add(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
        }
        return row;
    }

    private static String apply(JsonObject work, JsonObject user, JsonObject approver) {
        work.add("APPLYUSERREALNAME", user.get("U_CNAME"));
        work.addProperty("APPROVESTATE", PENDING);
        work.addProperty("APPROVALIDGROUP", "|" + text(approver, "USERID") + "|");
        work.add("APPROVENAME", approver.get("U_CNAME"));
        work.addProperty("REFUSEREASON", "");
        work.addProperty("TODO", "|" + text(approver, "USERID") + "|");
        return OaServer.ok().toString();
    }

    /** The sessions whose key holds the user (USERID equal, or APPROVALIDGROUP listing him), of a month, newest first. */
    private static List<JsonObject> sessions(OaServer server, String key, String uid, String month) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : server.table("overworks")) {
            JsonObject work = row.getAsJsonObject();
            String value = text(work, key);
            if ((key.equals("USERID") ? value.equals(uid) : LeaveHandlers.split(value).contains(uid))
                    && text(work, "SIGNINDATE").startsWith(month)) {
                found.add(0, work);
            }
        }
        return found;
    }

    private static List<JsonObject> ended(OaServer server, String key, String uid, String month) {
        List<JsonObject> found = sessions(server, key, uid, month);
        found.removeIf(work -> text(work, "SIGNOUTDATE").isEmpty());
        return found;
    }

    /** The place's name, or the address a temporary overwork gave. */
    private static String place(OaServer server, JsonObject work, String key) {
        JsonObject place = server.find("signInPlaces", "ID", text(work, key));
        return place != null ? text(place, "UNITNAME") : text(work, "APPLYEXPLAIN");
    }

    private static BigDecimal hours(JsonObject work) {
        return new BigDecimal(text(work, "OVERWORKTIME")).stripTrailingZeros();
    }

    private static String list(Request req, String yearKey, String monthKey, String name, JsonArray rows) {
        JsonObject reply = OaServer.ok();
        reply.addProperty("qyear", Integer.parseInt(req.query(yearKey)));
        reply.addProperty("qmonth", Integer.parseInt(req.query(monthKey)));
        reply.addProperty("IsEmpty", rows.size() > 0 ? 1 : 0);
        reply.add(name, rows);
        return reply.toString();
    }

    private static JsonObject counts(List<JsonObject> works) {
        JsonObject reply = OaServer.ok();
        reply.addProperty("Pending", count(works, PENDING));
        reply.addProperty("SuccessPend", count(works, PASSED));
        reply.addProperty("FailurePend", count(works, REFUSED));
        return reply;
    }

    private static int count(List<JsonObject> works, String state) {
        int n = 0;
        for (JsonObject work : works) {
            n += text(work, "APPROVESTATE").equals(state) ? 1 : 0;
        }
        return n;
    }

    private static String month(String year, String month) {
        return String.format("%s-%02d", year, Integer.parseInt(month));
    }

    private static String text(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }
}
