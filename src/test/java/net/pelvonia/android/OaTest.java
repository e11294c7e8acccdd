package net.pelvonia.android;

import android.app.Application;

import net.pelvonia.android.baiduai.face.utils.Config;
import net.pelvonia.android.utilities.ConfigHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.OaServer;

/** Base of the tests that talk to the server replacement: one fresh server per test, the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class OaTest {
    protected OaServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = OaServer.start(0);
        app = RuntimeEnvironment.getApplication();
        ConfigHelper.setServerWebRoot(app, server.root());
        Config.apiServer = server.root() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
