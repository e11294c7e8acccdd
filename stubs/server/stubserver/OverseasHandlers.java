// Stand-in for the outside OA server: out-of-office applications ("overseas"), their audit and audit trail, and their finish.
package stubserver;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static stubserver.Approvals.*;

/**
 * Each application is a row of "overseas" holding the keys the app reads (ID, USERID, APPLYUSERNAME, APPLYGROUPNAME,
 * SUBMITAPPLYTIME, OVERSEASREASONS, OVERSEASSTARTTIME, OVERSEASEXPECTENDTIME, OVERSEASADDRESS, OVERSEASSUBSIDIES(INDEX),
 * OVERSEASSUBMITINLAT/INLNG/COORDINATE (the position at applying), ISOFFDUTYDAY, OVERSEASSTATE, and once finished
 * OVERSEASINLAT/INLNG/COORDINATE (the return position), OVERSEASENDTIME and OVERSEASTIME (hours out)) and the keys of
 * {@link Approvals}; each decision a row of "overseasAudits" keyed OVERSEASID. A finished application keeps the state
 * 审批通过 with ISOVER 1 (the detail pages ask for both), my list shows it as 已完结. A month is the month of the start
 * time; a day is off duty as "offDutyDays" says, else on Saturday and Sunday.
 */
public class OverseasHandlers {
    static final Approvals OUTINGS = new Approvals("overseas", "overseasAudits", "OVERSEASID", "OVERSEASSTATE",
            "OVERSEASSTARTTIME", "外出", true);

    static void register(OaServer s) {
        String[][] keys = {{"OVERSEASSTARTTIME", "overseasstarttime"}, {"OVERSEASEXPECTENDTIME", "overSeasExpectEndTime"},
                {"OVERSEASREASONS", "overseasreasons"}, {"OVERSEASADDRESS", "overseasaddress"},
                {"OVERSEASSUBSIDIESINDEX", "overseassubsidiesindex"}, {"OVERSEASSUBSIDIES", "overseassubsidies"},
                {"OVERSEASSUBMITINLAT", "overseassubmitinlat"}, {"OVERSEASSUBMITINLNG", "overseassubmitinLng"},
                {"OVERSEASSUBMITCOORDINATE", "overseassubmitcoordinate"}, {"ISASSIGNOUTWORK", "isAssignOutWork"}};
        s.handle("OverseasApplyAdd", req -> OUTINGS.apply(req, "overSeasParam", "approvalIDGroup", "APPLYUSERNAME", "APPLYGROUPNAME", keys, (p, out) -> {
            out.addProperty("SUBMITAPPLYTIME", now());
            out.addProperty("ISOFFDUTYDAY", offDuty(req.server, text(p, "overseasstarttime")) ? "1" : "0");
            for (String key : new String[] {"OVERSEASENDTIME", "OVERSEASINLAT", "OVERSEASINLNG", "OVERSEASCOORDINATE"}) {
                out.addProperty(key, "");
            }
            out.addProperty("OVERSEASTIME", "0");
        }));
        s.handle("OverseasList", req -> OUTINGS.list(req, "USERID", "nyear", "nmonth", "OverSeasList", out -> {
            JsonObject row = new JsonObject();
            row.add("id", out.get("ID"));
            row.addProperty("tv_smonthday", out.get("OVERSEASSTARTTIME").getAsString() + " 至 " + out.get("OVERSEASEXPECTENDTIME").getAsString());
            row.addProperty("tv_sapprovestate", myState(out));
            row.add("tv_overseasaddress", out.get("OVERSEASADDRESS"));
            row.add("tv_reasons", out.get("OVERSEASREASONS"));
            row.addProperty("tv_submitDate", out.get("SUBMITAPPLYTIME").getAsString().substring(0, 10));
            row.add("ISOVER", out.get("ISOVER"));
            return row;
        }));
        // mine counted as my list shows them (Apply = finished); the approver's by OVERSEASSTATE, where Apply stays 0
        // and the app adds the ones he passed that still wait for others (我已审批)
        s.handle("OverseasMainInfo", req -> OUTINGS.counts(req, "USERID", "Apply", OverseasHandlers::myState));
        s.handle("DownOverSeasAuditList", req -> OUTINGS.list(req, "APPROVALIDGROUP", "qyear", "qmonth", "MyOverSeasApplicationList", out -> out));
        s.handle("OverseasAuditMainInfo", req -> OUTINGS.counts(req, "APPROVALIDGROUP", "Apply", OUTINGS::state));
        s.handle("OverseasInfo", req -> OUTINGS.info(req,
                req.server.find("overseas", "ID", req.query("id") != null ? req.query("id") : req.query("osid")), "MyOverSeasInfo"));
        s.handle("OverSeasApplyAudit", req -> OUTINGS.audit(req, "Id", "approveUserId"));
        s.handle("OverseasApplySubmit", req -> OUTINGS.end(req, "overSeasParam", (p, out) -> {
            Date end = new Date();
            long minutes = (end.getTime() - parse(out.get("OVERSEASSTARTTIME").getAsString()).getTime()) / 60000;
            out.addProperty("OVERSEASINLAT", text(p, "overseasinlat"));
            out.addProperty("OVERSEASINLNG", text(p, "overseasinlng"));
            out.addProperty("OVERSEASCOORDINATE", text(p, "overseascoordinate"));
            out.addProperty("OVERSEASENDTIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
            out.addProperty("OVERSEASTIME", BigDecimal.valueOf(Math.max(minutes, 0)).divide(BigDecimal.valueOf(60), 1, RoundingMode.HALF_UP).toPlainString());
        }));
    }

    private static String myState(JsonObject out) {
        return out.get("ISOVER").getAsInt() == 1 ? OVER : OUTINGS.state(out);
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
}
