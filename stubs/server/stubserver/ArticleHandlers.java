// Stand-in for the outside OA server: articles and news (unit news, industry news, learning materials), their read states, favourites, comments and attachments.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Each article is a row of "articles" {ID, TYPE (0 unit news, 1 industry news, 2 learning materials), TITLE, CONTENT (HTML),
 * USERID (publisher), TIME, IMGURL ("" = none), TODO (pipe-list "|3|,|8|" of the users who have not read it, the home
 * badge), SOURCEID (learning materials converted from a news article)}; no call of the app adds one: seeded only.
 * Favourites: "articleFavorites" {ARTICLEID, USERID}; comments: "articleComments" {ID, ARTICLEID, USERID, TIME, CONTENT};
 * attachments: "articleFiles", rows in the form the app reads plus ARTICLEID (seeded only). Lists are newest first.
 * Every call is server_article_handler?uid&amp;kind with the JSON field ArticleParam.
 */
public class ArticleHandlers {

    static void register(OaServer s) {
        s.handle("Article", ArticleHandlers::article);
    }

    private static String article(Request req) {
        OaServer server = req.server;
        String uid = req.query("uid");
        JsonObject p = JsonParser.parseString(req.field("ArticleParam")).getAsJsonObject();
        String kind = req.query("kind");
        JsonObject reply = OaServer.ok();
        if (kind.equals("list") || kind.equals("MyFavoritesList") || kind.equals("AllReadState")) {
            int type = p.get("type").getAsInt();
            if (kind.equals("AllReadState")) {
                for (JsonObject a : select(server, uid, type, true, "", false)) {
                    read(a, uid);
                }
                return reply.toString();
            }
            List<JsonObject> rows = select(server, uid, type, p.get("onlyShowUnRead").getAsBoolean(),
                    p.get("condition").getAsString(), kind.equals("MyFavoritesList"));
            int size = p.get("pageSize").getAsInt();
            int from = (p.get("pageIndex").getAsInt() - 1) * size;
            JsonArray items = new JsonArray();
            for (int i = Math.max(from, 0); i < Math.min(rows.size(), from + size); i++) {
                items.add(item(server, rows.get(i), uid));
            }
            reply.add("ArticleList", items);
            reply.addProperty("UnreadCount", select(server, uid, type, true, "", false).size());
            return reply.toString();
        }
        JsonObject a = server.find("articles", "ID", p.get("ArticleID").getAsString());
        if (a == null) {
            return OaServer.fail("文章不存在");
        }
        String id = a.get("ID").getAsString();
        switch (kind) {
            case "detail": {
                JsonObject detail = item(server, a, uid);
                detail.add("Content", a.get("CONTENT"));
                reply.add("ArticleDetail", detail);
                reply.addProperty("IsAddToFavorites", favorite(server, id, uid) != null);
                reply.addProperty("Count", comments(server, id).size());
                break;
            }
            case "update":
                read(a, uid);
                break;
            case "attach": {
                JsonArray files = new JsonArray();
                for (JsonElement file : server.table("articleFiles")) {
                    if (file.getAsJsonObject().get("ARTICLEID").getAsString().equals(id)) {
                        files.add(file);
                    }
                }
                reply.add("AttachList", files);
                break;
            }
            case "comments": {
                List<JsonObject> rows = comments(server, id);
                int size = p.get("pageSize").getAsInt();
                int from = (p.get("pageIndex").getAsInt() - 1) * size;
                JsonArray list = new JsonArray();
                for (int i = Math.max(from, 0); i < Math.min(rows.size(), from + size); i++) {
                    JsonObject c = new JsonObject();
                    c.addProperty("UserName", name(server, rows.get(i).get("USERID").getAsString()));
                    c.add("AddTime", rows.get(i).get("TIME"));
                    c.add("Content", rows.get(i).get("CONTENT"));
                    list.add(c);
                }
                reply.add("CommentList", list);
                reply.addProperty("Count", rows.size());
                break;
            }
            case "AddComments": {
                JsonObject c = new JsonObject();
                c.addProperty("ID", nextId(server.table("articleComments")));
                c.addProperty("ARTICLEID", id);
                c.addProperty("USERID", uid);
                c.addProperty("TIME", now());
                c.add("CONTENT", p.get("Comment"));
                server.table("articleComments").add(c);
                break;
            }
            case "ConvertToLearningMaterials": {
                // a learning material, or a news article already converted, is not converted again
                boolean convert = a.get("TYPE").getAsInt() != 2 && server.find("articles", "SOURCEID", id) == null;
                if (convert) {
                    JsonObject m = a.deepCopy();
                    m.addProperty("ID", nextId(server.table("articles")));
                    m.addProperty("TYPE", 2);
                    m.addProperty("TIME", now());
                    m.addProperty("SOURCEID", id);
                    StringBuilder todo = new StringBuilder();
                    for (JsonElement user : server.table("users")) {
                        String u = user.getAsJsonObject().get("USERID").getAsString();
                        if (!u.equals(uid)) {
                            todo.append(todo.length() > 0 ? "," : "").append("|").append(u).append("|");
                        }
                    }
                    m.addProperty("TODO", todo.toString());
                    server.table("articles").add(m);
                }
                reply.addProperty("ConvertResult", convert);
                break;
            }
            case "Add2MyFavorite":
                if (favorite(server, id, uid) == null) {
                    JsonObject f = new JsonObject();
                    f.addProperty("ARTICLEID", id);
                    f.addProperty("USERID", uid);
                    server.table("articleFavorites").add(f);
                }
                break;
            case "DeleteFromMyFavorite":
                server.table("articleFavorites").remove(favorite(server, id, uid));
                break;
            default:
                return OaServer.fail("未知操作");
        }
        return reply.toString();
    }

