package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.oa.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LiftLocationReportActivityTest extends OaTest {

    /** Opens the screen with location granted and the device at the given GPS position. */
    private LiftLocationReportActivity open(double lat, double lng) {
        CurrentUser.setUserId("7");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        LiftLocationReportActivity activity = Robolectric.buildActivity(LiftLocationReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void report(LiftLocationReportActivity activity, String liftId, String liftName) {
        ((EditText) activity.findViewById(R.id.et_liftid)).setText(liftId);
        ((EditText) activity.findViewById(R.id.et_liftname)).setText(liftName);
        activity.findViewById(R.id.btnReport).performClick();
    }

    @Test
    public void reportStoresLiftAtCurrentPosition() throws Exception {
        LiftLocationReportActivity activity = open(31.23, 121.47);
        report(activity, "DT-01", "一号客梯");
        for (long end = System.currentTimeMillis() + 10000;
                !"上报成功！".equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("上报成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.table("liftLocations").size());
        JsonObject lift = server.table("liftLocations").get(0).getAsJsonObject();
        assertEquals("DT-01", lift.get("liftId").getAsString());
        assertEquals("一号客梯", lift.get("liftName").getAsString());
        assertEquals("31.23", lift.get("lat").getAsString());
        assertEquals("121.47", lift.get("lng").getAsString());
        assertEquals("7", lift.get("uid").getAsString());
    }

    @Test
    public void liftIdAndNameAreRequired() {
        LiftLocationReportActivity activity = open(31.23, 121.47);
        report(activity, "", "一号客梯");
        assertEquals("电梯编号不能为空！", ShadowToast.getTextOfLatestToast());
        report(activity, "DT-01", "");
        assertEquals("电梯名称不能为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("liftLocations").size());
    }
}
