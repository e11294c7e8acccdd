// Stand-in for the outside OA server: the directory (departments, colleagues), colleagues' reported positions and lift reports.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The directory is read from the tables "departments" and "users" (without passwords); each user's last reported
 * position is kept in "userLocations" (one row per uid), lift reports in "liftLocations".
 */
public class ContactsHandlers {

    static void register(OaServer s) {
        s.handle("DownloadGroupInfo", req -> OaServer.hash(true, req.server.table("departments")));
        s.handle("DownloadColleagueInfo", req -> {
            JsonArray colleagues = new JsonArray();
            for (JsonElement row : req.server.table("users")) {
                JsonObject colleague = row.getAsJsonObject().deepCopy();
                colleague.remove("PASSWORD");
                colleagues.add(colleague);
            }
            return OaServer.hash(true, colleagues);
        });
        s.handle("SendMyCurrentLocation", req -> {
            JsonObject position = JsonParser.parseString(req.field("myLocationParam")).getAsJsonObject();
            position.addProperty("uid", req.query("uid"));
            position.addProperty("time", now());
            JsonObject old = req.server.find("userLocations", "uid", req.query("uid"));
            if (old != null) {
                req.server.table("userLocations").remove(old);
            }
            req.server.table("userLocations").add(position);
            return OaServer.ok().toString();
        });
        s.handle("GetUserCurrentLocation", req -> {
            JsonObject position = req.server.find("userLocations", "uid", req.field("userCurrentLocationParam"));
            if (position == null) {
                return OaServer.fail("该同事还没有上报过位置");
            }
            JsonObject reply = OaServer.ok();
            for (String key : new String[] {"lat", "lng", "pname", "time"}) {
                reply.addProperty(key, position.has(key) ? position.get(key).getAsString() : "");
            }
            return reply.toString();
        });
        s.handle("SendCurrentLiftLocation", req -> {
            JsonObject lift = JsonParser.parseString(req.field("positionLiftParam")).getAsJsonObject();
            lift.addProperty("uid", req.query("uid"));
            lift.addProperty("time", now());
            req.server.table("liftLocations").add(lift);
            return OaServer.ok().toString();
        });
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
