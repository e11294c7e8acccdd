// Stand-in for the outside OA server: the attendance views (my month, a day, late/early/absent, history, the managers' overview and the day's lists), computed from the stored punches, leave, trips, outings and overtime, and each user's two work-day settings.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Only the work-day settings are stored here, in "workDays" {USERID, PASS1, PASS2}. Every figure is read from the
 * punches of "signInRecords" (SignInHandlers), the applications of "leaves", "businesstrips" and "overseas" (their
 * handlers), and the overtime sessions of "overworks", one row each {PAIRID, USERID, SIGNINPLACE, SIGNINDATE (start),
 * SIGNOUTDATE ("" while working), OVERWORKTIME (hours), SIGNINSTATE (临时 or not), APPROVESTATE, REMARK,
 * APPROVALIDGROUP}.
 * A day needs the punches 1 to 4, only 1 and 4 where the user works outside (ISASSIGNOUTWORK) or the day's place
 * clocks in twice. A slot without a punch is held by a leave, trip or outing that was not refused and runs at the
 * slot's rule time (half-day leave and trips run until 12:30 or from 12:30); else it is absent (缺勤) on a working day
 * before today. A day is off duty as "offDutyDays" says, else on Saturday and Sunday. A place with ISHEADQUARTERS
 * true is a headquarters place (typeId 1), the others typeId 0; the overview counts everyone against all users.
 */
public class AttendanceHandlers {
    static final String LATE = "迟到", EARLY = "早退", ABSENT = "缺勤", PUNCTUAL = "正常";
    static final String[] SLOT_NAMES = {"", "上午上班", "上午下班", "下午上班", "下午下班"};

