package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.baiduai.face.FaceLivenessExpActivity;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.oa.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class UserSignInNewTest extends OaTest {
    static final String PLACE = "a1b2c3d4-0000-4000-8000-000000000001";
    // the seeded valid point, and a place 4 km north of it
    static final double LAT = 39.915, LNG = 116.404, FAR_LAT = 39.951;

    @Before
    public void workday() throws Exception {
        JsonObject today = new JsonObject();
        today.addProperty("DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        today.addProperty("ISOFFDUTYDAY", false);
        server.table("offDutyDays").add(today);
        server.table("usersettings").get(0).getAsJsonObject().addProperty("FIRSTSIGNINTIMELIMIT", "00:00:00");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "h11device");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // on Wi-Fi, as a device names it
        onWifi();
        for (int sound : new int[] {R.raw.thanks, R.raw.offwork, R.raw.zaotui, R.raw.zhongwujiange}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /** Sets the clock time of rule index (1..4) of the seeded place. */
    void rule(int index, String time) {
        for (JsonElement r : server.table("signInRules")) {
            if (r.getAsJsonObject().get("CLOCKININDEX").getAsInt() == index)
                r.getAsJsonObject().addProperty("CLOCKINTIME", time);
        }
    }

    /** The clock time this many seconds ago (a rule time: the screen punches at the server's clock, a second behind). */
    static String secondsAgo(int seconds) {
        return new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000L));
    }

    int fixes;

    /** The device reports this GPS position (10 s after the last one, so that no update is held back). */
    void at(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(TimeUnit.SECONDS.toNanos(10 * ++fixes));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is queued (a dialog's click), waits for the work handed to cachedThreadPool, then for what it posted back. */
    protected static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the sign-in screen, waits for the day's data, then the device reports the position. */
    UserSignInNew open(double lat, double lng) throws Exception {
        UserSignInNew activity = Robolectric.buildActivity(UserSignInNew.class).setup().get();
        settle();
        at(lat, lng);
        return activity;
    }

    static String text(UserSignInNew activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    JsonObject punch(int index) {
        for (JsonElement r : server.table("signInRecords")) {
            if (r.getAsJsonObject().get("SIGNININDEX").getAsInt() == index)
                return r.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void punchInsideCircleStoresLateClockIn() throws Exception {
        // well over the 59 s grace: late
        rule(1, secondsAgo(90));
        login(7);
        FaceUtils.setFaceAttendanceEnabled(app, false);
        UserSignInNew activity = open(LAT, LNG);
        assertEquals("当前位置处于有效的签到范围内", text(activity, R.id.tv_currentState));

        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        JsonObject punch = punch(1);
        assertEquals("7", punch.get("USERID").getAsString());
        assertEquals(PLACE, punch.get("SIGNINPLACE").getAsString());
        assertEquals("迟到", punch.get("SIGNINSTATE").getAsString());
        assertEquals("CLOCK_IN", punch.get("SIGNINTYPE").getAsString());
        assertTrue(punch.get("LATEFORWORKMINUTES").getAsLong() > 0);
        assertTrue(text(activity, R.id.tv_record1).endsWith("(迟到)"));
    }
    @Test
    public void firstPunchOnANewPhoneDrawsThePlaceOnceAllowed() throws Exception {
        rule(1, secondsAgo(10));
        login(7);
        FaceUtils.setFaceAttendanceEnabled(app, false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the places arrive while the permission prompt is open, which pauses the screen
        ActivityController<UserSignInNew> screen = Robolectric.buildActivity(UserSignInNew.class).setup();
        settle();
        UserSignInNew activity = screen.get();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        screen.pause();
        assertFalse(activity.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1001, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.resume();
        assertEquals(1, ((MapView) activity.findViewById(R.id.bmapView)).getMap().getMarkers().size());
        at(LAT, LNG);
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PLACE, punch(1).get("SIGNINPLACE").getAsString());
    }

    @Test
    public void punchStatesAndRefusals() throws Exception {
        rule(1, secondsAgo(10));
        rule(2, "23:59:59");
        login(7);
        FaceUtils.setFaceAttendanceEnabled(app, false);
        // outside every circle the button is off
        UserSignInNew activity = open(FAR_LAT, LNG);
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
        assertEquals("当前位置不在有效的签到范围内", text(activity, R.id.tv_currentState));
        // 10 s after the rule, within the 59 s grace: normal
        at(LAT, LNG);
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("正常", punch(1).get("SIGNINSTATE").getAsString());
        assertEquals(0, punch(1).get("LATEFORWORKMINUTES").getAsLong());
        // out before the noon rule: asked first, then stored as leaving early
        at(LAT, LNG);
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        assertEquals("现在还未到下班时间，是否确定提前签退？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("早退", punch(2).get("SIGNINSTATE").getAsString());
        assertEquals("CLOCK_OFF", punch(2).get("SIGNINTYPE").getAsString());

        // without the face check, only the device bound at login may punch
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "otherdevice");
        activity = open(LAT, LNG);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_invalidDeviceIdInfo).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_ok).isEnabled());
    }

    /** Opens the top-right menu of the screen. */
    static View menu(Activity activity) {
        activity.findViewById(R.id.right_btn).performClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void adminAddsAndDeletesValidPoints() throws Exception {
        JsonObject admin = server.find("users", "USERID", 7).deepCopy();
        admin.addProperty("USERID", 9);
        admin.addProperty("U_LOGINNAME", "admin");
        server.table("users").add(admin);
        login(9);
        UserSignInNew activity = Robolectric.buildActivity(UserSignInNew.class).setup().get();
        settle();
        // before the first fix there is no point to add
        menu(activity).findViewById(R.id.btnAddValidPoint).performClick();
        assertEquals("没有获取到当前坐标点信息，请重试", ShadowToast.getTextOfLatestToast());
        at(LAT + 0.001, LNG);

        menu(activity).findViewById(R.id.btnAddValidPoint).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, server.table("signInValidPoints").size());
        JsonObject added = server.table("signInValidPoints").get(1).getAsJsonObject();
        assertEquals(PLACE, added.get("UNITID").getAsString());
        assertEquals(String.valueOf(LAT + 0.001), added.get("LAT").getAsString());
        assertEquals("9", added.get("CREATEUSER").getAsString());
        assertEquals("WIFI", added.get("POINTTYPE").getAsString());

        // tapping the seeded point's marker offers to delete it
        MapView mapView = (MapView) activity.findViewById(R.id.bmapView);
        BaiduMap map = mapView.getMap();
        assertEquals(2, map.getMarkers().size());
        assertTrue(map.tapMarker(map.getMarkers().get(0)));
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, server.table("signInValidPoints").size());
        assertEquals(added, server.table("signInValidPoints").get(0));
        assertEquals(1, map.getMarkers().size());

        // the older sign-in screen opens the same menu, its add asks for the password first
        UserSignIn legacy = Robolectric.buildActivity(UserSignIn.class).setup().get();
        settle();
        at(LAT, LNG);
        menu(legacy).findViewById(R.id.btnAddValidPoint).performClick();
        assertEquals(DeleteAndAddValidPointDialog.class.getName(),
                shadowOf(legacy).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void onlyAdminsManagePoints() throws Exception {
        login(7);
        UserSignInNew activity = open(LAT, LNG);
        assertEquals(View.GONE, menu(activity).findViewById(R.id.btnAddValidPoint).getVisibility());
        BaiduMap map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
        assertFalse(map.tapMarker(map.getMarkers().get(0)));

        // DxOA admins confirm with the password first
        DeleteAndAddValidPointDialog dialog = Robolectric.buildActivity(DeleteAndAddValidPointDialog.class).setup().get();
        EditText password = (EditText) dialog.findViewById(R.id.et_password);
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        password.setText("wrong");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        password.setText("PASSWORD_placeholder");
        dialog.findViewById(R.id.btnOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertTrue(dialog.isFinishing());
    }
    /** The punch's face check: the liveness screen runs, its photo goes back to the screen and to the face match. */
    void faceCheck(UserSignInNew activity) throws Exception {
        activity.findViewById(R.id.btn_ok).performClick();
        settle();
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FaceLivenessExpActivity.class.getName(), check.getComponent().getClassName());
        FaceLivenessExpActivity face = Robolectric.buildActivity(FaceLivenessExpActivity.class, check).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(face.isFinishing());
        shadowOf(activity).receiveResult(check, shadowOf(face).getResultCode(), shadowOf(face).getResultIntent());
        String before = ShadowToast.getTextOfLatestToast();
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == before
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            settle();
        }
    }

    @Test
    public void faceCheckComesBeforeThePunch() throws Exception {
        login(7);
        FaceUtils.setFaceAttendanceEnabled(app, true);
        JsonObject user = server.find("users", "USERID", 7);
        server.table("users").remove(user);
        UserSignInNew activity = open(LAT, LNG);
        // a face the server doesn't match stops the punch
        faceCheck(activity);
        assertEquals("人脸认证失败，不能打卡！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("signInRecords").size());

        server.table("users").add(user);
        at(LAT, LNG);
        faceCheck(activity);
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        assertEquals("7", punch(1).get("USERID").getAsString());
    }
}
