package net.pelvonia.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.pelvonia.android.baiduai.face.utils.Config;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.baiduai.trans.TransUtils;
import net.pelvonia.android.main.MainActivity;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.OaServer;

/** Base of the tests that talk to the server replacement: one fresh server per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTest {
    protected OaServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        DBManager.releaseInstance(); // an earlier test's database lives in its own app folder
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // and its file roots
        ReflectionHelpers.setStaticField(TransUtils.class, "mSharedPreferences", null); // and its translation settings
        ReflectionHelpers.setStaticField(FaceUtils.class, "mSharedPreferences", null); // and its face settings
        server = OaServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ConfigHelper.setServerWebRoot(app, server.root());
        Config.apiServer = server.root() + "/";
    }

    /**
     * Logs a seeded user in as the login page does: its name and password go to the login handler (which binds
     * this device to the user), and the reply's record is saved through the calls the page's ConfigHelper plugin
     * actions make, setLastLoginUser then setCurrentUserLoginStatus(true), which fills CurrentUser.
     */
    protected void login(int userId) throws Exception {
        JsonObject user = server.find("users", "USERID", userId);
        String password = user.get("PASSWORD").getAsString();
        HttpURLConnection post = (HttpURLConnection) new URL(server.root() + app.getString(R.string.server_user_login_handler)
                + "?key=" + OaServer.ACCESS_KEY + "&deviceid=" + ConfigHelper.getCurrentDeviceId(app)).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(("loginName=" + user.get("U_LOGINNAME").getAsString() + "&password=" + password)
                .getBytes(StandardCharsets.UTF_8));
        JSONObject reply = new JSONObject(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        ConfigHelper.setLastLoginUser(app, new JSONArray().put(reply.getJSONObject("UserInfo").put("PASSWORD", password)).toString());
        ConfigHelper.setCurrentUserLoginStatus(app, true);
    }

    /** The phone is on Wi-Fi, named as a device names it. */
    protected void onWifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
    }

    /**
     * Android hands a receiver the context it was registered on, Robolectric the sender's: the activity's receivers
     * are registered again behind one that hands them the activity.
     */
    protected void receiversGet(final Activity activity) {
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.context == activity.getBaseContext()) {
                final BroadcastReceiver receiver = registered.broadcastReceiver;
                activity.unregisterReceiver(receiver);
                activity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        receiver.onReceive(activity, intent);
                    }
                }, registered.intentFilter);
            }
        }
    }

    /**
     * Runs the screens' background work and the replies they post, until all is done: the main looper, then
     * MainActivity.cachedThreadPool, then what it handed to singleThreadPool, then the screen updates; three rounds,
     * as a screen update may start the next load.
     */
    protected static void settle() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            MainActivity.cachedThreadPool.shutdown();
            assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
            MainActivity.singleThreadPool.shutdown();
            assertTrue(MainActivity.singleThreadPool.awaitTermination(10, TimeUnit.SECONDS));
            MainActivity.singleThreadPool = Executors.newSingleThreadExecutor();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work on plain threads (AsyncTask, the scheduled pool), running what they post to the screen. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the screen, its loads left running. */
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** Starts the screen and waits for its loads and their screen updates. */
    protected <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        T activity = start(screen, intent);
        settle();
        return activity;
    }

    /** A QR code of the text, as a camera frame. */
    protected static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int[] pixels = new int[300 * 300];
        for (int y = 0; y < 300; y++)
            for (int x = 0; x < 300; x++)
                pixels[y * 300 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
