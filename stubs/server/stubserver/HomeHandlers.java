// Stand-in for the outside OA server: the main frame and home page: new version check, banner sync state, module counts.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Versions: table "versions" ({"VERNAME","VERINFO","FILE"}, newest last), the apk served from /MobileUpload/Apk/FILE.
 * Counts: a row of an area's table is an open item of user u while its "TODO" (pipe-list "|3|,|14|" of the users who
 * still have to act on it or read it) holds |u|; in the attendance tables the rows u applied for (USERID u) count in
 * u's own modules, the others in u's audit modules. Replies {"Nums":[...]} list the counts in the app's module order.
 */
public class HomeHandlers {
    // work modules 1..4
    static final String[] WORK_TABLES = {"workplans", "announces", "workaudits", "schedules"};
    // attendance modules 1..9 (7 unused): table, and whether u's own applications or the others' count
    static final String[] ATTENDANCE_TABLES = {"overworks", "overseas", "leaves", "overworks", "overseas", "leaves", null,
            "businesstrips", "businesstrips"};
    static final boolean[] ATTENDANCE_MINE = {false, false, false, true, true, true, false, true, false};

    static void register(OaServer s) {
        s.handle("CheckNewVersion", req -> {
            JsonArray versions = req.server.table("versions");
            JsonObject reply = OaServer.ok();
            JsonObject newest = versions.size() == 0 ? null : versions.get(versions.size() - 1).getAsJsonObject();
            boolean hasNewVer = newest != null
                    && compareVersions(newest.get("VERNAME").getAsString(), req.field("currentVersion")) > 0;
            reply.addProperty("HasNewVer", hasNewVer);
            if (hasNewVer) {
                reply.add("NewVerName", newest.get("VERNAME"));
                reply.add("NewVerInfo", newest.get("VERINFO"));
                reply.addProperty("NewVerUrl", req.server.root() + "/MobileUpload/Apk/" + newest.get("FILE").getAsString());
            }
            return reply.toString();
        });
        s.handle("UpdateSyncBannerState", req -> {
            JsonObject user = req.server.find("users", "USERID", req.query("uid"));
            if (user == null || !"IWantToSyncBannerState".equals(req.field("SyncBannerState"))) {
                return OaServer.fail("没有此用户");
            }
            user.addProperty("SYNCBANNERSTATE", 1);
            return OaServer.ok().toString();
        });
        s.handle("WorkNotDoneCount", req -> nums(workNums(req.server, req.query("uid"))));
        s.handle("AttandenceNotDoneCount", req -> nums(attendanceNums(req.server, req.query("uid"))));
        // home modules: 1 announcements, 2 work plans, 3 work audits, 4 schedules, 5 chat (counted by the app), 6 attendance, 7 articles
        s.handle("WorkHomePageNum", req -> {
            String uid = req.query("uid");
            int[] work = workNums(req.server, uid);
            int attendance = 0;
            for (int n : attendanceNums(req.server, uid)) {
                attendance += n;
            }
            return nums(new int[] {work[1], work[0], work[2], work[3], 0, attendance, count(req.server, "articles", uid, null)});
        });
    }

    static int[] workNums(OaServer server, String uid) {
        int[] nums = new int[WORK_TABLES.length];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = count(server, WORK_TABLES[i], uid, null);
        }
        return nums;
    }

    static int[] attendanceNums(OaServer server, String uid) {
        int[] nums = new int[ATTENDANCE_TABLES.length];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = ATTENDANCE_TABLES[i] == null ? 0 : count(server, ATTENDANCE_TABLES[i], uid, ATTENDANCE_MINE[i]);
        }
        return nums;
    }

    /** Rows whose TODO holds |uid|; mine = true only u's own applications, false only the others', null all. */
    static int count(OaServer server, String table, String uid, Boolean mine) {
        int n = 0;
        for (JsonElement e : server.table(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.has("TODO") && row.get("TODO").getAsString().contains("|" + uid + "|")
                    && (mine == null || mine == (row.has("USERID") && row.get("USERID").getAsString().equals(uid)))) {
                n++;
            }
        }
        return n;
    }

    static String nums(int[] nums) {
        JsonArray list = new JsonArray();
        for (int n : nums) {
            list.add(n);
        }
        JsonObject reply = OaServer.ok();
        reply.add("Nums", list);
        return reply.toString();
    }

    /** Dotted version numbers compared part by part. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }
}
