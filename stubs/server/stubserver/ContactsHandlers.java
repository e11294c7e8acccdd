// Stand-in for the outside OA server: the directory (departments, colleagues), colleagues' reported positions and lift reports, the user's own profile (head picture, password, device binding), custom groups, complaints and SMS counts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/**
 * The directory is read from the tables "departments" and "users" (without passwords); each user's last reported
 * position is kept in "userLocations" (one row per uid), lift reports in "liftLocations". Custom groups are rows of
 * "customGroups" ({ID, GROUPNAME, MANAGERUSERID, MANAGERUSERNAME, CREATETIME, NOTIFYID}) and "customGroupPeople"
 * ({USERID, GROUPID, JOINTIME}), as MessageHandlers hands them down; complaints go to "complaints".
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
        s.handle("UploadHeadPic", req -> {
            Request.Upload head = req.file("file");
            if (head == null) {
                return OaServer.hash(false, "没有收到头像");
            }
            Path file = req.server.files().resolve(OaServer.HEAD_PATH.substring(1) + req.query("uid") + ".jpg");
            Files.createDirectories(file.getParent());
            Files.write(file, head.data);
            return OaServer.hash(true, req.server.root() + OaServer.HEAD_PATH + req.query("uid") + ".jpg");
        });
        s.handle("ChangePassword", req -> {
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            String password = req.field("IWantToChangeMyPassword");
            if (user == null || password == null || password.isEmpty()) {
                return OaServer.fail("密码修改失败");
            }
            user.addProperty("PASSWORD", password);
            return OaServer.ok().toString();
        });
        // uid is the colleague whose device is unbound: the next login binds the device it comes from
        s.handle("DisBindUser", req -> {
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            if (user == null) {
                return OaServer.fail("没有该用户");
            }
            user.addProperty("U_DEVICEID", "");
            return OaServer.ok().toString();
        });
        s.handle("UploadNewCustomGroup", req -> {
            String[] param = req.field("newCustomGroupParam").split("#");
            if (param.length < 3 || param[0].isEmpty()) {
                return OaServer.hash(false, "请输入群组名称和成员");
            }
            int notifyId = MessageHandlers.TEAM_START_ID;
            for (JsonElement g : req.server.table("customGroups")) {
                notifyId = Math.max(notifyId, g.getAsJsonObject().get("NOTIFYID").getAsInt());
            }
            JsonObject group = new JsonObject();
            group.addProperty("ID", UUID.randomUUID().toString());
            group.addProperty("GROUPNAME", param[0]);
            group.addProperty("MANAGERUSERID", Integer.parseInt(req.query("uid")));
            group.addProperty("MANAGERUSERNAME", param[1]);
            group.addProperty("CREATETIME", now());
            group.addProperty("NOTIFYID", notifyId + 1);
            req.server.table("customGroups").add(group);
            addMembers(req.server, group.get("ID").getAsString(), req.query("uid") + "," + param[2]);
            return OaServer.hash(true, group.get("ID").getAsString(), group.get("CREATETIME").getAsString(), notifyId + 1);
        });
        // groupId#true: the manager dismisses the group; groupId#false: the user leaves it
        s.handle("DelCustomGroup", req -> {
            String[] param = req.field("delCustomGroupParam").split("#");
            JsonObject group = req.server.find("customGroups", "ID", param[0]);
            if (group == null) {
                return OaServer.hash(false, "群组不存在");
            }
            boolean dismiss = Boolean.parseBoolean(param[1]);
            if (dismiss && !group.get("MANAGERUSERID").getAsString().equals(req.query("uid"))) {
                return OaServer.hash(false, "只有创建人可以解散群组");
            }
            if (dismiss) {
                req.server.table("customGroups").remove(group);
            }
            removeMembers(req.server, param[0], dismiss ? null : req.query("uid"));
            return OaServer.hash(true, param[0]);
        });
        s.handle("UpdateCustomGroupName", req -> {
            String[] param = req.field("updateCustomGroupParam").split("#");
            JsonObject group = req.server.find("customGroups", "ID", param[1]);
            if (group == null) {
                return OaServer.hash(false, "群组不存在");
            }
            group.addProperty("GROUPNAME", param[0]);
            return OaServer.hash(true, param[0]);
        });
        s.handle("AddCustomGroupPerson", req -> {
            String[] param = req.field("addCustomGroupPersonParam").split("#");
            if (req.server.find("customGroups", "ID", param[0]) == null) {
                return OaServer.hash(false, "群组不存在");
            }
            addMembers(req.server, param[0], param[1]);
            return OaServer.hash(true, param[1]);
        });
        s.handle("RemoveCustomGroupPerson", req -> {
            String[] param = req.field("removeCustomGroupPersonParam").split("#");
            if (req.server.find("customGroups", "ID", param[0]) == null) {
                return OaServer.hash(false, "群组不存在");
            }
            removeMembers(req.server, param[0], param[1]);
            return OaServer.hash(true, param[1]);
        });
        s.handle("SubmitComplaint", req -> {
            JsonObject complaint = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
            if (req.server.find("users", "USERID", complaint.get("toUserId").getAsString()) == null) {
                return OaServer.fail("举报对象不存在");
            }
            complaint.addProperty("fromUserId", req.query("uid"));
            complaint.addProperty("time", now());
            req.server.table("complaints").add(complaint);
            return OaServer.ok().toString();
        });
        // the chat messages also sent as SMS (MessageHandlers' smsMessages): sent by the user, and sent to the user
        s.handle("SmsCount", req -> {
            String uid = req.query("userid");
            int sent = 0;
            int received = 0;
            for (JsonElement row : req.server.table("smsMessages")) {
                JsonObject msg = row.getAsJsonObject();
                if (msg.get("UserId").getAsString().equals(uid)) {
                    sent++;
                } else if (MessageHandlers.recipients(req.server, msg.get("SendToUserId").getAsString()).contains(uid)) {
                    received++;
                }
            }
            JsonObject reply = OaServer.ok();
            reply.addProperty("SendCount", sent);
            reply.addProperty("RecCount", received);
            return reply.toString();
        });
    }

    /** Adds the comma list of user ids to the group, each once. */
    private static void addMembers(OaServer server, String groupId, String userIds) {
        for (String userId : userIds.split(",")) {
            boolean member = false;
            for (JsonElement row : server.table("customGroupPeople")) {
                JsonObject person = row.getAsJsonObject();
                member |= person.get("GROUPID").getAsString().equals(groupId) && person.get("USERID").getAsString().equals(userId);
            }
            if (!member) {
                JsonObject person = new JsonObject();
                person.addProperty("USERID", Integer.parseInt(userId));
                person.addProperty("GROUPID", groupId);
                person.addProperty("JOINTIME", now());
                server.table("customGroupPeople").add(person);
            }
        }
    }

    /** Removes the user (null: everyone) from the group. */
    private static void removeMembers(OaServer server, String groupId, String userId) {
        for (Iterator<JsonElement> it = server.table("customGroupPeople").iterator(); it.hasNext(); ) {
            JsonObject person = it.next().getAsJsonObject();
            if (person.get("GROUPID").getAsString().equals(groupId)
                    && (userId == null || person.get("USERID").getAsString().equals(userId))) {
                it.remove();
            }
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
