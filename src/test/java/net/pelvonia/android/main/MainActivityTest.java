package net.pelvonia.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.guid.AppFirstLaunchGuid;
import net.pelvonia.android.services.AppEndListener;
import net.pelvonia.android.utilities.DBManager;
import net.pelvonia.oa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity as the launcher does and waits for the work it hands to cachedThreadPool. */
    private MainActivity start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.cachedThreadPool.shutdown();
        assertTrue(MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS));
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        return controller.get();
    }

    @Test
    public void startOpensDatabaseGuideListenerAndLoginPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBManager.releaseInstance(); // an earlier test's database lives in its own app folder
        MainActivity first = start();

        // the database MainActivity set up is created with its tables on first use
        assertEquals(0, DBManager.getInstance(first).queryNoteAttachesCount(1));
        assertTrue(app.getDatabasePath("KmebOaDb.db").exists());
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(AppFirstLaunchGuid.class.getName(), guideIntent.getComponent().getClassName());
        // the guide's last page leads into the app
        AppFirstLaunchGuid guide = Robolectric.buildActivity(AppFirstLaunchGuid.class, guideIntent).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.appfirstlaunch_viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof TextView)
                pager.getChildAt(i).performClick();
        }
        assertTrue(guide.isFinishing());
        assertEquals(AppEndListener.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        WebView webView = (WebView) ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/kmeboa/login.html", shadowOf(webView).getLastLoadedUrl());

        // the guide is shown once per version
        MainActivity second = start();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
