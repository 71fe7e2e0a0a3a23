// The start: plays the host's part (the config server, the device's obb folder, Android's launch)
// and prints what the app shows and stores. Run: mvn -q test -Dtest=StartApp
package com.quarito.galvetro;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import host.ConfigServer;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigServer server = new ConfigServer(ConfigServer.CONFIG);
        server.pointAt(app, "/download/config");
        new File(Environment.getExternalStorageDirectory(), "Android/obb").mkdirs();

        UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class)
                .create().start().resume().visible().windowFocusChanged(true).get();
        activity.mTask.get(60, SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        server.stop();

        System.out.println("screen: orientation " + activity.getRequestedOrientation());
        print(activity.findViewById(android.R.id.content), "  ");
        System.out.println("stored: " + app.getSharedPreferences(app.getPackageName(), 0).getAll());
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.quarito.galvetro/main.1.com.quarito.galvetro.obb");
        System.out.println("obb: " + obb + " (" + obb.length() + " bytes)");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
