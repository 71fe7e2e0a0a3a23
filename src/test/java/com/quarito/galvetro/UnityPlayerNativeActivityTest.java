/*
 * Tests the activity's start and how it hands work to the player. It covers the splash image and
 * layers on launch, the one-time "daynum" value, copying the main.obb asset to the obb path before
 * the UnityPlayer is created, recovery from a failed copy, skipping extraction when the obb
 * exists, and passing lifecycle and input calls on only once the player exists. The player's calls
 * are seen through the "UnityPlayer" log tag, and trace lists show their order. Extraction runs
 * only on extract(), so each test can check the state both before and after it.
 */
package com.quarito.galvetro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qq.e.ads.AdStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowLog;

public class UnityPlayerNativeActivityTest extends HostTest {

    @Test
    public void launchShowsCentredSplashAndStoresFirstLaunchOnce() {
        AdStandIn.fill = true; // the splash ad keeps the splash up
        UnityPlayerNativeActivity activity = launch().get();

        FrameLayout parent = activity.mParentLayout;
        assertEquals(0xFF000102, ((ColorDrawable) parent.getBackground()).getColor());
        ImageView splash = (ImageView) parent.getChildAt(0);
        assertNotNull(splash.getDrawable());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) splash.getLayoutParams();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The image is half the screen width wide and a quarter high, so a 320 px screen gives
        // 160×80.
        assertEquals(metrics.widthPixels / 2, params.width);
        assertEquals(metrics.widthPixels / 4, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        // The splash ad layout lies above the image as the second child.
        assertSame(activity.mSplashLayout, parent.getChildAt(1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // The pattern is a two-digit, two-digit, four-digit date followed by a time.
        assertTrue(prefs().getString("daynum", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Overwriting the value and relaunching shows that a later launch leaves an existing value
        // alone.
        prefs().edit().putString("daynum", "01/02/2020 03:04:05").commit();
        launch();
        assertEquals("01/02/2020 03:04:05", prefs().getString("daynum", ""));
    }

    @Test
    public void missingObbIsExtractedThenPlayerAddedUnderSplashOnce() throws Exception {
        AdStandIn.fill = true;
        UnityPlayerNativeActivity activity = launch().get();
        // The player is not created until extraction ends.
        assertNull(activity.mUnityPlayer);

        extract();
        try (InputStream asset = activity.getAssets().open("main.obb")) {
            // The copied file must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(obbFile().toPath()));
        }
        assertEquals(1, server.requests.get());
        assertEquals("standin-app", prefs().getString("qq_app_key", ""));
        // The player goes in at index 1, between the splash image and the splash layout, so the
        // splash ad stays on top.
        assertEquals(3, activity.mParentLayout.getChildCount());
        assertSame(activity.mUnityPlayer, activity.mParentLayout.getChildAt(1));
        assertSame(activity.mSplashLayout, activity.mParentLayout.getChildAt(2));
        // The activity was already resumed and focused before the player existed, so both calls
        // reach the player right after its creation.
        assertEquals(List.of("created", "resume", "windowFocusChanged true"), trace("UnityPlayer", ""));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** Reading the asset fails after its first block, as a failing storage read would. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShadowFailingAssetRead extends ShadowArscAssetInputStream {
        /**
         * This counts read(byte[]) calls on each stream.
         */
        private int reads;

        @Implementation
        protected int read(byte[] buffer) throws IOException {
            // The first read reports a full buffer and the second one throws.
            if (reads++ > 0) throw new IOException("read failed");
            return buffer.length;
        }
    }

    @Test
    @Config(shadows = ShadowFailingAssetRead.class)
    public void failedObbCopyLeavesNoFileSoNextLaunchExtractsAgain() {
        launch();
        extract();
        // The failed copy leaves no partial file behind, so the next launch starts a new
        // extraction task.
        assertFalse(obbFile().exists());
        assertNotNull(launch().get().mTask);
    }

    @Test
    public void presentObbStartsPlayerAtOnceWithoutExtracting() throws Exception {
        // HostTest only makes Android/obb, so the package folder is made here.
        obbFile().getParentFile().mkdirs();
        Files.writeString(obbFile().toPath(), "game");
        UnityPlayerNativeActivity activity = launch().get();

        assertSame(activity.mUnityPlayer, activity.mParentLayout.getChildAt(1));
        assertNull(activity.mTask);
        // The existing file is not rewritten, and with no extraction no config request is made.
        assertEquals("game", Files.readString(obbFile().toPath()));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void lifecycleReachesPlayerAndIsSafeBeforeIt() {
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A full lifecycle run before any player exists must neither throw nor reach a player.
        launch().pause().resume().windowFocusChanged(false).configurationChange(landscape).pause().stop().destroy();
        assertEquals(List.of(), trace("UnityPlayer", ""));

        ActivityController<UnityPlayerNativeActivity> controller = launch();
        extract();
        // The log is cleared so the creation lines from extract() are not counted.
        ShadowLog.clear();
        controller.pause().resume().windowFocusChanged(false).configurationChange(landscape).pause().stop().destroy();
        // The 2 is ORIENTATION_LANDSCAPE. stop reaches the player with nothing, and destroy
        // becomes quit.
        assertEquals(List.of("pause", "resume", "windowFocusChanged false", "configurationChanged 2", "pause", "quit"),
                trace("UnityPlayer", ""));
    }

    @Test
    public void inputReachesPlayerOnceItExists() {
        UnityPlayerNativeActivity activity = launch().get();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        // This is an ACTION_MULTIPLE event carrying the characters "ab".
        KeyEvent multiple = new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        // The mouse source sends the hover through onGenericMotionEvent.
        hover.setSource(InputDevice.SOURCE_MOUSE);

        // With no player, every handler reports the event as not handled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, up));
        assertFalse(activity.dispatchKeyEvent(multiple));
        assertFalse(activity.onTouchEvent(touch));
        assertFalse(activity.onGenericMotionEvent(hover));

        extract();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, down));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, up));
        assertTrue(activity.dispatchKeyEvent(multiple));
        assertTrue(activity.onTouchEvent(touch));
        assertTrue(activity.onGenericMotionEvent(hover));
        // Each of the five events reached injectEvent once.
        assertEquals(5, trace("UnityPlayer", "injectEvent").size());
    }
}
