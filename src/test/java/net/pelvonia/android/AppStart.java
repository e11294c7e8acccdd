package net.pelvonia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.pelvonia.android.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: MainActivity launched under Robolectric, its host, against the server
 * replacement; prints what the screen shows. Not part of `mvn test` (its name is no test's name).
 */
public class AppStart extends OaTest {
    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.cachedThreadPool.shutdown();
        MainActivity.cachedThreadPool.awaitTermination(10, TimeUnit.SECONDS);
        MainActivity.cachedThreadPool = Executors.newCachedThreadPool();
        ShadowLooper.idleMainLooper();
        System.out.println("server replacement: " + server.root());
        print(main);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            print(Robolectric.buildActivity(classOf(next), next).setup().get());
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView)
            System.out.println(indent + "WebView " + shadowOf((WebView) view).getLastLoadedUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
