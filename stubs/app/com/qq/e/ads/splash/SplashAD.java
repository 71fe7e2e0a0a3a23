// Stand-in for the GDT ad SDK's splash (ads are not rebuilt here): loads at once and answers no
// ad, or with AdStandIn.fill shows a green placeholder that counts down 3 s, then is dismissed.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.ads.AdStandIn;

public class SplashAD {
    private static final String TAG = "GDT";
    private static final long SHOW_MILLIS = 3000;

    public SplashAD(final Activity activity, View skipContainer, final ViewGroup adContainer, String appId,
            String posId, final SplashADListener listener, int fetchDelay) {
        Log.i(TAG, "SplashAD load " + appId + " " + posId);
        AdStandIn.later(() -> {
            if (!AdStandIn.fill) {
                listener.onNoAD(AdStandIn.NO_AD);
                return;
            }
            adContainer.addView(AdStandIn.placeholder(activity, 0xFF208040, listener::onADClicked),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            listener.onADPresent();
            for (long left = SHOW_MILLIS; left > 0; left -= 1000) {
                final long millisUntilFinished = left;
                AdStandIn.later(() -> listener.onADTick(millisUntilFinished), SHOW_MILLIS - left);
            }
            AdStandIn.later(listener::onADDismissed, SHOW_MILLIS);
        }, 0);
    }
}
