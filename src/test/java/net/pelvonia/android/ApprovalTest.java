package net.pelvonia.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.work.plan.ChoosePersonOrGroup;
import net.pelvonia.oa.R;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.OaServer;

/** Base of the apply-and-approve tests (leave, business trips, outings): wifi, the colleague directory, screen helpers. */
public abstract class ApprovalTest extends OaTest {

    @Before
    public void wifiAndDirectory() {
        wifi();
        DBManager.getInstance(app).addColleaguesFromJsonString(server.table("users").toString());
    }

    protected void wifi() {
        onWifi();
    }

    /** The device's network position (the location stand-in reports it to the screens listening). */
    protected void at(double lat, double lng) {
        at(LocationManager.NETWORK_PROVIDER, lat, lng);
    }

    /** The device's position from the provider (GPS, or the network's). */
    protected void at(String provider, double lat, double lng) {
        Location here = new Location(provider);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** The month list of the day's month. */
    protected static Intent month(String day) {
        return new Intent().putExtra("qyear", day.substring(0, 4)).putExtra("qmonth", String.valueOf(Integer.parseInt(day.substring(5, 7))));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text shown under the view. */
    protected static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last command the app handed to the messaging bridge for a user. */
    protected String command(String userId) {
        String text = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            ChatMsgEntity cmd = (ChatMsgEntity) sent.getSerializableExtra("sendCommandMessageEntity");
            if (ChatMsgEntity.SEND_MESSAGE_COMMAND_ACTION.equals(sent.getAction())
                    && Arrays.asList(cmd.getSendToUserId().split(",")).contains(userId))
                text = cmd.getText();
        }
        return text;
    }

    /** The schedule entry filed for an application (ScheduleAddTask), or null. */
    protected JsonObject schedule(String applicationId) {
        return server.find("schedules", "ATTENDANCEID", applicationId);
    }

    /** Posts one field to a handler as another user's app would. */
    protected JSONObject post(String handler, String field, JSONObject value) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + "/MobileClientAjaxServices/" + handler
                + "Handler.ashx?key=" + OaServer.ACCESS_KEY).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write((field + "=" + URLEncoder.encode(value.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Picks the approver on the apply form as the colleague picker would hand him back; returns the picker's request. */
    protected static Intent chooseApprover(Activity apply, String userId, String name) {
        ((View) apply.findViewById(R.id.tv_choosedperson).getParent()).performClick();
        Intent pick = shadowOf(apply).getNextStartedActivity();
        assertEquals(ChoosePersonOrGroup.class.getName(), pick.getComponent().getClassName());
        ColleagueListItem person = new ColleagueListItem();
        person.setUserId(userId);
        person.setName(name);
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("chooseList", new Object[] { person }));
        return pick;
    }

    /** Clicks the page's tv_Submit (an approver's decision, a trip's end), confirms and waits for what it sends. */
    protected static void submitConfirmed(Activity page) throws InterruptedException {
        page.findViewById(R.id.tv_Submit).performClick();
        confirm();
        settle();
    }

    /** Clicks the form's "提交". */
    protected static void submit(Activity apply) {
        for (View v : apply.findViewById(android.R.id.content).getTouchables())
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("提交"))
                v.performClick();
    }
}