    static void register(OaServer s) {
        s.handle("AttendanceList", req -> {
            JsonObject user = user(req);
            if (user == null) {
                return OaServer.fail("没有此用户");
            }
            JsonArray days = new JsonArray();
            for (String day : days(req.query("nyear"), req.query("nmonth"))) {
                if (workingDay(req.server, day) || !punches(req.server, s(user, "USERID"), day).isEmpty()) {
                    JsonObject row = new JsonObject();
                    row.addProperty("SginDay", Integer.parseInt(day.substring(8)));
                    row.addProperty("tv_smonth", monthDay(day));
                    row.addProperty("tv_weekday", weekDay(day));
                    days.add(row);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceListDate", days);
            return reply.toString();
        });
        s.handle("AttendanceMainInfo", req -> {
            JsonObject user = user(req);
            if (user == null) {
                return OaServer.fail("没有此用户");
            }
            String uid = s(user, "USERID"), month = month(req.query("qyear"), req.query("qmonth"));
            BigDecimal hours = BigDecimal.ZERO;
            for (JsonObject punch : punches(req.server, uid, month)) {
                hours = hours.add(number(punch, "OVERWORKTIME"));
            }
            for (JsonObject work : rows(req.server, "overworks", "USERID", uid, "SIGNINDATE", month)) {
                String state = s(work, "APPROVESTATE");
                if (!s(work, "SIGNOUTDATE").isEmpty() && (state.equals("无需审批") || state.equals("审批通过"))) {
                    hours = hours.add(number(work, "OVERWORKTIME"));
                }
            }
            JsonObject reply = OaServer.ok();
            reply.addProperty("LATE", marked(req.server, user, month, 1).size());
            reply.addProperty("ZT", marked(req.server, user, month, 2).size());
            reply.addProperty("QQ", marked(req.server, user, month, 3).size());
            reply.addProperty("OverSeasCountMonth", granted(req.server, "overseas", uid, month));
            reply.addProperty("LeaveCountMonth", granted(req.server, "leaves", uid, month));
            reply.addProperty("OverWork", hours.stripTrailingZeros().toPlainString());
            return reply.toString();
        });
        s.handle("AttendanceInfo", req -> {
            JsonObject user = user(req);
            if (user == null) {
                return OaServer.fail("没有此用户");
            }
            String day = month(req.query("qyear"), req.query("qmonth")) + String.format("-%02d", Integer.parseInt(req.query("signinday")));
            JsonArray items = new JsonArray();
            for (Slot slot : day(req.server, user, day)) {
                JsonObject item = new JsonObject();
                JsonObject place = slot.punch == null ? null : req.server.find("signInPlaces", "ID", s(slot.punch, "SIGNINPLACE"));
                item.addProperty("signInDate", slot.punch == null ? "" : s(slot.punch, "SIGNINDATE").substring(11, 16));
                item.addProperty("signInState", slot.state);
                item.addProperty("signInAddress", place == null ? "" : s(place, "UNITNAME"));
                item.addProperty("remark", slot.punch == null ? "" : s(slot.punch, "REMARK"));
                for (String[] kind : new String[][] {{"overseas", "overSeasId"}, {"leaves", "leaveId"}, {"businesstrips", "BusinessTripID"}}) {
                    item.addProperty(kind[1], slot.away != null && slot.away.table.equals(kind[0]) ? s(slot.away.row, "ID") : "");
                }
                items.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.addProperty("realIsAssignOutWork", outside(req.server, user) ? 1 : 0);
            reply.add("lstAttendance", items);
            return reply.toString();
        });
        s.handle("AttendanceStatisticalList", req -> {
            if (user(req) == null) {
                return OaServer.fail("没有此用户");
            }
            JsonArray items = new JsonArray();
            for (Slot slot : marked(req.server, user(req), month(req.query("qyear"), req.query("qmonth")),
                    Integer.parseInt(req.query("statisticaltype")))) {
                JsonObject item = new JsonObject();
                item.addProperty("SignInDay", Integer.parseInt(slot.day.substring(8)));
                item.addProperty("tv_smonth", monthDay(slot.day));
                item.addProperty("tv_signinindex", SLOT_NAMES[slot.index]);
                String minutes = slot.punch == null ? "" : s(slot.punch, "LATEFORWORKMINUTES");
                item.addProperty("tv_stateinfo", slot.punch == null ? slot.state : s(slot.punch, "SIGNINDATE").substring(11, 16)
                        + " " + slot.state + (slot.state.equals(LATE) && !minutes.matches("0?") ? minutes + "分钟" : ""));
                items.add(item);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceStatisticalList", items);
            return reply.toString();
        });
        s.handle("AttendanceHistoryList", req -> {
            TreeMap<String, Integer> months = new TreeMap<>();
            Set<Integer> years = new TreeSet<>();
            for (JsonObject punch : punches(req.server, req.query("uid"), "")) {
                String date = s(punch, "SIGNINDATE");
                years.add(Integer.parseInt(date.substring(0, 4)));
                if (date.startsWith(req.query("qyear") + "-")) {
                    months.merge(date.substring(5, 7), 1, Integer::sum);
                }
            }
            JsonArray list = new JsonArray();
            for (String m : months.keySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("tv_monthAttendance", m + "月 打卡" + months.get(m) + "次");
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceHistoryList", list);
            reply.add("AttendanceOtherHistoryList", otherYears(years, req.query("qyear")));
            return reply.toString();
        });
        // stype 1 leave, 2 outings, 3 overtime, 7 trips of the user; 4, 5, 6, 8 the same he is to approve. The badge counts
        // what still waits: his own applications (caseType 1, the waiting style) or his decisions (caseType 0)
        s.handle("GetHistoryList", req -> {
            int type = Integer.parseInt(req.query("stype")), t = type >= 7 ? 3 : (type - 1) % 3;
            String table = new String[] {"leaves", "overseas", "overworks", "businesstrips"}[t];
            String[] keys = new String[] {"LEAVESTARTTIME LEAVESTATE", "OVERSEASSTARTTIME OVERSEASSTATE", "SIGNINDATE APPROVESTATE",
                    "BUSINESSTRIPSTARTTIME BUSINESSTRIPSTATE"}[t].split(" ");
            boolean audit = type >= 4 && type != 7;
            TreeMap<String, int[]> months = new TreeMap<>();
            Set<Integer> years = new TreeSet<>();
            for (JsonObject row : rows(req.server, table, audit ? "APPROVALIDGROUP" : "USERID", req.query("uid"), keys[0], "")) {
                String date = s(row, keys[0]);
                years.add(Integer.parseInt(date.substring(0, 4)));
                if (date.startsWith(req.query("qyear") + "-")) {
                    int[] n = months.computeIfAbsent(date.substring(5, 7), k -> new int[2]);
                    n[0]++;
                    String waiting = row.has("NOAUDIT") ? s(row, "NOAUDIT") : s(row, "APPROVALIDGROUP");
                    n[1] += s(row, keys[1]).equals("审批中") && (!audit || LeaveHandlers.split(waiting).contains(req.query("uid"))) ? 1 : 0;
                }
            }
            JsonArray list = new JsonArray();
            for (String m : months.keySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("tv_monthAttendance", m + "月 共" + months.get(m)[0] + "条");
                row.addProperty("tv_auditCount", String.valueOf(months.get(m)[1]));
                row.addProperty("caseType", audit ? 0 : 1);
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("HistoryList", list);
            reply.add("AttendanceOtherHistoryList", otherYears(years, req.query("qyear")));
            return reply.toString();
        });
        s.handle("AttendanceOverviewCount", req -> {
            String day = req.query("nowdate") == null ? today() : req.query("nowdate");
            JsonObject reply = OaServer.ok();
            reply.addProperty("nowWeekDay", weekDay(day));
            reply.addProperty("nowDate", day.substring(0, 4) + "年" + day.substring(5, 7) + "月" + day.substring(8, 10) + "日");
            int users = req.server.table("users").size();
            reply.addProperty("headquartersCount", signedAt(req.server, day, 1).size() + "/" + users);
            reply.addProperty("NoHeadquartersCount", signedAt(req.server, day, 0).size() + "/" + users);
            reply.addProperty("noSignInCount", notSigned(req.server, day).size());
            reply.addProperty("leaveCount", on(req.server, "leaves", day).size());
            reply.addProperty("overSeasCount", on(req.server, "overseas", day).size());
            reply.addProperty("businessTripCount", on(req.server, "businesstrips", day).size());
            reply.addProperty("overWorkCount", rows(req.server, "overworks", null, null, "SIGNINDATE", day).size());
            return reply.toString();
        });
        s.handle("AttendancePlaceList", req -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : req.server.table("signInPlaces")) {
                JsonObject place = e.getAsJsonObject();
                if (type(place) == Integer.parseInt(req.query("typeId"))) {
                    JsonObject row = new JsonObject();
                    row.add("id", place.get("ID"));
                    row.add("tv_workPlace", place.get("UNITNAME"));
                    row.addProperty("tv_workPlaceCount", String.valueOf(users(atPlace(req.server, s(place, "ID"), req.query("qdate"))).size()));
                    list.add(row);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendancePlaceList", list);
            return reply.toString();
        });
        s.handle("AttendancePlaceInfoList", req -> {
            List<JsonObject> punches = atPlace(req.server, req.query("pid"), req.query("qdate"));
            JsonObject reply = OaServer.ok();
            reply.addProperty("workPlaceCount", users(punches).size());
            String[][] counters = {{"PunctualA", "1", PUNCTUAL}, {"LateA", "1", LATE}, {"LeaveEarlyA", "2", EARLY},
                    {"PunctualP", "3", PUNCTUAL}, {"LateP", "3", LATE}, {"LeaveEarlyP", "4", EARLY}};
            for (String[] counter : counters) {
                reply.addProperty("workPlace" + counter[0], filter(punches, counter[1], counter[2]).size());
            }
            JsonArray people = new JsonArray();
            for (String uid : users(punches)) {
                JsonObject person = new JsonObject();
                person.addProperty("USERID", uid);
                person.addProperty("U_CNAME", name(req.server, uid));
                people.add(person);
            }
            reply.add("workPlaceUserList", people);
            return reply.toString();
        });
        // fid 1: who has not signed in that day; else the punches of one counter (sid the punch, tid 0 punctual, 1 late, 2 early)
        s.handle("AttendancePlaceStatisticList", req -> {
            JsonArray list = new JsonArray();
            if (req.query("fid").equals("1")) {
                for (JsonObject user : notSigned(req.server, req.query("qdate"))) {
                    list.add(person(s(user, "U_CNAME"), s(user, "G_CNAME") + " 未打卡"));
                }
            } else {
                String state = new String[] {PUNCTUAL, LATE, EARLY}[Integer.parseInt(req.query("tid"))];
                for (JsonObject punch : filter(atPlace(req.server, req.query("pid"), req.query("qdate")), req.query("sid"), state)) {
                    list.add(person(name(req.server, s(punch, "USERID")), s(punch, "SIGNINDATE").substring(11) + " " + state));
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendancePlaceStatisticList", list);
            return reply.toString();
        });
        s.handle("MyattendanceInfoList", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject punch : atPlace(req.server, req.query("pid"), req.query("qdate"))) {
                if (s(punch, "USERID").equals(req.query("uid"))) {
                    JsonObject row = new JsonObject();
                    row.addProperty("tv_sginInIndex", SLOT_NAMES[index(punch)]);
                    row.addProperty("tv_sginInInfo", s(punch, "SIGNINDATE").substring(11));
                    row.addProperty("tv_sginInState", s(punch, "SIGNINSTATE"));
                    list.add(row);
                }
            }
            JsonObject reply = OaServer.ok();
            reply.add("MyAttendanceicInfoList", list);
            return reply.toString();
        });
        s.handle("AttendanceLeaveList", req -> {
            JsonArray list = new JsonArray();
            for (Away away : on(req.server, "leaves", req.query("qdate"))) {
                JsonObject row = applied(away.row, "APPLYUSERNAME", "APPLYGROUPNAME", "LEAVEREASONS", away.state);
                row.addProperty("tv_sumDay", s(away.row, "LEAVETIME") + "天");
                row.add("tv_leaveType", away.row.get("LEAVETYPE"));
                String end = s(away.row, "LEAVEENDTIME");
                row.addProperty("tv_leaveTime", s(away.row, "LEAVESTARTTIME") + " " + s(away.row, "LEAVESTARTTIMEDAY")
                        + (end.isEmpty() ? "" : " 至 " + end + " " + s(away.row, "LEAVEENDTIMEDAY")));
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceLeaveList", list);
            return reply.toString();
        });
        s.handle("AttendanceBusinesstripList", req -> {
            JsonArray list = new JsonArray();
            for (Away away : on(req.server, "businesstrips", req.query("qdate"))) {
                JsonObject row = applied(away.row, "USERNAME", "USERGROUP", "BUSINESSTRIPREASONS", away.state);
                row.addProperty("tv_sumDay", s(away.row, "BUSINESSTRIPTIME") + "天");
                row.add("tv_address", away.row.get("BUSINESSTRIPADDRESS"));
                String end = s(away.row, "EXPECTENDTIME");
                row.addProperty("tv_BusinessTripTime", s(away.row, "BUSINESSTRIPSTARTTIME") + " " + s(away.row, "BUSINESSTRIPSTARTTIMEDAY")
                        + " 至 " + (end.isEmpty() ? s(away.row, "BUSINESSTRIPSTARTTIME") : end) + " " + s(away.row, "EXPECTENDTIMEDAY"));
                row.addProperty("ISOVER", number(away.row, "ISOVER").intValue());
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceBusinessTripList", list);
            return reply.toString();
        });
        s.handle("AttendanceOverseasList", req -> {
            JsonArray list = new JsonArray();
            for (Away away : on(req.server, "overseas", req.query("qdate"))) {
                boolean over = number(away.row, "ISOVER").intValue() == 1;
                JsonObject row = applied(away.row, "APPLYUSERNAME", "APPLYGROUPNAME", "OVERSEASREASONS",
                        over && away.state.equals("审批通过") ? "已完结" : away.state);
                row.add("tv_startTime", away.row.get("OVERSEASSTARTTIME"));
                row.add("tv_overSeasAddress", away.row.get("OVERSEASADDRESS"));
                row.add("tv_overSeasExpectEndTime", away.row.get("OVERSEASEXPECTENDTIME"));
                row.addProperty("tv_overseasEndTime", s(away.row, "OVERSEASENDTIME"));
                row.addProperty("ISOVER", over ? 1 : 0);
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceOverSeasList", list);
            return reply.toString();
        });
        s.handle("GetAttendanceOverworkList", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject work : rows(req.server, "overworks", null, null, "SIGNINDATE", req.query("qdate"))) {
                JsonObject user = req.server.find("users", "USERID", s(work, "USERID"));
                JsonObject place = req.server.find("signInPlaces", "ID", s(work, "SIGNINPLACE"));
                JsonObject row = new JsonObject();
                row.addProperty("tv_userName", s(user, "U_CNAME"));
                row.addProperty("tv_userGroup", s(user, "G_CNAME"));
                row.addProperty("tv_remark", s(work, "REMARK"));
                row.addProperty("tv_unitName", s(place, "UNITNAME"));
                row.addProperty("tv_startTime", s(work, "SIGNINDATE"));
                boolean ended = !s(work, "SIGNOUTDATE").isEmpty();
                row.addProperty("OWSTATE", ended ? 1 : 0);
                if (ended) {
                    row.addProperty("tv_endTime", s(work, "SIGNOUTDATE"));
                    row.addProperty("tv_OverWorkTime", s(work, "OVERWORKTIME"));
                    row.addProperty("SignInState", s(work, "SIGNINSTATE"));
                    row.addProperty("ApproveState", s(work, "APPROVESTATE"));
                    row.addProperty("ApproveUserId", String.join(",", LeaveHandlers.split(s(work, "APPROVALIDGROUP"))));
                }
                list.add(row);
            }
            JsonObject reply = OaServer.ok();
            reply.add("AttendanceOverWorkList", list);
            return reply.toString();
        });
        s.handle("GetWorkDayInfo", req -> {
            if (req.server.find("users", "USERID", req.query("uid")) == null) {
                return OaServer.fail("没有此用户");
            }
            JsonObject row = req.server.find("workDays", "USERID", req.query("uid"));
            JsonObject reply = OaServer.ok();
            reply.addProperty("pass1", row == null ? 0 : row.get("PASS1").getAsInt());
            reply.addProperty("pass2", row == null ? 0 : row.get("PASS2").getAsInt());
            return reply.toString();
        });
        s.handle("SubmitWorkDayInfo", req -> {
            JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
            if (req.server.find("users", "USERID", req.query("uid")) == null) {
                return OaServer.fail("没有此用户");
            }
            JsonObject row = req.server.find("workDays", "USERID", req.query("uid"));
            if (row == null) {
                row = new JsonObject();
                row.addProperty("USERID", req.query("uid"));
                req.server.table("workDays").add(row);
            }
            row.add("PASS1", p.get("pass1"));
            row.add("PASS2", p.get("pass2"));
            return OaServer.ok().toString();
        });
    }

    /** One punch slot of a user's day: the punch, or the leave, trip or outing that holds it, and its state. */
    static class Slot {
        String day, state;
        int index;
        JsonObject punch;
        Away away;
    }

    /** A leave, trip or outing of a table, with the time it runs ("yyyy-MM-dd HH:mm") and its state. */
    static class Away {
        String table, start, end, state;
        JsonObject row;

        boolean holds(String time) {
            return start.compareTo(time) <= 0 && time.compareTo(end) <= 0;
        }

        boolean on(String day) {
            return start.compareTo(day + " 23:59") <= 0 && end.compareTo(day + " 00:00") > 0;
        }
    }

    static List<Away> aways(OaServer server, String table) {
        List<Away> found = new ArrayList<>();
        for (JsonElement e : server.table(table)) {
            Away away = new Away();
            away.table = table;
            away.row = e.getAsJsonObject();
            JsonObject r = away.row;
            if (table.equals("leaves")) {
                String day = s(r, "LEAVESTARTTIME"), end = s(r, "LEAVEENDTIME"), endDay = s(r, "LEAVEENDTIMEDAY");
                away.start = day + (s(r, "LEAVESTARTTIMEDAY").startsWith("下午") ? " 12:30" : " 00:00");
                away.end = end.isEmpty() ? day + (s(r, "LEAVESTARTTIMEDAY").startsWith("上午") ? " 12:30" : " 23:59")
                        : end + (endDay.startsWith("上午") ? " 00:00" : endDay.startsWith("下午") ? " 12:30" : " 23:59");
                away.state = s(r, "LEAVESTATE");
            } else if (table.equals("businesstrips")) {
                String day = s(r, "BUSINESSTRIPSTARTTIME"), end = s(r, "EXPECTENDTIME"), endTime = s(r, "EXPECTENDTIMEDAY");
                away.start = day + (s(r, "BUSINESSTRIPSTARTTIMEDAY").equals("13:00") ? " 12:30" : " 00:00");
                away.end = (end.isEmpty() ? day : end) + (endTime.equals("00:00") ? " 00:00" : endTime.equals("12:00") ? " 12:30" : " 23:59");
                away.state = s(r, "BUSINESSTRIPSTATE");
            } else {
                String expected = s(r, "OVERSEASEXPECTENDTIME");
                away.start = s(r, "OVERSEASSTARTTIME");
                away.end = number(r, "ISOVER").intValue() == 1 ? s(r, "OVERSEASENDTIME")
                        : expected.matches("\\d{4}-\\d\\d-\\d\\d .*") ? expected : away.start.substring(0, 10) + " 23:59";
                away.state = s(r, "OVERSEASSTATE");
            }
            found.add(away);
        }
        return found;
    }

    /** The day's four slots ("yyyy-MM-dd") of a user. */
    static List<Slot> day(OaServer server, JsonObject user, String day) {
        String uid = s(user, "USERID");
        List<JsonObject> punches = punches(server, uid, day);
        JsonObject place = punches.isEmpty() ? null : server.find("signInPlaces", "ID", s(punches.get(0), "SIGNINPLACE"));
        if (place == null && server.table("signInPlaces").size() > 0) {
            place = server.table("signInPlaces").get(0).getAsJsonObject();
        }
        boolean twice = outside(server, user) || s(place, "CLOCKINTIMES").equals("2");
        List<Away> aways = new ArrayList<>();
        for (String table : new String[] {"leaves", "businesstrips", "overseas"}) {
            aways.addAll(aways(server, table));
        }
        List<Slot> slots = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            Slot slot = new Slot();
            slot.day = day;
            slot.index = i;
            for (JsonObject punch : punches) {
                slot.punch = index(punch) == i ? punch : slot.punch;
            }
            if (slot.punch != null) {
                slot.state = s(slot.punch, "SIGNINSTATE");
            } else if (twice && (i == 2 || i == 3)) {
                slot.state = "无需打卡";
            } else {
                String time = day + " " + ruleTime(server, place, i);
                for (Away away : aways) {
                    if (slot.away == null && s(away.row, "USERID").equals(uid) && !away.state.equals("审批不通过") && away.holds(time)) {
                        slot.away = away;
                    }
                }
                slot.state = slot.away != null ? "" : workingDay(server, day) && day.compareTo(today()) < 0 ? ABSENT : "未打卡";
            }
            slots.add(slot);
        }
        return slots;
    }

    /** The slots of a month ("yyyy-MM") that are late (type 1), early (2) or absent (3). */
    static List<Slot> marked(OaServer server, JsonObject user, String month, int type) {
        String state = new String[] {"", LATE, EARLY, ABSENT}[type];
        List<Slot> found = new ArrayList<>();
        for (String day : days(month.substring(0, 4), month.substring(5))) {
            for (Slot slot : day(server, user, day)) {
                if (slot.state.equals(state)) {
                    found.add(slot);
                }
            }
        }
        return found;
    }

    private static String ruleTime(OaServer server, JsonObject place, int index) {
        for (JsonElement e : server.table("signInRules")) {
            JsonObject rule = e.getAsJsonObject();
            if (s(rule, "UNITID").equals(s(place, "ID")) && index(rule) == index) {
                return s(rule, "CLOCKINTIME");
            }
        }
        return "12:00:00";
    }

    /** The user's punches whose date starts with the prefix, by slot. */
    static List<JsonObject> punches(OaServer server, String uid, String prefix) {
        List<JsonObject> found = rows(server, "signInRecords", "USERID", uid, "SIGNINDATE", prefix);
        found.sort((a, b) -> index(a) - index(b));
        return found;
    }

    /** The rows whose key holds the user (USERID equal, or a list naming him; any with a null key) and whose date key starts with the prefix. */
    static List<JsonObject> rows(OaServer server, String table, String key, String uid, String dateKey, String prefix) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.table(table)) {
            JsonObject row = e.getAsJsonObject();
            boolean his = key == null || (key.equals("USERID") ? s(row, key).equals(uid) : LeaveHandlers.split(s(row, key)).contains(uid));
            if (his && s(row, dateKey).startsWith(prefix)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The applications of the user in a month that were not refused. */
    private static int granted(OaServer server, String table, String uid, String month) {
        int n = 0;
        for (Away away : aways(server, table)) {
            n += s(away.row, "USERID").equals(uid) && away.start.startsWith(month) && !away.state.equals("审批不通过") ? 1 : 0;
        }
        return n;
    }

    /** The applications of a table that run on the day, whatever their state. */
    private static List<Away> on(OaServer server, String table, String day) {
        List<Away> found = new ArrayList<>();
        for (Away away : aways(server, table)) {
            if (away.on(day)) {
                found.add(away);
            }
        }
        return found;
    }

    /** A row of the day's lists: who applied, why, the state, and the approvers: chosen, acted, passed and refused. */
    private static JsonObject applied(JsonObject r, String nameKey, String groupKey, String reasonKey, String state) {
        JsonObject row = new JsonObject();
        row.add("id", r.get("ID"));
        row.addProperty("userid", s(r, "USERID"));
        row.addProperty("tv_userName", s(r, nameKey));
        row.addProperty("tv_userGroup", s(r, groupKey));
        row.addProperty("tv_reasons", s(r, reasonKey));
        row.addProperty("tv_applyState", state);
        List<String> acted = LeaveHandlers.split(s(r, "APPROVALID"));
        String refuser = state.equals("审批不通过") && !acted.isEmpty() ? acted.remove(acted.size() - 1) : "";
        row.addProperty("approvalIDGroup", s(r, "APPROVALIDGROUP"));
        row.addProperty("approvalID", s(r, "APPROVALID"));
        row.addProperty("approvalIDPass", pipes(acted));
        row.addProperty("approvalIDNoPass", refuser.isEmpty() ? "" : "|" + refuser + "|");
        return row;
    }

    private static String pipes(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            text.append(text.length() > 0 ? "," : "").append('|').append(id).append('|');
        }
        return text.toString();
    }

    /** The punches of a place on a day. */
    private static List<JsonObject> atPlace(OaServer server, String pid, String day) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject punch : rows(server, "signInRecords", null, null, "SIGNINDATE", day)) {
            if (s(punch, "SIGNINPLACE").equals(pid)) {
                found.add(punch);
            }
        }
        found.sort((a, b) -> s(a, "SIGNINDATE").compareTo(s(b, "SIGNINDATE")));
        return found;
    }

    private static List<JsonObject> filter(List<JsonObject> punches, String index, String state) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject punch : punches) {
            if (String.valueOf(index(punch)).equals(index) && s(punch, "SIGNINSTATE").equals(state)) {
                found.add(punch);
            }
        }
        return found;
    }

    private static Set<String> users(List<JsonObject> punches) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject punch : punches) {
            ids.add(s(punch, "USERID"));
        }
        return ids;
    }

