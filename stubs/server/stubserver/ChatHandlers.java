// Stand-in for the outside translation services the chat uses (the OA API's translate path and Baidu Translate): no translation is possible here, a text comes back marked with the language asked for.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Every request is kept in table "translations" ({"q","to"}). The "translation" of q into to is "[to] q".
 * MobileClientTransAjax is the OA API's path (fields q and to, the language's name); BaiduTrans answers what
 * Baidu Translate's /api/trans/vip/translate would (fields q, from, to, appid, salt, sign), reached by pointing
 * TransApi.TRANS_API_HOST at /MobileClientAjaxServices/BaiduTransHandler.ashx?key=....
 */
public class ChatHandlers {

    static void register(OaServer s) {
        s.handle("MobileClientTransAjax", req -> {
            String translated = translate(req);
            if (translated == null) {
                JsonObject reply = new JsonObject();
                reply.addProperty("success", false);
                return reply.toString();
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("success", true);
            reply.addProperty("result", translated);
            reply.addProperty("translation", translated);
            return reply.toString();
        });
        s.handle("BaiduTrans", req -> {
            String translated = translate(req);
            JsonObject item = new JsonObject();
            item.addProperty("src", req.field("q"));
            item.addProperty("dst", translated);
            JsonArray result = new JsonArray();
            result.add(item);
            JsonObject reply = new JsonObject();
            reply.add("trans_result", result);
            return reply.toString();
        });
    }

    private static String translate(Request req) {
        String q = req.field("q");
        String to = req.field("to");
        if (q == null || to == null || q.isEmpty()) {
            return null;
        }
        JsonObject row = new JsonObject();
        row.addProperty("q", q);
        row.addProperty("to", to);
        req.server.table("translations").add(row);
        return "[" + to + "] " + q;
    }
}
