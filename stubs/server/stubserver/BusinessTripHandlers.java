// Stand-in for the outside OA server: business trip applications, their audit and audit trail, and the end of a trip.
package stubserver;

import com.google.gson.JsonObject;

import static stubserver.Approvals.*;

/**
 * Each application is a row of "businesstrips" holding the keys the app reads (ID, USERID, USERNAME, USERPOSITION,
 * USERGROUP, BUSINESSTRIPSTATE, BUSINESSTRIPADDRESS, ..., and once ended BUSINESSTRIPINLAT/INLNG/COORDINATE,
 * BUSINESSTRIPENDTIME, ADVANCETIME, ADVANCEEXPECTENDTIME) and the keys of {@link Approvals}; each decision a row of
 * "businesstripAudits" keyed TRIPID. An ended trip has the state 已完结. A month is the month of the trip's first day.
 */
public class BusinessTripHandlers {
    static final Approvals TRIPS = new Approvals("businesstrips", "businesstripAudits", "TRIPID", "BUSINESSTRIPSTATE",
            "BUSINESSTRIPSTARTTIME", "出差", true);

    static void register(OaServer s) {
        String[][] keys = {{"USERPOSITION", "UserPosition"}, {"BUSINESSTRIPADDRESS", "BusinessTripAddress"},
                {"BUSINESSTRIPREASONS", "BusinessTripReasons"}, {"BUSINESSTRIPDISTANCETYPE", "BusinessTripDistanceType"},
                {"TRIPMODE", "TripMode"}, {"BUSINESSTRIPSTARTTIME", "BusinessTripStartTime"},
                {"BUSINESSTRIPSTARTTIMEDAY", "BusinessTripStartTimeDay"}, {"BUSINESSTRIPSTARTTIMEWEEKDAY", "BusinessTripStartTimeWeekDay"},
                {"EXPECTENDTIME", "ExpectEndTime"}, {"EXPECTENDTIMEDAY", "ExpectEndTimeDay"},
                {"EXPECTENDTIMEWEEKDAY", "ExpectEndTimeWeekDay"}, {"BUSINESSTRIPTIME", "BusinessTripTime"},
                {"SUBMITINLAT", "SubmitInLat"}, {"SUBMITINLNG", "SubmitInLng"}, {"SUBMITCOORDINATE", "SubmitCoordinate"},
                {"ISASSIGNOUTWORK", "isAssignOutWork"}};
        s.handle("MybusinesstripApply", req -> TRIPS.apply(req, "BusinessTripParam", "ApprovalIDGroup", "USERNAME", "USERGROUP", keys, (p, trip) -> {
            String[] start = text(p, "BusinessTripStartTime").split("-");
            trip.addProperty("BUSINESSTRIPMONTH", Integer.parseInt(start[1]));
            trip.addProperty("BUSINESSTRIPDAY", Integer.parseInt(start[2]));
            trip.addProperty("APPLYSUBMITTIME", now());
        }));
        s.handle("MybusinesstripList", req -> TRIPS.list(req, "USERID", "nyear", "nmonth", "BusinessTripList", trip -> {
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
            return row;
        }));
        s.handle("MybusinesstripListCount", req -> TRIPS.counts(req, "USERID", "IsOver", TRIPS::state));
        s.handle("MybusinesstripAuditList", req -> TRIPS.list(req, "APPROVALIDGROUP", "qyear", "qmonth", "MyBusinessTripApplicationList", trip -> trip));
        s.handle("MybusinesstripAuditListCount", req -> TRIPS.counts(req, "APPROVALIDGROUP", "IsOver", TRIPS::state));
        s.handle("MybusinesstripInfo", req -> TRIPS.info(req, req.server.find("businesstrips", "ID", req.query("id")), "MyBusinessTripInfo"));
        s.handle("MybusinesstripAudit", req -> TRIPS.audit(req, "ID", "approveUserId"));
        s.handle("MybusinesstripEnd", req -> TRIPS.end(req, "bsinessTripParam", (p, trip) -> {
            trip.addProperty("BUSINESSTRIPINLAT", text(p, "inlat"));
            trip.addProperty("BUSINESSTRIPINLNG", text(p, "inlng"));
            trip.addProperty("BUSINESSTRIPCOORDINATE", text(p, "coordinate"));
            trip.addProperty("ADVANCETIME", text(p, "AdvanceTime"));
            trip.addProperty("ADVANCEEXPECTENDTIME", text(p, "AdvanceExpectEndTime"));
            trip.addProperty("BUSINESSTRIPENDTIME", now());
            trip.addProperty("BUSINESSTRIPSTATE", OVER);
        }));
    }
}
