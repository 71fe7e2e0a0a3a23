// Stand-in for the GDT ad SDK's banner (ads are not rebuilt here): answers no ad, or with
// AdStandIn.fill shows a purple placeholder.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

import com.qq.e.ads.AdStandIn;

public class BannerView extends FrameLayout {
    private static final String TAG = "GDT";
    private AbstractBannerADListener mListener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
        Log.i(TAG, "BannerView refresh " + seconds);
    }

    public void setADListener(AbstractBannerADListener listener) {
        mListener = listener;
    }

    public void loadAD() {
        Log.i(TAG, "BannerView load");
        AdStandIn.later(() -> {
            if (!AdStandIn.fill) {
                mListener.onNoAD(AdStandIn.NO_AD);
                return;
            }
            addView(AdStandIn.placeholder(getContext(), 0xFF8030A0, null), LayoutParams.MATCH_PARENT, 50);
            mListener.onADReceiv();
        }, 0);
    }
}
