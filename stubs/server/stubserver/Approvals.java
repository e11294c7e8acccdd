// Stand-in for the outside OA server: the approval rules that leave, business trip and outing applications share.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * One kind of application: rows of a table holding ID, USERID, the state under its own key, REFUSEREASON,
 * APPROVALIDGROUP, APPROVALID (who acted) and NOAUDIT (who has not), the id lists as "|3|,|5|"; with todo also TODO (the
 * home badges: the approvers who still have to decide, then the applicant until he ends it) and ISOVER. Each decision is
 * a row of the audit table {ref, APPROVALID, APPROVALNAME, APPROVALTIME, ISPASS (0 passed), OPINION}. An application
 * passes once every approver has passed it and fails on the first refusal; only a passed one can be ended. A month is
 * the month of the start time.
 */
class Approvals {
    static final String PENDING = "审批中", PASSED = "审批通过", REFUSED = "审批不通过", OVER = "已完结";

    final String table, audits, ref, state, start, noun;
    final boolean todo;

    Approvals(String table, String audits, String ref, String state, String start, String noun, boolean todo) {
        this.table = table;
        this.audits = audits;
        this.ref = ref;
        this.state = state;
        this.start = start;
        this.noun = noun;
        this.todo = todo;
    }

    /** Files the application of the param's user: name and group from the user, keys {row key, param key}, more by more. */
    String apply(Request req, String field, String approverKey, String name, String group, String[][] keys,
            BiConsumer<JsonObject, JsonObject> more) {
        JsonObject p = JsonParser.parseString(req.field(field)).getAsJsonObject();
        JsonObject user = req.server.find("users", "USERID", text(p, "userId"));
        String approvers = join(LeaveHandlers.split(text(p, approverKey)));
        if (user == null) {
            return OaServer.fail("没有此用户");
        } else if (approvers.isEmpty()) {
            return OaServer.fail("请选择审批人员");
        } else if (req.server.find(table, "ID", text(p, "ID")) != null) {
            return OaServer.fail("该" + noun + "申请已经提交");
        }
        JsonObject row = new JsonObject();
        row.addProperty("ID", text(p, "ID"));
        row.add("USERID", user.get("USERID"));
        row.add(name, user.get("U_CNAME"));
        row.add(group, user.get("G_CNAME"));
        for (String[] key : keys) {
            row.addProperty(key[0], text(p, key[1]));
        }
        more.accept(p, row);
        row.addProperty(state, PENDING);
        row.addProperty("REFUSEREASON", "");
        row.addProperty("APPROVALIDGROUP", approvers);
        row.addProperty("APPROVALID", "");
        row.addProperty("NOAUDIT", approvers);
        if (todo) {
            row.addProperty("TODO", approvers);
            row.addProperty("ISOVER", 0);
        }
        req.server.table(table).add(row);
        return OaServer.ok().toString();
    }

