// Stand-in for the Beidou box's web service (MainApp.server_url): the family and teammate lists and the name of each box.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * getFamily.do / getPartner.do answer the list stored for a box and its card (query boxSerialNumber, cardNumber);
 * updateFamily.do / updatePartner.do replace that list with the one of their JSON body. getBox.do registers a box
 * on its first call and answers its record, updateBox.do renames a registered box (form fields). Every reply is
 * {"status":"OK"|..., "message", "result"}, as the app's FamilyResult / PartnerResult read it.
 */
public class BeidouHandlers {

    static void register(OaServer s) {
        s.handle("getFamily.do", req -> list(req, "family"));
        s.handle("getPartner.do", req -> list(req, "partner"));
        s.handle("updateFamily.do", req -> update(req, "family", "familyDtos"));
        s.handle("updatePartner.do", req -> update(req, "partner", "partnerDtos"));
        s.handle("getBox.do", BeidouHandlers::getBox);
        s.handle("updateBox.do", BeidouHandlers::updateBox);
    }

    private static String reply(String status, String message, JsonElement result) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.add("result", result);
        return reply.toString();
    }

    /** The app sends "null" for an id the box has not reported yet. */
    private static boolean missing(String id) {
        return id == null || id.isEmpty() || "null".equals(id);
    }

    /** The row of the box and card in the table, created with an empty list when absent. */
    private static JsonObject row(Request req, String table, String box, String card) {
        for (JsonElement e : req.server.table(table)) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("boxSerialNumber").getAsString().equals(box) && row.get("cardNumber").getAsString().equals(card)) {
                return row;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("boxSerialNumber", box);
        row.addProperty("cardNumber", card);
        row.add("list", new JsonArray());
        req.server.table(table).add(row);
        return row;
    }

    private static String list(Request req, String table) {
        String box = req.query("boxSerialNumber");
        String card = req.query("cardNumber");
        if (missing(box) || missing(card)) {
            return reply("BAD_REQUEST", "盒子编号或卡号为空", null);
        }
        return reply("OK", "", row(req, table, box, card).get("list"));
    }

    private static String update(Request req, String table, String listKey) {
        JsonObject body = JsonParser.parseString(req.body()).getAsJsonObject();
        String box = body.has("boxSerialNumber") ? body.get("boxSerialNumber").getAsString() : null;
        String card = body.has("cardNumber") ? body.get("cardNumber").getAsString() : null;
        if (missing(box) || missing(card)) {
            return reply("BAD_REQUEST", "盒子编号或卡号为空", null);
        }
        row(req, table, box, card).add("list", body.getAsJsonArray(listKey));
        return reply("OK", "", null);
    }

    private static String getBox(Request req) {
        String box = req.field("boxSerialNumber");
        if (missing(box)) {
            return reply("BAD_REQUEST", "盒子编号为空", null);
        }
        JsonObject row = req.server.find("boxes", "boxSerialNumber", box);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("boxSerialNumber", box);
            row.addProperty("name", box);
            req.server.table("boxes").add(row);
        }
        return reply("OK", "", row);
    }

    private static String updateBox(Request req) {
        JsonObject row = req.server.find("boxes", "boxSerialNumber", req.field("boxSerialNumber"));
        if (row == null) {
            return reply("NOT_EXIST", "盒子未注册", null);
        }
        row.addProperty("name", req.field("name"));
        return reply("OK", "", row);
    }
}
