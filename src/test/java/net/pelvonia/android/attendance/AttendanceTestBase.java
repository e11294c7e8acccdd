package net.pelvonia.android.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.OaServer;

/** The attendance tests' helpers: the app's punches and applications go through the server's own handlers. */
public abstract class AttendanceTestBase extends OaTest {
    static final String PLACE = "a1b2c3d4-0000-4000-8000-000000000001";
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());

    /** Waits for the screens' loads on MainActivity.cachedThreadPool and what they post back. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            MainActivity.cachedThreadPool.shutdown();
            assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Posts one form field to a handler as the app does; returns the reply. */
    String post(int handler, String query, String field, String value) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.root() + app.getString(handler) + "?key="
                + OaServer.ACCESS_KEY + query).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=+++++");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("--+++++\r\nContent-Disposition: form-data; name=\"" + field + "\";\r\n\r\n" + value + "\r\n--+++++--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A punch through the sign-in handler, as UserSignInNew sends it. */
    void punch(int user, String time, int index, String state, int lateMinutes) throws Exception {
        JSONObject p = new JSONObject().put("userId", String.valueOf(user)).put("signInDate", time).put("signInPlace", PLACE)
                .put("signInIndex", index).put("signInState", state).put("signInType", index % 2 == 1 ? "CLOCK_IN" : "CLOCK_OFF")
                .put("signInLat", "39.915").put("signInLng", "116.404").put("overWorkTime", 0).put("lateForWorkMinutes", lateMinutes)
                .put("isOffDutyDay", 0).put("remark", "").put("signInCellPhoneModel", "robolectric").put("signInVersion", "1")
                .put("isAssignOutWork", 0);
        assertEquals("true", post(R.string.server_sign_in_handler, "", "signInParam", new JSONArray().put(p).toString()));
    }

    /** A one-day leave through the leave handler ("上午(上班)", "下午(上班)" or "全天"); returns its id. */
    String leave(int user, String day, String part) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject p = new JSONObject().put("ID", id).put("userId", String.valueOf(user)).put("leavestarttime", day)
                .put("leaveendtime", "").put("leavestarttimeday", part).put("leaveendtimeday", "").put("leavestartweekday", "")
                .put("leaveendweekday", "").put("leavetime", part.equals("全天") ? "1" : "0.5").put("leavetype", "事假")
                .put("leavereasons", "家事").put("isAssignOutWork", 0).put("ApprovalIDGroup", "|3|");
        assertTrue(post(R.string.server_leave_apply_handler, "", "LeaveParam", p.toString()).contains("true"));
        return id;
    }

    /** Only the given days of their month are working days. */
    void onlyWorkingDays(String... days) {
        Calendar c = Calendar.getInstance();
        c.set(Integer.parseInt(days[0].substring(0, 4)), Integer.parseInt(days[0].substring(5, 7)) - 1, 1);
        for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            String day = days[0].substring(0, 8) + String.format("%02d", d);
            JsonObject row = new JsonObject();
            row.addProperty("DATE", day);
            row.addProperty("ISOFFDUTYDAY", !java.util.Arrays.asList(days).contains(day));
            server.table("offDutyDays").add(row);
        }
    }

    /** A day of last month. */
    static String lastMonth(int day) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, day);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static Intent month(String day) {
        return new Intent().putExtra("qyear", day.substring(0, 4)).putExtra("qmonth", String.valueOf(Integer.parseInt(day.substring(5, 7))));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the counter cell that holds the view (its android:onClick). */
    static void tap(Activity activity, int id) {
        ((View) activity.findViewById(id).getParent()).performClick();
    }

    /** Clicks the row of a list or grid, returns the screen it opens. */
    static Intent clickRow(Activity activity, int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The text of a view of a list's row. */
    static String row(Activity activity, int listId, int position, int id) {
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(listId);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
