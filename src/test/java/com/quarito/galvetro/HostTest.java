/*
 * Base for the Robolectric tests. Before each test it starts a ConfigServer serving
 * ConfigServer.CONFIG, stores its URL as config_url, creates Android/obb on external storage, and
 * sends AsyncTask work to a paused executor, so background work runs only when a test calls
 * extract(). After each test it stops that server and clears AdStandIn.fill, so filled ads cannot
 * carry into the next test. The helpers launch the activity, advance the main looper's clock, and
 * read preferences, the obb path and log lines.
 */
package com.quarito.galvetro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.qq.e.ads.AdStandIn;

import host.ConfigServer;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Plays the host for the tests and the start: the config server, the device's obb folder and the launch. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected final Context app = RuntimeEnvironment.getApplication();
    /**
     * Tasks queue here and run only on runAll, on the test thread.
     */
    protected final PausedExecutorService background = new PausedExecutorService();
    protected ConfigServer server;

    @Before
    public void startHost() throws Exception {
        server = new ConfigServer(ConfigServer.CONFIG);
        server.pointAt(app, "/download/config");
        // Only the shared obb folder is made. The package folder under it is left for the code
        // under test, or for a test, to create.
        new File(Environment.getExternalStorageDirectory(), "Android/obb").mkdirs();
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void stopHost() {
        server.stop();
        AdStandIn.fill = false;
    }

    protected ActivityController<UnityPlayerNativeActivity> launch() {
        // Each call builds a new activity instance, while preferences and files stay from earlier
        // launches in the same test. Window focus is delivered so that focus-dependent code runs
        // too.
        return Robolectric.buildActivity(UnityPlayerNativeActivity.class)
                .create().start().resume().visible().windowFocusChanged(true);
    }

    /** Lets ExtractTask run in the background, then its end on the main thread. */
    protected void extract() {
        background.runAll();
        // A zero-length idle runs the main-looper work already due, such as the task's end posted
        // by runAll.
        idleFor(0);
    }

    protected void idleFor(long millis) {
        // This advances the looper's fake clock and runs every delayed task that falls due within
        // the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("com.quarito.galvetro", Context.MODE_PRIVATE);
    }

    protected File obbFile() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.quarito.galvetro/main.1.com.quarito.galvetro.obb");
    }

    /** What a stand-in logged under tag, starting with prefix. */
    protected static List<String> trace(String tag, String prefix) {
        // With an empty prefix this returns every message for the tag, in the order it was logged.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).collect(Collectors.toList());
    }
}