    /** The applications whose key holds the user (USERID equal, or APPROVALIDGROUP listing him), of a period, newest first. */
    List<JsonObject> rows(OaServer server, String key, String uid, String period) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : server.table(table)) {
            JsonObject row = element.getAsJsonObject();
            String value = row.get(key).getAsString();
            if ((key.equals("USERID") ? value.equals(uid) : LeaveHandlers.split(value).contains(uid))
                    && row.get(start).getAsString().startsWith(period)) {
                found.add(0, row);
            }
        }
        return found;
    }

    private List<JsonObject> rows(Request req, String key, String yearKey, String monthKey) {
        return rows(req.server, key, req.query("uid"), month(req.query(yearKey), req.query(monthKey)));
    }

    /** The month's applications of the user (key as in rows), each as shape makes it, under name. */
    String list(Request req, String key, String yearKey, String monthKey, String name, Function<JsonObject, JsonObject> shape) {
        JsonArray rows = new JsonArray();
        for (JsonObject row : rows(req, key, yearKey, monthKey)) {
            rows.add(shape.apply(row));
        }
        JsonObject reply = OaServer.ok();
        reply.addProperty("qyear", Integer.parseInt(req.query(yearKey)));
        reply.addProperty("qmonth", Integer.parseInt(req.query(monthKey)));
        reply.addProperty("IsEmpty", rows.size() > 0 ? 1 : 0);
        reply.add(name, rows);
        return reply.toString();
    }

    /** Counts the month's applications of the user (key as in rows) by stateOf; the ended ones under overKey, if any. */
    String counts(Request req, String key, String overKey, Function<JsonObject, String> stateOf) {
        int[] n = new int[5];
        List<String> states = Arrays.asList(PENDING, PASSED, REFUSED, OVER);
        for (JsonObject row : rows(req, key, "qyear", "qmonth")) {
            n[states.indexOf(stateOf.apply(row)) + 1]++;
        }
        JsonObject reply = OaServer.ok();
        reply.addProperty("Pending", n[1]);
        reply.addProperty("SuccessPend", n[2]);
        reply.addProperty("FailurePend", n[3]);
        if (overKey != null) {
            reply.addProperty(overKey, n[4]);
        }
        return reply.toString();
    }

    String state(JsonObject row) {
        return row.get(state).getAsString();
    }

    /** The application with its audit trail, under name. */
    String info(Request req, JsonObject row, String name) {
        if (row == null) {
            return OaServer.fail("没有此" + noun + "申请");
        }
        JsonArray trail = new JsonArray();
        for (JsonElement step : req.server.table(audits)) {
            if (step.getAsJsonObject().get(ref).getAsString().equals(row.get("ID").getAsString())) {
                trail.add(step);
            }
        }
        JsonArray info = new JsonArray();
        info.add(row);
        JsonObject reply = OaServer.ok();
        reply.addProperty("IsAuditPass", state(row).equals(PASSED) || state(row).equals(OVER) ? 1 : 0);
        reply.addProperty("AuditCount", trail.size());
        reply.addProperty("NeedAuditCount", LeaveHandlers.split(row.get("APPROVALIDGROUP").getAsString()).size());
        reply.add("NoAudit", row.get("NOAUDIT"));
        reply.add(name, info);
        reply.add("AuditList", trail);
        return reply.toString();
    }

    /** Records one approver's decision; AuditProcessState 1 when the application no longer waits for him. */
    String audit(Request req, String idKey, String approverKey) {
        JsonObject p = JsonParser.parseString(req.field("applicationParam")).getAsJsonObject();
        JsonObject row = req.server.find(table, "ID", text(p, idKey));
        String approver = text(p, approverKey);
        JsonObject user = req.server.find("users", "USERID", approver);
        if (row == null) {
            return OaServer.fail("没有此" + noun + "申请");
        } else if (user == null || !LeaveHandlers.split(row.get("APPROVALIDGROUP").getAsString()).contains(approver)) {
            return OaServer.fail("您不是该申请的审批人");
        }
        JsonObject reply = OaServer.ok();
        List<String> waiting = LeaveHandlers.split(row.get("NOAUDIT").getAsString());
        if (!state(row).equals(PENDING) || !waiting.remove(approver)) {
            reply.addProperty("AuditProcessState", 1);
            return reply.toString();
        }
        boolean pass = p.get("isPass").getAsBoolean();
        String reason = text(p, "reason");
        JsonObject step = new JsonObject();
        step.add(ref, row.get("ID"));
        step.add("APPROVALID", user.get("USERID"));
        step.add("APPROVALNAME", user.get("U_CNAME"));
        step.addProperty("APPROVALTIME", now());
        step.addProperty("ISPASS", pass ? 0 : 1);
        step.addProperty("OPINION", reason);
        req.server.table(audits).add(step);
        List<String> acted = LeaveHandlers.split(row.get("APPROVALID").getAsString());
        acted.add(approver);
        row.addProperty("APPROVALID", join(acted));
        row.addProperty("NOAUDIT", pass ? join(waiting) : "");
        if (todo) {
            row.addProperty("TODO", pass ? join(waiting) : "");
        }
        if (!pass) {
            row.addProperty(state, REFUSED);
            row.addProperty("REFUSEREASON", reason);
        } else if (waiting.isEmpty()) {
            row.addProperty(state, PASSED);
            if (todo) {
                row.addProperty("TODO", "|" + row.get("USERID").getAsString() + "|");
            }
        }
        reply.addProperty("AuditProcessState", 0);
        return reply.toString();
    }

    /** Ends the passed application the param's id names: end sets its end keys, then ISOVER 1 and no TODO. */
    String end(Request req, String field, BiConsumer<JsonObject, JsonObject> end) {
        JsonObject p = JsonParser.parseString(req.field(field)).getAsJsonObject();
        JsonObject row = req.server.find(table, "ID", text(p, "id"));
        if (row == null) {
            return OaServer.fail("没有此" + noun + "申请");
        } else if (!state(row).equals(PASSED) || row.get("ISOVER").getAsInt() == 1) {
            return OaServer.fail("只能完结已通过审批的" + noun);
        }
        end.accept(p, row);
        row.addProperty("ISOVER", 1);
        row.addProperty("TODO", "");
        return OaServer.ok().toString();
    }

    private static String month(String year, String month) {
        return String.format("%s-%02d", year, Integer.parseInt(month));
    }

    /** A value the app sent, "" where it left the key out (org.json drops keys put with null). */
    static String text(JsonObject p, String key) {
        return p.has(key) && !p.get(key).isJsonNull() ? p.get(key).getAsString() : "";
    }

    static String join(List<String> ids) {
        StringBuilder text = new StringBuilder();
        for (String id : ids) {
            text.append(text.length() > 0 ? "," : "").append('|').append(id).append('|');
        }
        return text.toString();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
