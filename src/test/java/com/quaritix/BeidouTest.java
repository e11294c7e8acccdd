package com.quaritix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quaritix.activity.BeidouSignalActivity;
import com.quaritix.activity.CompassViewActivity;
import com.quaritix.activity.MainTabActivity;
import com.quaritix.constant.DataStatusType;
import com.quaritix.constant.IOType;
import com.quaritix.dao.UserMessageDao;
import com.quaritix.entity.UserMessage;
import com.quaritix.service.BeidouHandler;
import com.valledex.constant.FkxxType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.pelvonia.oa.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubserver.BeidouBox;

@RunWith(RobolectricTestRunner.class)
public class BeidouTest {
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final BeidouBox box = new BeidouBox("12345", "00:11:22:33:44:55", 300123, 60);

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        MainApp.getInstance().isRepeatConnecting = false;
        MainApp.getInstance().isBeidouConnectNormal = false;
        BeidouHandler.getInstance().disConnectBle();
    }

    /** Runs the main looper until the condition holds (the app works on plain threads), at most 15 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Links the home screen to the box as a user does: connect, pick the box from the scan, wait for its id. */
    private MainTabActivity connect() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainTabActivity home = open(MainTabActivity.class, null);
        home.findViewById(R.id.home_button_connect).performClick();
        box.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow link = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView boxes = (ListView) link.getContentView().findViewById(R.id.popupwindow_ble_link_listview);
        assertEquals("12345:00:11:22:33:44:55", boxes.getAdapter().getItem(0));
        boxes.performItemClick(null, 0, 0);
        // the box's card information arrives over BLE; its id is set once the link holds
        await(() -> "12345".equals(text(home, R.id.home_textview_boxSerialNumber)));
        assertFalse(link.isShowing());
        return home;
    }

    @Test
    public void connectsOverBleAndShowsTheBoxStatus() throws Exception {
        MainTabActivity home = connect();
        assertEquals("60 s", text(home, R.id.home_textview_freq));
        assertEquals("空闲", text(home, R.id.home_textview_boxsignalstate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_layout_function).getVisibility());
        assertEquals("300123", MainApp.getInstance().userCardNumber);
        // the box is then given its id: 12345 = 0x3039
        await(() -> box.written.stream().anyMatch(p -> p.length == 2 && p[0] == 0x30 && p[1] == 0x39));

        home.findViewById(R.id.home_button_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("盒子未连接", text(home, R.id.home_textview_boxconnectstate));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_layout_connect).getVisibility());
        assertNull(MainApp.getInstance().boxSerialNumber);
    }

    @Test
    public void theHomeScreenOpensWithLocationOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        MainTabActivity home = open(MainTabActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_layout_connect).getVisibility());
    }

    @Test
    public void signalBarsCompassGpsAndSunTimes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainTabActivity home = connect();

        home.findViewById(R.id.home_imageview_compass).performClick();
        assertEquals(CompassViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.home_rl_signal_link).performClick();
        BeidouSignalActivity signal = open(BeidouSignalActivity.class, shadowOf(home).getNextStartedActivity());

        box.reportStatus(BeidouHandler.getInstance(), 80, 4, 3, 2, 1, 0, 4);
        await(() -> image(signal, R.id.home_imageview_signal2) == R.drawable.signal_good3);
        assertEquals(R.drawable.signal_good4, image(signal, R.id.home_imageview_signal1));
        assertEquals(R.drawable.signal_good0, image(signal, R.id.home_imageview_signal5));

        // the phone heads east: both compasses turn
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {90, 0, 0}).build());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAltitude(43.46);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("E", text(home, R.id.home_textview_direction));
        assertEquals("90", text(home, R.id.home_textview_degree));
        assertEquals("90", text(signal, R.id.home_textview_degree_link));

        assertEquals("43.5 m", text(home, R.id.home_textview_altitude));
        assertEquals(39.9, MainApp.getInstance().gpsLatitude, 0);
        // Beijing's day lasts between 9 and 15 hours all year
        String[] rise = text(home, R.id.home_textview_sunrise).split(":");
        String[] set = text(home, R.id.home_textview_sunset).split(":");
        int day = ((Integer.parseInt(set[0]) - Integer.parseInt(rise[0])) * 60 + Integer.parseInt(set[1])
                - Integer.parseInt(rise[1]) + 1440) % 1440;
        assertTrue(day > 9 * 60 && day < 15 * 60);
    }

    @Test
    public void requestsPendingMessagesWithEnoughSignalOncePerInterval() throws Exception {
        MainTabActivity home = connect();
        View request = home.findViewById(R.id.home_button_offlinemsg);
        box.reportStatus(BeidouHandler.getInstance(), 90, 2, 1, 2, 1, 2, 1);
        request.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("北斗信号太弱，请移动北斗盒子", ShadowToast.getTextOfLatestToast());

        box.reportStatus(BeidouHandler.getInstance(), 90, 3, 1, 4, 0, 2, 2);
        request.performClick();
        assertEquals(1, home.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("msgID", 0));
        await(() -> text(home, R.id.home_textview_boxsignalstate).startsWith("忙碌("));
        assertEquals("90 %", text(home, R.id.home_textview_boxPower));
        assertEquals(R.drawable.signal_good4, image(home, R.id.home_imageview_signal3_link));

        // the card's send interval (60 s) has not passed: nothing is sent
        request.performClick();
        assertEquals("未到发射频度，请稍后", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, home.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("msgID", 0));
    }

    private static void sent(int msgId, String createdTime) {
        UserMessage message = new UserMessage();
        message.setMsgId(msgId);
        message.setIoType(IOType.OUT);
        message.setDataStatusType(DataStatusType.SENT);
        message.setCreatedTime(createdTime);
        UserMessageDao.getInstance().saveUserMessage(message);
    }

    private static DataStatusType status(int msgId) {
        return UserMessageDao.getInstance().getUserMessageByMsgId2(msgId).getDataStatusType();
    }

    @Test
    public void receiptsAndFeedbackUpdateSentMessagesAndSilenceTimesOut() throws Exception {
        BeidouHandler beidou = BeidouHandler.getInstance();
        UserMessageDao.getInstance().deleteAll();
        sent(200, "2024-05-01 10:00:00");
        sent(7, "2024-05-01 10:05:00");
        sent(8, "2024-05-01 10:06:00");

        box.reportReceipt(beidou, 200, 3);
        assertEquals(DataStatusType.SUCCESS_HZ, status(200));
        box.reportReceipt(beidou, 9, 3); // no such message: nothing changes
        // the satellite's feedback applies to the newest message still waiting
        box.reportFeedback(beidou, FkxxType.SUCCESS);
        assertEquals(DataStatusType.SUCCESS, status(8));
        assertEquals(DataStatusType.SENT, status(7));
        box.reportFeedback(beidou, FkxxType.FREQ);
        assertEquals(DataStatusType.SENT, status(7));

        // no receipt within the wait: sent or only accepted messages time out
        final int[] told = {0};
        MainApp.getInstance().callbackMessageFragment = o -> told[0]++;
        MainApp.getInstance().startSentStatusWaitSecTimer(8);
        MainApp.getInstance().startSentStatusWaitSecTimer(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataStatusType.CHAT_TIMEOUT_DELAY_WAIT_SERVER));
        assertEquals(DataStatusType.FAIL_TIMEOUT, status(8));
        assertEquals(DataStatusType.SUCCESS_HZ, status(200));
        assertEquals(1, told[0]);
    }
}
