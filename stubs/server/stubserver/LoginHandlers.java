// Stand-in for the outside OA server: login by name and password or DingTalk authCode (the web login page), and the face-login path of the API server (no face service: it cannot recognise faces).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A login binds the device it comes from to the user (U_DEVICEID) when none is bound yet. The login record
 * is the "usersettings" defaults, then the user's row, then the ids the app derives its chat and map
 * addresses from; the page saves it through ConfigHelper.setLastLoginUser.
 */
public class LoginHandlers {

    static void register(OaServer s) {
        s.handle("UserLogin", req -> {
            // a DingTalk authCode is taken to be that of the user bound to the sending device, as the face is
            String authCode = req.field("authCode");
            JsonObject user = authCode != null ? req.server.find("users", "U_DEVICEID", req.query("deviceid"))
                    : req.server.find("users", "U_LOGINNAME", req.field("loginName"));
            if (user == null || authCode == null && !user.get("PASSWORD").getAsString().equals(req.field("password"))) {
                return OaServer.fail("用户名或密码错误");
            }
            if (!user.has("U_DEVICEID") || user.get("U_DEVICEID").getAsString().isEmpty()) {
                user.addProperty("U_DEVICEID", req.query("deviceid"));
            }
            JsonObject reply = OaServer.ok();
            reply.add("UserInfo", record(req.server, user));
            return reply.toString();
        });
        // the face can't be matched here: the face is taken to be that of the user bound to the sending device
        s.handle("MobileClienFaceidentifyAjax", req -> {
            JsonObject reply = new JsonObject();
            JsonObject user = req.server.find("users", "U_DEVICEID", req.query("deviceid"));
            reply.addProperty("success", req.file("file") != null && user != null);
            if (req.file("file") == null) {
                reply.addProperty("err_msg", "没有收到人脸照片");
            } else if (user == null) {
                reply.addProperty("err_msg", "本设备没有绑定用户，请先用密码登录");
            } else {
                reply.addProperty("result", record(req.server, user).toString());
            }
            return reply.toString();
        });
    }

    static JsonObject record(OaServer server, JsonObject user) {
        JsonObject record = new JsonObject();
        for (JsonElement defaults : server.table("usersettings")) {
            for (Map.Entry<String, JsonElement> e : defaults.getAsJsonObject().entrySet()) {
                record.add(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> e : user.entrySet()) {
            record.add(e.getKey(), e.getValue());
        }
        record.remove("PASSWORD");
        record.add("DEVICEID", user.get("U_DEVICEID"));
        record.add("NOTIFYID", user.get("USERID"));
        record.addProperty("MAPUSERID", user.get("USERID").getAsString());
        record.addProperty("MAPDEPID", user.get("U_GROUPID").getAsString());
        record.add("GROUPNOTIFYID", server.find("departments", "GROUPID", user.get("U_GROUPID")).get("NOTIFYID"));
        return record;
    }
}
