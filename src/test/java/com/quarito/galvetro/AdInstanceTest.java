/*
 * Checks how ad setup behaves on the device emulated by Robolectric: the fetched config reaching
 * shared preferences, failed fetches still stamping the check time, the splash retrying and then
 * giving way to the banner, and the interstitial waiting for idle time. Each test launches the
 * activity through HostTest and advances the main looper with idleFor, because the ad classes post
 * their answers there through AdStandIn.later. Results are read from prefs(), the view tree or the
 * "GDT" log tag. AdStandIn.fill decides whether ads fill, and stopHost clears it after every test.
 */
package com.quarito.galvetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.galvetro.AdInstance;
import com.qq.e.ads.AdStandIn;
import com.qq.e.ads.banner.BannerView;

import host.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class AdInstanceTest extends HostTest {

    @Test
    public void adConfigLandsInPreferencesOncePerDay() {
        UnityPlayerNativeActivity activity = launch().get();
        // The config is only stored once the background extraction and its main-thread end have
        // both run.
        extract();
        assertEquals(1, prefs().getInt("ad_type", 0));
        assertEquals(60000, prefs().getInt("no_action_delay", 0));
        assertEquals("standin-app", prefs().getString("qq_app_key", ""));
        assertEquals("standin-int", prefs().getString("qq_int_id", ""));
        assertEquals("standin-splash", prefs().getString("qq_splash_id", ""));
        assertEquals("standin-banner", prefs().getString("qq_banner_id", ""));

        // A second fetch right after the first makes no new request, so the server's counter stays
        // at 1.
        AdInstance.fetchAdConfig(activity);
        assertEquals(1, server.requests.get());
    }

    @Test
    public void failedOrPartialConfigStoresNoIdsButTheTimestamp() throws Exception {
        UnityPlayerNativeActivity activity = launch().get();
        Path body = Files.createTempFile("config", ".json");
        ConfigServer other = new ConfigServer(body);
        // The four cases are a path the server has no context for, so it answers 404, a body that
        // is not JSON, a body without ad_type, and a body without qq_app_key. None of them may
        // store the ids.
        String[][] cases = {
            {"/missing", "{\"ad_type\":1,\"qq_app_key\":\"k\",\"qq_splash_id\":\"s\"}"},
            {"/download/config", "not json"},
            {"/download/config", "{\"qq_app_key\":\"k\",\"qq_splash_id\":\"s\"}"},
            {"/download/config", "{\"ad_type\":2,\"qq_splash_id\":\"s\"}"},
        };
        for (String[] c : cases) {
            // This rewrites config_url to the second server. HostTest's server keeps running but
            // is no longer asked.
            other.pointAt(app, c[0]);
            Files.writeString(body, c[1]);
            // Clearing the stamp keeps a stamp left by the case before from making this fetch
            // skip. The assert after it then shows that the stamp is written even when the fetch
            // fails.
            prefs().edit().remove("LastCheckTimestamp").commit();
            AdInstance.fetchAdConfig(activity);
            // c[1] labels which body failed.
            assertNotEquals(c[1], 0, prefs().getLong("LastCheckTimestamp", 0));
            assertFalse(c[1], prefs().contains("qq_app_key") || prefs().contains("qq_splash_id"));
        }
        // Only the last case carries ad_type, and that value is kept even though its ids are not.
        assertEquals(2, prefs().getInt("ad_type", 0));
        // stopHost only stops the base server, so this one is stopped here.
        other.stop();
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void splashWithoutAdRetriesOnceThenEndsAndBannerFollows() {
        UnityPlayerNativeActivity activity = launch().get();
        // With no fill, the splash gets no ad, is loaded once more and is then given up, which
        // makes two load lines.
        assertEquals(2, trace("GDT", "SplashAD load").size());
        assertNull(activity.mSplashLayout.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertNull(activity.mBannerLayout.getParent());

        // The banner is not placed when the splash ends, only after this second of idle time.
        idleFor(1000);
        assertSame(activity.mParentLayout, activity.mBannerLayout.getParent());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.mBannerLayout.getLayoutParams().width);
    }

    @Test
    public void filledSplashShowsUntilItsCountdownEnds() {
        AdStandIn.fill = true;
        UnityPlayerNativeActivity activity = launch().get();
        // The placeholder is the single child of the splash layout, and the screen stays in
        // portrait while the splash shows.
        assertEquals(1, activity.mSplashLayout.getChildCount());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // SplashAD dismisses itself after 3000 ms, so the splash is still up at 2 s and gone at 3
        // s.
        idleFor(2000);
        assertSame(activity.mParentLayout, activity.mSplashLayout.getParent());
        idleFor(1000);
        assertNull(activity.mSplashLayout.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void bannerPanelSitsBottomRightWithBannerAtFullWidth() {
        AdStandIn.fill = true;
        UnityPlayerNativeActivity activity = launch().get();
        // 4 s passes the 3 s filled splash, so the banner has been placed by then.
        idleFor(4000);

        FrameLayout.LayoutParams panel = (FrameLayout.LayoutParams) activity.mBannerLayout.getLayoutParams();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, panel.gravity);
        // At density 1.0 this is a 300 px panel. The BannerView inside fills it and holds one
        // placeholder.
        assertEquals((int) (300 * metrics.density), panel.width);
        assertEquals(1, activity.mBannerLayout.getChildCount());
        BannerView banner = (BannerView) activity.mBannerLayout.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        assertEquals(1, banner.getChildCount());
        assertEquals(List.of("BannerView refresh 30"), trace("GDT", "BannerView refresh"));
    }

    @Test
    public void interstitialWaitsForNoActionDelayAndRetriesOnce() {
        ActivityController<UnityPlayerNativeActivity> controller = launch();
        idleFor(5000);
        // The first load comes 189–191 s after this resume, which is 194–196 s after launch. Had
        // the wait counted from launch, 190 s would already have passed by the assert at 125, so
        // the wait starts again at resume.
        controller.pause().resume();

        idleFor(189_000); // 10 s, then the 3-minute default no_action_delay
        assertEquals(0, trace("GDT", "InterstitialAD load").size());
        idleFor(2000);
        assertEquals(1, trace("GDT", "InterstitialAD load").size());
        // A no-ad answer brings one retry within 3 s. After that, ten more minutes bring no
        // further load.
        idleFor(3000);
        assertEquals(2, trace("GDT", "InterstitialAD load").size());
        idleFor(600_000);
        assertEquals(2, trace("GDT", "InterstitialAD load").size());
    }

    @Test
    public void filledInterstitialShowsAsPopupAndClickDestroysIt() {
        AdStandIn.fill = true;
        // This stored delay replaces the default, so 70 s reaches the 10 s plus 60 s point.
        prefs().edit().putInt("no_action_delay", 60_000).commit();
        launch();
        idleFor(70_000);
        // A filled answer brings no retry.
        assertEquals(1, trace("GDT", "InterstitialAD load").size());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());

        ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The click goes to the app's onADClicked listener, and the popup is dismissed, which
        // InterstitialAD.destory does.
        assertFalse(popup.isShowing());
    }
}
