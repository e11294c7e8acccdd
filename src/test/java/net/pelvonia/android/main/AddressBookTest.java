package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.broadcast.receiver.TimeTickerReceiver;
import net.pelvonia.android.chat.ChatMainActivity;
import net.pelvonia.android.domain.ColleagueListItem;
import net.pelvonia.android.domain.CurrentChatToUser;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.android.utilities.OfflineMsgHelper;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The address book tab of the main frame and the colleagues' positions. */
public class AddressBookTest extends OaTest {

    @Before
    public void deviceOnWifiWithGps() {
        DBManager.releaseInstance();
        onWifi();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void drain() throws InterruptedException {
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's GPS position. */
    private void at(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Logs the user in and opens the main frame's address book; the directory comes down the first time it is opened. */
    private AppMainFrame frameOf(int userId) throws Exception {
        login(userId);
        AppMainFrame frame = Robolectric.buildActivity(AppMainFrame.class).setup().get();
        receiversGet(frame);
        drain();
        while (shadowOf(frame).getNextStartedActivity() != null) {
            // the home page the frame opens first
        }
        frame.findViewById(R.id.ll_menu_addressbook).performClick();
        drain();
        return frame;
    }

    /** The laid-out row whose name starts with the text. */
    private static View row(Activity frame, String name) {
        RecyclerView tree = (RecyclerView) frame.findViewById(R.id.listColleagueInfo);
        tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 480, 4000);
        for (int i = 0; i < tree.getChildCount(); i++) {
            View child = tree.getChildAt(i);
            TextView text = (TextView) child.findViewById(child.findViewById(R.id.name) != null ? R.id.name : R.id.tv_name);
            if (text.getText().toString().startsWith(name))
                return child;
        }
        fail("no row " + name);
        return null;
    }

    @Test
    public void addressBookListsTheDirectoryAndContactsAColleague() throws Exception {
        AppMainFrame frame = frameOf(3);
        RecyclerView tree = (RecyclerView) frame.findViewById(R.id.listColleagueInfo);
        row(frame, "系统（选择发送公共消息）");
        row(frame, "董事会（共1人）");
        row(frame, "行政部（共1人）");
        assertEquals(4, tree.getChildCount());

        // a department opens on a click and shows its colleagues
        row(frame, "技术部（共2人）").performClick();
        View wang = row(frame, "王强");
        assertEquals("技术经理", ((TextView) wang.findViewById(R.id.tv_userpost)).getText().toString());
        assertEquals(6, tree.getChildCount());

        wang.findViewById(R.id.iv_phone).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000007", call.getDataString());

        wang.findViewById(R.id.iv_sms).performClick();
        Intent sms = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000007", sms.getDataString());

        wang.performClick();
        assertEquals(ChatMainActivity.class.getName(), shadowOf(frame).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", CurrentChatToUser.getUserId());

        wang.findViewById(R.id.iv_location).performClick();
        Intent locate = shadowOf(frame).getNextStartedActivity();
        assertEquals(ViewUserLocation.class.getName(), locate.getComponent().getClassName());
        assertEquals("7", ((ColleagueListItem) locate.getSerializableExtra("selectedUser")).getUserId());

        // on the own row there is nothing to call, text or locate
        row(frame, "董事会").performClick();
        View me = row(frame, "张伟");
        for (int id : new int[] {R.id.iv_phone, R.id.iv_sms, R.id.iv_location})
            assertEquals(View.GONE, me.findViewById(id).getVisibility());

        // a search keeps the colleagues whose name, spelling or phone holds the text, under their department
        ((EditText) frame.findViewById(R.id.et_search)).setText("wangq");
        row(frame, "技术部（共1人）");
        row(frame, "王强");
        assertEquals(2, tree.getChildCount());
    }

    @Test
    public void aDayTheCalendarDoesNotHoldShowsTheLocationIconsOnWorkingDaysInOfficeHours() throws Exception {
        Calendar now = Calendar.getInstance();
        boolean weekend = now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        AppMainFrame frame = frameOf(3);
        // the minute tick asks the server whether today is off duty
        CurrentUser.setIsOffDutyDay(!weekend);
        new TimeTickerReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
        for (long end = System.currentTimeMillis() + 10000; CurrentUser.getIsOffDutyDay() != weekend; Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        row(frame, "技术部").performClick();
        assertEquals(!weekend && minute >= 9 * 60 && minute < 17 * 60 + 30 ? View.VISIBLE : View.GONE,
                row(frame, "王强").findViewById(R.id.iv_location).getVisibility());
    }

    @Test
    public void positionGoesOutOnRequestAndAColleagueSeesIt() throws Exception {
        // after a chat message the app reports where the user is
        at(31.2304, 121.4737);
        AppMainFrame seven = frameOf(7);
        OfflineMsgHelper.requestMyCurrentLocation(seven);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        JsonObject reported = server.find("userLocations", "uid", 7);
        assertEquals("31.2304", reported.get("lat").getAsString());
        assertEquals("121.4737", reported.get("lng").getAsString());

        // the chairman looks it up from the address book
        at(39.915, 116.404);
        AppMainFrame frame = frameOf(3);
        row(frame, "技术部").performClick();
        row(frame, "王强").findViewById(R.id.iv_location).performClick();
        Intent locate = shadowOf(frame).getNextStartedActivity();
        ViewUserLocation view = Robolectric.buildActivity(ViewUserLocation.class, locate).setup().get();
        drain();
        assertEquals("王强的位置", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) view.findViewById(R.id.tv_location)).getText().toString().startsWith("31.2304, 121.4737（"));
        assertEquals(31.2304, ((MapView) view.findViewById(R.id.bmapView)).getMap().getMarkers().get(0).getPosition().latitude, 1e-9);
        // looking also reports the looker's own position
        assertEquals("39.915", server.find("userLocations", "uid", 3).get("lat").getAsString());

        // a colleague who never reported has no position to show
        ColleagueListItem liu = new ColleagueListItem();
        liu.setUserId("8");
        liu.setName("刘洋");
        ViewUserLocation none = Robolectric.buildActivity(ViewUserLocation.class,
                new Intent(app, ViewUserLocation.class).putExtra("selectedUser", liu)).setup().get();
        drain();
        assertEquals("该同事还没有上报过位置", ((TextView) none.findViewById(R.id.tv_location)).getText().toString());
        assertEquals(0, ((MapView) none.findViewById(R.id.bmapView)).getMap().getMarkers().size());
    }
}