    /** Who punched on the day at places of a type. */
    private static Set<String> signedAt(OaServer server, String day, int type) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : server.table("signInPlaces")) {
            if (type(e.getAsJsonObject()) == type) {
                ids.addAll(users(atPlace(server, s(e.getAsJsonObject(), "ID"), day)));
            }
        }
        return ids;
    }

    /** The users with no punch on the day and no leave, trip or outing (not refused) running then. */
    private static List<JsonObject> notSigned(OaServer server, String day) {
        Set<String> away = users(rows(server, "signInRecords", null, null, "SIGNINDATE", day));
        for (String table : new String[] {"leaves", "businesstrips", "overseas"}) {
            for (Away a : on(server, table, day)) {
                if (!a.state.equals("审批不通过")) {
                    away.add(s(a.row, "USERID"));
                }
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.table("users")) {
            if (!away.contains(s(e.getAsJsonObject(), "USERID"))) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private static JsonObject person(String name, String info) {
        JsonObject row = new JsonObject();
        row.addProperty("tv_userName", name);
        row.addProperty("tv_sginInInfo", info);
        return row;
    }

    private static JsonArray otherYears(Set<Integer> years, String year) {
        JsonArray list = new JsonArray();
        for (int y : years) {
            if (y != Integer.parseInt(year)) {
                JsonObject row = new JsonObject();
                row.addProperty("YEAR", y);
                list.add(row);
            }
        }
        return list;
    }

    private static int type(JsonObject place) {
        return place.has("ISHEADQUARTERS") && place.get("ISHEADQUARTERS").getAsBoolean() ? 1 : 0;
    }

    /** The user works outside: his own flag, else the organisation's setting (as the sign-in data says). */
    static boolean outside(OaServer server, JsonObject user) {
        JsonObject settings = server.table("usersettings").get(0).getAsJsonObject();
        return (user != null && user.has("ISASSIGNOUTWORK") ? user : settings).get("ISASSIGNOUTWORK").getAsBoolean();
    }

    static boolean workingDay(OaServer server, String day) {
        JsonObject set = server.find("offDutyDays", "DATE", day);
        if (set != null) {
            return !set.get("ISOFFDUTYDAY").getAsBoolean();
        }
        int weekDay = calendar(day).get(Calendar.DAY_OF_WEEK);
        return weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY;
    }

    /** The days ("yyyy-MM-dd") of a month up to today. */
    static List<String> days(String year, String month) {
        List<String> days = new ArrayList<>();
        String first = month(year, month) + "-01";
        for (int d = 1; d <= calendar(first).getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            String day = first.substring(0, 8) + String.format("%02d", d);
            if (day.compareTo(today()) <= 0) {
                days.add(day);
            }
        }
        return days;
    }

    private static Calendar calendar(String day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(5, 7)) - 1, Integer.parseInt(day.substring(8, 10)));
        return c;
    }

    private static String weekDay(String day) {
        return "星期" + "日一二三四五六".charAt(calendar(day).get(Calendar.DAY_OF_WEEK) - 1);
    }

    private static String monthDay(String day) {
        return day.substring(5, 7) + "月" + day.substring(8, 10) + "日";
    }

    private static String month(String year, String month) {
        return String.format("%s-%02d", year, Integer.parseInt(month));
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static JsonObject user(Request req) {
        return req.server.find("users", "USERID", req.query("uid"));
    }

    private static String name(OaServer server, String uid) {
        return s(server.find("users", "USERID", uid), "U_CNAME");
    }

    private static int index(JsonObject row) {
        return number(row, row.has("SIGNININDEX") ? "SIGNININDEX" : "CLOCKININDEX").intValue();
    }

    private static BigDecimal number(JsonObject row, String key) {
        String value = s(row, key);
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    /** A value of a row, "" where the row or the value is missing. */
    static String s(JsonObject row, String key) {
        return row != null && row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }
}
