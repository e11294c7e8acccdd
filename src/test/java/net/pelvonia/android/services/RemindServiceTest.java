package net.pelvonia.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import net.pelvonia.android.OaTest;
import net.pelvonia.android.main.UserSignInNew;
import net.pelvonia.android.utilities.ConfigHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindServiceTest extends OaTest {

    /** Runs the service once and waits until its background work is done. */
    static void run(BooleanSupplier done) throws Exception {
        Robolectric.buildService(RemindService.class).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alarmBeforeNextClockThenReminder() throws Exception {
        login(7);
        JsonObject today = new JsonObject();
        today.addProperty("DATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        today.addProperty("ISOFFDUTYDAY", false);
        server.table("offDutyDays").add(today);
        // the clocks the sign-in screen saves for a place and a user with two punches a day
        ConfigHelper.setUserSignInWorkPlaceClocks(app, new HashSet<>(Arrays.asList("1#CLOCK_IN#09:00:00", "2#CLOCK_OFF#18:00:00")));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // 5 minutes before clocking in, on time for clocking out
        run(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        hm.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String at = hm.format(new Date(alarm.triggerAtTime));
        assertTrue(at, at.equals("08:55") || at.equals("18:00"));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(alarm.triggerAtTime < System.currentTimeMillis() + 24 * 3600 * 1000);
        assertEquals(0, shadowOf(notifications).size());

        // the alarm goes to RemindReceiver, which runs the service again: it reminds of the clock just passed
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RemindService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        run(() -> shadowOf(notifications).size() > 0);
        Notification reminder = shadowOf(notifications).getNotification(RemindService.NOTIFICATION_ID);
        assertEquals(at.equals("18:00") ? "迎着清晨第一缕阳光，梦想在此刻起航！" : "亲，下班记得打卡哦，加班请登记。",
                shadowOf(reminder).getContentText());
        assertEquals(UserSignInNew.class.getName(),
                shadowOf(shadowOf(reminder.contentIntent).getSavedIntent()).getIntentClass().getName());
    }
}