    /** The articles of the type, newest first, filtered. */
    private static List<JsonObject> select(OaServer server, String uid, int type, boolean unreadOnly, String condition,
            boolean favoritesOnly) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("articles")) {
            JsonObject a = row.getAsJsonObject();
            if (a.get("TYPE").getAsInt() == type && !(unreadOnly && !unread(a, uid))
                    && a.get("TITLE").getAsString().contains(condition)
                    && !(favoritesOnly && favorite(server, a.get("ID").getAsString(), uid) == null)) {
                rows.add(a);
            }
        }
        rows.sort(Comparator.comparing((JsonObject a) -> a.get("TIME").getAsString()).reversed());
        return rows;
    }

    /** One row of ArticleList. */
    private static JsonObject item(OaServer server, JsonObject a, String uid) {
        JsonObject item = new JsonObject();
        String time = a.get("TIME").getAsString();
        item.add("ID", a.get("ID"));
        item.add("Title", a.get("TITLE"));
        item.addProperty("AddUserName", name(server, a.get("USERID").getAsString()));
        item.addProperty("ShowTime", time.substring(0, 16));
        item.addProperty("UpdateTime", time);
        item.addProperty("ReadState", unread(a, uid) ? 0 : 1);
        item.addProperty("IsAddToFavorites", favorite(server, a.get("ID").getAsString(), uid) != null);
        item.add("ImgUrl", a.get("IMGURL"));
        return item;
    }

    /** The comments of the article, newest first. */
    private static List<JsonObject> comments(OaServer server, String id) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : server.table("articleComments")) {
            if (row.getAsJsonObject().get("ARTICLEID").getAsString().equals(id)) {
                rows.add(0, row.getAsJsonObject());
            }
        }
        return rows;
    }

    private static JsonObject favorite(OaServer server, String id, String uid) {
        for (JsonElement row : server.table("articleFavorites")) {
            JsonObject f = row.getAsJsonObject();
            if (f.get("ARTICLEID").getAsString().equals(id) && f.get("USERID").getAsString().equals(uid)) {
                return f;
            }
        }
        return null;
    }

    private static boolean unread(JsonObject a, String uid) {
        return a.get("TODO").getAsString().contains("|" + uid + "|");
    }

    private static void read(JsonObject a, String uid) {
        a.addProperty("TODO", a.get("TODO").getAsString().replace("|" + uid + "|", ""));
    }

    private static String name(OaServer server, String uid) {
        JsonObject user = server.find("users", "USERID", uid);
        return user == null ? "" : user.get("U_CNAME").getAsString();
    }

    private static int nextId(JsonArray table) {
        int id = 0;
        for (JsonElement row : table) {
            id = Math.max(id, row.getAsJsonObject().get("ID").getAsInt());
        }
        return id + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
