package net.pelvonia.android;

import android.app.Application;
import android.support.v4.content.FileProvider;

import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.pelvonia.android.baiduai.face.utils.Config;
import net.pelvonia.android.baiduai.face.utils.FaceUtils;
import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @After
    public void stopServer() {
        server.stop();
    }
}
