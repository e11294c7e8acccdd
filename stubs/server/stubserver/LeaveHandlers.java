// Stand-in for the outside OA server: leave types and annual leave, leave applications, their audit and audit trail.
package stubserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Approvals.*;

/**
 * Leave types are the rows of "leaveTypes" {LEAVETYPE}. Each application is a row of "leaves" {APPLYUSERNAME,
 * APPLYGROUPNAME, APPLYSUBMITTIME, LEAVEREASONS, LEAVETYPE, LEAVESTARTTIME, LEAVEENDTIME ("" = one day),
 * LEAVESTARTTIMEDAY, LEAVEENDTIMEDAY, LEAVESTARTTIMEWEEKDAY, LEAVEENDTIMEWEEKDAY, LEAVETIME (days), LEAVESTATE,
 * ISASSIGNOUTWORK} with the keys of {@link Approvals}; each decision a row of "leaveAudits" keyed LEAVEID. A month is
 * the month of the leave's first day. The annual leave left is U_ANNUALLEAVE less the passed 年假 days of this year.
 */
public class LeaveHandlers {
    static final Approvals LEAVES = new Approvals("leaves", "leaveAudits", "LEAVEID", "LEAVESTATE", "LEAVESTARTTIME", "请假", true);

    static void register(OaServer s) {
        s.handle("LeavetypeList", req -> {
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            if (user == null) {
                return OaServer.fail("没有此用户");
            }
            String year = new SimpleDateFormat("yyyy").format(new Date());
            BigDecimal used = BigDecimal.ZERO, pending = BigDecimal.ZERO;
            for (JsonObject leave : LEAVES.rows(req.server, "USERID", req.query("uid"), year)) {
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
        String[][] keys = {{"LEAVEREASONS", "leavereasons"}, {"LEAVETYPE", "leavetype"},
                {"LEAVESTARTTIME", "leavestarttime"}, {"LEAVEENDTIME", "leaveendtime"},
                {"LEAVESTARTTIMEDAY", "leavestarttimeday"}, {"LEAVEENDTIMEDAY", "leaveendtimeday"},
                {"LEAVESTARTTIMEWEEKDAY", "leavestartweekday"}, {"LEAVEENDTIMEWEEKDAY", "leaveendweekday"},
                {"LEAVETIME", "leavetime"}, {"ISASSIGNOUTWORK", "isAssignOutWork"}};
        s.handle("LeaveApply", req -> LEAVES.apply(req, "LeaveParam", "ApprovalIDGroup", "APPLYUSERNAME", "APPLYGROUPNAME", keys,
                (p, leave) -> leave.addProperty("APPLYSUBMITTIME", now())));
        s.handle("LeaveList", req -> LEAVES.list(req, "USERID", "nyear", "nmonth", "LeaveList", leave -> {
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
            return row;
        }));
        s.handle("LeaveMainInfo", req -> LEAVES.counts(req, "USERID", null, LEAVES::state));
        s.handle("DownLeaveAuditList", req -> LEAVES.list(req, "APPROVALIDGROUP", "qyear", "qmonth", "MyLeaveApplicationList", leave -> leave));
        s.handle("LeaveAuditMainInfo", req -> LEAVES.counts(req, "APPROVALIDGROUP", null, LEAVES::state));
        s.handle("LeaveInfo", req -> LEAVES.info(req, req.server.find("leaves", "ID", req.query("id")), "MyLeaveInfo"));
        s.handle("LeaveApplyAudit", req -> LEAVES.audit(req, "Id", "approvalId"));
        s.handle("LeaveApplyAuditb", req -> LEAVES.audit(req, "Id", "approvalId"));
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

    private static String text(BigDecimal days) {
        return days.stripTrailingZeros().toPlainString();
    }
}
