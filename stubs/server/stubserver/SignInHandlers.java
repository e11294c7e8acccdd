// Stand-in for the outside OA server: attendance sign-in (places, valid points, rules, punches) and the face-match path of the API server (no face service: it cannot recognise faces).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Places are kept in "signInPlaces" {ID, UNITNAME, UNITADDR, CLOCKINTIMES}, their valid points in "signInValidPoints"
 * {ID, UNITID, LAT, LNG, CREATEUSER, POINTTYPE, CELLPHONEMODEL}, their rules in "signInRules" {ID, UNITID,
 * CLOCKININDEX, CLOCKINTIME, CLOCKINTYPE}; every punch is a row of "signInRecords" (the keys of the app's record,
 * upper-cased: USERID, SIGNINDATE, SIGNINPLACE, SIGNININDEX, SIGNINSTATE, SIGNINTYPE, ...). A day is off duty as
 * "offDutyDays" says, else on Saturday and Sunday.
 */
public class SignInHandlers {

    static void register(OaServer s) {
        s.handle("DownWorkSigninData", req -> {
            Date now = new Date();
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now);
            JsonArray records = new JsonArray();
            for (JsonElement row : req.server.table("signInRecords")) {
                JsonObject punch = row.getAsJsonObject();
                if (punch.get("USERID").getAsString().equals(req.query("uid"))
                        && punch.get("SIGNINDATE").getAsString().startsWith(today)) {
                    JsonObject record = new JsonObject();
                    for (String key : new String[] {"SIGNINPLACE", "SIGNINDATE", "SIGNININDEX", "SIGNINSTATE"}) {
                        record.add(key, punch.get(key));
                    }
                    records.add(record);
                }
            }
            JsonObject day = req.server.find("offDutyDays", "DATE", today);
            Calendar c = Calendar.getInstance();
            boolean offDuty = day != null ? day.get("ISOFFDUTYDAY").getAsBoolean()
                    : c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            JsonObject settings = req.server.table("usersettings").get(0).getAsJsonObject();
            boolean assignOutWork = (user != null && user.has("ISASSIGNOUTWORK") ? user : settings)
                    .get("ISASSIGNOUTWORK").getAsBoolean();
            return OaServer.hash(true, req.server.table("signInPlaces"), req.server.table("signInValidPoints"),
                    req.server.table("signInRules"), records.size() == 0 ? "none" : records, offDuty,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now), assignOutWork);
        });
        // every record is refused when one of its punches is already stored
        s.handle("SignIn", req -> {
            JsonArray punches = JsonParser.parseString(req.field("signInParam")).getAsJsonArray();
            for (JsonElement p : punches) {
                JsonObject punch = p.getAsJsonObject();
                String day = punch.get("signInDate").getAsString().substring(0, 10);
                for (JsonElement row : req.server.table("signInRecords")) {
                    JsonObject stored = row.getAsJsonObject();
                    if (stored.get("USERID").getAsString().equals(punch.get("userId").getAsString())
                            && stored.get("SIGNINDATE").getAsString().startsWith(day)
                            && stored.get("SIGNININDEX").getAsInt() == punch.get("signInIndex").getAsInt()) {
                        return OaServer.hash(false, "今天第" + stored.get("SIGNININDEX").getAsInt() + "次打卡已经存在");
                    }
                }
            }
            for (JsonElement p : punches) {
                JsonObject row = new JsonObject();
                for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet()) {
                    row.add(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
                }
                req.server.table("signInRecords").add(row);
            }
            return OaServer.hash(true);
        });
        s.handle("AddWorkSigninValidPoint", req -> {
            JsonObject param = JsonParser.parseString(req.field("addWorkSignInValidPointParam")).getAsJsonObject();
            if (req.server.find("signInPlaces", "ID", param.get("unitId").getAsString()) == null) {
                return OaServer.hash(false, "没有此打卡地点");
            }
            JsonObject point = new JsonObject();
            point.add("ID", param.get("pointId"));
            point.add("UNITID", param.get("unitId"));
            point.add("LAT", param.get("lat"));
            point.add("LNG", param.get("lng"));
            point.add("CREATEUSER", param.get("createUser"));
            point.add("POINTTYPE", param.get("pointType"));
            point.add("CELLPHONEMODEL", param.get("cellPhoneModel"));
            req.server.table("signInValidPoints").add(point);
            return OaServer.hash(true);
        });
        s.handle("DelWorkSigninValidPoint", req -> {
            for (Iterator<JsonElement> it = req.server.table("signInValidPoints").iterator(); it.hasNext(); ) {
                if (it.next().getAsJsonObject().get("ID").getAsString().equals(req.field("deleteWorkSignInValidPointInfo"))) {
                    it.remove();
                    return OaServer.hash(true);
                }
            }
            return OaServer.hash(false, "没有此打卡点");
        });
        // the face can't be matched here: a photo sent for a known user is taken to be that user's
        s.handle("MobileClienFaceidentifyQueryMatchAjax", req -> {
            JsonObject reply = new JsonObject();
            boolean known = req.server.find("users", "USERID", req.query("uid")) != null;
            reply.addProperty("success", req.file("file") != null && known);
            if (req.file("file") == null) {
                reply.addProperty("err_msg", "没有收到人脸照片");
            } else if (!known) {
                reply.addProperty("err_msg", "没有此用户");
            }
            return reply.toString();
        });
    }
}
